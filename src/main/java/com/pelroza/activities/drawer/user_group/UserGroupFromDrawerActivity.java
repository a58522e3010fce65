/*
 * Shows two swipeable pages, users and groups, behind action-bar tabs, and keeps the pager, the
 * selected tab and the bar title in step. onCreate builds the pager and tabs, then reads an
 * optional "navigation" extra that defaults to "Users". Swiping calls onPageSelected, which
 * selects the matching tab. Tapping a tab calls onTabSelected, which moves the pager. Both set the
 * title "All Users" or "All Groups" for positions 0 and 1.
 */
package com.pelroza.activities.drawer.user_group;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.pelroza.adapters.drawer.user_group.UserGroupTabsPagerAdapter;
import com.pelroza.yello.R;

public class UserGroupFromDrawerActivity extends ActionBarActivity implements ActionBar.TabListener 
{
	
	private ViewPager viewPager;
    private UserGroupTabsPagerAdapter mAdapter;
    /**
     * Shared by the page listener and onTabSelected to keep the tab selection and the title in
     * step.
     */
    private ActionBar actionBar;
    // Tab titles
    private String[] tabs = { "Users", "Groups" };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_share);
 
        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager_share);
        actionBar = getSupportActionBar();
        mAdapter = new UserGroupTabsPagerAdapter(getSupportFragmentManager());
 
        viewPager.setAdapter(mAdapter);
 
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));

        // Adding Tabs
        for (String tab_name : tabs) {
            // Tab labels are plain text here, so only the title gets the white font markup.
            actionBar.addTab(actionBar.newTab().setText(tab_name)
                   .setTabListener(this));
        }
        
        // Used when the intent has no extras or no "navigation" key, so the activity opens on the
        // users page.
        String category="Users";
        
        // Each level is checked in turn, so a missing intent, bundle or key keeps the default
        // instead of failing.
        if(getIntent()!=null)
		{
        	if(getIntent().getExtras()!=null)
    		{
        		if(getIntent().getExtras().containsKey("navigation"))
    			{
        			Bundle extras = getIntent().getExtras();
    				
    				category = extras.getString("navigation");
    			}
			}
		}
		
		// For example, "Groups" moves the pager to page 1. That selects tab 1, whose onTabSelected
		// sets the pager and title again before the title line below runs.
		if(category.equals("Users"))
		{
			viewPager.setCurrentItem(0);
			getSupportActionBar().setSelectedNavigationItem(0);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Users </font>"));
		}
		else if(category.equals("Groups"))
		{
			viewPager.setCurrentItem(1);
			getSupportActionBar().setSelectedNavigationItem(1);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Groups </font>"));
		}
		else
		{
			// An unknown value re-selects tab 0, which was already selected when the first tab was
			// added. onTabReselected is empty, so the blank title set next stays until the user
			// changes pages.
			getSupportActionBar().setSelectedNavigationItem(0);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">     </font>"));
		}
        
        
        
        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
 
            // Setting the tab here runs onTabSelected, whose setCurrentItem targets the page
            // already shown, so the listeners settle after one round.
            @Override
            public void onPageSelected(int position) 
			{
            	// on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
				
				if(position==0)
				{
					actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Users </font>"));
				}
				// Only positions 0 and 1 change the title. Any other position keeps the last
				// title.
				if(position==1)
				{
					actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Groups </font>"));
				}
            }
 
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
 
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
    }
 
    /**
     * Re-tapping the current tab is ignored.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
 
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
		if(tab.getPosition()==0)
		{
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Users </font>"));
		}
		if(tab.getPosition()==1)
		{
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Groups </font>"));
		}
    }

   @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true after the home (up) button closes the activity. Other menu items take the
		// superclass result.
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

}
