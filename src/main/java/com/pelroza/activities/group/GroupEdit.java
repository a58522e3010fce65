/*
 * Edit screen for one group, whose row id comes from the "listId" extra. design loads the stored
 * name, with its first letter capitalized, into a disabled field, wires the home, done, tab and
 * add controls and mounts a two-page pager. onResume refreshes the member count so members added
 * on Group_Add_New show on return. Leaving through home, done or back marks the row DIRTY and
 * starts a GroupPushTask in create mode. The add button opens Group_Add_New with the trimmed name
 * and the id.
 */
package com.pelroza.activities.group;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.activities.general.GroupEditTabActivity;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;

public class GroupEdit extends FragmentActivity implements
		View.OnClickListener  {
	private ViewPager viewPager;
	LinearLayout tab_list, tab_log, layDoneHolder;
	TextView tv_list_select, tv_log_select;

	EditText et_name;
	private GroupEditTabActivity mAdapter;
	private String[] tabs = { "PEOPLE", "ACTIVITY" };

	Context context;
	/**
	 * Boxed value of the "listId" extra, 0 when absent; every query passes it through
	 * String.valueOf.
	 */
	Long id;

	public void design() {
		String name = getGroupName(id);
		// Trimmed before capitalizing, so listname keeps the stored case: "team" shows as "Team"
		// while listname stays "team".
		listname = name.trim();

		// Capitalize the first letter of the displayed name
		if (!name.isEmpty()) {
			String first_latter = String.valueOf(name.charAt(0));
			first_latter = first_latter.toUpperCase();

			// For a one-character name this yields "", leaving just the uppercased letter.
			name = name.substring(1, name.length());

			name = first_latter + name;
		}

		((TextView) findViewById(R.id.tv_title)).setText("Group Edit");
		et_name = (EditText) findViewById(R.id.et_list_name);
		et_name.setText(name);
		
		// Disabled, so the field only ever shows the stored name.
		et_name.setEnabled(false);



		
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);

		layDoneHolder = (LinearLayout) findViewById(R.id.lay_done_holder);
		layDoneHolder.setOnClickListener(this);
		
		tv_list_select = (TextView) findViewById(R.id.tv_tab_list_select);

		tv_log_select = (TextView) findViewById(R.id.tv_tab_log_select);

		tab_list = (LinearLayout) findViewById(R.id.tab_list);
		tab_log = (LinearLayout) findViewById(R.id.tab_log);

		tab_list.setOnClickListener(this);
		tab_log.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.pager_share);

		mAdapter = new GroupEditTabActivity(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);

		// A freshly set adapter starts on page 0, which seeds the position onCreate passes to
		// setTabColors.
		custom_tab_position = viewPager.getCurrentItem();

		addCustomListFabButton = (ImageView) findViewById(R.id.fab_add_to_list);

		addCustomListFabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				add_contact(listname);

			}
		});
	}

	/**
	 * Flags the row with DIRTY "1" and then starts the push; any exception from either is
	 * swallowed, so callers go on to finish.
	 */
	public void updateActivity() {
		try {
			ContentValues cv = new ContentValues();
			cv.put(Group.DIRTY, String.valueOf(1));
			Group.update(context,Group.CONTENT_URI, cv, Group._ID + " =? ",
					new String[] { String.valueOf(id) });
			syncGroup();
		} catch (Exception ex) {
		}
	}
	
	public void syncGroup() {

		GroupPushTask groupPushAask = new GroupPushTask(context);
		groupPushAask.setCreate(true);
		// Runs on the shared thread pool instead of the serial default, with a null parameter
		// array.
		groupPushAask.executeOnExecutor(GroupPushTask.THREAD_POOL_EXECUTOR, (String[]) null);

	}

	/**
	 * Called from onResume, so the count refreshes after returning from Group_Add_New.
	 */
	public void setGroupLength(){
		TextView tv_len = (TextView) findViewById(R.id.tv_list_length);
		tv_len.setText(" ("
				+ getGroupMemberCount(id)
				+ " Contacts)");

	}
	
	
	
	private int custom_tab_position = 0;
	String listname = null;
	ImageView addCustomListFabButton = null;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_custom_group_edit);
		context = this.getApplicationContext();
		id = getIntent().getLongExtra("listId", 0);
		design();
		setTabColors(custom_tab_position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setGroupLength();

	}

	/**
	 * CLEAR_TOP reuses an existing Group_Add_New instance in the back stack; the name travels as a
	 * one-element list under "custom_list_data".
	 */
	public void add_contact(String name) {

		ArrayList<String> arraylist = new ArrayList<String>();
		arraylist.add(name);

		Intent i = new Intent(getActivity(), Group_Add_New.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("custom_list_data", arraylist);
		i.putExtra("from_edit", true);
		i.putExtra("listId", id);

		startActivity(i);

	}

	/**
	 * Counts rows rather than distinct resources, so repeated rows for one resource each count:
	 * resources 5, 5 and 9 give 3.
	 */
	public long getGroupMemberCount(long groupId) {
		Context context = this.context;
		String groupSelID = "group_id=? AND "
				+ GroupResource.DELETED + " !=?";
		String[] selectionArgs = { String.valueOf(groupId),
				String.valueOf("1") };
		Cursor groupResCursor = GroupResource.query(context,
				GroupResource.CONTENT_URI,
				null, groupSelID,
				selectionArgs, null);
		int member_count = 0;

		if (CursorUtils.hasValue(groupResCursor)) {
			member_count = groupResCursor.getCount();
		}
		CursorUtils.close(groupResCursor);
		return member_count;

	}

	public String getGroupName(long groupId) {
		Context context = this.context;
		String name = "";
		Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
				null, Group._ID + " =? ",
				new String[] { String.valueOf(groupId) }, null);
		if (CursorUtils.hasValue(cursor)) {
			name = cursor.getString(cursor
					.getColumnIndex(Group.NAME));
		}
		Log.d("Group Name", name);
		CursorUtils.close(cursor);
		return name;
	}

	/**
	 * Updates NAME only when a row with this id exists; result is never reassigned, so -1 is
	 * returned either way.
	 */
	public long setGroupName(Long id, String name) {
		Context context = this.context;
		long result = -1;
		Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
				null, Group._ID + " =? ",
				new String[] { String.valueOf(id) }, null);
		if (CursorUtils.hasValue(cursor)) {
			ContentValues cv = new ContentValues();
			cv.put(Group.NAME, name);
			context.getContentResolver().update(Group.CONTENT_URI, cv,
					Group._ID + " =? ",
					new String[] { String.valueOf(id) });

		}
		Log.d("Group Name", name);
		CursorUtils.close(cursor);
		return result;
	}

	/**
	 * Returns an open cursor; the caller must close it.
	 */
	public Cursor getCustomListCursor(Long id) {
		return CustomList.query(getApplicationContext(), CustomList.CONTENT_URI, null, CustomList.ID
				+ "= ?", new String[] { String.valueOf(id) }, null);
	}


	public Activity getActivity() {
		return this;
	}

	/**
	 * Position 0 highlights the first tab; any other value is painted as the second tab.
	 */
	private void setTabColors(int position) {
		boolean list = position == 0;
		((TextView) findViewById(R.id.custom_list_people_tab))
				.setTextColor(Color.parseColor(list ? "#0d6fff" : "#9ba2ac"));
		((TextView) findViewById(R.id.custom_list_activity))
				.setTextColor(Color.parseColor(list ? "#9ba2ac" : "#0d6fff"));
		tv_list_select.setBackgroundColor(Color.parseColor(list ? "#0d6fff" : "#ffffff"));
		tv_log_select.setBackgroundColor(Color.parseColor(list ? "#ffffff" : "#0d6fff"));
	}
	
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, but updateActivity still runs because finish only schedules
		// closing.
		super.onBackPressed();
		updateActivity();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			// Marks and syncs before closing so the change is pushed on every home exit.
			updateActivity();
			finish();
			break;
		case R.id.tab_list:

			// This screen sets no page change listener, so the field is re-read from the pager to
			// account for swipes.
			custom_tab_position = viewPager.getCurrentItem();
			if (custom_tab_position == 1) {
				custom_tab_position = 0;
				viewPager.setCurrentItem(custom_tab_position);
			}
			setTabColors(custom_tab_position);

			break;

		case R.id.tab_log:

			custom_tab_position = viewPager.getCurrentItem();
			if (custom_tab_position == 0) {
				custom_tab_position = 1;
				viewPager.setCurrentItem(custom_tab_position);
			}
			setTabColors(custom_tab_position);

			break;
			
		case R.id.lay_done_holder:
			String valname = et_name.getText().toString().trim();
			
			updateActivity();
			
			GroupEdit.this.finish();
			break;

		default:

			break;

		}
	}


}
