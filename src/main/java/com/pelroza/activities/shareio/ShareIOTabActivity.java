/*
 * Uses the same tab and pager scheme as the online share screen, but on the appcompat action bar
 * of ActionBarActivity, so the tab callbacks receive support FragmentTransactions. Tabs and pages
 * stay in step both ways. The title is rendered white through an HTML font span, and Up finishes
 * the activity.
 */
package com.pelroza.activities.shareio;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.pelroza.adapters.shareio.ShareIOTabsPagerAdapter;
import com.pelroza.menus.contracts.common.CommonDrawerMenuContract;
import com.pelroza.yello.R;

/**
 * Share history: tab 0 lists the users who shared contacts with this user, tab 1 the users this
 * user shared with. A notification of newly shared contacts (ENTITY "isSharedData") opens it on
 * the first tab, Incoming, as does the drawer.
 */
public class ShareIOTabActivity extends ActionBarActivity implements ActionBar.TabListener
{
	private ViewPager viewPager;
	private ActionBar actionBar;
	// Tab titles, in the adapter's page order
	private String[] tabs = { "Incoming", "Outgoing" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_share);

		viewPager = (ViewPager) findViewById(R.id.pager_share);
		// getSupportActionBar() returns null under a theme without an action bar, and the setup
		// below would then throw.
		actionBar = getSupportActionBar();
		viewPager.setAdapter(new ShareIOTabsPagerAdapter(getSupportFragmentManager()));

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
		// The stacked row holding the tabs gets the same color as the main bar.
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
		// Html.fromHtml turns the font tag into a color span. The title string is inserted as it
		// is, so any markup characters in it are parsed as HTML.
		actionBar.setTitle(Html.fromHtml("<font color=\"white\">" + CommonDrawerMenuContract.SHARED_HISTORY_STR + "</font>"));

		// Array order gives tab i the adapter's page i: 0 Incoming, 1 Outgoing.
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		// On swiping the pager, select the matching tab.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Selecting the matching tab calls onTabSelected, whose setCurrentItem for the
				// current page is a no-op, so swiping does not bounce.
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab position maps one to one to the page index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes this screen and returns to whatever launched it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
