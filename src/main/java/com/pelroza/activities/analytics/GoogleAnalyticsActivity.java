/*
 * Base activity that holds one analytics Tracker for its subclasses to read and write, plus a
 * label used in analytics reporting. The tracker is null until setTracker is called, and this
 * class never calls it itself.
 */
package com.pelroza.activities.analytics;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.analytics.Tracker;

/**
 * Base activity that holds a Google Analytics {@link Tracker}
 * for the activities extending it.
 */
public class GoogleAnalyticsActivity extends ActionBarActivity 
{
	private Tracker tracker ;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	/**@return tracker */
	public Tracker getTracker() 
	{
		return tracker;
	}


	/**@param tracker required to set the tracker*/
	public void setTracker(Tracker tracker) 
	{
		this.tracker = tracker;
	}



	/**
	 * @return Class Simple name by default but can be overriden
	 * for more detailed analytics
	 */
	public String getAutoLabel()
	{
		// Uses the runtime class, so a subclass such as ForgetPasswordActivity reports its own
		// simple name unless it overrides this method.
		Class<?> clazz = getClass();
		return clazz.getSimpleName();
	}
}
