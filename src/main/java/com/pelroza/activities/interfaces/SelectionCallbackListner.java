package com.pelroza.activities.interfaces;

import java.util.ArrayList;

/**
 * A simple interface that delivers
 * the selected ids once a selection is complete.
 */

public interface SelectionCallbackListner {
	/**
	 * Called once per completed selection with the chosen ids as Longs.
	 */
	public void onSelectionComplete(ArrayList<Long> list);
}
