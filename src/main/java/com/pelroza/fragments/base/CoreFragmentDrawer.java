/*
 * Fills a ListView in code with fixed titles and reports taps by list position. The host must call
 * setUp with the DrawerLayout and toolbar before any row can be tapped, because the click handler
 * closes drawers through that layout. The host must also register a listener to act on the chosen
 * position.
 */
package com.pelroza.fragments.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelroza.menus.contracts.common.CommonDrawerMenuContract;

/**
 * Navigation drawer of the contact list screen. Its rows are in the order the listener dispatches
 * them: 0 users, 1 tags, 2 share history, 3 settings, 4 sync test, 5 merge.
 */
public class CoreFragmentDrawer extends Fragment {

	/**
	 * This order is the contract with the listener: reordering it changes what each position
	 * number means.
	 */
	private static final String[] TITLES = { CommonDrawerMenuContract.USER_STR,
			CommonDrawerMenuContract.TAG_STR, CommonDrawerMenuContract.SHARED_HISTORY_STR,
			CommonDrawerMenuContract.SETTINGS_STR, CommonDrawerMenuContract.SYNC_TEST_STR,
			CommonDrawerMenuContract.MERGE_STR };

	/**
	 * Set only by setUp, which must run before the first row tap.
	 */
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private FragmentDrawerListener drawerListener;

	public interface FragmentDrawerListener {
		void onDrawerItemSelected(View view, int position);
	}

	public void setDrawerListener(FragmentDrawerListener listener) {
		this.drawerListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// The drawer slides over the contact list, so it needs a solid background.
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, TITLES));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawers start closing before the listener runs, so they close even if the
				// listener opens another screen.
				mDrawerLayout.closeDrawers();
				// With no listener set, a tap only closes the drawer.
				if (drawerListener != null) {
					drawerListener.onDrawerItemSelected(view, position);
				}
			}
		});
		return list;
	}

	/**
	 * Ties the toolbar's navigation button to the drawer. The toggle gets no content descriptions
	 * (0), so the toolbar keeps its own. fragmentId is not needed: a row click closes every drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mDrawerLayout = drawerLayout;
		// Passing the toolbar lets the toggle take its navigation clicks and open or close the
		// drawer.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, 0, 0);
		// As a drawer listener, the toggle animates its icon with the drawer's slide and open or
		// closed state.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// syncState draws the hamburger icon once the layout has restored the drawer's state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}
}
