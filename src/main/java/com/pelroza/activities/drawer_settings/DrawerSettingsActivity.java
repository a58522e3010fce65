/*
 * Builds a one-checkbox settings screen in code, with no layout file. The box starts from the flag
 * stored in default preferences, and every toggle writes the new value at once to two stores:
 * default preferences, and a separate preferences file named after the key, opened in
 * multi-process mode.
 */
package com.pelroza.activities.drawer_settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelroza.menus.contracts.common.CommonDrawerMenuContract;

/**
 * Settings screen of the drawer. Its one setting, "applicationTutorial", asks for the tutorials to
 * be shown again; it is written where DrawerSettingsData reads it (default preferences and the
 * "applicationTutorial" file).
 */
public class DrawerSettingsActivity extends ActionBarActivity
{
	/**
	 * Serves both as the preference key and as the name of the second preferences file.
	 */
	private static final String KEY_TUTORIAL = "applicationTutorial";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(CommonDrawerMenuContract.SETTINGS_STR);

		CheckBox tutorial = new CheckBox(this);
		tutorial.setText("Show tutorials again");
		// An unset flag reads as false, so on first run the box starts unchecked.
		tutorial.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_TUTORIAL, false));
		tutorial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() returns only after each write is stored, so both stores hold the new
				// value when the listener returns.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean(KEY_TUTORIAL, isChecked).commit();
				getSharedPreferences(KEY_TUTORIAL, Context.MODE_MULTI_PROCESS).edit()
						.putBoolean(KEY_TUTORIAL, isChecked).commit();
			}
		});
		setContentView(tutorial);
	}
}
