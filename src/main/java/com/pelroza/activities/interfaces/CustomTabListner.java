package com.pelroza.activities.interfaces;

import android.view.View;

/**
 * This interface is majorly used for
 * a handler between listner and emitter.
 * 
 * When two or more tabs listen to
 * same emitter, then the source of
 * clicks is used as a basis for
 * callback from the listner to the
 * registered observer.
 */

public interface CustomTabListner {
	/**
	 * v is the clicked view, used to tell apart tabs sharing one emitter.
	 */
	public void onCustomTabSelected(int position, View v);
}
