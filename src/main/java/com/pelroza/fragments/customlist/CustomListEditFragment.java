/*
 * Shows the contacts for one custom list and lets the user search, multi-select and share them.
 * Every contact listing runs through one CursorLoader with id CONTACTS_LOADER_ID, and a Bundle
 * chooses its query. The "ENTITY" key is "Search" with matched ids from
 * SearchResultContactSelectorTask, "CustomList" with member ids from CustomListLoadAsyncTask, or
 * the Bundle is null for the full, optionally narrowed list. onCreateView starts the chain: the
 * list-resource loader finishes, CustomListLoadAsyncTask collects member ids, and the contacts
 * loader restarts with them. rootEntity, rootEntitItemId, the adapter's selectedIds and the global
 * FlowSettings flow string are shared between these steps. onCreateView must run before any other
 * method, because it assigns context, db, adapter and every view.
 */
package com.pelroza.fragments.customlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.interfaces.ChangeInBackground;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.customlist.CustomListEditCursorAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.GeneralUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Implementing ChangeInBackground lets a background job show the progress dialog through
 * onTaskStarted and dismiss it through onTaskFinished, which re-renders the list only on a
 * positive result.
 */
public class CustomListEditFragment extends GoogleAnalyticsFragment implements
		ChangeInBackground {

	/**
	 * Application context assigned in onCreateView; it is null before that, and every loader,
	 * provider query and preference read goes through it.
	 */
	Context context;
	/**
	 * Readable database from the factory helper; the FTS name and telephone searches query it
	 * directly from a background thread.
	 */
	SQLiteDatabase db;
	/**
	 * Created in onCreateView, then shown by onTaskStarted and dismissed by onTaskFinished.
	 */
	ProgressDialog dialog;
	Typeface font_roboto_regular;

	// For contacts as root entity;
	public String rootEntity = "Contact";
	/**
	 * Id of the enclosing tag or list when rootEntity is "Tags" or "CustomList"; the contacts
	 * loader only filters by it when it is greater than 0.
	 */
	public long rootEntitItemId = 0;
	/**
	 * Set by CustomListLoadAsyncTask to the list's name, which is null when no list row is found.
	 */
	public String rootEntityRepre = "Contacts";

	private static final String LIST_STATE = "listState";
	public Activity mActivity;
	public ListView mainListView;

	View rootView;

	/**
	 * First visible row, captured in onPause and written to preferences.
	 */
	private int currentPosition;

	public final int CODE_ADD_CONTACT = 1;
	private CustomListEditCursorAdapter adapter;
	public MenuInflater menuInflater;
	EditText searchEditText;
	ImageView searchCloseBtn;
	ImageView share_global;
	/**
	 * Last trimmed search text, written by doSearch; getIntentSearchText falls back to it only
	 * when the activity intent has no extras.
	 */
	public String search_query_tmp;
	/**
	 * Toggled by checkLongtapAfterEffects to follow whether the adapter has any selected ids.
	 */
	public boolean isSelectionModeActive = false;
	ImageView filter_local_search;
	Toolbar toolbar;
	Set<String> foundTagNames = new TreeSet<String>();
	public Set<String> foundListNames = new TreeSet<String>();

	FloatingActionButton floatbt_dialpad;

	LinearLayout llay_hide;

	String[] listValuesFromDB;

	SharedPreferences sharedPref;
	/**
	 * Read from preferences in onCreateView, with 0 meaning the key was never written;
	 * onCreateView then stores 1.
	 */
	int isLocalImport;
	int defaultLocalImport = 0;

	StringBuilder share_offline_text = new StringBuilder();

	/**
	 * Copy of the adapter's selected ids taken once in onCreateView; later selections do not
	 * update this list.
	 */
	ArrayList<Long> longtapidList;
	
	public String getSearch_query_tmp() {
		return search_query_tmp;
	}

	public void setSearch_query_tmp(String search_query_tmp) {
		this.search_query_tmp = search_query_tmp;
	}

	/**
	 * When the intent has any extras, this returns the "search_query" extra and caches it in
	 * search_query_tmp, even if that extra is absent and so null. The cached value is returned
	 * only when there is no intent or no extras.
	 */
	private String getIntentSearchText() {
		String _search_query_text = null;
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				setSearch_query_tmp(extras.getString("search_query"));
				_search_query_text = extras.getString("search_query");
				return _search_query_text;
			}
		}

		_search_query_text = getSearch_query_tmp();

		return _search_query_text;
	}

	public MenuInflater getMenuInflater() {
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	private Parcelable mListState = null;

	/**
	 * Clears and redraws only when something is selected, so a call with nothing selected causes
	 * no adapter refresh.
	 */
	public void deselectSelectedItem() {
		if (adapter.selectedIds.size() > 0) {
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Assigns every field the other methods rely on, then attaches the adapter and starts the
	 * list-resource loader last. That loader's result is what fills the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity().getApplicationContext();
		dialog = new ProgressDialog(getActivity());
		Typeface.createFromAsset(getActivity()
				.getApplicationContext().getAssets(), "Roboto-Light-head.ttf");
		font_roboto_regular = Typeface.createFromAsset(getActivity()
				.getApplicationContext().getAssets(), "Roboto-Regular.ttf");
		// Shared LRU bitmap cache; it must be set before addBitmapToMemoryCache or
		// getBitmapFromMemCache is called.
		mMemoryCache = BigBangFactory.getInstance(context).getLru();
		this.context = getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.fragment_custom_list_edit,
				container, false);
		db = BigBangFactory.getInstance(context)
				.getNativeDatabaseHelper().getReadableDatabase();
		floatbt_dialpad = (FloatingActionButton) rootView
				.findViewById(R.id.floatbt_dialpad);
		share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
		mainListView = (ListView) rootView.findViewById(R.id.mainListView);
		menuInflater = getActivity().getMenuInflater();
		// The adapter starts with no cursor; rows arrive later through swapCursor in
		// ContactListLoaderCallback.
		adapter = new CustomListEditCursorAdapter(context, null, 0, this);
		// getIntentCustomListId also sets the flow to "CustomList" as a side effect; the call to
		// FlowSettings further down overwrites it with "Contacts".
		adapter.setListId(getIntentCustomListId());
		llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);
		longtapidList=new ArrayList<>();
		// addAll copies the ids the new adapter holds at this moment into a separate list.
		longtapidList.addAll(adapter.selectedIds.values());

		// The tutorial overlay is requested once unconditionally, and requested again after
		// OverlayDataContact.showAgain when the drawer tutorial setting is on.
		OverlayActivityAction.displayContactTutorial(getActivity(),context);
		if(DrawerSettingsData.getTutorialState(context)){
			OverlayDataContact.showAgain(context);
			OverlayActivityAction.displayContactTutorial(getActivity(), context);
		}
				
		searchEditText = (EditText) rootView.findViewById(R.id.search_view);
		searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
		filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);
		searchCloseBtn.setVisibility(View.GONE);

		// Combining the text class with the visible-password variation is a common way to keep
		// keyboard suggestions off, so each typed character reaches onTextChanged as entered.
		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Returning false lets the EditText's own touch handling, such as cursor placement, still
		// run after focus is forced.
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				searchEditText.requestFocus();
				searchEditText.requestFocusFromTouch();
				searchEditText.setCursorVisible(true);
				return false;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Every text change starts a new search. Cleared text goes through doSearch to
				// resetAdapter, which shows the full list again.
				doSearch("" + s);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		sharedPref = context.getSharedPreferences(
				getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		isLocalImport = sharedPref.getInt(
				getString(R.string.preference_localimport),
				defaultLocalImport);

		Log.d("ResourceCheck", "ContactCoreFragment top");
		// On first run the flag is set to 1; commit writes synchronously before onCreateView
		// continues.
		if (isLocalImport == 0) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(getString(R.string.preference_localimport), 1);
			editor.commit();
		}

		// Contacts is the default flow
		FlowSettings.setFLOW("Contacts");
		// The menu inflater is handed over before the adapter is attached to the list.
		adapter.setMenuInflater(menuInflater);
		mainListView.setAdapter(adapter);

		mainListView.setFastScrollEnabled(true);

		// With both flags off, taps go only to whatever listeners the adapter's row views set, not
		// to the ListView.
		mainListView.setClickable(false);
		mainListView.setLongClickable(false);

		// ACTION_DIAL with no data opens the dialer with an empty number.
		floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				startActivity(intent);
			}
		});

		// for multiselect
		adapter.setMainFragment(this);

		// Sends the selected ids as an ArrayList along with their count. The count is taken from a
		// second conversion of the same selection map.
		share_global.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent share_intent = new Intent(context,
						AnySelectionActivity.class);
				share_intent.putExtra("share_resource_type", "contact_contact");
				share_intent.putExtra(
						"share_longtapids",
						GeneralUtils.hashMapToArrayList(adapter
								.getSelectedIds()));
				share_intent
						.putExtra(
								"share_number_of_contacts",
								GeneralUtils.hashMapToArrayList(
										adapter.getSelectedIds()).size());
				share_intent = IntentUtils
						.getNavigationIntentWithFlags(share_intent);
				context.startActivity(share_intent);

			}
		});

		// The adapter reads the activity intent's extras; doSearch passes the intent again after
		// writing "search_query" into it.
		getAdapter().setIntent(getActivity().getIntent());

		Bundle customListResourceLoaderBundle = new Bundle();

		// Destroying first makes initLoader build a new loader rather than reattach to a retained
		// one. A failure here is printed and ignored.
		try {
			getLoaderManager().destroyLoader(CUSTOM_LIST_RESOURCE_LOADER_ID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Starts the load chain: CustomListResourceLoaderCallback.onLoadFinished runs
		// CustomListLoadAsyncTask, whose result restarts the contacts loader.
		getLoaderManager().initLoader(CUSTOM_LIST_RESOURCE_LOADER_ID,
				customListResourceLoaderBundle, customListResourceLoaderCallback);

		return rootView;
	}

	/**
	 * For example, 42 gives the hint "Search 42 contacts". Zero or a negative count gives "Search
	 * all  contacts", with the doubled spaces produced by the appends.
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
	}

	/**
	 * Chooses what to show from the intent's "ENTITY" extra. "Search" restores and re-runs the
	 * query. "CustomList" only records the root entity and list id without reloading. Any other
	 * value, or a missing intent, extras bundle or ENTITY, falls through to resetAdapter.
	 * Exceptions from those calls are printed and swallowed.
	 */
	public void renderContactsBasedOnState() {
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String ENTITY_VALUE = extras.getString("ENTITY");
				
				if (ENTITY_VALUE != null) {
					if (ENTITY_VALUE.equalsIgnoreCase("Search")) {
						if (getIntentSearchText() != null) {
							if (getIntentSearchText().isEmpty()) {
								setSearchBoxHint(0);
							} else {
								// setText fires the TextWatcher, which calls doSearch itself
								// before the explicit call below also runs.
								searchEditText.setText(getIntentSearchText());
							}
							doSearch(getIntentSearchText());
						}
						// The flow is set to "Search" even when no query text was found.
						FlowSettings.setFLOW("Search");
					} else if (ENTITY_VALUE.equalsIgnoreCase("CustomList")) {
						
						try {
							// The root entity and id affect the no-args and Search paths of
							// ContactListLoaderCallback, which narrow results to members of this
							// list.
							setRootEntity("CustomList");
							setRootEntitItemId(getIntentCustomListId());

							
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						try {
							resetAdapter();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				} else {
					try {
						resetAdapter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {

				try {
					resetAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {

			try {
				resetAdapter();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Meant to be called after the selection changes. Any selected id turns selection mode on and
	 * slides the share button in; an empty selection turns the mode off and hides the button.
	 */
	public void checkLongtapAfterEffects() {
		if (adapter.getSelectedIds().size() > 0) {
			setIsSelectionModeActive(true);
			share_global.setVisibility(View.VISIBLE);
			share_global.setAnimation(AnimationUtils.loadAnimation(context,
					R.anim.slide_in));

		} else {

			setIsSelectionModeActive(false);
			share_global.setVisibility(View.GONE);

		}
	}

	@Override
	public void onTaskStarted() {
		dialog.setMessage("Adding Lists ...");
		dialog.show();
	}

	@Override
	public void onTaskFinished(Long result) {
		dialog.dismiss();
		if (result > 0) {
			renderContactsBasedOnState();
		}

	}

	/**
	 * Passing null args sends onCreateLoader down the no-args path: all contacts, narrowed to the
	 * root tag or list when one is set. Destroy-then-init makes sure the new callback and args
	 * take effect.
	 */
	public void resetAdapter() {

		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);

		getLoaderManager().initLoader(
				CONTACTS_LOADER_ID,
				null,
				new com.pelroza.fragments.customlist.CustomListEditFragment.ContactListLoaderCallback());
		Log.d("ResourceCheck", "ContactCoreFragment ResetAdapter top");
		FlowSettings.setFLOW("Contacts");

	}

	/**
	 * Null or empty text resets to the full list, and resetAdapter then sets the flow back to
	 * "Contacts". Other text is trimmed and stored both in the field and in the intent, so
	 * getIntentSearchText and the adapter see it. Whitespace-only text trims to an empty string,
	 * for which the task queries nothing and returns an empty id array.
	 */
	public void doSearch(String query_text) {
		// Setting the current flow into Search mode for any kind of searches;
		FlowSettings.setFLOW("Search");
		if (TextUtils.isEmpty(query_text)) {
			resetAdapter();
		} else {
			String s = query_text.trim();
			setSearch_query_tmp(s);
			getActivity().getIntent().putExtra("search_query", s);
			getAdapter().setIntent(getActivity().getIntent());

			SearchResultContactSelectorTask searchAsyncTask = new SearchResultContactSelectorTask();
			searchAsyncTask.execute(s);

		}
	}

	/**
	 * Runs the database searches off the main thread. It returns a Bundle with ENTITY "Search" and
	 * the distinct matching contact ids, which onPostExecute hands to the contacts loader.
	 */
	public class SearchResultContactSelectorTask extends
			AsyncTask<String, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bundle doInBackground(String... params) {
			String searchtext = params[0];
			ArrayList<Long> uids = new ArrayList<>();

			if (searchtext.length() > 0) {
				// Names and e-mails unless the text starts like a phone number
				if (searchtext.charAt(0) != '+' && (searchtext.charAt(0) < '0'
						|| searchtext.charAt(0) > '9')) {
					// Text not starting with '+' or a digit is matched two ways: as an FTS prefix
					// on full names, ordered by fn, and as a prefix of stored e-mail addresses.
					// The ids from both are added to the same list.
					Cursor nameCursor = getSimilarFNs(searchtext,
							new String[] { "uid" });
					if (nameCursor != null) {
						// query only returns cursors that have at least one row, so the loop body
						// runs at least once.
						nameCursor.moveToFirst();
						while (!nameCursor.isAfterLast()) {

							uids.add(nameCursor.getLong(nameCursor
									.getColumnIndex("uid")));
							nameCursor.moveToNext();
						}
						CursorUtils.close(nameCursor);
					}

					// A LIKE pattern of the text followed by % matches every stored e-mail that
					// begins with the typed text.
					Cursor ecursor = Email.query(context, Email.CONTENT_URI,
							new String[] { Email.RESOURCE_ID }, Email.DATA
									+ " LIKE ?", new String[] { searchtext
									+ "%" }, null);

					if (ecursor != null) {
						ecursor.moveToFirst();
						while (!ecursor.isAfterLast()) {
							uids.add(ecursor.getLong(ecursor
									.getColumnIndex(Email.RESOURCE_ID)));

							ecursor.moveToNext();
						}
						CursorUtils.close(ecursor);
					}

				} else {
					// Text starting with '+' or a digit, such as "+44" or "07", is searched only
					// against the FTS telephone table.
					Cursor telcursor = getSimilarTelephones(searchtext,
							new String[] { "resourceid" });
					if (telcursor != null) {
						telcursor.moveToFirst();
						while (!telcursor.isAfterLast()) {
							uids.add(telcursor.getLong(telcursor
									.getColumnIndex("resourceid")));
							telcursor.moveToNext();
						}
						CursorUtils.close(telcursor);
					}
				}
			}

			// Removes duplicates while keeping first-seen order. For example, [7, 3, 7, 5] becomes
			// [7, 3, 5], so a contact matched by both name and e-mail appears once.
			ArrayList<Long> tmp_ids = new ArrayList<>();
			Set<Long> seenIds = new HashSet<>();
			for (long id : uids) {
				if (!seenIds.contains(id)) {
					tmp_ids.add(id);
					seenIds.add(id);
				}
			}
			long[] tmp_id_array = new long[tmp_ids.size()];
			for (int i = 0; i < tmp_id_array.length; i++) {
				tmp_id_array[i] = tmp_ids.get(i);
			}
			Bundle searchResultBundle = new Bundle();
			searchResultBundle.putString("ENTITY", "Search");
			// This key must match the one read in ContactListLoaderCallback.onCreateLoader.
			searchResultBundle.putLongArray("seach_result_ids", tmp_id_array);
			return searchResultBundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			// Skips the reload when the fragment is no longer attached, since the loader manager
			// belongs to an attached fragment.
			if (!isAdded()) return;
			// initLoader alone would reuse an existing loader with this id and ignore the new
			// bundle, so the old one is destroyed first.
			getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);

			getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle,
					new ContactListLoaderCallback());
		}
	}

	/**
	 * Runs an FTS MATCH on the fn column, using the term built by QueryUtils.prefixMatch; the
	 * result is null when nothing matches.
	 */
	private Cursor getSimilarFNs(String query, String[] columns) {

		String selection = "fn MATCH ?";
		String[] selectionArgs = { QueryUtils.prefixMatch(query) };

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Returns null when the query gives no rows, closing that cursor. Otherwise it returns a
	 * cursor already positioned on its first row, sorted by fn, which the caller must close.
	 */
	private Cursor query(String selection, String[] selectionArgs,
			String[] columns) {
		Cursor cursor = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("FTSContact");

		Cursor c = builder.query(db, columns, selection, selectionArgs, null,
				null, "fn");
		if (c != null) {
			if (!c.moveToFirst()) {
				// Nothing found;
				CursorUtils.close(c);
			} else {
				cursor = c;
			}
		}

		return cursor;
	}

	/**
	 * The same search against the telephone FTS table's value column, with results ordered by
	 * value.
	 */
	private Cursor getSimilarTelephones(String query, String[] columns) {

		String selection = "value MATCH ?";
		String[] selectionArgs = { QueryUtils.prefixMatch(query) };

		return queryTelephone(selection, selectionArgs, columns);
	}

	/**
	 * Keeps the same contract as query: null for no rows, otherwise an open cursor on its first
	 * row that the caller closes.
	 */
	private Cursor queryTelephone(String selection, String[] selectionArgs,
			String[] columns) {
		Cursor cursor = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("FTSTelephone");

		Cursor c = builder.query(db, columns, selection, selectionArgs, null,
				null, "value");
		if (c != null) {
			if (!c.moveToFirst()) {
				// Nothing found;
				CursorUtils.close(c);
			} else {
				cursor = c;
			}
		}

		return cursor;
	}

	@Override
	public void onPause() {
		super.onPause();
		currentPosition = mainListView.getFirstVisiblePosition();
		// Save here list view position in SharedPreferences by key: "post"
		SharedPreferences mSharedPreference1 = context.getSharedPreferences(
				"temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreference1.edit();
		editor.putInt("post", currentPosition);
		// commit writes synchronously, so the position is stored before the pause completes.
		editor.commit();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Scrolls the list back to the position saved under "post" in onPause. A failing setSelection
	 * is printed and ignored.
	 */
	public void keepSameSateOnContactList() {
		SharedPreferences mSharedPreference = context.getSharedPreferences(
				"temp", Context.MODE_PRIVATE);

		// "post" holds the saved list view position
		if (mSharedPreference != null && mSharedPreference.contains("post")) {
			int pos = mSharedPreference.getInt("post", 0);
			mSharedPreference.getAll().clear();

			try {
				mainListView.setSelection(pos);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the "listId" extra, or -1 when the intent, its extras or the key is missing. Every
	 * call also sets the global flow to "CustomList", including calls from loaders and adapter
	 * setup.
	 */
	private long getIntentCustomListId() {
		long resultId = -1;

		FlowSettings.setFLOW("CustomList");

		Intent intent = getActivity().getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				resultId = extras.getLong("listId", -1);
			}
		}

		return resultId;
	}

	/**
	 * Returns the "tagId" extra, or -1, and sets the flow to "Tags" on every call.
	 */
	private long getIntentTagId() {
		long resultId = -1;

		FlowSettings.setFLOW("Tags");

		Intent intent = getActivity().getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				resultId = extras.getLong("tagId", -1);
			}
		}
		return resultId;
	}

	public CustomListEditCursorAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CustomListEditCursorAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Restarts the host activity with its current intent. Zero-transition overrides after both
	 * finish and start suppress the animations.
	 */
	public void reload() {
		Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Inserts the contact through its provider and then mirrors the new uid and name into
	 * FTSContact, so the name search in getSimilarFNs can find it. The returned uid is parsed from
	 * the inserted row's URI.
	 */
	private long insertName(String name, long rawid, String strdate) {
		ContentValues contactCv = new ContentValues();

		contactCv.put("fn", name);
		contactCv.put("raw_contact_id", rawid);

		contactCv.put(Contact.LAST_UPDATED, strdate);

		Uri insertedContactUri = Contact.insert(context,
				Contact.CONTENT_URI, contactCv);

		// Update FTS
		long uid = ContentUris.parseId(insertedContactUri);
		ContentValues initialValues = new ContentValues();
		initialValues.put("uid", uid);
		initialValues.put("fn", name);

		db.insert("FTSContact", null, initialValues);
		return uid;
	}

	/**
	 * Strips parentheses, dashes and spaces. If the result starts with '+', it keeps only the last
	 * ten characters. For example "+1 (555) 123-4567" becomes "+15551234567" and then
	 * "5551234567", while "(555) 123-4567" becomes "5551234567" with no trimming.
	 */
	public String modifyNumber(String phn) {
		StringTokenizer tok = new StringTokenizer(phn, "()- ");
		String nums = "";
		while (tok.hasMoreTokens()) {
			nums += tok.nextToken();
		}

		if (nums.length() > 0 && nums.charAt(0) == '+') {
			String localonly = getLast10Digits(nums);

			// length of the country code prefix
			int codelength = nums.length() - 10;

			if (codelength > 0) {
				String num2 = nums.substring(0, codelength);
			}
			nums = localonly;

		}

		return nums;
	}

	/**
	 * Counts characters rather than digits. Input of ten characters or fewer, such as "+123", is
	 * returned unchanged.
	 */
	public String getLast10Digits(String inputString) {

		int length = inputString.length();

		if (length > 10) {

			int startIndex = length - 10;

			inputString = inputString.substring(startIndex);

		}

		return inputString;

	}

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * A bitmap is stored only when the key is absent, so an existing entry is never replaced.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public String getRootEntity() {
		return rootEntity;
	}

	/**
	 * ContactListLoaderCallback checks for "Tags" and "CustomList" only. Any other value,
	 * including the default "Contact", means no enclosing filter and adds the user-backed
	 * selection step.
	 */
	public void setRootEntity(String rootEntity) {
		this.rootEntity = rootEntity;
	}

	public long getRootEntitItemId() {
		return rootEntitItemId;
	}

	public void setRootEntitItemId(long rootEntitItemId) {
		this.rootEntitItemId = rootEntitItemId;
	}

	public String getRootEntityRepre() {
		return rootEntityRepre;
	}

	public void setRootEntityRepre(String rootEntityRepre) {
		this.rootEntityRepre = rootEntityRepre;
	}

	public boolean isSelectionModeActive() {
		return isSelectionModeActive;
	}

	public void setIsSelectionModeActive(boolean isSelectionModeActive) {
		this.isSelectionModeActive = isSelectionModeActive;
	}

	/**
	 * Counts the rows of the given adapter in the background.
	 */
	public class CounterSettingAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Adapter whose rows are counted; a null adapter yields a count of 0.
		 */
		CursorAdapter adapter;

		public CounterSettingAsyncTask(CursorAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int count = 0;
			if (adapter != null) {

				try {
					int position = adapter.getCursor().getPosition();
					count = adapter.getCount();
					adapter.getCursor().moveToPosition(position);

				} catch (Exception ex) {

					ex.printStackTrace();
				}

			}

			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
		}

	}

	/**
	 * Every contact listing, whether plain, search or custom list, uses this id, so starting one
	 * replaces whichever was showing.
	 */
	public final int CONTACTS_LOADER_ID = 1;
	public static final int CUSTOM_LIST_LOADER_ID = 304;
	public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 305;
	public final int CUSTOM_LIST_CONTACTS_LOADER_ID = 2;
	public final int TAG_CONTACTS_LOADER_ID = 3;
	public final int SEARCH_CONTACTS_LOADER_ID = 4;

	public CustomListLoaderCallback customLisLoaderCallback = new CustomListLoaderCallback();
	/**
	 * The instance passed to initLoader in onCreateView; the contacts loader is instead restarted
	 * each time with a new ContactListLoaderCallback.
	 */
	public CustomListResourceLoaderCallback customListResourceLoaderCallback = new CustomListResourceLoaderCallback();
	public ContactListLoaderCallback contactListLoaderCallback = new ContactListLoaderCallback();

	/**
	 * Turns the loader args into a Contact provider query. The "ENTITY" value picks the Search,
	 * CustomList or Tags branch, and null args pick the full list narrowed by the root entity.
	 */
	public class ContactListLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Stays null when the id is not CONTACTS_LOADER_ID or when the relevant id array is
			// empty.
			Loader<Cursor> loader = null;

			if (id == CONTACTS_LOADER_ID) {
				if (args != null) {
					if (args.getString("ENTITY") == "Search") {

						long[] tmp_id_array = args.getLongArray("seach_result_ids");
						if (tmp_id_array == null) {
							tmp_id_array = new long[0];
						}

						if (tmp_id_array.length > 0) {

							// With search ids [7, 3] the selection becomes "uid IN (?,?) AND
							// (is_visible=? OR user_source_id> ?)". When the root list holds [3],
							// " AND uid IN (?)" is appended and the args become
							// ["7","3","1","0","3"]. The order of args must follow the order of
							// placeholders.
							StringBuilder sb = new StringBuilder();

							sb.append("uid");
							sb.append(" IN ");
							sb.append(" (  ");

							for (int rIndex = 0; rIndex < tmp_id_array.length; rIndex++) {
								sb.append("?");
								if (rIndex != (tmp_id_array.length - 1)) {
									sb.append(",");
								}
							}
							sb.append(" ) ");

							sb.append(" AND ");

							// special bracket

							sb.append(" ( ");

							// A row passes when is_visible equals 1 or user_source_id is above 0,
							// bound below as "1" and "0".
							sb.append("is_visible")
									.append("=?");

							sb.append(" OR ");
							sb.append("user_source_id")
									.append("> ?");

							// special bracket

							sb.append(" ) ");

							// Ids of contacts enclosed in the root tag or list
							ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

							// The enclosed ids come from tag rows by tagging_id or list rows by
							// list_id, and only when rootEntitItemId is positive.
							if (getRootEntity().equals("Tags")) {
								if (getRootEntitItemId() > 0) {
									Cursor enclosedItemCurtsor = TagResource
											.query(context,
													TagResource.CONTENT_URI,
													null,
													"tagging_id=?",
													new String[] { String
															.valueOf(getRootEntitItemId()) },
													null);

									if (CursorUtils
											.hasValue(enclosedItemCurtsor)) {

										while (!enclosedItemCurtsor
												.isAfterLast()) {
											TagResource tagResourceItem = TagResource
													.fromCursor(enclosedItemCurtsor);
											enclosedResourceIdArrayList
													.add(String
															.valueOf(tagResourceItem
																	.getResourceid()));
											enclosedItemCurtsor.moveToNext();
										}

									}
									CursorUtils.close(enclosedItemCurtsor);

								}
							} else if (getRootEntity().equals("CustomList")) {
								if (getRootEntitItemId() > 0) {
									Cursor enclosedItemCursor = CustomListResource
											.query(context,
													CustomListResource.CONTENT_URI,
													null,
													"list_id=?",
													new String[] { String
															.valueOf(String
																	.valueOf(getRootEntitItemId())) },
													null);

									if (CursorUtils.hasValue(enclosedItemCursor)) {

										while (!enclosedItemCursor.isAfterLast()) {
											CustomListResource customListResourceItem = CustomListResource
													.fromCursor(enclosedItemCursor);
											enclosedResourceIdArrayList
													.add(String.valueOf(customListResourceItem
															.getResourceid()));
											enclosedItemCursor.moveToNext();
										}
									}

									CursorUtils.close(enclosedItemCursor);

								}
							}

							// An empty tag or list adds no clause, so the search results are then
							// not narrowed at all.
							if (enclosedResourceIdArrayList.size() > 0) {

								sb.append(" AND ");
								sb.append("uid").append(" IN ")
										.append(" ( ");
								for (int j = 0; j < enclosedResourceIdArrayList.size(); j++) {
									sb.append(" ? ");
									if (j < (enclosedResourceIdArrayList.size() - 1)) {
										sb.append(",");
									}
								}
								sb.append(")");
							}

							String selectResourceQuery = sb.toString();

							// Sized as search ids, plus two visibility values, plus enclosed ids;
							// for the example above 2 + 2 + 1 = 5.
							String selectResourceArgs[] = new String[tmp_id_array.length + 2
									+ enclosedResourceIdArrayList.size()];

							int SR_INDEX = 0;
							for (long rId : tmp_id_array) {
								selectResourceArgs[SR_INDEX] = String
										.valueOf(rId);
								SR_INDEX++;
							}

							// values for is_visible and user_source_id

							selectResourceArgs[SR_INDEX] = String.valueOf(1);
							SR_INDEX++;
							selectResourceArgs[SR_INDEX] = String.valueOf(0);
							SR_INDEX++;

							// j continues after the two visibility slots while k walks the
							// enclosed list from 0.
							for (int j = SR_INDEX, k = 0; j < selectResourceArgs.length; j++, k++) {
								selectResourceArgs[j] = enclosedResourceIdArrayList
										.get(k);
							}

							// Sorts names case-insensitively, so "anna" and "Anna" sort together.
							String sortOrder = "fn COLLATE NOCASE ASC ";

							CursorLoader resourceCursorLoader = new CursorLoader(
									context,
									Contact.CONTENT_URI,
									null, selectResourceQuery,
									selectResourceArgs, sortOrder);
							loader = resourceCursorLoader;

						}

					} else if (args.getString("ENTITY") == "CustomList") {

						// The member ids come from CustomListLoadAsyncTask. Only a uid IN clause
						// is built here, with no visibility or root filter, and an empty array
						// leaves the loader null.
						long[] customListResourceIdArray = args
								.getLongArray("resourceIds");
						if (customListResourceIdArray == null) {
							customListResourceIdArray = new long[0];
						}

						if (customListResourceIdArray.length > 0) {

							StringBuilder sb = new StringBuilder();

							sb.append("uid");
							sb.append(" IN ");
							sb.append(" (  ");

							for (int rIndex = 0; rIndex < customListResourceIdArray.length; rIndex++) {
								sb.append("?");
								if (rIndex != (customListResourceIdArray.length - 1)) {
									sb.append(",");
								}
							}
							sb.append(" ) ");
							String selectResourceQuery = sb.toString();

							String selectResourceArgs[] = new String[customListResourceIdArray.length];

							int SR_INDEX = 0;
							for (long rId : customListResourceIdArray) {
								selectResourceArgs[SR_INDEX] = String
										.valueOf(rId);
								SR_INDEX++;
							}

							String sortOrder = "fn COLLATE NOCASE ASC ";

							CursorLoader resourceCursorLoader = new CursorLoader(
									context,
									Contact.CONTENT_URI,
									null, selectResourceQuery,
									selectResourceArgs, sortOrder);
							loader = resourceCursorLoader;

						}

					} else if (args.getString("ENTITY") == "Tags") {

						// Tag member ids produce a uid IN clause that
						// Contact.prepareSelectionForVisibility extends. The loop then writes the
						// ids into the first slots of the returned args, which assumes the id
						// placeholders stay first and the array is at least as long.
						long[] tagResourceIds = args.getLongArray("resourceIds");
						if (tagResourceIds == null) {
							tagResourceIds = new long[0];
						}

						if (tagResourceIds.length > 0) {

							StringBuilder sb = new StringBuilder();

							sb.append("uid");
							sb.append(" IN ");
							sb.append(" (  ");

							for (int rIndex = 0; rIndex < tagResourceIds.length; rIndex++) {
								sb.append("?");
								if (rIndex != (tagResourceIds.length - 1)) {
									sb.append(",");
								}
							}
							sb.append(" ) ");
							String selectResourceQuery = sb.toString();

							String selectResourceArgs[] = new String[tagResourceIds.length];

							Bundle preparedSelectionBundle = null;
							preparedSelectionBundle = Contact
									.prepareSelectionForVisibility(
											selectResourceQuery, selectResourceArgs);
							selectResourceQuery = preparedSelectionBundle
									.getString("selection");

							selectResourceArgs = preparedSelectionBundle
									.getStringArray("selectionArgs");
							int SR_INDEX = 0;
							for (long rId : tagResourceIds) {
								selectResourceArgs[SR_INDEX] = String
										.valueOf(rId);
								SR_INDEX++;
							}

							String sortOrder = "fn COLLATE NOCASE ASC ";

							CursorLoader resourceCursorLoader = new CursorLoader(
									context,
									Contact.CONTENT_URI,
									null, selectResourceQuery,
									selectResourceArgs, sortOrder);
							loader = resourceCursorLoader;

						}

					}
				} else {

					// Builds the no-args query: every contact, or only the members of the root tag
					// or list when any are found.
					StringBuilder sb = new StringBuilder();

					// Ids of contacts enclosed in the root tag or list
					ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

					if (getRootEntity().equals("Tags")) {
						if (getRootEntitItemId() > 0) {
							Cursor enclosedItemCurtsor = TagResource.query(
									context, TagResource.CONTENT_URI, null,
									"tagging_id=?",
									new String[] { String.valueOf(getRootEntitItemId()) },
									null);

							if (CursorUtils.hasValue(enclosedItemCurtsor)) {

								while (!enclosedItemCurtsor.isAfterLast()) {
									TagResource tagResourceItem = TagResource
											.fromCursor(enclosedItemCurtsor);
									enclosedResourceIdArrayList
											.add(String.valueOf(tagResourceItem
													.getResourceid()));
									enclosedItemCurtsor.moveToNext();
								}

							}
							CursorUtils.close(enclosedItemCurtsor);

						}
					} else if (getRootEntity().equals("CustomList")) {
						if (getRootEntitItemId() > 0) {
							Cursor enclosedItemCursor = CustomListResource
									.query(context,
											CustomListResource.CONTENT_URI,
											null,
											"list_id=?",
											new String[] { String
													.valueOf(String
															.valueOf(getRootEntitItemId())) },
											null);

							if (CursorUtils.hasValue(enclosedItemCursor)) {

								while (!enclosedItemCursor.isAfterLast()) {
									CustomListResource customListResourceItem = CustomListResource
											.fromCursor(enclosedItemCursor);
									enclosedResourceIdArrayList
											.add(String.valueOf(customListResourceItem
													.getResourceid()));
									enclosedItemCursor.moveToNext();
								}
							}

							CursorUtils.close(enclosedItemCursor);

						}
					}

					if (enclosedResourceIdArrayList.size() > 0) {

						sb.append("uid").append(" IN ")
								.append(" ( ");
						for (int j = 0; j < enclosedResourceIdArrayList.size(); j++) {
							sb.append(" ? ");
							if (j < (enclosedResourceIdArrayList.size() - 1)) {
								sb.append(",");
							}
						}
						sb.append(")");
					}
					String selection = sb.toString();

					String selectionArgs[] = new String[enclosedResourceIdArrayList
							.size()];

					for (int j = 0; j < selectionArgs.length; j++) {
						selectionArgs[j] = enclosedResourceIdArrayList.get(j);
					}

					// With no enclosed ids the selection and args become null. This happens for
					// the default root entity and also for an empty tag or list.
					if (enclosedResourceIdArrayList.size() == 0) {
						selection = null;
						selectionArgs = null;
					}

					Bundle preparedSelectionBundle = null;
					String sortOrder = null;

					// prepareSelection always runs, and prepareSelectionForUserBackedContact runs
					// only outside Tags and CustomList. Each returns the selection and args to use
					// from then on.
					preparedSelectionBundle = Contact
							.prepareSelection(selection, selectionArgs);
					selection = preparedSelectionBundle.getString("selection");
					selectionArgs = preparedSelectionBundle
							.getStringArray("selectionArgs");

					if (!getRootEntity().equals("Tags")
							&& !getRootEntity().equals("CustomList")) {
						preparedSelectionBundle = Contact
								.prepareSelectionForUserBackedContact(
										selection, selectionArgs);
						selection = preparedSelectionBundle
								.getString("selection");
						selectionArgs = preparedSelectionBundle
								.getStringArray("selectionArgs");
					}

					CursorLoader contactListCursorLoader = null;

					// A null sortOrder is handed to Contact.prepareSortOrder, which supplies the
					// ordering used.
					Bundle sortOrderBundle = Contact
							.prepareSortOrder(sortOrder);
					sortOrder = sortOrderBundle.getString("sortOrder");
					contactListCursorLoader = new CursorLoader(
							context,
							Contact.CONTENT_URI,
							null, selection, selectionArgs, sortOrder);

					loader = contactListCursorLoader;

				}

			}

			return loader;
		}

		/**
		 * Updates the hint with the row count and hands the cursor to the adapter. swapCursor
		 * leaves closing to the loader, which owns the cursor.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			if (loader != null) {
				if (CursorUtils.hasValue(data)) {
					int count = data.getCount();
					setSearchBoxHint(count);
					data.moveToFirst();
					getAdapter().swapCursor(data);

				} else {
					// Null or empty data gives the generic hint, and the adapter still receives
					// that cursor, so the list shows no rows.
					setSearchBoxHint(0);
					getAdapter().swapCursor(data);
				}

			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference before the loader releases its cursor.
			if (loader != null) {
				getAdapter().swapCursor(null);
				setSearchBoxHint(0);
			}

		}

	}

	/**
	 * Loads the row for the intent's list id. On each result it asks the host activity to change
	 * its title, so the activity must implement CustomListHeaderInterface or the cast throws.
	 */
	public class CustomListLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			CursorLoader customListCursorLoader = new CursorLoader(
					context,
					CustomList.CONTENT_ITEM_URI
							.buildUpon()
							.appendPath(

									String.valueOf(getIntentCustomListId()))
							.build(), null, null, null, null);
			return customListCursorLoader;

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// Send data for line header

			((CustomListHeaderInterface) getActivity()).changeTitle();

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	}

	/**
	 * Watches the list's resource rows for the intent's list id. The delivered cursor is not read;
	 * each delivery only reruns CustomListLoadAsyncTask, which queries the membership again.
	 */
	public class CustomListResourceLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			String[] projection = new String[] { "resourceid" };
			String selectQuery = "list_id=?";
			String[] selectArgs = new String[] { String
					.valueOf(getIntentCustomListId()) };
			CursorLoader listResourceCursorLoader = new CursorLoader(context,
					CustomListResource.CONTENT_URI, projection, selectQuery,
					selectArgs, null);
			return listResourceCursorLoader;

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			CustomListLoadAsyncTask customListLoadAsyncTask = new CustomListLoadAsyncTask();
			customListLoadAsyncTask
					.execute(getIntentCustomListId());

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}

	}

	/**
	 * Reads the list's name and its distinct member ids in the background. It returns a Bundle
	 * with ENTITY "CustomList", "repre" and "resourceIds" for the contacts loader, and also sets
	 * rootEntityRepre from the background thread.
	 */
	public class CustomListLoadAsyncTask extends
			AsyncTask<Long, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Long... params) {
			long listId = params[0];

			Bundle customListResourceIdsBundle = new Bundle();
			customListResourceIdsBundle.putString("ENTITY", "CustomList");
			String customListValue = null;

			Cursor customListCursor = CustomList
					.query(context,
							CustomList.CONTENT_ITEM_URI
									.buildUpon().appendPath(String.valueOf(listId))
									.build(), null, null, null, null);

			// The name stays null when the list row is missing.
			if (CursorUtils.hasValue(customListCursor)) {
				CustomList customListItem = CustomList
						.fromCursor(customListCursor);
				customListValue = customListItem
						.getName();
			}
			CursorUtils.close(customListCursor);

			customListResourceIdsBundle.putString("repre", customListValue);
			setRootEntityRepre(customListValue);

			// A listId of -1, meaning the intent had none, yields an empty id array, and the
			// contacts loader then creates no loader.
			if (listId != -1) {
				String[] projection = new String[] { "resourceid" };
				String selectQuery = "list_id=?";
				String[] selectArgs = new String[] { String.valueOf(listId) };
				Cursor listResourceCursor = CustomListResource.query(
						context, CustomListResource.CONTENT_URI, projection,
						selectQuery, selectArgs, null);

				// The HashSet removes duplicate members. The array order follows set iteration,
				// which does not matter because the contacts query sorts by fn.
				Set<Long> customListResourceIds = new HashSet<Long>();
				if (CursorUtils.hasValue(listResourceCursor)) {
					listResourceCursor.moveToFirst();
					while (!listResourceCursor.isAfterLast()) {
						CustomListResource clrItem = CustomListResource
								.fromCursor(listResourceCursor);
						customListResourceIds.add(clrItem.getResourceid());
						listResourceCursor.moveToNext();
					}
					CursorUtils.close(listResourceCursor);
				}
				long[] customListResourceIdArray = new long[customListResourceIds
						.size()];
				int i = 0;
				for (Long customListResourceId : customListResourceIds) {
					customListResourceIdArray[i++] = customListResourceId;
				}
				customListResourceIdsBundle.putLongArray("resourceIds",
						customListResourceIdArray);

			} else {
				customListResourceIdsBundle.putLongArray("resourceIds",
						new long[0]);
			}
			return customListResourceIdsBundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			// Skips the reload when the fragment has been detached while the task ran.
			if (!isAdded()) return;

			// Destroy-then-init makes the contacts loader use this new Bundle instead of reusing
			// an earlier one.
			getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
			getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle,
					new ContactListLoaderCallback());

		}

	}
}
