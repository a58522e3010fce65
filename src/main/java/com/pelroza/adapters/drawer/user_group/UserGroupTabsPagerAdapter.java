/*
 * Serves a two-page pager, with the users list at index 0 and the groups list at index 1. Both
 * fragments are created once in the constructor, and getItem hands back those same instances on
 * every call.
 */
package com.pelroza.adapters.drawer.user_group;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.share.GroupFragment;
import com.pelroza.fragments.user_group.UserOnlyViewFragment;

public class UserGroupTabsPagerAdapter extends FragmentPagerAdapter {
	UserOnlyViewFragment userOnlyViewFragment;
	GroupFragment groupOnlyViewFragment;
	
	public UserGroupTabsPagerAdapter(FragmentManager fm) {
		super(fm);
		// Created eagerly, so every getItem call for a page returns the same fragment object.
		userOnlyViewFragment = new UserOnlyViewFragment();
		groupOnlyViewFragment = new GroupFragment();
	}

	@Override
	public Fragment getItem(int index) {
		GoogleAnalyticsFragment fragment;
		switch (index) {
		case 0:
			// Users fragment
			fragment = userOnlyViewFragment;
			break;
		case 1:
			// Group fragment
			fragment = groupOnlyViewFragment;
			break;
		default:
			// Any other index yields null; getCount limits the pager to 0 and 1.
			fragment = null;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

}
