/*
 * Shows one group's name and member count, read from the content provider by the "element_id"
 * intent extra, above a two-page pager whose tab strip is recolored to match the current page.
 * onCreate reads the id and builds the views through setDesign, and each onResume reruns
 * changeTitle (two provider queries) and re-syncs the tab highlight. Page swipes and tab taps both
 * go through custom_tab_position and changetab. The edit icon opens GroupEdit with the same id.
 * getGroupName also stores groupSourceId, which syncGroup hands to GroupPushTask, so syncGroup
 * depends on getGroupName having found a row first.
 */
package com.pelroza.activities.group;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.activities.general.GroupDetailsTabActivity;
import com.pelroza.fragments.customlist.CustomListHeaderInterface;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import org.json.JSONObject;

public class GroupDetails extends FragmentActivity implements View.OnClickListener ,CustomListHeaderInterface {
	ImageView iv_home,iv_share,ivEdit;
	ViewPager viewPager;
	TextView tv_name,tv_len;
	LinearLayout tab_list,tab_log;
	TextView tv_list_select , tv_log_select;
	GroupDetailsTabActivity mAdapter;
	Context context;
	/**
	 * Row _ID of the group; stays 0 when the extra is missing, and 0 or less closes the screen.
	 */
	long elementId=0;
	/**
	 * Group's SOURCE_ID column value, filled by getGroupName; 0 until a matching row was read.
	 */
	long groupSourceId=0;
	boolean isNeedToRefresh = true;
	int ELEMENT_TYPE_TAG = 1;
	/**
	 * Equal to ELEMENT_TYPE_GROUP (both 0), so the group branch in changeTitle runs with these
	 * values.
	 */
	int ELEMENT_TYPE =0;
	int ELEMENT_TYPE_GROUP=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_custom_group_details);
		this.context=this.getApplicationContext();
		elementId=getIntent().getLongExtra("element_id", 0);
		Log.d("Intent data","Element id "+elementId);
		// finish() only schedules closing, so setDesign below still runs for an invalid id.
		if(elementId<=0){
			finish();
		}
		setDesign();
	}
	
	public void syncGroup(){
		// Sends the stored groupSourceId, so the value is 0 unless getGroupName has already
		// matched a row.
		GroupPushTask groupPushAask = new GroupPushTask(this.context);
		groupPushAask.setNeedToPullSingleDetails(this.groupSourceId);
		groupPushAask.execute("");
	}
	
	public void setDesign(){
		TextView name=(TextView)findViewById(R.id.tv_title);
		name.setText("Group Details");
		this.iv_share=(ImageView)findViewById(R.id.fab_share_custom_list);
		this.iv_share.setVisibility(View.GONE);
		this.tv_name=(TextView)findViewById(R.id.tv_list_name);
		this.tv_len =(TextView)findViewById(R.id.tv_list_length);
		this.iv_home=(ImageView)findViewById(R.id.iv_home);
		this.iv_home.setOnClickListener(this);
		ivEdit=(ImageView)findViewById(R.id.iv_edit);
		ivEdit.setOnClickListener(this);
		this.tv_list_select=(TextView)findViewById(R.id.tv_tab_list_select);
		this.tv_log_select=(TextView)findViewById(R.id.tv_tab_log_select);

		this.tab_list=(LinearLayout)findViewById(R.id.tab_list);
		this.tab_log=(LinearLayout)findViewById(R.id.tab_log);

		this.tab_list.setOnClickListener(this);
		this.tab_log.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.pager_share);

		mAdapter = new GroupDetailsTabActivity(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Swipes update custom_tab_position here, so the tab highlight follows the pager without
		// any tap.
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						custom_tab_position = position;

						changetab();
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}

				});

	}

	/**
	 * 0 means the first page and 1 the second; changetab recolors only for these two values.
	 */
	int custom_tab_position = 0;

 
	@Override
	protected void onResume() {
		super.onResume();
		changeTitle();

		// Re-read from the pager so the highlight matches the page actually shown after the
		// activity returns.
		custom_tab_position = viewPager.getCurrentItem();
		changetab();
	}

	/**
	 * For 0 the first label and underline turn blue (#0d6fff) while the second label goes grey and
	 * its underline white; 1 swaps them.
	 */
	public void changetab() {
		if (custom_tab_position == 0) {
			TextView tv_people = (TextView) findViewById(R.id.custom_list_people_tab);
			tv_people.setTextColor(Color.parseColor("#0d6fff"));
			TextView tv_activity = (TextView) findViewById(R.id.custom_list_activity);
			tv_activity.setTextColor(Color.parseColor("#9ba2ac"));

			tv_list_select.setBackgroundColor(Color.parseColor("#0d6fff"));
			tv_log_select.setBackgroundColor(Color.parseColor("#ffffff"));

		} else if (custom_tab_position == 1) {
			TextView tv_people = (TextView) findViewById(R.id.custom_list_people_tab);
			tv_people.setTextColor(Color.parseColor("#9ba2ac"));
			TextView tv_activity = (TextView) findViewById(R.id.custom_list_activity);
			tv_activity.setTextColor(Color.parseColor("#0d6fff"));

			tv_list_select.setBackgroundColor(Color.parseColor("#ffffff"));
			tv_log_select.setBackgroundColor(Color.parseColor("#0d6fff"));
		}
	}

	/**
	 * Returns "" when no row matches the id; otherwise NAME, and as a side effect stores the row's
	 * SOURCE_ID in groupSourceId.
	 */
	public String getGroupName(long groupId) {
		Context context = this.context;
		String name = "";
		Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
				null, Group._ID + " =? ",
				new String[] { String.valueOf(groupId) }, null);
		if (CursorUtils.hasValue(cursor)) {
			name = cursor.getString(cursor
					.getColumnIndex(Group.NAME));
			
			
			// Looks up the signed-in user's source id and the group's owner in the "group_info"
			// JSON from default preferences, keyed by the group's SOURCE_ID as text; both are only
			// logged. A missing account, missing key or non-numeric value throws and is swallowed,
			// so the name is still returned.
			try{
				AccountManager acManager =  AccountManager.get(context);
				Account account = getAccounts(acManager);
				long userSourceId = Long.valueOf( acManager.getUserData(account,
						AuthenticationUser.SOURCE_ID) );
				
				SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
				String g_info = mPref.getString("group_info", "{}");
				 JSONObject groupInfo = new JSONObject(g_info);
				 long ownerSourceId = groupInfo.getLong(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID))));
				Log.d(getClass().getSimpleName(), "Owner Id:"+ownerSourceId+ " User Id"+userSourceId);
				
			}
			catch(Exception e){}
			
			
			// Read outside the try block, so it is set even when the owner lookup fails.
			groupSourceId= cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID));
			
		}
		Log.d("Group Name", name);
		CursorUtils.close(cursor);
		return name;
	}

	
	/**
	 * Counts distinct members: grouping by resourceid collapses repeated rows for the same
	 * resource, e.g. undeleted rows for resources 5, 5 and 9 give two result rows and a count of
	 * 2. Rows whose DELETED value is "1" are excluded.
	 */
	public long getGroupMemberCount(long groupId) {
		Context context = this.context;
		// The selection closes the WHERE clause early to append a GROUP BY on the resource id
		String groupSelID = "group_id=? AND "
				+ GroupResource.DELETED + " !=? ) GROUP BY ( "
				+ "resourceid";
		String[] selectionArgs = { String.valueOf(groupId),
				String.valueOf("1") };
		Cursor groupResCursor = context.getContentResolver().query(
				GroupResource.CONTENT_URI,
				new String[] { "resourceid" }, groupSelID,
				selectionArgs, null);
		int member_count = 0;

		if (CursorUtils.hasValue(groupResCursor)) {
			member_count = groupResCursor.getCount();
			Log.d(this.getClass().getSimpleName(),"found member count groupId:"+groupId + " Members:"+member_count);
		}
		CursorUtils.close(groupResCursor);
		return member_count;

	}
	
	
	/**
	 * Runs two provider queries on every call; onResume calls it, so the header reflects edits
	 * made on other screens.
	 */
	@Override
	public void changeTitle() {
		if (ELEMENT_TYPE == ELEMENT_TYPE_GROUP) {
			tv_name.setText(getGroupName(elementId));
			tv_len.setText(" (" + getGroupMemberCount(elementId) + " contacts)");
			if (isNeedToRefresh) {
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
        {
                case R.id.iv_home:
                finish();
                break;
                case R.id.iv_edit:
                // GroupEdit reads the id under the "listId" key, so that key must stay in step
                // with GroupEdit.onCreate.
                Intent i = new Intent(context, GroupEdit.class);
                i=IntentUtils.getNavigationIntentWithFlags(i);
                i.putExtra("listId", elementId);
                i.putExtra("ENTITY", "CustomList");
                FlowSettings.setFLOW("CustomList");
                startActivity(i);
                break;
                
                case R.id.tab_list:

                        // Acts only when switching; setCurrentItem also fires onPageSelected,
                        // which repaints the same colors a second time.
                        if (custom_tab_position == 1) {
                        custom_tab_position = 0;
                        viewPager.setCurrentItem(custom_tab_position);
                        changetab();
                        }

                        break;

                        case R.id.tab_log:

                        if (custom_tab_position == 0) {
                        custom_tab_position = 1;
                        viewPager.setCurrentItem(custom_tab_position);
                        changetab();
                        }

                        break;

                        default:

                        break;

        
		}
	}
	
	/**
	 * Returns the first account of this type; with no such account accounts[0] throws
	 * ArrayIndexOutOfBoundsException, which getGroupName's catch absorbs.
	 */
	public Account getAccounts(AccountManager acManager){
    	 final Account[] accounts = acManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
    	 return accounts[0];
	}

}
