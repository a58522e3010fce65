package com.pelroza.activities.tutorial.pref;

import android.content.Context;

/**
 * Flag store for the share-done tutorial. Its key must stay distinct from the other keys in
 * "pref_tutorial".
 */
public class OverlayDataShareDone {
	public static final String SHARED_PREFERENCE_NAME = "pref_tutorial";
	public static final String SHARED_PREFERENCE_KEY = "pref_sharedone_contact5";
	
	/**
	 * return the stored tutorial flag (false if not set)
	 * @param caller of type Context
	 * @return boolean
	 */
	public static boolean isNeverShowAgain(Context caller)
	{
		return caller.getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_MULTI_PROCESS).getBoolean
				(SHARED_PREFERENCE_KEY, false);
	}
	
	/**
	 * return true if the action has been successfully done
	 * @param caller of type Context
	 * @return boolean
	 */
	public static boolean showAgain(Context caller)
	{
		// Setting true makes OverlayActivityAction show this tutorial once. commit() blocks and
		// reports success.
		return caller.getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_MULTI_PROCESS).edit().
				putBoolean(SHARED_PREFERENCE_KEY, true).commit();
	}
}
