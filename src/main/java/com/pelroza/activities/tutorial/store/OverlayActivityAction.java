/*
 * Launches one of five tutorial overlay activities once per request. Each display method reads a
 * boolean from the "pref_tutorial" preferences under the key of the matching OverlayData class,
 * and only when it is true clears it and starts the overlay. The flag is set to true by that
 * class's showAgain, so a showAgain followed by two display calls shows the overlay once.
 * Preferences are read and written through caller, while the Intent is built from and started on
 * context; the two may be the same object.
 */
package com.pelroza.activities.tutorial.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelroza.activities.tutorial.overlay.OverlayContactActivity;
import com.pelroza.activities.tutorial.overlay.OverlayListActivity;
import com.pelroza.activities.tutorial.overlay.OverlayShareDoneActivity;
import com.pelroza.activities.tutorial.overlay.OverlaySharePromtActivity;
import com.pelroza.activities.tutorial.overlay.OverlayTagActivity;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.pref.OverlayDataList;
import com.pelroza.activities.tutorial.pref.OverlayDataShareDone;
import com.pelroza.activities.tutorial.pref.OverlayDataSharePromt;
import com.pelroza.activities.tutorial.pref.OverlayDataTag;

/**
 * 
 * 
 * @class 	OverlayActivityAction class in charge of create an intent/Action for the corresponding class if neededed.
 * 			To display or launch a new activity, we first check the SharedPreference if it has to be display. if the It has to be launch
 * 			then we reset the flag, create an Intent called activity and we call a startActivity() on the corresponding context.
 * 
 * 
 * 
 *
 */
public class OverlayActivityAction {
	
	/**
	 * A missing key reads as false, so nothing is shown until OverlayDataContact.showAgain has
	 * stored true.
	 */
	public static void displayContactTutorial(Activity context,Context caller)
	{
		
    	boolean bool = (caller.getSharedPreferences(OverlayDataContact.SHARED_PREFERENCE_NAME, Context.
    	MODE_MULTI_PROCESS).getBoolean(OverlayDataContact.SHARED_PREFERENCE_KEY, false));
    	if(bool)
    	{
    		// Clearing before starting means a second call, even one made before the overlay
    		// appears, finds false and starts nothing; commit writes synchronously and its result
    		// is ignored.
    		caller.getSharedPreferences(OverlayDataContact.SHARED_PREFERENCE_NAME, Context.
    		MODE_MULTI_PROCESS).edit().putBoolean(OverlayDataContact.SHARED_PREFERENCE_KEY, false).commit();
    		Intent activity	=	new	Intent(context,	OverlayContactActivity.class);
	        context.startActivity(activity);
    	}
	}
	

	/**
	 * Same flow as displayContactTutorial, using OverlayDataTag's key and OverlayTagActivity.
	 */
	public static void displayTagTutorial(Activity context,Context caller)
	{
		
    	boolean bool = (caller.getSharedPreferences(OverlayDataTag.SHARED_PREFERENCE_NAME, Context.
    	MODE_MULTI_PROCESS).getBoolean(OverlayDataTag.SHARED_PREFERENCE_KEY, false));
    	if(bool)
    	{
    		caller.getSharedPreferences(OverlayDataTag.SHARED_PREFERENCE_NAME, Context.
    		MODE_MULTI_PROCESS).edit().putBoolean(OverlayDataTag.SHARED_PREFERENCE_KEY, false).commit();
    		Intent activity	=	new	Intent(context,	OverlayTagActivity.class);
	        context.startActivity(activity);
    	}
	}
	
	/**
	 * check the list tutorial flag in the SharedPreference and display the list tutorial
	 * @param context
	 */
	public static void displayListTutorial(Activity context,Context caller)
	{
		// Reads pref_list_contact; after a launch it stays false until OverlayDataList.showAgain
		// sets it again.
		boolean bool = (caller.getSharedPreferences(OverlayDataList.SHARED_PREFERENCE_NAME, Context.
		MODE_MULTI_PROCESS).getBoolean(OverlayDataList.SHARED_PREFERENCE_KEY, false));
    	if(bool)
    	{
    		caller.getSharedPreferences(OverlayDataList.SHARED_PREFERENCE_NAME, Context.
    		MODE_MULTI_PROCESS).edit().putBoolean(OverlayDataList.SHARED_PREFERENCE_KEY, false).commit();
    		Intent activity	=	new	Intent(context,	OverlayListActivity.class);
	        context.startActivity(activity);
    	}
	}
	
	/**
	 * Same flow for the share prompt, keyed by OverlayDataSharePromt and launching
	 * OverlaySharePromtActivity.
	 */
	public static void displaySharePromtTutorial(Activity context,Context caller)
	{
		
    	boolean bool = (caller.getSharedPreferences(OverlayDataSharePromt.SHARED_PREFERENCE_NAME, Context.
    	MODE_MULTI_PROCESS).getBoolean(OverlayDataSharePromt.SHARED_PREFERENCE_KEY, false));
    	if(bool)
    	{
    		caller.getSharedPreferences(OverlayDataSharePromt.SHARED_PREFERENCE_NAME, Context.
    		MODE_MULTI_PROCESS).edit().putBoolean(OverlayDataSharePromt.SHARED_PREFERENCE_KEY, false).commit();
    		Intent activity	=	new	Intent(context,	OverlaySharePromtActivity.class);
	        context.startActivity(activity);
    	}
	}
	
	/**
	 * Same flow for the share-done overlay, keyed by OverlayDataShareDone and launching
	 * OverlayShareDoneActivity.
	 */
	public static void displayShareDoneTutorial(Activity context,Context caller)
	{
		
    	boolean bool = (caller.getSharedPreferences(OverlayDataShareDone.SHARED_PREFERENCE_NAME, Context.
    	MODE_MULTI_PROCESS).getBoolean(OverlayDataShareDone.SHARED_PREFERENCE_KEY, false));
    	if(bool)
    	{
    		caller.getSharedPreferences(OverlayDataShareDone.SHARED_PREFERENCE_NAME, Context.
    		MODE_MULTI_PROCESS).edit().putBoolean(OverlayDataShareDone.SHARED_PREFERENCE_KEY, false).commit();
    		Intent activity	=	new	Intent(context,	OverlayShareDoneActivity.class);
	        // startActivity is called on the Activity passed as context, so the overlay opens on
	        // top of that activity and its OK button's finish returns to it.
	        context.startActivity(activity);
    	}
	}
	
}
