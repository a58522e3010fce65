/*
 * Supplies a two-page view pager, creating a new CustomListFragment for index 0 and a new
 * TagListFragment for index 1 each time getItem is called.
 */
package com.pelroza.adapters.drawer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.customlist.CustomListFragment;
import com.pelroza.fragments.tagging.TagListFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		GoogleAnalyticsFragment fragment;
		switch (index) {
		case 0:
			// List fragment
			fragment = new CustomListFragment();
			break;
		case 1:
			// Tag list fragment
			fragment = new TagListFragment();
			break;
		default:
			// Any other index yields null; getCount keeps the pager to indexes 0 and 1.
			fragment = null;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the number of cases handled in getItem.
		return 2;
	}

}
