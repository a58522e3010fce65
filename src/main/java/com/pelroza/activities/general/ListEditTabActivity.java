/*
 * A pager adapter for the list edit screen. It creates an edit fragment and a log fragment once,
 * and getItem returns them by index. getCount reports one page, so the pager requests only index 0
 * and shows the edit fragment by itself.
 */
package com.pelroza.activities.general;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.customlist.CustomListEditFragment;
import com.pelroza.fragments.customlist.ListLogFragment;

public class ListEditTabActivity extends FragmentPagerAdapter 
{
	private CustomListEditFragment contactfragment = null;
	private ListLogFragment logFragment = null;

	public ListEditTabActivity(FragmentManager fm) 
	{
		super(fm);
		contactfragment = new CustomListEditFragment();
		logFragment = new ListLogFragment();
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
		// With a count of 1, the pager only ever asks for index 0.
		return 1;
	}
}
