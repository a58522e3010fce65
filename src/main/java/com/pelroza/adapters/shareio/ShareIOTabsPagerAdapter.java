/*
 * Builds the two share history pages on demand. FragmentPagerAdapter asks for each position once,
 * then reuses the fragment it keeps.
 */
package com.pelroza.adapters.shareio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.shareio.IncomingSharedContactFragment;
import com.pelroza.fragments.shareio.OutgoingSharedContactFragment;

/**
 * Pages of ShareIOTabActivity: 0 is incoming shares, 1 outgoing shares.
 */
public class ShareIOTabsPagerAdapter extends FragmentPagerAdapter {

	public ShareIOTabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// 0 gives Incoming; any other index gives Outgoing, and getCount limits the pager to 0 and
		// 1.
		return index == 0 ? new IncomingSharedContactFragment() : new OutgoingSharedContactFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

}
