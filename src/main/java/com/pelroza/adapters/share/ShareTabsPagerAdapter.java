/*
 * Creates the two share pages on demand. FragmentPagerAdapter calls getItem only when it has no
 * fragment for a position yet, then keeps and reuses that fragment.
 */
package com.pelroza.adapters.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.share.NonUserFragment;
import com.pelroza.fragments.share.UserFragment;

/**
 * Pages of ShareTabActivity: 0 is the users tab, 1 the non-user (contacts) tab.
 */
public class ShareTabsPagerAdapter extends FragmentPagerAdapter {

	public ShareTabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Any index other than 0 yields the non-user page; getCount of 2 keeps the pager from
		// asking past index 1.
		return index == 0 ? new UserFragment() : new NonUserFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

}
