/*
 * Keeps a two-page ViewPager and the action bar tabs in step in both directions: selecting a tab
 * moves the pager, and swiping the pager selects the tab. The adapter supplies the pages, and the
 * tab titles here only have to follow its page order. The Up button finishes the activity.
 */
package com.pelroza.activities.share.online;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.pelroza.adapters.share.ShareTabsPagerAdapter;
import com.pelroza.yello.R;

/**
 * Picks who receives the long-tapped contacts or tags ("ENTITY", "share_longtapids" extras, read by
 * the fragments): tab 0 users, tab 1 contacts who are not users. The tabs are platform ActionBar
 * tabs, because UserFragment writes its selection count into getActionBar().getTabAt(0); the pages
 * are support fragments, hence a FragmentActivity with a platform action bar theme.
 */
public class ShareTabActivity extends FragmentActivity implements ActionBar.TabListener
{
	private ViewPager viewPager;
	private ActionBar actionBar;
	// Tab titles, in the adapter's page order
	private String[] tabs = { "Users", "Contacts" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_share);

		viewPager = (ViewPager) findViewById(R.id.pager_share);
		// getActionBar() returns null when the theme has no platform action bar, and the calls
		// below would then throw, so this activity needs such a theme.
		actionBar = getActionBar();
		viewPager.setAdapter(new ShareTabsPagerAdapter(getSupportFragmentManager()));

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The bar and the stacked tab row get the same color, so the tabs read as part of the bar.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));

		// Tabs are added in array order, so tab position i is page i of the adapter; adding the
		// first tab also selects it, which sets the pager to page 0.
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		// On swiping the pager, select the matching tab.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Selecting the tab calls onTabSelected, which asks the pager for the page it
				// already shows; ViewPager ignores that, so the two listeners do not loop.
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Tapping the tab that is already selected does nothing.
	 */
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
