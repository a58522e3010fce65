package com.pelroza.activities.interfaces;

/**
 * An abstract implementation to communicate
 * background activity changes.
 */

public interface ChangeInBackground {
	/**
	 * Called when background work ends, with the task's Long outcome.
	 */
	public void onTaskFinished(Long result);
	/**
	 * Called before the background work begins.
	 */
	public void onTaskStarted();
}
