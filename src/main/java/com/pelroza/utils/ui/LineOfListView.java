/*
 * Lets callers size a ListView to all its rows by handing the list to AboutContactFragment's
 * static method of the same name.
 */
package com.pelroza.utils.ui;

import android.widget.ListView;

import com.pelroza.fragments.contact.tabs.activities.AboutContactFragment;

/**
 * Sizes a ListView that sits inside a scrolling page to the height of all its rows, as the
 * profile's phone and e-mail lists are sized.
 */
public class LineOfListView {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		AboutContactFragment.setListViewHeightBasedOnChildren(listView);
	}
}
