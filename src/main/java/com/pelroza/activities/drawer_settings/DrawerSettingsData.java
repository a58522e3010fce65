/*
 * Reports whether the application tutorial flag is on. It returns true if the
 * "applicationTutorial" boolean is true in either the default preferences or the preference file
 * of that name. A missing key counts as false.
 */
package com.pelroza.activities.drawer_settings;

import android.content.Context;
import android.preference.PreferenceManager;

public class DrawerSettingsData 
{
	public static boolean getTutorialState(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("applicationTutorial", false)
				|| ctx.getSharedPreferences("applicationTutorial", Context.MODE_MULTI_PROCESS).getBoolean("applicationTutorial", false);
	}
}
