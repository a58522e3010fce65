/*
 * A pager adapter for list screens with two pages: list details at index 0 and the list log at
 * index 1. Both fragments are created once in the constructor, and getItem returns those same
 * objects on every call.
 */
package com.pelroza.activities.general;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.customlist.CustomListDetailsFragment;
import com.pelroza.fragments.customlist.ListLogFragment;
import com.pelroza.fragments.group.GroupDetailsFragment;

public class ListDetailsTabActivity extends FragmentPagerAdapter 
{
	private CustomListDetailsFragment contactfragment = null;
	private GroupDetailsFragment groupfragment = null;
	private ListLogFragment logFragment = null;
	
	boolean enableGroup = false;
	boolean isEnableTag = false;
	boolean isEnableList = true;

	public ListDetailsTabActivity(FragmentManager fm) 
	{
		super(fm);
		contactfragment = new CustomListDetailsFragment();
		logFragment = new ListLogFragment();
	}
	 
	@Override
	public Fragment getItem(int index) 
	{
		Fragment fragment = null;
		// Any index other than 0 or 1 yields null. getCount keeps the pager to indexes 0 and 1.
		switch (index) 
		{
		case 0:
			fragment = contactfragment;
			break;
		case 1:
			fragment = logFragment;
			break;
		
		}
		 
		return fragment;
	}
	
	@Override
	public int getCount() {
		// Two pages, one for each case in getItem.
		return 2;
	}
}
