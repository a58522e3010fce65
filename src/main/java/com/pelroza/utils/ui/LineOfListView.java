package com.pelroza.utils.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView that sits inside a scrolling page to the height of all its rows.
 */
public class LineOfListView {

	/**
	 * Sizes the list to the summed height of all its rows so it does not scroll inside the page.
	 * Example: three 48px rows with a 2px divider give 3*48 + 2*2 = 148px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter there is nothing to measure, and the height is left unchanged.
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;

		Integer width = listView.getWidth();
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.UNSPECIFIED);

		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {

			view = listAdapter.getView(i, view, listView);

			if (i == 0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// Each row is measured with no height limit, so its measured height is its full
			// natural height.
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// Dividers sit only between rows, hence one fewer than the row count. The phone and email
		// callers always pass at least one row, because an empty result is replaced by a
		// placeholder.
		int input = (listAdapter.getCount() - 1);

		params.height = totalHeight + (listView.getDividerHeight() * (input));

		listView.setLayoutParams(params);

		listView.requestLayout();
	}
}
