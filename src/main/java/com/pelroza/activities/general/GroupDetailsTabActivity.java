/*
 * A pager adapter for group screens with two pages: group details at index 0 and the group log at
 * index 1. Both fragments are built once in the constructor, and getItem hands back those same
 * objects each time.
 */
package com.pelroza.activities.general;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.customlist.CustomListDetailsFragment;
import com.pelroza.fragments.group.GroupDetailsFragment;
import com.pelroza.fragments.group.GroupLogFragment;

public class GroupDetailsTabActivity extends FragmentPagerAdapter 
{
	private CustomListDetailsFragment contactfragment = null;
	private GroupDetailsFragment groupfragment = null;
	private GroupLogFragment logFragment = null;
	
	boolean enableGroup = false;
	boolean isEnableTag = false;
	boolean isEnableList = true;

	public GroupDetailsTabActivity(FragmentManager fm) 
	{
		super(fm);
		groupfragment = new GroupDetailsFragment();
		logFragment = new GroupLogFragment();
	}
	 
	@Override
	public Fragment getItem(int index) 
	{
		Fragment fragment = null;
		// Indexes outside 0 and 1 return null. getCount keeps the pager to indexes 0 and 1.
		switch (index) 
		{
		case 0:
			fragment = groupfragment;
			break;
		case 1:
			fragment = logFragment;
			break;
		
		}
		 
		return fragment;
	}
	
	@Override
	public int getCount() {
		// Two pages, matching the two cases in getItem.
		return 2;
	}
}
