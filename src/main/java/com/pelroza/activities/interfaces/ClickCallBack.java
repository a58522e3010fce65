package com.pelroza.activities.interfaces;

/**
 * Just a light interface to implement a
 * callback every time something is clicked.
 */
public interface ClickCallBack {
	/**
	 * Receives the clicked item's position and whether it is now selected.
	 */
	public void onClickCallBack(int position, boolean selected);
}
