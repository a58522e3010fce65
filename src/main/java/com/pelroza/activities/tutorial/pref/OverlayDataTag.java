package com.pelroza.activities.tutorial.pref;

import android.content.Context;

/**
 * 
 * 
 * @class 	OverlayDataTag class in charge of store and retrieve the tutorial flag from a SharedPreference
 * 
 */
public class OverlayDataTag {
	public static final String SHARED_PREFERENCE_NAME = "pref_tutorial";
	/**
	 * This key must differ from the other OverlayData keys, which share the same file. Renaming it
	 * loses flags already stored.
	 */
	public static final String SHARED_PREFERENCE_KEY = "pref_tag_contact";
	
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
		// reports whether the write succeeded.
		return caller.getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_MULTI_PROCESS).edit().
				putBoolean(SHARED_PREFERENCE_KEY, true).commit();
	}
}
