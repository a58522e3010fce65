/*
 * Shows two swipeable pages, lists and tags, behind action-bar tabs, and keeps the pager, the
 * selected tab and the bar title in step. onCreate builds the pager and tabs, then picks the first
 * page from the "navigation" string extra. Swiping calls onPageSelected, which selects the
 * matching tab. Tapping a tab calls onTabSelected, which moves the pager. Both set the same title
 * for each position.
 */
package com.pelroza.activities.drawer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.pelroza.adapters.drawer.TabsPagerAdapter;
import com.pelroza.yello.R;

public class ListTagTabsActivity extends ActionBarActivity implements ActionBar.TabListener 
{
	
	private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    /**
     * Held as a field because the page listener and onTabSelected both change the tabs and title
     * through it.
     */
    private ActionBar actionBar;
    // Tab titles
    private String[] tabs = { "Lists", "Tags" };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taglist);
 
        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getSupportActionBar();
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
 
        viewPager.setAdapter(mAdapter);
 
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
        // The stacked background colors the tab row when the tabs drop below the bar, so it
        // matches the bar.
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));

        // Adding Tabs
        for (String tab_name : tabs) {
        	// Apply html coding to change text color.
            actionBar.addTab(actionBar.newTab().setText(Html.fromHtml("<font color=\"white\">" + tab_name + "</font>"))
                    .setTabListener(this));
        }
        
        Bundle extras = getIntent().getExtras();
		
		// "Tags" opens page 1 and "Lists" opens page 0. Any other value keeps tab 0 with a blank
		// title: selecting the tab that is already selected calls onTabReselected, which does
		// nothing, so the blank title is not replaced.
		String category = extras.getString("navigation");
		
		if(category.equals("Tags"))
		{
			viewPager.setCurrentItem(1);
			// Selecting tab 1 runs onTabSelected(1), which moves the pager and sets the title
			// again. The title line after it has the final say.
			getSupportActionBar().setSelectedNavigationItem(1);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Tags </font>"));
		}
		else if(category.equals("Lists"))
		{
			viewPager.setCurrentItem(0);
			getSupportActionBar().setSelectedNavigationItem(0);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Lists </font>"));
		}
		else
		{
			getSupportActionBar().setSelectedNavigationItem(0);
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">     </font>"));
		}
        
        
        
        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
 
            // Selecting the tab runs onTabSelected, which sets the pager to the page it is already
            // on, so the two listeners do not call each other endlessly.
            @Override
            public void onPageSelected(int position) 
			{
            	// on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
				
				if(position==0)
				{
					actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Lists </font>"));
				}
				// Positions other than 0 and 1 leave the previous title in place.
				if(position==1)
				{
					actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Tags </font>"));
				}
            }
 
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
 
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
    }
 
    /**
     * Tapping the current tab again does nothing.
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
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Lists </font>"));
		}
		if(tab.getPosition()==1)
		{
			actionBar.setTitle(Html.fromHtml("<font color=\"white\">           All Tags </font>"));
		}
    }

   /**
    * Nothing is cleared when a tab loses selection, because the pager owns the page content.
    */
   @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true only when the home (up) button is handled here by closing the activity. Every
		// other item goes to the superclass, whose answer is returned.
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
