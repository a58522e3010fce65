/*
 * A pager adapter for the group edit screen. It builds an edit fragment and a log fragment once in
 * the constructor, and getItem returns the same objects by index. getCount reports one page, so
 * the pager asks only for index 0 and shows the edit fragment alone.
 */
package com.pelroza.activities.general;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.group.GroupEditFragment;
import com.pelroza.fragments.group.GroupLogFragment;

public class GroupEditTabActivity extends FragmentPagerAdapter 
{
	private GroupEditFragment contactfragment = null;
	private GroupLogFragment logFragment = null;
	

	public GroupEditTabActivity(FragmentManager fm) 
	{
		super(fm);
		contactfragment = new GroupEditFragment();
		logFragment = new GroupLogFragment();
	}
	 
	@Override
	public Fragment getItem(int index) 
	{
		Fragment fragment = null;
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
		// With a count of 1, the pager never requests index 1.
		return 1;
	}
}
