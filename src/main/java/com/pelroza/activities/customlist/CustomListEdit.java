/*
 * Lets the user edit an existing custom list, chosen by the "listId" intent extra. It shows the
 * stored name with its first letter capitalized, the contact count, and a two-page pager whose tab
 * headers changetab recolors to match custom_tabPosition. The done button saves the edited name
 * through setListName before finishing. Because finish is overridden, the home and done paths both
 * request a push sync. The floating button opens CustomList_Add_New in edit mode with this list's
 * id and name.
 */
package com.pelroza.activities.customlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.activities.general.ListEditTabActivity;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;

public class CustomListEdit extends FragmentActivity implements
		View.OnClickListener {

	private ViewPager Pager;
	private ListEditTabActivity mAdapter;

	private String[] TABS = { "PEOPLE", "ACTIVITY" };
	/**
	 * Page shown in the pager: 0 is the people page, 1 is the activity page; changetab colors the
	 * headers from this value.
	 */
	private int custom_tabPosition = 0;
	/**
	 * Read from the "listId" extra and defaulting to 0; an id with no matching row leaves the name
	 * as "".
	 */
	Long id;
	String listname = null;
	Context context;
	EditText et_name;

	ImageView addCustomListFabButton = null;

    LinearLayout layDoneHolder;
    TextView tv_list_select, tv_log_select;
	LinearLayout tab_list, tab_log;

	/**
	 * Looks up views, so it must run after setContentView; it also needs context set first because
	 * the contact count query uses it.
	 */
	public void initialWork() {

		Intent intentarg = getIntent();
		id = intentarg.getLongExtra("listId", 0L);

		et_name = (EditText) findViewById(R.id.et_list_name);
		String name = get_list_name(id);
		// Keeps the stored name trimmed but not capitalized; this is what the floating button
		// passes on to the add screen.
		listname = name.trim();
		// Show the list name with its first letter capitalized
		if (name.length() > 0) {
		// The length guard avoids charAt(0) on an empty name; for example "groceries" becomes
		// "Groceries" in the field.
		String first_latter = String.valueOf(name.charAt(0));
		first_latter = first_latter.toUpperCase();
		name = name.substring(1, name.length());
		name = first_latter + name;
		}
		et_name.setText("");
		et_name.append(name);

		TextView tv_len = (TextView) findViewById(R.id.tv_list_length);
		tv_len.setText(" ("
				+ CustomListResource.getCountofListByID(context, id.longValue()) + " Contacts)");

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

		Pager = (ViewPager) findViewById(R.id.pager_share);
		mAdapter = new ListEditTabActivity(
				getSupportFragmentManager());
		Pager.setAdapter(mAdapter);
		// Syncs the tab state with the pager's starting page so the header colors are right before
		// any click.
		custom_tabPosition = Pager.getCurrentItem();
		changetab();

		if (id > 0) {

		}
		addCustomListFabButton = (ImageView) findViewById(R.id.fab_add_to_list);
		addCustomListFabButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						add_contact(listname);
					}
				});

	}


	/**
	 * The home and done clicks both end here, so a push sync of list resources is requested before
	 * the screen closes.
	 */
	@Override
	public void finish() {
		SyncUtils.triggerCustomListResourceSync(context,
				"syncDirectionPush");
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_list_edit);
		// Must be set before initialWork, since the queries and the sync call use this context.
		context = getApplicationContext();
		initialWork();

	}

	/**
	 * Wraps the name in a one-element list under "custom_list_data", which the add screen reads at
	 * index 0; "from_edit" makes that screen insert into "listId" instead of creating a list.
	 */
	public void add_contact(String name) {
		ArrayList<String> arraylist = new ArrayList<String>();
		arraylist.add(name);
		Intent go_to_add = new Intent(this.getActivity(),
				CustomList_Add_New.class);
		go_to_add.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		go_to_add.putExtra("custom_list_data", arraylist);
		go_to_add.putExtra("from_edit", true);
		go_to_add.putExtra("listId", id);
		startActivity(go_to_add);
	}

	/**
	 * Returns "" when no row matches; the cursor is closed in either case.
	 */
	public String get_list_name(Long id) {
		String name = "";

		Cursor customLListCursor = getCustomListCursor(id);
		if (CursorUtils.hasValue(customLListCursor)) {
			CustomList customListItem = CustomList.fromCursor(customLListCursor);
			name = customListItem.getName();
		}
		CursorUtils.close(customLListCursor);
		return name;
	}

	/**
	 * Returns -1 when the row is missing or the name is unchanged ignoring case, otherwise the
	 * result of save; for example "Work" to "work" skips the save.
	 */
	public long setListName(Long id, String name) {
		long result = -1;

		Cursor customLListCursor = getCustomListCursor(id);
		if (CursorUtils.hasValue(customLListCursor)) {
			CustomList customListItem = CustomList.fromCursor(customLListCursor);
			String oldName = customListItem.getName();
			customListItem.setName(name);
			if (!oldName.equalsIgnoreCase(name)) {
				result = customListItem.save(context, false);
			}
		}
		CursorUtils.close(customLListCursor);
		return result;
	}

	/**
	 * Selects the list row whose ID equals id; the caller owns the cursor and must close it.
	 */
	public Cursor getCustomListCursor(Long id) {
		Cursor listCursor = CustomList.query(
				context,
				CustomList.CONTENT_URI,
				null,
				CustomList.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		return listCursor;
	}

	/**
	 * Counts the rows of the resource table whose list_id equals id, giving 0 when hasValue
	 * reports nothing.
	 */
	public int get_list_length(Long id) {
		int len = 0;

		Cursor listres = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, "list_id = ?", new String[] {String.valueOf(id)}, null);
		if(CursorUtils.hasValue(listres)) {
			len = listres.getCount();
		}
		CursorUtils.close(listres);
		return len;
	}

	public void changetab() {

		// The active tab's label and underline use the blue "#0d6fff"; the other tab gets a grey
		// label and a white underline.
		boolean people = custom_tabPosition == 0;
		((TextView) findViewById(R.id.custom_list_people_tab))
				.setTextColor(Color.parseColor(people ? "#0d6fff" : "#9ba2ac"));
		((TextView) findViewById(R.id.custom_list_activity))
				.setTextColor(Color.parseColor(people ? "#9ba2ac" : "#0d6fff"));
		tv_list_select.setBackgroundColor(Color.parseColor(people ? "#0d6fff" : "#ffffff"));
		tv_log_select.setBackgroundColor(Color.parseColor(people ? "#ffffff" : "#0d6fff"));
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			finish();
			break;
		case R.id.tab_list:
			// Reads the pager first so a swipe is taken into account; the pager is moved only when
			// it shows the other page.
			custom_tabPosition = Pager.getCurrentItem();
			if (custom_tabPosition == 1) {
				custom_tabPosition = 0;
				Pager.setCurrentItem(custom_tabPosition);
			}
			changetab();
			break;
		case R.id.tab_log:
			custom_tabPosition = Pager.getCurrentItem();
			if (custom_tabPosition == 0) {
				custom_tabPosition = 1;
				Pager.setCurrentItem(custom_tabPosition);
			}
			changetab();
			break;
		case R.id.lay_done_holder:

            // Trimmed before saving, so " Work " is stored as "Work".
            String name = et_name.getText().toString().trim();
            setListName(id, name);

            finish();
            break;

		default:
			break;
		}
	}
}
