/*
 * Shows a searchable contact list loaded through a CursorLoader with id 2300, backed by
 * ContactCursorAdapter. Typing in the search box, the "mine vs received" icon and the All/Users
 * tabs each change shared state (mSearchTerm, issharedContactsOnly, isUsersOnly) and then restart
 * that loader. onCreateLoader reads those fields, not the loader arguments, and picks a URI and
 * selection. Three of the four toggle combinations turn rows of the app's Contact provider into a
 * REGEXP selection on lookup keys. Selected rows are held in the adapter, and the share button
 * sends their ids to AnySelectionActivity.
 */
package com.pelroza.fragments.contact;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.interfaces.ContactsQuery;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.contact.ContactCursorAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class CoreContactFragmentFromNativeOnly extends GoogleAnalyticsFragment implements View.OnClickListener {
	public int invisible_contact_insert_token = 0;
	private ContactCursorAdapter adapter;
	public ListView mainListView;
	View rootView;
	public MenuInflater menuInflater;
	FloatingActionButton floatbt_dialpad;
	ImageView share_global;
	public Activity mActivity;

	Context context;
	SQLiteDatabase db;

	LinearLayout llay_hide;
	Toolbar toolbar;
	/**
	 * Current search text, trimmed. onCreateLoader turns an empty string into null, and null means
	 * the unfiltered ContactsQuery.CONTENT_URI is queried.
	 */
	String mSearchTerm = null;
	public String rootEntity = "Contact";
	public long rootEntitItemId = 0;
	public String rootEntityRepre = "Contacts";

	public final int CODE_ADD_CONTACT = 1;
	public boolean isSelectionModeActive = false;
	Set<String> foundTagNames = new TreeSet<String>();

	public Set<String> foundListNames = new TreeSet<String>();

	int isLocalImport;
	int defaultLocalImport = 0;

	String[] listValuesFromDB;

	AsyncQueryHandler invisible_contact_handler;
	ImageView ivMyneVsReceived;

	ImageView filter_local_search;
	private LruCache<String, Bitmap> mMemoryCache;
	StringBuilder share_offline_text = new StringBuilder();

	SharedPreferences sharedPref;
	EditText searchEditText;
	ImageView searchCloseBtn;
	TextView tvAllContacts, tvYelloUsers;
	private Parcelable mListState = null;
	private static final String LIST_STATE = "listState";
	private int currentPosition;
	int QUERY_WORKING = 0;
	ArrayList<Long> longtapidList;
	public String search_query_tmp;

	public String getSearch_query_tmp() {
		return search_query_tmp;
	}

	public void setSearch_query_tmp(String search_query_tmp) {
		this.search_query_tmp = search_query_tmp;
	}

	/**
	 * Reads the "search_query" extra from the hosting activity's intent and also caches it in
	 * search_query_tmp. When the intent has extras but no such key, both the cache and the result
	 * become null. With no intent or no extras, the last cached value is returned.
	 */
	private String getIntentSearchText() {
		Intent intent = getActivity().getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				setSearch_query_tmp(extras.getString("search_query"));
				return extras.getString("search_query");
			}
		}
		return getSearch_query_tmp();
	}

	public MenuInflater getMenuInflater() {
		return menuInflater;

	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	//To deselect multiselection mode.
	public void deselectSelectedItem() {
		// Only acts while something is selected. It clears both the adapter's instance map and the
		// adapter's static selection state, leaves selection mode and hides the share button.
		if (adapter.selectedIds.size() > 0) {
			adapter.selectedIds.clear();
			ContactCursorAdapter.deSelectAll();
			setIsSelectionModeActive(false);
			share_global.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the views, sets up the adapter with no cursor yet, and starts loader 2300. The first
	 * results arrive later in onLoadFinished.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mMemoryCache = BigBangFactory.getInstance(getActivity().getApplicationContext()).getLru();

		context = getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.fragment_contactlist_core, container, false);

		db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();

		// These views must be found before the setSharedConttactOnly and setUsersOnly calls below,
		// because both setters update them on every call.
		ivMyneVsReceived = (ImageView) rootView.findViewById(R.id.iv_mine_vs_received);
		ivMyneVsReceived.setOnClickListener(this);
		tvAllContacts = (TextView) rootView.findViewById(R.id.tv_all);
		tvAllContacts.setOnClickListener(this);

		tvYelloUsers = (TextView) rootView.findViewById(R.id.tv_users);
		tvYelloUsers.setOnClickListener(this);

		// Both flags already start false, so these calls restart no loader. They only set the
		// initial icon and tab colours.
		setSharedConttactOnly(false);
		setUsersOnly(false);

		floatbt_dialpad = (FloatingActionButton) rootView.findViewById(R.id.floatbt_dialpad);
		share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
		mainListView = (ListView) rootView.findViewById(R.id.mainListView);

		menuInflater = getActivity().getMenuInflater();

		// The adapter starts with a null cursor and stays empty until the loader delivers one
		// through swapCursor.
		adapter = new ContactCursorAdapter(context, null, 0);

		llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);

		// Snapshot of the ids already selected in the new adapter. The share button does not use
		// it; it builds its own list when clicked.
		longtapidList = new ArrayList<Long>();
		longtapidList.addAll(adapter.selectedIds.values());

		OverlayActivityAction.displayContactTutorial(getActivity(), context);

		//When tutorial to be shown again.
		if (DrawerSettingsData.getTutorialState(context)) {

			// Resets the contact tutorial's state, then shows it again, after the unconditional
			// display call above.
			OverlayDataContact.showAgain(context);
			OverlayActivityAction.displayContactTutorial(getActivity(), context);

		}
		searchEditText = (EditText) rootView.findViewById(R.id.search_view);
		Typeface font_roboto_regular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "OpenSans-Light.ttf");
		searchEditText.setTypeface(font_roboto_regular);
		searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
		filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);

		searchCloseBtn.setVisibility(View.GONE);
		searchEditText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {

				// Trims the text before comparing, so adding or removing only outer spaces (for
				// example "ann" to "ann ") does not restart the loader.
				String filtertext = s.toString();
				if (filtertext != null) {
					filtertext = filtertext.trim();
				}

				if (!filtertext.equals(mSearchTerm)) {
					mSearchTerm = filtertext;
					if (QUERY_WORKING==0) {
						Bundle b= new Bundle();
						b.putString("search_text",mSearchTerm);
						// The bundle is passed, but onCreateLoader reads the mSearchTerm field
						// instead, so setting the field just above is what changes the query.
						getLoaderManager().restartLoader(2300, b, new ContactListLoaderCallback());
						QUERY_WORKING =0;
					}
				}
			}

			public void afterTextChanged(Editable s) {

			}

		});

		sharedPref = context.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// The stored value defaults to 0 when the key is absent. A 0 is replaced by 1 and
		// committed at once, so later creations read 1.
		isLocalImport = sharedPref.getInt(getString(R.string.preference_localimport), defaultLocalImport);

		Log.d("ResourceCheck", "ContactCoreFragment top");

		if (isLocalImport == 0) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(getString(R.string.preference_localimport), 1);
			editor.commit();

		}


		FlowSettings.setFLOW("Contacts");

		adapter.setMenuInflater(menuInflater);

		mainListView.setAdapter(adapter);
		mainListView.setFastScrollEnabled(true);

		// List-level clicks and long clicks are turned off on the ListView itself.
		mainListView.setClickable(false);
		mainListView.setLongClickable(false);


		floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				startActivity(intent);
			}
		});

		adapter.setMainFragment(this);

		// Collects the adapter's currently selected ids when tapped and passes them, with their
		// count, to AnySelectionActivity. The activity is started from the application context
		// with the intent returned by IntentUtils.getNavigationIntentWithFlags.
		share_global.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ArrayList<Long> longtapidList = new ArrayList<Long>();

				longtapidList.addAll(adapter.getSelectedIds().values());

				Intent share_intent = new Intent(getActivity().getApplicationContext(), AnySelectionActivity.class);
				share_intent.putExtra("share_resource_type", "contact_contact");
				share_intent.putExtra(
						"share_longtapids", longtapidList);
				share_intent.putExtra("share_number_of_contacts",
						longtapidList.size());

				share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
				getActivity().getApplicationContext().startActivity(share_intent);

			}
		});

		getAdapter().setIntent(getActivity().getIntent());

		// initLoader reuses an existing loader 2300 if one is already running. A new one is
		// created through onCreateLoader, which reads the current filter fields.
		getLoaderManager().initLoader(2300, null, new ContactListLoaderCallback());


		return rootView;
	}

	/**
	 * Builds the search hint from the row count. For 42 rows the hint is "Search 42 contacts"; for
	 * 0 or fewer it is "Search  all  contacts", with the doubled spaces coming from the appended
	 * pieces. The font asset is loaded again on each call.
	 */
	private void setSearchBoxHint(int totalContacts) {
		StringBuilder searchHintBuilder = new StringBuilder();
		if (totalContacts > 0) {
			searchHintBuilder.append("Search ");
			searchHintBuilder.append(String.valueOf(totalContacts));
			searchHintBuilder.append(" contacts");
			searchEditText.setHint(searchHintBuilder.toString());
		} else {
			searchHintBuilder.append("Search ");
			searchHintBuilder.append(" all ");
			searchHintBuilder.append(" contacts");
			searchEditText.setHint(searchHintBuilder.toString());
		}
		Typeface font_roboto = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "OpenSans-Light.ttf");
		searchEditText.setTypeface(font_roboto);
	}

	//Shows the share button while items are selected, hides it otherwise.
	public void checkLongtapAfterEffects() {

		if (adapter.getSelectedIds().size() > 0) {

			setIsSelectionModeActive(true);

			share_global.setVisibility(View.VISIBLE);
			// The slide-in animation is set again each time this runs with a non-empty selection,
			// even if the button is already visible.
			share_global.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
		} else {
			setIsSelectionModeActive(false);
			share_global.setVisibility(View.GONE);
		}

	}


	/**
	 * The two list filters. onCreateLoader maps their four combinations to a selection, and each
	 * setter restarts loader 2300 only when its flag actually changes.
	 */
	boolean issharedContactsOnly = false;
	boolean isUsersOnly = false;

	/**
	 * Needs an attached fragment, since a change restarts the loader through getLoaderManager. The
	 * icon is updated even when the flag is unchanged: switch_recieved for true, switch_on_my for
	 * false.
	 */
	public void setSharedConttactOnly(boolean truth) {

		if (issharedContactsOnly != truth) {
			issharedContactsOnly = truth;

			Bundle b=new Bundle();
			b.putString("search_text", mSearchTerm);
			getLoaderManager().restartLoader(2300, b, new ContactListLoaderCallback());
		}

		if(truth) {
			ivMyneVsReceived.setImageResource(R.drawable.switch_recieved);
		}
		else{
			ivMyneVsReceived.setImageResource(R.drawable.switch_on_my);
		}

	}

	/**
	 * Same pattern as setSharedConttactOnly. A change restarts the loader, and the blue highlight
	 * then goes to the Users tab for true or the All tab for false.
	 */
	public void setUsersOnly(boolean truth) {
		if (isUsersOnly != truth) {
			Log.d(getClass().getSimpleName() , "set user settings" + truth);
			isUsersOnly = truth;

			Bundle b=new Bundle();
			b.putString("search_text", mSearchTerm);
			getLoaderManager().restartLoader(2300, b, new ContactListLoaderCallback());

		}
		if(truth) {
			tvYelloUsers.setTextColor(getResources().getColor(R.color.text_color_blue_highlight));
			tvAllContacts.setTextColor(getResources().getColor(R.color.text_color_gray_disable));

		}
		else{
			tvAllContacts.setTextColor(getResources().getColor(R.color.text_color_blue_highlight));
			tvYelloUsers.setTextColor(getResources().getColor(R.color.text_color_gray_disable));

		}
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * When the adapter has raised NEED_TO_RELOAD, copies the search box text into mSearchTerm
	 * untrimmed and clears the flag. No loader restart is issued here, and any exception is
	 * ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null && adapter.NEED_TO_RELOAD) {
			try {
				mSearchTerm = searchEditText.getText().toString();
				adapter.NEED_TO_RELOAD = false;
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Scrolls the list to the position stored under "post" in the "temp" preferences when that
	 * value is 0 or more. A missing key or a -1 leaves the list where it is.
	 */
	public void keepSameSateOnContactList() {

		Context ctx = getActivity().getApplicationContext();
		getActivity().getApplicationContext();
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				"temp", Context.MODE_PRIVATE);

		if (sharedpreferences != null && sharedpreferences.contains("post")) {
			int positionToScroll = sharedpreferences.getInt("post", -1);
			if (positionToScroll > -1) {
				try {
					mainListView.setSelection(positionToScroll);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			sharedpreferences.getAll().clear();
		}
	}

	public ContactCursorAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ContactCursorAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * The icon flips the shared-only filter. Each tab switches the users-only filter only when it
	 * is not already in the tab's state, which avoids needless setter calls.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.iv_mine_vs_received:
				setSharedConttactOnly(!issharedContactsOnly);


				break;

			case R.id.tv_all: {
				Log.d(getClass().getSimpleName()  , "All clicked");
					if(isUsersOnly)
				setUsersOnly(false);
			}break;

			case R.id.tv_users: {
				Log.d(getClass().getSimpleName()  , "Users clicked");
				if(!isUsersOnly)
				setUsersOnly(true);
			}break;
		}
	}

	public boolean isSelectionModeActive() {
		return isSelectionModeActive;
	}

	public void setIsSelectionModeActive(boolean isSelectionModeActive) {
		this.isSelectionModeActive = isSelectionModeActive;
	}

	/**
	 * Written by the three selection builders just before onCreateLoader reads them. selectionArgs
	 * is always left null, because the key values are written into the REGEXP text itself.
	 */
	String selectionStr;
	String[] selectionArgs;

	public String setAllSharedContacts() {

		// Only rows with is_shared = 1 and a non-null local_lookup_key are read. With no such rows
		// the pattern becomes the fixed text '----1' instead of a key list.
		Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, null, "is_shared =? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(1)}, null);
		// Builds one REGEXP clause joining every local_lookup_key, quoted and anchored, with "|".
		// For keys a and b the result is: lookup REGEXP '^\Qa\E$|^\Qb\E$'. The selection is
		// returned and also kept in selectionStr.
		selectionStr = "lookup REGEXP \'";

		if (CursorUtils.hasValue(cursor)) {
			selectionArgs = new String[cursor.getCount()];
			cursor.moveToFirst();
			selectionStr = selectionStr + "^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
			selectionArgs[0] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
			for (int i = 1; i < selectionArgs.length; i++) {
				cursor.moveToNext();
				selectionStr = selectionStr + "|^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
				selectionArgs[i] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
				Log.d(getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
			}
			selectionStr = selectionStr + "\' ";

			Log.d(getClass().getSimpleName(), "All shared contacts" + selectionStr);
			CursorUtils.close(cursor);
		} else {
			selectionStr = selectionStr+"----1\'";
		}

		CursorUtils.close(cursor);

		selectionArgs = null;

		return selectionStr;

	}

	/**
	 * Same construction as setAllSharedContacts. Rows must also have user_source_id > 0, so it
	 * yields shared contacts that are also users; with no rows the pattern is '----1'.
	 */
	public String setUsersOfSharedContacts() {

		Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, null, "is_shared =? AND user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(1), String.valueOf(0)}, null);
		selectionStr = "lookup REGEXP \'";

		if (CursorUtils.hasValue(cursor)) {
			selectionArgs = new String[cursor.getCount()];
			cursor.moveToFirst();
			selectionStr = selectionStr + "^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
			selectionArgs[0] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
			for (int i = 1; i < selectionArgs.length; i++) {
				cursor.moveToNext();
				selectionStr = selectionStr + "|^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
				selectionArgs[i] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
				Log.d(getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
			}
			selectionStr = selectionStr + "\' ";

			Log.d(getClass().getSimpleName(), "All shared contacts" + selectionStr);
			CursorUtils.close(cursor);
		} else {
			selectionStr = selectionStr+ "----1\'";
		}

		CursorUtils.close(cursor);

		selectionArgs = null;

		return selectionStr;

	}

	/**
	 * Same construction, but the is_shared condition is dropped: any row with user_source_id > 0
	 * and a lookup key contributes its key. With no rows the pattern is '----1'.
	 */
	public String setUsersOfAllContacts() {

		Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, null, "user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(0)}, null);
		selectionStr = "lookup REGEXP \'";

		if (CursorUtils.hasValue(cursor)) {
			selectionArgs = new String[cursor.getCount()];
			cursor.moveToFirst();
			selectionStr = selectionStr + "^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
			selectionArgs[0] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
			for (int i = 1; i < selectionArgs.length; i++) {
				cursor.moveToNext();
				selectionStr = selectionStr + "|^" + Pattern.quote(cursor.getString(cursor.getColumnIndex("local_lookup_key"))) + "$";
				selectionArgs[i] = cursor.getString(cursor.getColumnIndex("local_lookup_key"));
				Log.d(getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
			}
			selectionStr = selectionStr + "\' ";

			Log.d(getClass().getSimpleName(), "All shared contacts" + selectionStr);
			CursorUtils.close(cursor);
		} else {
			selectionStr = selectionStr+ "----1\'";
		}

		CursorUtils.close(cursor);

		selectionArgs = null;

		return selectionStr;

	}
	/**
	 * Loader callbacks for id 2300. A new instance is passed on every restart, and the callbacks
	 * read and write the fragment's fields directly.
	 */
	public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			CursorLoader cursorLoader = null;
			if(id == 2300) {
				// Normalises mSearchTerm before use. " ann " becomes "ann", and "   " becomes
				// null, which selects the unfiltered URI.
				if (mSearchTerm != null) {
					mSearchTerm=mSearchTerm.trim();
				}
				if(mSearchTerm != null && mSearchTerm.length() == 0){
					mSearchTerm = null;
				}
				// A search term is URI-encoded and appended as one path segment of FILTER_URI, so
				// "ann lee" becomes the segment "ann%20lee".
				final Uri contentUri = (mSearchTerm == null) ? ContactsQuery.CONTENT_URI :
						Uri.withAppendedPath(ContactsQuery.FILTER_URI,
								Uri.encode(mSearchTerm));

				// Each builder call here stores its clause in selectionStr and nulls
				// selectionArgs, so the CursorLoader gets the fresh clause and no arguments. All
				// branches sort by sort_key.
				if (issharedContactsOnly && isUsersOnly) {

					setUsersOfSharedContacts();

					cursorLoader =  new CursorLoader(getActivity(), contentUri, ContactsQuery.PROJECTION, selectionStr, selectionArgs, "sort_key" );

				} else if (issharedContactsOnly && !isUsersOnly) {
					setAllSharedContacts();
					cursorLoader =  new CursorLoader(getActivity(), contentUri, ContactsQuery.PROJECTION, selectionStr, selectionArgs, "sort_key" );

				} else if (!issharedContactsOnly && isUsersOnly) {
					setUsersOfAllContacts();
					cursorLoader =  new CursorLoader(getActivity(), contentUri, ContactsQuery.PROJECTION, selectionStr, selectionArgs, "sort_key" );
				} else {
					// With both filters off, no lookup-key list is built. The selection keeps only
					// rows with a non-empty display_name and in_visible_group=1.
					cursorLoader =  new CursorLoader(getActivity(), contentUri, ContactsQuery.PROJECTION, "display_name<>"+'\'' +'\'' + " AND "+"in_visible_group=1", null, "sort_key" );
				}
			}
			else{
				// Any id other than 2300 is logged and null is returned as the loader.
				Log.e("Error in Query:", "onCreateLoader - incorrect ID provided ("+id+")");

			}
			return cursorLoader;
		}

		/**
		 * Results for loader 2300 always go to the adapter, whether empty or not. Only the hint
		 * differs: the row count, or 0 when the cursor has no rows. swapCursor does not close the
		 * previous cursor; the loader manages the cursors it delivers.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if(loader.getId() == 2300) {
				if (CursorUtils.hasValue(data)) {
					int count = data.getCount();
					setSearchBoxHint(count);
					data.moveToFirst();
					getAdapter().swapCursor(data);
					getAdapter().notifyDataSetChanged();
				} else {
					setSearchBoxHint(0);
					getAdapter().swapCursor(data);
					getAdapter().notifyDataSetChanged();
				}
			}
		}

		/**
		 * Removes the cursor from the adapter before the loader releases it, so the list does not
		 * read a closed cursor, and resets the hint to its "all contacts" form.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if(loader.getId() == 2300) {
				getAdapter().swapCursor(null);
				getAdapter().notifyDataSetChanged();
				setSearchBoxHint(0);
			}
		}
	}
}
