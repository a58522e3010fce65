/*
 * Shows the contacts that belong to one tag or list, picked by the "listId" intent extra, and lets
 * the user search, select and share them. onCreateView sets up the views and starts the resource
 * loader. When that loader finishes, CustomListLoadAsyncTask reads the list's name and member ids.
 * It then restarts the contact loader with an ENTITY "CustomList" bundle.
 * ContactListLoaderCallback turns that bundle into a "uid IN (...)" selection and swaps the result
 * into the adapter. Typing in the search box runs SearchResultContactSelectorTask through
 * doSearch, which restarts the same contact loader with an ENTITY "Search" bundle, while empty
 * text restarts it with no bundle.
 */
package com.pelroza.fragments.tagging;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.customlist.CustomListDetailsCursorAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.customlist.CustomListHeaderInterface;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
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
 * Two loaders drive the screen: one with id CUSTOM_LIST_RESOURCE_LOADER_ID for the list's
 * resources and one with id CONTACTS_LOADER_ID for the contacts shown. Every contact query is
 * rebuilt by destroying and re-initialising the contacts loader with a new argument bundle.
 */
public class TagFragment extends GoogleAnalyticsFragment{

public static final int CUSTOM_LIST_LOADER_ID = 304;
    Typeface font_roboto_regular;

	AsyncQueryHandler invisible_contact_handler;

	public int invisible_contact_insert_token = 0;

	/**
	 * Picks which membership filter the no-argument and Search branches of
	 * ContactListLoaderCallback add. "Tags" and "CustomList" restrict results to the item's
	 * resources, and any other value adds the user-backed-contact selection instead.
	 */
	public String rootEntity = "Contact";
	
	/**
	 * The membership lookup in ContactListLoaderCallback runs only when this is positive, so with
	 * the default 0 no restriction by tag or list is added.
	 */
	public long rootEntitItemId = 0;
	
	/**
	 * Replaced by the list's name in CustomListLoadAsyncTask, and becomes null if no Tags row is
	 * found.
	 */
	public String rootEntityRepre = "Contacts";
	
	public final int CODE_ADD_CONTACT = 1;
	
	/**
	 * Id of the loader owned by TagResourceLoaderCallback, which is kept separate from
	 * CONTACTS_LOADER_ID so that restarting the contact query leaves it untouched.
	 */
	public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 305;
	
	public Activity mActivity ;
	
	int isLocalImport;

	String[] listValuesFromDB;
	
	//------views
	SQLiteDatabase db;
	public ListView mainListView;
	LinearLayout llay_hide;
	public MenuInflater menuInflater;
	Context context;
	EditText searchEditText;
	ImageView searchCloseBtn;
	ImageView share_global;
	View rootView;
	Toolbar toolbar;
	FloatingActionButton floatbt_dialpad;
	ImageView filter_local_search;
	SharedPreferences sharedPref;
	// Base list adapter
	private CustomListDetailsCursorAdapter adapter;

	private int currentPosition;
    ArrayList<Long> longtapidList;
    
	public boolean isSelectionModeActive = false;
	Set<String> foundTagNames = new TreeSet<String>();

	public Set<String> foundListNames = new TreeSet<String>();

	int defaultLocalImport = 0;

	StringBuilder share_offline_text = new StringBuilder();

	private Parcelable mListState = null;

	private static final String LIST_STATE = "listState";

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * A single callback instance, created once with the fragment and reused on every view
	 * creation.
	 */
	public TagResourceLoaderCallback TagResourceLoaderCallback = new TagResourceLoaderCallback();

	public ContactListLoaderCallback contactListLoaderCallback = new ContactListLoaderCallback();

	 public String getSearch_query_tmp() {
		return search_query_tmp;
	}
	public void setSearch_query_tmp(String search_query_tmp) {
		this.search_query_tmp = search_query_tmp;
	}

	public String search_query_tmp ;
	
	/**
	 * Reads "search_query" from the activity's intent and caches it in search_query_tmp. When the
	 * intent has extras but no such key, both the cache and the result become null. The stored
	 * value is returned only when there is no intent or it has no extras.
	 */
	private String getIntentSearchText()
	{
        Intent passedIntent = getActivity().getIntent();
        if(passedIntent != null)
        {
        	Bundle args = passedIntent.getExtras();
        	if(args != null)
        	{
        		this.setSearch_query_tmp(args.getString("search_query"));
        		return args.getString("search_query");
        	}
        }
		
		return this.getSearch_query_tmp();
	}
	
	
	public MenuInflater getMenuInflater() {
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	/**
	 * Clears the adapter's selection and redraws the list only when something is selected. The
	 * share button is not touched here; checkLongtapAfterEffects updates it from the adapter's
	 * selection.
	 */
	public void deselectSelectedItem()
	{
		if(adapter.selectedIds.size() > 0)
		{
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets
				(),"Roboto-Light-head.ttf");
		font_roboto_regular = Typeface.createFromAsset(
				this.getActivity().getApplicationContext().getAssets(), "Roboto-Regular.ttf");
		// The bitmap cache comes from the BigBangFactory instance, so the cache methods at the end
		// of this class need onCreateView to have run first.
		mMemoryCache = BigBangFactory.getInstance(
				this.getActivity().getApplicationContext()).getLru();
		context = getActivity().getApplicationContext();
		//Setup listview and adapter
		rootView = inflater.inflate(R.layout.fragment_custom_details_list,
				container, false);
		
		//prime DB ref from singleton
		db = BigBangFactory.getInstance(context)
				.getNativeDatabaseHelper().getReadableDatabase();

		floatbt_dialpad = (FloatingActionButton) rootView.findViewById(R.id.floatbt_dialpad);
		share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
		mainListView = (ListView) rootView.findViewById(R.id.mainListView);
		menuInflater = getActivity().getMenuInflater();
		// The adapter starts with no cursor; the contact loader callbacks swap one in later.
		adapter = new CustomListDetailsCursorAdapter(context, null, 0);
		llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);

		longtapidList = new ArrayList<Long>();
		// A one-time copy of the adapter's selected ids taken at view creation; later selections
		// do not change this list.
		longtapidList.addAll(adapter.selectedIds.values());

		//display tutorial when first called
		OverlayActivityAction.displayContactTutorial(this.getActivity(), context);

		//display tutorial again when enabled in settings
		if (DrawerSettingsData.getTutorialState(context) == true) {
		OverlayDataContact.showAgain(context);
			OverlayActivityAction.displayContactTutorial(this.getActivity(), context);
		}

		searchEditText = (EditText)rootView.findViewById(R.id.search_view);
	    searchCloseBtn = (ImageView)rootView.findViewById(R.id.search_clear);
		filter_local_search = (ImageView)rootView.findViewById(R.id.filter_bt);
		searchCloseBtn.setVisibility(View.GONE);
		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			  public boolean onTouch(View v, MotionEvent event) {
				searchEditText.requestFocus();
				searchEditText.requestFocusFromTouch();
				searchEditText.setCursorVisible(true);
				
				
				// Returning false lets the EditText go on to handle the touch itself after focus
				// and the cursor are forced on.
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			   
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs a full search on every text change, so each keystroke starts a new background
			// task and a fresh loader restart.
			String searchval = "" + s;
			doSearch(searchval);	
			

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			});


		mainListView.setAdapter(adapter);
		mainListView.setFastScrollEnabled(true);
		floatbt_dialpad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//dialer intent
				Intent intent = new Intent(Intent.ACTION_DIAL);
				startActivity(intent);

			}
		});

		adapter.setMainFragment(this);
		share_global.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share screen receives the selected contact ids as a list, plus their count
				// under a separate key, both built from the adapter's current selection.
				Intent share_intent = new Intent(getActivity()
						.getApplicationContext(),
						AnySelectionActivity.class);
				share_intent
						.putExtra("share_resource_type","contact_contact");

				share_intent
						.putExtra(
								"share_longtapids",
								GeneralUtils.hashMapToArrayList(adapter
										.getSelectedIds()));

				share_intent
						.putExtra(
								"share_number_of_contacts",
								GeneralUtils.hashMapToArrayList(adapter
										.getSelectedIds()).size());
				share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);

				getActivity().getApplicationContext().startActivity(share_intent);

			}
		});

			
		// Gives the adapter the activity's intent; doSearch later writes "search_query" into that
		// same intent and passes it again.
		getAdapter().setIntent(getActivity().getIntent());

		Bundle TagResourceLoaderBundle = new Bundle();

		// Destroying first keeps LoaderManager from reusing an earlier loader with this id.
		// initLoader would otherwise return the old loader and its old result instead of calling
		// onCreateLoader with the current intent's list id. Any error is printed and ignored.
		try
		{
			getLoaderManager().destroyLoader(CUSTOM_LIST_RESOURCE_LOADER_ID);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		getLoaderManager().initLoader(CUSTOM_LIST_RESOURCE_LOADER_ID, TagResourceLoaderBundle,
				TagResourceLoaderCallback);
		
		return rootView;
	}
	
	/**
	 * Builds the hint from the row count, such as "Search 42 contacts" for 42. A count of zero or
	 * less gives the generic "Search  all  contacts" text, spaces included.
	 */
	private void setSearchBoxHint(int totalContacts)
	{
	
	StringBuilder searchHintBuilder = new StringBuilder();
	
	
	if(totalContacts > 0)
	{
		searchHintBuilder.append("Search ");
		
		searchHintBuilder.append(String.valueOf(totalContacts));
		
		searchHintBuilder.append(" contacts");
		
		searchEditText.setHint(searchHintBuilder.toString());
	}
	else
	{ 
		searchHintBuilder.append("Search ");
		
		searchHintBuilder.append(" all ");
		
		searchHintBuilder.append(" contacts");
		
		searchEditText.setHint(searchHintBuilder.toString());
	}
	
	}
	
	
	public boolean isSelectionModeActive() {
		return isSelectionModeActive;
	}

	public void setIsSelectionModeActive(boolean isSelectionModeActive) {
		this.isSelectionModeActive = isSelectionModeActive;
	}

	/**
	 * Ties selection mode and the share button's visibility to whether the adapter holds any
	 * selected ids. The button slides in when the first item becomes selected and is hidden when
	 * none remain.
	 */
	public void checkLongtapAfterEffects() {

		if (adapter.getSelectedIds().size() > 0) {
			setIsSelectionModeActive(true);
			share_global.setVisibility(View.VISIBLE);
			share_global.setAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_in));
		}

		 else {
			setIsSelectionModeActive(false);
			 share_global
					.setVisibility(View.GONE);

		}

	}
	
	/**
	 * Builds the contacts loader from a bundle whose ENTITY value picks the selection. Search
	 * bundles carry "seach_result_ids", and CustomList and Tags bundles carry "resourceIds". A
	 * null bundle means the full contact list, filtered by the root entity. Every branch sorts by
	 * fn, ignoring case.
	 */
	public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			Loader<Cursor> loader_tmp = null;
			// Only CONTACTS_LOADER_ID (1) is handled; any other id, or a bundle for which no
			// branch builds a loader, returns null.
			if (id == 1) {
				if (args != null) {
					//check incoming entity before selection
					if (args.getString("ENTITY") == "Search") {
						
						String selection = null;
						String[] selectionArgs = null;
						long[] tmp_id_array = args.getLongArray("seach_result_ids");
						// A missing id array is treated as empty, and with no ids no loader is
						// built in this branch.
						tmp_id_array = tmp_id_array != null ? tmp_id_array: new long[0];
						if (tmp_id_array.length > 0) {
							StringBuilder sb = new StringBuilder();
							// Produces one placeholder per id; for ids [5, 9] the text is "uid IN
							// (  ?,? ) ".
							sb.append("uid").append(" IN ").append(" (  ");
							for (int rIndex = 0; rIndex < tmp_id_array.length; rIndex++) {
								sb.append("?");

								if (rIndex != tmp_id_array.length - 1) {
									sb.append(",");
								}
							}
							sb.append(" ) ");
							
							ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();
							
							// When the root entity is a tag or list with a positive id, its member
							// resource ids are collected so that the search results can be
							// narrowed to that item.
							if (getRootEntity().equals("Tags")) {
								if(getRootEntitItemId()>0){
								Cursor enclosedItemCurtsor = TagResource.query(getActivity().getApplicationContext(),
										TagResource.CONTENT_URI, null,
										"tagging_id=?",
										new String[]{String.valueOf(getRootEntitItemId())},
										null);
								if (CursorUtils.hasValue(enclosedItemCurtsor)) {
									while (enclosedItemCurtsor.isAfterLast() == false) {

										TagResource tagResourceItem = TagResource
												.fromCursor(enclosedItemCurtsor);

                                       enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));

										enclosedItemCurtsor.moveToNext();
									}

								}
								CursorUtils.close(enclosedItemCurtsor);
								}
							}
							else if (getRootEntity().equals("CustomList")) {
								if(getRootEntitItemId()>0){
								Cursor enclosedItemCursor = TagResource.query(getActivity().getApplicationContext(),
										TagResource.CONTENT_URI,
										null,
										"tagging_id=?",
										new String[]{String.valueOf(String.valueOf(getRootEntitItemId()))},
										null);
								if (CursorUtils.hasValue(enclosedItemCursor)) {
									while (enclosedItemCursor.isAfterLast() == false) {

										TagResource TagResourceItem = TagResource
												.fromCursor(enclosedItemCursor);
										enclosedResourceIdArrayList.add(String.valueOf(TagResourceItem.getResourceid()));

										enclosedItemCursor.moveToNext();

									}

								}
								CursorUtils.close(enclosedItemCursor);
								}
							  }
							
							//now add selection if present
							if (enclosedResourceIdArrayList.size() > 0) {
								sb.append(" AND ").append("uid").append(" IN "
								).append(" ( ");
								//where uid in (?,?,?)
								for (int j = 0; j < enclosedResourceIdArrayList
										.size(); j++) {
						
									sb.append(" ? ");
									if (j < enclosedResourceIdArrayList.size() - 1) {
										sb.append(",");
									}
								}
								sb.append(")");
							}
							
							String selectResourceQuery = sb.toString();
							// The argument order must follow the placeholders: first the search
							// ids, then the member ids. With the example above this gives
							// ["5","9","9","12"].
							String[] selectResourceArgs = new String[tmp_id_array.length + enclosedResourceIdArrayList.size() ];
							int SR_INDEX = 0;
							
							for(long rId: tmp_id_array)
							{
								selectResourceArgs[SR_INDEX] = String.valueOf(rId);
								SR_INDEX++;
							}
							
							//add selection
							int SR_OFFSET = SR_INDEX;
							
							// SR_OFFSET walks the slots after the search ids while SR_INDEX2 walks
							// the member list from its start, so both ranges fill the array
							// exactly.
							for(int SR_INDEX2 = 0; SR_OFFSET < selectResourceArgs.length; SR_OFFSET++,SR_INDEX2++){
								selectResourceArgs[SR_OFFSET] = enclosedResourceIdArrayList.get(SR_INDEX2);
							}
							
							selection = selectResourceQuery;
							selectionArgs = selectResourceArgs;
							
							String sortOrder = "fn" +" COLLATE NOCASE ASC ";
							CursorLoader ResourceCursorLoader  = new CursorLoader(
									getActivity().getApplicationContext(),
									Contact.CONTENT_URI, null, selection,
									selectionArgs, sortOrder);
							loader_tmp = ResourceCursorLoader;
						
						}

					} 
					else if(args.getString("ENTITY") == "CustomList") {
						// Ids come from CustomListLoadAsyncTask. An empty array, which it produces
						// when the list id is -1 or the list has no members, builds no loader.
						long[] TagResourceIdArray = args.getLongArray("resourceIds");
						TagResourceIdArray = TagResourceIdArray != null ? TagResourceIdArray : new long[0];

						if (TagResourceIdArray.length > 0) {

							StringBuilder sb = new StringBuilder();
							sb.append("uid").append(" IN ").append(" (  ");
							for (int rIndex = 0; rIndex < TagResourceIdArray.length; rIndex++) {
								sb.append("?");

								if (rIndex != TagResourceIdArray.length - 1) {
									sb.append(",");
								}
							}
							sb.append(" ) ");
							
						
						
							String selectResourceQuery = sb.toString();
							String[] selectResourceArgs = new String[TagResourceIdArray.length];
							int SR_INDEX = 0;
							
							for(long rId: TagResourceIdArray)
							{
								selectResourceArgs[SR_INDEX] = String.valueOf(rId);
								SR_INDEX++;
							}
						      
							String sortOrder = "fn" + " COLLATE NOCASE ASC ";
							CursorLoader ResourceCursorLoader = new CursorLoader(
									getActivity().getApplicationContext(),
									Contact.CONTENT_URI, null, selectResourceQuery,
									selectResourceArgs, sortOrder);
							loader_tmp = ResourceCursorLoader;
						
						}

					} else if (args.getString("ENTITY") == "Tags") {

						long[] tagResourceIds = args.getLongArray("resourceIds");
						tagResourceIds = tagResourceIds != null ? tagResourceIds : new long[0];

						if (tagResourceIds.length > 0) {

							StringBuilder sb = new StringBuilder();
							sb.append("uid").append(" IN ").append(" (  ");
							for (int rIndex = 0; rIndex < tagResourceIds.length; rIndex++) {
								sb.append("?");

								if (rIndex != tagResourceIds.length - 1) {
									sb.append(",");
								}
							}
							sb.append(" ) ");

							String selectResourceQuery = sb.toString();
							// The array is created only to size the placeholders passed to
							// prepareSelectionForVisibility. The ids are then written into the
							// first slots of the array it returns, so that array must begin with
							// the uid placeholders' slots.
							String[] selectResourceArgs = new String[tagResourceIds.length];

							Bundle selectionBundle = Contact.prepareSelectionForVisibility(selectResourceQuery,
									selectResourceArgs);

							selectResourceQuery = selectionBundle.getString("selection");
							selectResourceArgs = selectionBundle.getStringArray("selectionArgs");

							int SR_INDEX = 0;

							for (long CustomListResourceId : tagResourceIds) {
								selectResourceArgs[SR_INDEX] = String.valueOf(CustomListResourceId);
								SR_INDEX++;
							}

							String sortOrder = "fn" + " COLLATE NOCASE ASC ";

							CursorLoader ResourceCursorLoader = new CursorLoader(getActivity().getApplicationContext(),
									Contact.CONTENT_URI,
									null,
									selectResourceQuery,
									selectResourceArgs,
									sortOrder);

							loader_tmp = ResourceCursorLoader;

						}
					}

				}
				else//no args
				{
					// With no bundle, the selection stays null unless the root entity's members
					// are found, in which case it becomes a single "uid IN (...)" clause over
					// those members.
					String selection = null;
					String[] selectionArgs = null;
					StringBuilder sb = new StringBuilder();
					ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

					if (getRootEntity().equals("Tags")) {
						if(getRootEntitItemId()>0){
							Cursor enclosedItemCurtsor = TagResource.query(getActivity().getApplicationContext(),
									TagResource.CONTENT_URI, null,
									"tagging_id=?",
									new String[]{String.valueOf(getRootEntitItemId())},
									null);
							if (CursorUtils.hasValue(enclosedItemCurtsor)) {
								while (enclosedItemCurtsor.isAfterLast() == false) {

									TagResource tagResourceItem = TagResource
											.fromCursor(enclosedItemCurtsor);

									enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));

									enclosedItemCurtsor.moveToNext();
								}

							}
							CursorUtils.close(enclosedItemCurtsor);
						}
					}
					else if (getRootEntity().equals("CustomList")) {
						if(getRootEntitItemId()>0){
							Cursor enclosedItemCursor = TagResource.query(getActivity().getApplicationContext(),
									TagResource.CONTENT_URI,
									null,
									"tagging_id=?",
									new String[]{String.valueOf(String.valueOf(getRootEntitItemId()))},
									null);
							if (CursorUtils.hasValue(enclosedItemCursor)) {
								while (enclosedItemCursor.isAfterLast() == false) {

									TagResource TagResourceItem = TagResource
											.fromCursor(enclosedItemCursor);

									enclosedResourceIdArrayList.add(String.valueOf(TagResourceItem.getResourceid()));

									enclosedItemCursor.moveToNext();

								}

							}
							CursorUtils.close(enclosedItemCursor);
						}
					}

					//now add selection if present
					if (enclosedResourceIdArrayList.size() > 0) {
						sb.append("uid").append(" IN "
				               ).append(" ( ");
						//where uid in (?,?,?)
						for (int j = 0; j < enclosedResourceIdArrayList.size(); j++) {

							sb.append(" ? ");
							if (j < enclosedResourceIdArrayList.size() - 1) {
								sb.append(",");
							}
						}
						sb.append(")");

						String selectResourceQuery = sb.toString();
						String[] selectResourceArgs = new String[enclosedResourceIdArrayList.size() ];

						for(int j = 0; j < selectResourceArgs.length; j++){
							selectResourceArgs[j] = enclosedResourceIdArrayList.get(j);
						}

						selection = selectResourceQuery;
						selectionArgs = selectResourceArgs;
					}

					// The contact helpers take and return the selection and its args through a
					// Bundle under the keys "selection" and "selectionArgs". Each step therefore
					// reads both back before the next step uses them.
					Bundle selectionBundle = Contact.prepareSelection(selection, selectionArgs);

					selection = selectionBundle.getString("selection");
					selectionArgs = selectionBundle.getStringArray("selectionArgs");

					// The user-backed-contact restriction is added only when the list is not
					// scoped to a tag or list.
					if(!getRootEntity().equals("Tags") && !getRootEntity().equals("CustomList")) {
						selectionBundle = Contact.prepareSelectionForUserBackedContact(selection, selectionArgs);

						selection = selectionBundle.getString("selection");
						selectionArgs = selectionBundle.getStringArray("selectionArgs");
					}

					Bundle sortOrderBundle = Contact.prepareSortOrder(null);

					String sortOrder = sortOrderBundle.getString("sortOrder");

					CursorLoader contactListCursorLoader = new CursorLoader(getActivity().getApplicationContext(),
							Contact.CONTENT_URI, null, selection, selectionArgs, sortOrder);

					loader_tmp = contactListCursorLoader;
				}
			}
			return loader_tmp;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			if (loader != null) {

				// With rows, the hint shows the row count and the cursor is moved to its first row
				// before the swap. With no rows, the generic hint is shown and the cursor is still
				// handed to the adapter so the list empties.
				if (CursorUtils.hasValue(data)) {
					int count = data.getCount();

					setSearchBoxHint(count);
					data.moveToFirst();
					getAdapter().swapCursor(data);
				} else {

					setSearchBoxHint(0);
					getAdapter().swapCursor(data);
				}
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			if (loader != null) {
				// Clears the adapter's cursor before the loader releases it, so the list never
				// reads a closed cursor.
				getAdapter().swapCursor(null);
				setSearchBoxHint(0);
			}

		}

	}
	
	
	
	/**
	 * Destroying before init forces onCreateLoader to run again with null args. A plain initLoader
	 * on an existing id would keep the previous search or list result.
	 */
	public void resetAdapter() {

		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, null,
				new ContactListLoaderCallback());
	}	
	
	
	/**
	 * Empty or null text restores the unfiltered list. Other text is trimmed, stored, written into
	 * the intent and searched in the background. Text made only of spaces is not empty here but
	 * trims to "", so the task finds no ids.
	 */
	public void doSearch(String query_text) {
		if (TextUtils.isEmpty(query_text)) {
			resetAdapter();
		}

		else {
			query_text = query_text.trim();

			//set and query
			setSearch_query_tmp(query_text);
			getActivity().getIntent().putExtra("search_query", query_text);
			getAdapter().setIntent(getActivity().getIntent());
			SearchResultContactSelectorTask searchAsyncTask = new SearchResultContactSelectorTask();
			searchAsyncTask.execute(query_text);
			
		}

	}
	private Cursor getSimilarFNs(String query, String[] projection) {

		// Full-text MATCH on the fn column of the FTSContact table, using the pattern made by
		// QueryUtils.prefixMatch.
		String selection = "fn MATCH ?";
		String[] selectionArgs = new String[] { QueryUtils.prefixMatch(query) };

		return query(selection, selectionArgs, projection);

	}
	
	/**
	 * Queries the FTSContact table directly through the database opened in onCreateView. It
	 * returns null both when the query yields no cursor and when it has no rows, closing the empty
	 * cursor. Any cursor returned is already on its first row.
	 */
	private Cursor query(String selection, String[] selectionArgs,
			String[] columns) {
		// Use the FTS table to do the query
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("FTSContact");

		String sortOrder = "fn";
		Cursor cursor = builder.query(db, columns, selection, selectionArgs,
				null, null, sortOrder);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			CursorUtils.close(cursor);
			return null;
		}
		return cursor;
	}
	
	
	private Cursor getSimilarTelephones(String query, String[] projection) {

		// Numeric input is matched against the value column of the FTSTelephone table.
		String selection = "value MATCH ?";
		String[] selectionArgs = new String[] { QueryUtils.prefixMatch(query) };

		return queryTelephone(selection, selectionArgs, projection);

	}

	/**
	 * Same contract as query but on FTSTelephone sorted by value: null for no rows, otherwise a
	 * cursor on its first row.
	 */
	private Cursor queryTelephone(String selection, String[] selectionArgs,
			String[] columns) {
		// Use the FTS table to do the query
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("FTSTelephone");

		String sortOrder = "value";
		Cursor cursor = builder.query(db, columns, selection, selectionArgs,
				null, null, sortOrder);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			CursorUtils.close(cursor);
			return null;
		}
		return cursor;
	}
	
	
	/**
	 * Turns search text into an ordered, duplicate-free array of contact ids in the background. It
	 * then restarts the contact loader on the main thread with an ENTITY "Search" bundle.
	 */
	public class SearchResultContactSelectorTask extends AsyncTask<String, Void, Bundle>
	{
	
	@Override
	protected void onPreExecute() {
	
	super.onPreExecute();
	
	}

	@Override
	protected Bundle doInBackground(String... params) {
		
		 String searchtext = params[0];
		 
		 ArrayList<Long> uids = new ArrayList<Long>();
		
		if(searchtext.length() > 0){
			
			// Text starting with '+' or a digit is searched only as a phone number. Any other text
			// is searched by name and then by email prefix, with the name hits first.
			if(searchtext.charAt(0) == '+' || ( searchtext.charAt(0) >= '0' && searchtext.charAt(0) <= '9')) {
		
				////--------Special case when number is queried -----
				Cursor telcursor = getSimilarTelephones(searchtext, new String[] {
						"resourceid"});
				
				if(telcursor != null)
				{
					telcursor.moveToFirst();
					while(telcursor.isAfterLast() == false)
					{
						uids.add(telcursor.getLong(telcursor
								.getColumnIndex("resourceid")));
						telcursor.moveToNext();
					}
				}
				CursorUtils.close(telcursor);
			}
		
		else {
	
		//1.search names
			Cursor nameCursor = getSimilarFNs(searchtext,
					new String[] { "uid" });
	
			if(nameCursor != null)
			{
				nameCursor.moveToFirst();
				while(nameCursor.isAfterLast() == false)
				{
					uids.add(nameCursor.getLong(nameCursor
							.getColumnIndex("uid")));
					nameCursor.moveToNext();
				}
			}
			CursorUtils.close(nameCursor);
	
		//2.search email
			Cursor ecursor = Email.query(
					context,
					Email.CONTENT_URI,
					new String[] { Email.RESOURCE_ID },
					Email.DATA + " LIKE ?",
					new String[] { searchtext + "%" }, null);
	
			if(ecursor != null)
			{
				ecursor.moveToFirst();
				while(ecursor.isAfterLast() == false)
				{
					uids.add(ecursor.getLong(ecursor
							.getColumnIndex(Email.RESOURCE_ID)));
					ecursor.moveToNext();
				}
			}
			CursorUtils.close(ecursor);
	
				}

	}

		// Keeps the first occurrence of each id: name hits [3, 7] followed by email hits [7, 4]
		// give [3, 7, 4].
		ArrayList<Long> tmp_ids = new ArrayList<Long>();
		
		HashSet<Long> seenIds = new HashSet<Long>(); 
		
		// ----- Preserve the order of the previously obtained data
		// and remove duplicates.
		for (Long id : uids)
		   {
			if (!seenIds.contains(id)) 
			   {
				   tmp_ids.add(id);
				   seenIds.add(id);
			   }
		   }
		
		long[] tmp_id_array = new long[tmp_ids.size()];
		for(int i=0;i<tmp_id_array.length;i++)
		{
			tmp_id_array[i] = tmp_ids.get(i);
		}
		
		 Bundle searchResultBundle = new Bundle();
		searchResultBundle.putString("ENTITY", "Search");
		searchResultBundle.putLongArray("seach_result_ids", tmp_id_array);
		
		return searchResultBundle;
	}

	@Override
	protected void onPostExecute(Bundle result) {
	
		super.onPostExecute(result);
		// The task can finish after the fragment has left its activity, and the loader manager is
		// used only while the fragment is attached.
		if (!isAdded()) return;
		
		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, result, new ContactListLoaderCallback());
	
	}
	
	}
	
	/**
	 * Must stay 1, the only id that ContactListLoaderCallback.onCreateLoader builds a loader for.
	 */
	public final int CONTACTS_LOADER_ID = 1;
	
	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}	
	
	/**
	 * Sets the app-wide flow to "CustomList" as a side effect on every call. It returns -1 when
	 * there is no intent, no extras or no "listId" extra.
	 */
	private long getIntentCustomListId()
	{
		FlowSettings.setFLOW("CustomList");
			long customListIdTMP = -1;
	        Intent passedIntent = getActivity().getIntent();
	        if(passedIntent != null)
	        {
	        	Bundle args = passedIntent.getExtras();
	        	if(args != null)
	        	{
	        		customListIdTMP = args
	        				.getLong(
	        						"listId",
	        						-1);
	        	}
	        }
			
			
			return customListIdTMP;
			
			
	}
	
	/**
	 * Same lookup as getIntentCustomListId but for the "tagId" extra, and it sets the flow to
	 * "Tags".
	 */
	private long getIntentTagId()
	{
		FlowSettings.setFLOW("Tags");
			long customListIdTMP = -1;
	        Intent passedIntent = getActivity().getIntent();
	        if(passedIntent != null)
	        {
	        	Bundle args = passedIntent.getExtras();
	        	if(args != null)
	        	{
	        		customListIdTMP = args
	        				.getLong(
	        						"tagId",
	        						-1);
	        	}
	        }
			
			
			return customListIdTMP;
			
			
	}	
	
	public CustomListDetailsCursorAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CustomListDetailsCursorAdapter adapter) {
		this.adapter = adapter;
	}
	/**
	 * Loads the resource rows whose tagging_id is the intent's list id. Its result only signals
	 * that the list's data is ready; the ids themselves are read again in CustomListLoadAsyncTask.
	 */
	public class TagResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {


		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			String[] projection = new String[] {
					"resourceid"
					 };

			String selectQuery = "tagging_id=?";

			// Reads the list id from the intent each time, which also sets the flow to
			// "CustomList".
			String[] selectArgs = new String[] {String.valueOf(getIntentCustomListId())};


			CursorLoader listResourceCursorLoader = new CursorLoader(getActivity().getApplicationContext(),TagResource.CONTENT_URI, projection, selectQuery, selectArgs, null);
			return listResourceCursorLoader;

		}



		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// Starts the list task and asks the host to refresh its title. The host activity must
			// implement CustomListHeaderInterface or the cast fails.
			CustomListLoadAsyncTask customListLoadAsyncTask = new CustomListLoadAsyncTask();
			customListLoadAsyncTask.execute(getIntentCustomListId());
			( (CustomListHeaderInterface) getActivity()).changeTitle();


		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}

	}
	
	/**
	 * Reads the list's name and member resource ids off the main thread. It then restarts the
	 * contact loader with an ENTITY "CustomList" bundle carrying "repre" and "resourceIds".
	 */
	public class CustomListLoadAsyncTask extends AsyncTask<Long, Void, Bundle> {


		@Override
		protected Bundle doInBackground(Long... params) {

			long listId = params[0];
			Bundle TagResourceIdsBundle = new Bundle();
			TagResourceIdsBundle.putString("ENTITY", "CustomList");

			String customListValue = null;
			// Fetches the single Tags row by appending the id to the item URI; only the first
			// row's name is used.
			Cursor customListCursor = Tags.query(context,
					Tags.CONTENT_ITEM_URI.buildUpon().appendPath(String.valueOf(listId))
							.build(),
					null,
					null,
					null,
					null);



			if (CursorUtils.hasValue(customListCursor)) {
				Tags customListItem = Tags.fromCursor(customListCursor);
				customListValue = customListItem.getName();

			}
			CursorUtils.close(customListCursor);

			TagResourceIdsBundle.putString("repre", customListValue);

			//update root entity repre
			setRootEntityRepre(customListValue);



			// A list id of -1, meaning no "listId" extra, yields an empty id array, which
			// ContactListLoaderCallback turns into no loader.
			if (listId != -1) {

				String[] projection = new String[] { "resourceid" };

				String selectQuery = "tagging_id=?";

				String[] selectArgs = new String[] { String.valueOf(listId) };
				Cursor listResourceCursor = TagResource.query(context
						,TagResource.CONTENT_URI, projection, selectQuery,
						selectArgs, null);

				// A HashSet drops duplicate memberships but loses their order. This does not
				// matter because the contact query sorts by fn.
				Set<Long> TagResourceIds = new HashSet<Long>();

				if (CursorUtils.hasValue(listResourceCursor)) {
					listResourceCursor.moveToFirst();
					while (listResourceCursor.isAfterLast() == false) {
						TagResource clrItem = TagResource
								.fromCursor(listResourceCursor);
						TagResourceIds.add(clrItem.getResourceid());
						listResourceCursor.moveToNext();
					}
				}
				CursorUtils.close(listResourceCursor);

				long[] TagResourceIdArray = new long[TagResourceIds.size()];
				int i =0;
				for(Long TagResourceId : TagResourceIds) {
					TagResourceIdArray[i] = TagResourceId;
					i++;
				}

				TagResourceIdsBundle.putLongArray("resourceIds",
						TagResourceIdArray);
			}

			else
			{
				TagResourceIdsBundle.putLongArray("resourceIds",
						new long[0]);
			}

			return TagResourceIdsBundle;

		}


		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			// Skips the loader restart if the fragment was detached while the task ran.
			if (!isAdded()) return;


			getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
			getLoaderManager().initLoader(CONTACTS_LOADER_ID, result,
					new ContactListLoaderCallback());

		}

	}
	
	/**
	 * Restarts the host activity with its current intent. overridePendingTransition(0, 0) after
	 * both finish and startActivity suppresses the exit and entry animations.
	 */
	public void reload() {
		Intent intent = getActivity().getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);

		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(0, 0);
	}

	public String modifyNumber(String phn) {
		
		// Drops every '(', ')', '-' and space, so "+1 (555) 123-4567" becomes "+15551234567".
		StringTokenizer tok = new StringTokenizer(phn,"()- ");
		String nums = "";
		while(tok.hasMoreTokens())
		{
			nums += tok.nextToken();
		}
		
		
		// Only numbers starting with '+' are cut to their last 10 characters, so "+15551234567"
		// becomes "5551234567". Numbers without '+' are returned just stripped, and "+123" is kept
		// whole because it is not longer than 10.
		if(nums.length() > 0 && nums.charAt(0) == '+') 
             {
			     int codelength = 0;
			     String localonly = getLast10Digits(nums);
			     codelength = Math.max(0, nums.length() - 10);
			     String countrycode = nums.substring(0,codelength);
			     nums = localonly;
              }
		
		return nums;
		
	}
	
	/**
	 * Counts characters, not digits, and returns strings of 10 or fewer characters unchanged.
	 */
	public String getLast10Digits(String inputString) {
		int length = inputString.length();

		if(length > 10)
		{
		    int startIndex = length - 10;

		    inputString = inputString.substring(startIndex);
		}
		
		return inputString;
	}
	
		/**
		 * Puts a bitmap only when the key is absent, so the first bitmap stored under a key is
		 * kept. The cache is the shared LruCache from BigBangFactory, so entries are visible to
		 * its other users.
		 */
		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}

		public Bitmap getBitmapFromMemCache(String key) {
			return (Bitmap) mMemoryCache.get(key);
		}

		public String getRootEntity() {
			return rootEntity;
		}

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
	
	}
