package com.pelroza.adapters.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.pelroza.activities.calllog.CallLogFragment;
import com.pelroza.fragments.contact.ContactCoreFragment;
import com.pelroza.fragments.customlist.CustomListFragment;
import com.pelroza.fragments.share.GroupFragment;

public class CoreViewPagerAdapter extends FragmentStatePagerAdapter {

	CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
	int NumbOfTabs; 
	int icons[] = null;
	Context context;
	Fragment contactFragment = null, callLogsFragment = null, customListFragment = null, groupFragment = null, tagFragment = null;
	

	/**
	 * The tab count is stored as given and is not checked against the lengths of mTitles or icons.
	 */
	public CoreViewPagerAdapter(Context context, FragmentManager fm, CharSequence mTitles[], int icons[], int mNumbOfTabsumb) {
		super(fm);
		this.Titles = mTitles;
		this.NumbOfTabs = mNumbOfTabsumb;
		this.icons = icons;
		this.context = context;
	}

	// This method return the fragment for the every position in the View Pager
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		// Positions 0 to 3 each map to one fragment, created on the first request and reused
		// afterwards. Any other position returns null.
		if (position == 0) {
			if(contactFragment == null){
				contactFragment = new ContactCoreFragment();				
			}
			fragment = contactFragment;
		} else if (position == 1) {
			if(customListFragment == null){
				customListFragment = new CustomListFragment();				
			}
			fragment = customListFragment;
		} else if (position == 2) {
			if(groupFragment == null){
				groupFragment = new GroupFragment();				
			}
			fragment = groupFragment;
		} else if (position == 3) {
			if(callLogsFragment == null){
				callLogsFragment = new CallLogFragment();
			}
			fragment = callLogsFragment;
		}

		return fragment;
	}

	/**
	 * Titles and icons are both indexed by position, so each must have at least getCount()
	 * entries. The title must not be empty: the span covers index 0 to 1, and setSpan throws
	 * IndexOutOfBoundsException on an empty builder.
	 */
	@Override
	public CharSequence getPageTitle(int position) {

		// Creating a SpannableStringBuilder
		SpannableStringBuilder sb = new SpannableStringBuilder("" + Titles[position]);

		// Get the current requested icon
		Drawable image = getContext().getResources().getDrawable(icons[position]);

		// Set the bounds, imp or no icon will be visible
		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

		ImageSpan imgSpan = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);

		// Replacing the first character with an icon
		sb.setSpan(imgSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// Returning the SpannableStringBuilder
		return sb;
	}

	@Override
	public int getCount() {
		return NumbOfTabs;
	}


	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}	

}
