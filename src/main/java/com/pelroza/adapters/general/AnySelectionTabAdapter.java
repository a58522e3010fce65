/*
 * Supplies a two-page pager whose page 0 is a contact selection fragment and page 1 a group
 * selection fragment. Each fragment is created once with the adapter, and the same instance comes
 * back on every getItem call. Any other index yields null.
 */
package com.pelroza.adapters.general;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.general.ContactSelectionFragment;
import com.pelroza.fragments.general.GroupSelectionFragment;

/**
 * Pager adapter with a contact selection tab and a group selection tab.
 */
public class AnySelectionTabAdapter extends FragmentPagerAdapter {

    private GroupSelectionFragment groupSelectionFragment = null;
    private ContactSelectionFragment contactSelectionFragment = new ContactSelectionFragment();

    // Constructor
    public AnySelectionTabAdapter(FragmentManager fm) {
        super(fm);
        groupSelectionFragment = new GroupSelectionFragment();
    }

    @Override
    public Fragment getItem(int index) {

        GoogleAnalyticsFragment fragment = null;

        switch (index) {
            case 0:
                fragment = contactSelectionFragment;
                break;
            case 1:
                fragment = groupSelectionFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; a larger count would make the pager ask for an index
        // that returns null.
        return 2;
    }

}
