/*
 * Holds one tracker that a caller must set, since nothing here creates or sends anything.
 * Subclasses read it and can use getAutoLabel as a per-class label.
 */
package com.pelroza.fragments.analytics.appcompat;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.Tracker;

/**
 * Base support fragment that holds a Google Analytics {@link Tracker}
 * for the fragments extending it; the fragment twin of GoogleAnalyticsActivity.
 */
public class GoogleAnalyticsFragment extends Fragment
{
	private Tracker tracker;

	/**@return tracker, null until one is set */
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
		// getClass() is the runtime class, so each subclass reports its own simple name rather
		// than this base class's name.
		return getClass().getSimpleName();
	}
}
