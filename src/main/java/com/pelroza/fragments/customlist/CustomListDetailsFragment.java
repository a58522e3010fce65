/*
 * Shows the contacts that belong to one custom list, whose id comes from the host activity's
 * "listId" intent extra, in a ListView backed by CustomListDetailsCursorAdapter, with a search box
 * and a share button for selected rows. onCreateView wires the views and starts two loaders: one
 * for the list row, which only asks the activity to refresh its title, and one for the list's
 * resource rows. When the resource rows arrive, CustomListLoadAsyncTask collects the member ids
 * and restarts the contacts loader with an "ENTITY"="CustomList" bundle. Typing runs
 * SearchResultContactSelectorTask, which matches the text against FTS and email tables and
 * restarts the same loader with an "ENTITY"="Search" bundle; clearing the box reloads it with no
 * bundle. ContactListLoaderCallback turns each bundle, together with rootEntity and
 * rootEntitItemId, into a "uid IN (...)" selection on Contact.CONTENT_URI and swaps the result
 * into the adapter.
 */
package com.pelroza.fragments.customlist;

import android.app.Activity;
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
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.customlist.CustomListDetailsCursorAdapter;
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
 *          Inflates a ListView.
 *          Provides animation and selection capabilities
 *          also can provide search capability with extension
 *
 */


public class CustomListDetailsFragment extends GoogleAnalyticsFragment {

	Typeface font_roboto_regular;
	public ListView mainListView;
	/**
	 * Starts with a null cursor; ContactListLoaderCallback swaps each loaded cursor in. Its
	 * selectedIds map is the selection that drives the share button and selection mode.
	 */
	private CustomListDetailsCursorAdapter adapter;	
	/**
	 * Set in onCreateView to the application context, not the activity, so nothing here that needs
	 * an activity context should use it; any method run before onCreateView sees null here and in
	 * activity.
	 */
	Context context;
	Activity activity;
	/**
	 * Readable handle from the shared helper; the FTS lookups in query and queryTelephone read
	 * through it, and insertName writes the FTSContact row through it.
	 */
	SQLiteDatabase db;

	/**
	 * Filled once in onCreateView from the adapter's selected ids and not refreshed by the code
	 * here.
	 */
	ArrayList<Long> longtapidList;
	String[] listValuesFromDB;


	/**
	 * Shared LRU cache from BigBangFactory; addBitmapToMemoryCache and getBitmapFromMemCache are
	 * its only users here.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	EditText searchEditText;
	
	ImageView searchCloseBtn;
	ImageView share_global;
	ImageView filter_local_search;

	FloatingActionButton floatbt_dialpad;
	
	/**
	 * Holds the last trimmed query from doSearch; getIntentSearchText falls back to it when the
	 * activity intent has no extras.
	 */
	public String search_query_tmp;
	public String getSearch_query_tmp() {
		return search_query_tmp;
	}

	public void setSearch_query_tmp(String seach_query_tmp) {
		this.search_query_tmp = seach_query_tmp;
	}

	/**
	 * Prefers the "search_query" extra, which doSearch writes into the activity intent, and caches
	 * it in search_query_tmp. If extras exist but lack that key, Bundle.getString yields null and
	 * the cache is overwritten with null.
	 */
	private String getIntentSearchText() {
		Intent intent = activity.getIntent();
		if (intent != null) {
	    	Bundle bundle = intent.getExtras();
	    	if (bundle != null) {
	    		setSearch_query_tmp(bundle.getString("search_query"));
		    	return bundle.getString("search_query");
	    	}
		}
		
		return getSearch_query_tmp();
	}

	public MenuInflater menuInflater;

	public MenuInflater getMenuInflater() {
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}
	
	/**
	 * Clears and redraws only when something is selected, so an empty selection causes no list
	 * refresh.
	 */
	public void deselectSelectedItem() {
		if (adapter.selectedIds.size() > 0)  {			
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	SharedPreferences sharedPref;
	Toolbar toolbar;
	View rootView;

	LinearLayout llay_hide;
	
    /**
     * Order matters: activity and context must be set before anything else, the database and
     * adapter must exist before the listeners that use them, and the loaders start last, once the
     * adapter is attached to the ListView. Setting rootEntity to "CustomList" and rootEntitItemId
     * to the intent's list id here is what makes every later contacts query stay within this
     * list's members. getIntentCustomListId also relabels the flow as "CustomList", replacing the
     * "Contacts" label set a few steps earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        activity = getActivity();
        
    	context = activity.getApplicationContext();
    	 
		Typeface.createFromAsset(context.getAssets(), "Roboto-Light-head.ttf");
		font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		
    	
		// The cache is owned by the factory singleton, so bitmaps put here remain visible to other
		// users of it.
		mMemoryCache = BigBangFactory.getInstance(context).getLru();
		
		// Inflate the layout for this fragment
		this.context = context;
        rootView = inflater.inflate(R.layout.fragment_custom_details_list, container, false);
        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();

        floatbt_dialpad = (FloatingActionButton) rootView.findViewById(R.id.floatbt_dialpad);
        share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
        mainListView = (ListView) rootView.findViewById(R.id.mainListView);

        menuInflater = activity.getMenuInflater();

        // Flag 0 registers no content observer on the cursor; refreshes come from the loaders
        // instead.
        adapter = new CustomListDetailsCursorAdapter(context, null, 0);
		llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);
        longtapidList = new ArrayList<Long>();
        longtapidList.addAll(adapter.selectedIds.values());

		
		// display the tutorial popup.
		// if not shown
		OverlayActivityAction.displayContactTutorial(activity, context);
		
		// if it has been shown before.
		if(DrawerSettingsData.getTutorialState(context)) {
			OverlayDataContact.showAgain(context);
			OverlayActivityAction.displayContactTutorial(activity, context);
		}
		
		
		searchEditText = (EditText) rootView.findViewById(R.id.search_view);
        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);        
		filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);
		
        // The clear button starts hidden; nothing in this class shows it again.
        searchCloseBtn.setVisibility(View.GONE);
        // The visible-password variation is commonly used to stop soft keyboards from offering
        // suggestions and autocorrect on the search text.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        
        // Returning false lets the EditText's own touch handling (cursor placement, keyboard) run
        // after focus is forced.
        searchEditText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
		            searchEditText.requestFocus();
		            searchEditText.requestFocusFromTouch();
		            searchEditText.setCursorVisible(true);
		            return false;
			}
		});
        
        
        searchEditText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {                
            }

            public void beforeTextChanged(CharSequence s, int start, 
                int count, int after){                
            }

            // Each keystroke passes the whole current text to doSearch, so every edit starts a new
            // background search or a reset; ""+s turns the CharSequence into a String.
            public void onTextChanged(CharSequence s, int start, 
                        int before, int count){
                doSearch(""+s);
            }
        });
        
        // Mark the local import as done on first run.
        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // defaultLocalImport (0) is used when the key is absent, which is the first-run case
        // written to 1 below; commit writes synchronously.
        isLocalImport = sharedPref.getInt(getString(R.string.preference_localimport), defaultLocalImport);
        Log.d("ResourceCheck", "ContactCoreFragment top");
        if(isLocalImport == 0) {
        	SharedPreferences.Editor editor = sharedPref.edit();
        	editor.putInt(getString(R.string.preference_localimport), 1);
            editor.commit(); 
        }

        FlowSettings.setFLOW("Contacts");
        
		adapter.setMenuInflater(menuInflater);
        
        mainListView.setAdapter(adapter);
        mainListView.setFastScrollEnabled(true);
        
        // These two values feed ContactListLoaderCallback: with "CustomList" and an id above 0,
        // searches and resets are restricted to that list's members.
        setRootEntity("CustomList");
        setRootEntitItemId(getIntentCustomListId());
        
        // The ListView's own click and long-click handling is switched off.
        mainListView.setClickable(false);
        mainListView.setLongClickable(false);
        
        floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// ACTION_DIAL with no data URI opens the dialer with an empty number.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				startActivity(intent);
			}
		});

        adapter.setMainFragment(this);

        share_global.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the selected ids and their count to AnySelectionActivity; the selected-id
				// map is converted to a list twice, once for each extra.
				Intent share_intent = new Intent(context, AnySelectionActivity.class);
				share_intent.putExtra("share_resource_type", "contact_contact");
				share_intent.putExtra("share_longtapids", GeneralUtils.hashMapToArrayList(adapter.getSelectedIds()));
				share_intent.putExtra("share_number_of_contacts", GeneralUtils.hashMapToArrayList(adapter.getSelectedIds()).size());
				share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
				context.startActivity(share_intent);
			}
		});

        
        
        
        // The adapter keeps the activity intent, which doSearch later updates with the
        // "search_query" extra.
        getAdapter().setIntent(activity.getIntent());
		Bundle contactCustomListLoaderBundle = new Bundle();
		// Destroying first makes restartLoader build a fresh loader with the current callback
		// instead of reusing one left over from an earlier view.
		getLoaderManager().destroyLoader(CUSTOM_LIST_LOADER_ID);
		getLoaderManager().restartLoader(CUSTOM_LIST_LOADER_ID, contactCustomListLoaderBundle, customLisLoaderCallback);
		
		
		Bundle customListResourceLoaderBundle = new Bundle();
		// After the destroy, initLoader has no existing loader to reuse, so a new
		// CustomListResource query always starts here.
		getLoaderManager().destroyLoader(CUSTOM_LIST_RESOURCE_LOADER_ID);
		getLoaderManager().initLoader(CUSTOM_LIST_RESOURCE_LOADER_ID, customListResourceLoaderBundle, customListResourceLoaderCallback);

        return rootView;
        
    }
    
    /**
     * For count 12 the hint reads "Search 12 contacts"; for 0 the appended pieces give "Search
     * all  contacts", with doubled spaces.
     */
    private void setSearchBoxHint(int count) {
    	StringBuilder tmp_hint = new StringBuilder();
    	if(count > 0) {
    		tmp_hint.append("Search ");
    		tmp_hint.append(String.valueOf(count));
    		tmp_hint.append(" contacts");    		
    		searchEditText.setHint(tmp_hint.toString());
    	}
    	else {
    		tmp_hint.append("Search ");
    		tmp_hint.append(" all ");
    		tmp_hint.append(" contacts");    		
    		searchEditText.setHint(tmp_hint.toString());
    	}
    }
    
    /**
     * Keeps isSelectionModeActive and the share button in step with the adapter's selection count;
     * the slide-in animation is attached only when the button becomes visible.
     */
    public void checkLongtapAfterEffects() {
    	
    	if(adapter.getSelectedIds().size() > 0) {
    		setIsSelectionModeActive(true);		    		
    		share_global.setVisibility(View.VISIBLE);
    		share_global.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
    	}    	
    	else {
    		setIsSelectionModeActive(false);
    		share_global.setVisibility(View.GONE);    		
    	}
    	
    }
    
    
	/**
	 * Defaults until onCreateView replaces them; only "Tags" and "CustomList" change the selection
	 * built in ContactListLoaderCallback, and rootEntityRepre is later set to the list's name by
	 * CustomListLoadAsyncTask.
	 */
	public String rootEntity = "Contact";
	public long rootEntitItemId = 0;
	public String rootEntityRepre = "Contacts";
	

    
    
    /**
     * A null bundle sends ContactListLoaderCallback down its no-bundle branch, which lists every
     * visible member of the root entity; destroying first ensures the new null bundle is used
     * instead of a previous search bundle.
     */
    public void resetAdapter() {
    	getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
    	getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, new ContactListLoaderCallback());
    	Log.d("ResourceCheck", "ContactCoreFragment ResetAdapter top");
        FlowSettings.setFLOW("Contacts");
    }


    
    
    /**
     * Flow is labelled "Search" even when the empty-text path then relabels it "Contacts" in
     * resetAdapter. Only the trimmed text is stored and passed on, so "  ann " searches for "ann";
     * whitespace-only text is not empty here, trims to an empty string and makes the task return
     * an empty id list.
     */
    public void doSearch(String query_text)
    {
    	
        FlowSettings.setFLOW("Search");
    	
		if (TextUtils.isEmpty(query_text)) {
			resetAdapter();
        }
        else {
        	query_text = query_text.trim();
        	this.setSearch_query_tmp(query_text);
        	activity.getIntent().putExtra("search_query", query_text);
    		getAdapter().setIntent(activity.getIntent());
    		SearchResultContactSelectorTask searchAsyncTask = new SearchResultContactSelectorTask();
    		searchAsyncTask.execute(query_text);
        }
    }
    
    
    /**
	 *	Query our custom FTS vtable (should create a custom content provider on top) 
	 *	Get similar display names for query_name 
	 */
	private Cursor getSimilarFNs(String query_name, String[] select_columns) {
		// projection = null, if want to see all fields.
        String selection = "fn MATCH ?";
        // QueryUtils.prefixMatch shapes the user text into the MATCH argument; it is passed as a
        // bound parameter, not spliced into the SQL.
        String[] selectionArgs = {QueryUtils.prefixMatch(query_name)};
        return query(selection, selectionArgs, select_columns);
	}
	
	
	/**
	 * Returns a cursor already on its first row, or null when the query returns nothing or yields
	 * no rows; an empty cursor is closed here, so callers must check for null and still close what
	 * they get. Rows are ordered by fn.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] projection) {
	    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	    Cursor cursor = null;
        builder.setTables("FTSContact");
        Cursor _cursor = builder.query(
                db, projection, selection, selectionArgs, null, null, "fn");
        if (_cursor != null) {
            if (!_cursor.moveToFirst()) {
            	CursorUtils.close(_cursor);
            }
            else
            	cursor = _cursor;
        }
        return cursor;
	}
	
	
	/**
	 *	Query our custom FTS vtable (should create a custom content provider on top) 
	 *	Get similar telephone numbers for query_number 
	 */
	private Cursor getSimilarTelephones(String query_number, String[] select_columns) {
		// projection = null, if want to see all fields.
        String selection = "value MATCH ?";
        // Same pattern as getSimilarFNs, but matching the FTSTelephone value column.
        String[] selectionArgs = {QueryUtils.prefixMatch(query_number)};
        return queryTelephone(selection, selectionArgs, select_columns);
	}
	
	
	/**
	 * Mirrors query for FTSTelephone, ordered by value: a cursor on its first row, or null with
	 * the empty cursor closed.
	 */
	private Cursor queryTelephone(String selection, String[] selectionArgs, String[] projection) {
	    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	    Cursor cursor = null;
        builder.setTables("FTSTelephone");
        Cursor _cursor = builder.query(
                db, projection, selection, selectionArgs, null, null, "value");
        if (_cursor != null) {
            if (!_cursor.moveToFirst()) {
            	CursorUtils.close(_cursor);
            }
            else
            	cursor = _cursor;
        }
        return cursor;
	}
	
	
	
	/**
	 * Builds the contacts query from one of three inputs: no bundle (members of the root entity),
	 * an "ENTITY"="Search" bundle (search hits, also limited to root members), or a "CustomList"
	 * or "Tags" bundle carrying "resourceIds". Only CONTACTS_LOADER_ID produces a loader.
	 * onCreateLoader runs on the main thread, so the TagResource and CustomListResource queries
	 * inside it block the UI while they run.
	 */
	public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		
		@Override		
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {			
			if (loaderId == CONTACTS_LOADER_ID)
			{
				CursorLoader cursorLoader = null;
				if (bundle != null) {
					// Search branch: with no hits no CursorLoader is built and null is returned,
					// so an empty search gives the LoaderManager no loader.
					if (bundle.getString("ENTITY") == "Search") {

		    		    long[] tmp_id_array = bundle.getLongArray("seach_result_ids");
		    		    if(tmp_id_array == null) {
		    		    	tmp_id_array = new long[0];
		    		    }
		    		    // For hits {7, 9} the clause so far is "uid IN  (  ?,? ) ", one
		    		    // placeholder per id with commas only between them.
		    		    if(tmp_id_array.length > 0) {
			    		    StringBuilder selectBuilder = new StringBuilder();
							selectBuilder.append("uid");
							selectBuilder.append(" IN ");
							selectBuilder.append(" (  ");
							
							for(int i = 0; i < tmp_id_array.length; i++) {
								selectBuilder.append("?");
								if(i != tmp_id_array.length - 1) {
									selectBuilder.append(",");
								}
		    		    	}
							selectBuilder.append(" ) ");
							
							ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();
							// Collects the root entity's member ids so that search hits can be
							// intersected with them; with rootEntitItemId 0 or less nothing is
							// collected.
							if(getRootEntity().equals("Tags")) {
					    		if(getRootEntitItemId() > 0) {    			
					    			
					    			
					    			Cursor enclosedItemCurtsor = TagResource.query(context, TagResource.CONTENT_URI, null, "tagging_id=?", new String[] {String.valueOf(getRootEntitItemId())}, null);
					    			if(CursorUtils.hasValue(enclosedItemCurtsor)) {
					    				while(enclosedItemCurtsor.isAfterLast() == false) {
					    					TagResource tagResourceItem = TagResource.fromCursor(enclosedItemCurtsor);
					    					enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));
					    					enclosedItemCurtsor.moveToNext();
					    				}
					    			}
					    			CursorUtils.close(enclosedItemCurtsor);
					    			
					    		}
							}
							else if(getRootEntity().equals("CustomList")) {    		
					    		if(getRootEntitItemId() > 0) {		    			
					    			Cursor enclosedItemCursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, "list_id=?", new String[] {String.valueOf(String.valueOf(getRootEntitItemId()))}, null);		
					    			if(CursorUtils.hasValue(enclosedItemCursor)) {
					    				while(enclosedItemCursor.isAfterLast() == false ) {
					    					CustomListResource customListResourceItem = CustomListResource.fromCursor(enclosedItemCursor);
					    					enclosedResourceIdArrayList.add(String.valueOf(customListResourceItem.getResourceid()));
					    					enclosedItemCursor.moveToNext();
					    				}
					    			}
					    			CursorUtils.close(enclosedItemCursor);
					    		}
				    		}
							
							
							
							
							// Adds a second IN clause so a row must be both a hit and a member.
							// For hits {7, 9} and members {9, 12} the selection becomes "uid IN  (
							// ?,? )  AND uid IN  (  ? , ? )" with args 7, 9, 9, 12, and only uid 9
							// comes back; with no members the hits are not restricted.
							if(enclosedResourceIdArrayList.size() > 0) {
								selectBuilder.append(" AND ");
								selectBuilder.append("uid").append(" IN ").append(" ( ");
								for(int i = 0; i < enclosedResourceIdArrayList.size(); i++) {
									selectBuilder.append(" ? ");
									if(i < enclosedResourceIdArrayList.size() - 1) {
										selectBuilder.append(",");	
									}
								}
								selectBuilder.append(")");
							}
		    		    	
							String selectResourceQuery = selectBuilder.toString();
							// The argument array has one slot per placeholder in clause order:
							// search ids first, then member ids copied from index SR_INDEX on.
							String[] selectResourceArgs = new String[tmp_id_array.length + enclosedResourceIdArrayList.size()];
		    		    	int SR_INDEX = 0;
		    		    	for (long rId : tmp_id_array) {
		    		    		selectResourceArgs[SR_INDEX] = String.valueOf(rId);
		    		    		SR_INDEX++;
		    		    	}
		    		    	
		    		    	
		    		    	int j = SR_INDEX, k = 0;
		    		    	while(j < selectResourceArgs.length) {
		    		    		selectResourceArgs[j] = enclosedResourceIdArrayList.get(k);
		    		    		j++;
		    		    		k++;
		    		    	}
		
		
		    		        // Sorting by fn with NOCASE makes "alice" and "Bob" sort
		    		        // alphabetically regardless of case.
		    		        String sortOrder = "fn COLLATE NOCASE ASC ";
		    		        
		    		        cursorLoader = new CursorLoader(
		                            context, Contact.CONTENT_URI,
		                            null, selectResourceQuery, selectResourceArgs,
		                            sortOrder);
		    		    }
					}
					else {
		    		    /*********************************
		    		     * Custom list based logic			 * 
		    		     *********************************/		    			
						if (bundle.getString("ENTITY") == "CustomList") {
		    		    	// Ids come from CustomListLoadAsyncTask; a missing array is treated as
		    		    	// empty, and an empty array builds no loader, so the list shows
		    		    	// whatever it held before.
		    		    	long[] customListResourceIdArray = bundle.getLongArray("resourceIds");
		    		    	if(customListResourceIdArray == null) {
		    		    		customListResourceIdArray = new long[0];
		    		    	}
		    		    	
		    		    	if(customListResourceIdArray.length > 0) {
			    		    	StringBuilder selectBuilder = new StringBuilder();
						    	selectBuilder.append("uid");
						    	selectBuilder.append(" IN ");
						    	selectBuilder.append(" (  ");
			    		    		    		    	
						    	for(int i = 0; i < customListResourceIdArray.length; i++) {
						    		selectBuilder.append("?");
						    		if(i != customListResourceIdArray.length - 1)
						    			selectBuilder.append(",");
				    		    }
						    	selectBuilder.append(" ) ");

                                String selectResourceQuery = selectBuilder.toString();
			    		    	
			    		    	// One bound argument per list member, in the same order as the
			    		    	// placeholders.
			    		    	String[] selectResourceArgs = new String[customListResourceIdArray.length];
			    		    	int SR_INDEX = 0;
			    		    	for (long rId : customListResourceIdArray) {
			    		    		selectResourceArgs[SR_INDEX] = String.valueOf(rId);
			    		    		SR_INDEX++;
			    		    	}
								
										        String sortOrder = "fn COLLATE NOCASE ASC ";
			    		        
								cursorLoader = new CursorLoader(
			                            context, Contact.CONTENT_URI,
			                            null, selectResourceQuery, selectResourceArgs,
			                            sortOrder); 
			    		    	
			    		    }
		    		    }
		    		    /*********************************
		    		     * Custom list tags logic					 * 
		    		     *********************************/
						else if (bundle.getString("ENTITY") == "Tags") {						
		    		    	// Same shape as the custom-list branch, but the selection is also
		    		    	// passed through Contact.prepareSelectionForVisibility before the tag
		    		    	// ids are written into the argument array.
		    		    	long[] tagResourceIds = bundle.getLongArray("resourceIds");		    		    	
		    		    	if(tagResourceIds == null) {
		    		    		tagResourceIds = new long[0];
		    		    	}
		    		    	
		    		    	if(tagResourceIds.length > 0) {
			    		    	StringBuilder selectBuilder = new StringBuilder();
				    			selectBuilder.append("uid");
				    			selectBuilder.append(" IN ");
				    			selectBuilder.append(" (  ");
										    	
				    			for(int i = 0; i < tagResourceIds.length; i++) {
				    				selectBuilder.append("?");
				    				if(i != tagResourceIds.length - 1)
				    					selectBuilder.append(",");
				    			}
				    			selectBuilder.append(" ) ");
				    			
				    			String selectResourceQuery = selectBuilder.toString();		    		    	
				    			String[] selectResourceArgs = new String[tagResourceIds.length];
				    			
				    			// now analyze the same above query in terms of invisible contacts
				    			// and apply the amendments for them.
				    			        Bundle visibilityBundle = Contact.prepareSelectionForVisibility(selectResourceQuery, selectResourceArgs);
								    	selectResourceQuery = visibilityBundle.getString("selection");
								    	selectResourceArgs = visibilityBundle.getStringArray("selectionArgs");
								    	

				    			int SR_INDEX = 0;
				    		    	for (long rId : tagResourceIds) {
				    		    		selectResourceArgs[SR_INDEX] = String.valueOf(rId);
				    		    		SR_INDEX++;
				    		    	}
								
										        String sortOrder = "fn COLLATE NOCASE ASC ";
				    			
				    			
								cursorLoader = new CursorLoader(
	                                    context, Contact.CONTENT_URI,
	                                    null, selectResourceQuery, selectResourceArgs,
	                                    sortOrder); 
				    			
				    			
							 }
						}
		    		}
			    }
				else {			    	
				    // No-bundle branch: the selection is only the root entity's membership clause,
				    // e.g. members 3 and 8 give "uid IN  (  ? , ? )" with args "3" and "8".
				    StringBuilder selectBuilder = new StringBuilder();		    	
				    ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();
					if(getRootEntity().equals("Tags")) {
			    		if(getRootEntitItemId() > 0) {
			    			Cursor enclosedItemCurtsor = TagResource.query(context, TagResource.CONTENT_URI, null, "tagging_id=?", new String[] {String.valueOf(getRootEntitItemId())}, null);
			    			if(CursorUtils.hasValue(enclosedItemCurtsor)) {
			    				while(enclosedItemCurtsor.isAfterLast() == false) {
			    					TagResource tagResourceItem = TagResource.fromCursor(enclosedItemCurtsor);
			    					enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));
			    					enclosedItemCurtsor.moveToNext();
			    				}
			    			}
			    			CursorUtils.close(enclosedItemCurtsor);
			    		}
					}
				    else if(getRootEntity().equals("CustomList")) {    		
			    		if(getRootEntitItemId() > 0) {		    			
			    			Cursor enclosedItemCursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, "list_id=?", new String[] {String.valueOf(String.valueOf(getRootEntitItemId()))}, null);		
			    			if(CursorUtils.hasValue(enclosedItemCursor)) {
			    				while(enclosedItemCursor.isAfterLast() == false ) {
			    					CustomListResource customListResourceItem = CustomListResource.fromCursor(enclosedItemCursor);
			    					enclosedResourceIdArrayList.add(String.valueOf(customListResourceItem.getResourceid()));
			    					enclosedItemCursor.moveToNext();
			    				}
			    			}
			    			CursorUtils.close(enclosedItemCursor);
			    		}
		    		}
				    
				    
				    if(enclosedResourceIdArrayList.size() > 0) {
				    	selectBuilder.append("uid").append(" IN ").append(" ( ");
				    	for(int i = 0; i < enclosedResourceIdArrayList.size(); i++) {
				    		selectBuilder.append(" ? ");
				    		if(i < enclosedResourceIdArrayList.size() - 1)
				    			selectBuilder.append(",");
				    	}
				    	selectBuilder.append(")");
				    }
				    
				    // SelectionBuilder would have a value only for CustomList, Tags filters otherwise be empty
				    // now analyze the same above query in terms of invisible contacts.
				    
				    String selectionString = selectBuilder.toString();
				    String[] selectionArgs = new String[enclosedResourceIdArrayList.size()];
				    for(int i = 0; i < selectionArgs.length; i++) {
				    	selectionArgs[i] = enclosedResourceIdArrayList.get(i);
				    }
				    
				    // With no members, selection and args become null, so Contact.prepareSelection
				    // gets no membership clause at all.
				    if(enclosedResourceIdArrayList.size() == 0) {
			        	selectionString = null;
			        	selectionArgs = null; 
			        }
				    
				    // apply the amendments for the invisible contacts.
				    Bundle visibilityBundle = Contact.prepareSelection(selectionString, selectionArgs);
				    selectionString = visibilityBundle.getString("selection");
				    selectionArgs = visibilityBundle.getStringArray("selectionArgs");
				    
		    	    /**************************************
		    	     * Hide the user backed contacts unless
		    	     * a Tag or a CustomList is listed.
		    	     **************************************/		  		
		    	    if(!getRootEntity().equals("Tags") && !getRootEntity().equals("CustomList")) {
		    	    	visibilityBundle = Contact.prepareSelectionForUserBackedContact(selectionString, selectionArgs);
			    	    selectionString = visibilityBundle.getString("selection");
			    	    selectionArgs = visibilityBundle.getStringArray("selectionArgs");		    	    	
		    	    }
		    	    		    	    	    
		    	    /* sorting */
				    Bundle sortOrderBundle = Contact.prepareSortOrder(null);
				   	String sortOrder = sortOrderBundle.getString("sortOrder");
				    
				    cursorLoader = new CursorLoader(
                            context, Contact.CONTENT_URI,
                            null, selectionString, selectionArgs,
                            sortOrder);
	            }
				
				return cursorLoader;
		    	}			
			// Any other loader id gets no loader.
			return null;
		}
		
		/**
		 * The hint shows the row count when rows exist; an empty or null cursor is still swapped
		 * in so the list empties, and the hint reverts to "all". swapCursor does not close the old
		 * cursor; the loader owns and closes it.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if(loader != null) {						
				if(CursorUtils.hasValue(data)) {
					int resultCount = data.getCount();
					setSearchBoxHint(resultCount);
					data.moveToFirst();
					getAdapter().swapCursor(data);
				}
				else {
					setSearchBoxHint(0);
					getAdapter().swapCursor(data);
				}				
			}
		}
		
		/**
		 * Detaches the cursor before the loader closes it, so the adapter never reads a closed
		 * cursor.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if(loader != null) {
				getAdapter().swapCursor(null);
				setSearchBoxHint(0);
			}
		}
	}



	/**************************************
	 * Get the Contact IDs for 
	 * a search filter from the FTS
	 * and email tables.
	 **************************************/
	public class SearchResultContactSelectorTask extends AsyncTask<String, Void, Bundle> {
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs off the main thread. Text starting with '+' or a digit is matched only against FTS
	 * telephone values (collecting resourceid); anything else is matched against FTS names (uid)
	 * plus email data that begins with the text. So "+44" searches phones only, while "ann" finds
	 * names and addresses starting with "ann".
	 */
	@Override
	protected Bundle doInBackground(String... params) {
		String searchtext = params[0]; 
		ArrayList<Long> uids = new ArrayList<Long>();
		// Empty text skips every lookup and returns an empty id array.
		if(searchtext.length() > 0) {
			if(searchtext.charAt(0) == '+' || (searchtext.charAt(0) >= '0' && searchtext.charAt(0) <= '9')) {
				Cursor fn = getSimilarTelephones(searchtext, new String[] { "resourceid" });
				if (fn != null) {
					// The helpers return cursors already on the first row, so this extra
					// moveToFirst changes nothing; the loop reads every row.
					fn.moveToFirst();        	
					while (!fn.isAfterLast()) {
						uids.add(fn.getLong(fn.getColumnIndex("resourceid")));
						fn.moveToNext();
					}
				}
		        // Runs even when fn is null, so the null check must happen inside
		        // CursorUtils.close.
		        CursorUtils.close(fn);
			}
			else {
		        Cursor fn = getSimilarFNs(searchtext, new String[] { "uid" });
		        if (fn != null) {
		        	fn.moveToFirst();        	
		        	while (!fn.isAfterLast()) {
		        		uids.add(fn.getLong(fn.getColumnIndex("uid")));
		        		fn.moveToNext();
		        	}
		        }
		        CursorUtils.close(fn);
		        
		        
		        // The trailing % makes this a prefix match on the email data column, with the
		        // search text bound as an argument.
		        Cursor ecursor = Email.query(
		                context, Email.CONTENT_URI, new String[] { Email.RESOURCE_ID },  Email.DATA + " LIKE ?", new String[] {searchtext + "%"}, null);
			
		        if(ecursor != null) {
		        	ecursor.moveToFirst();        	
		        	while (!ecursor.isAfterLast()) {
		        		uids.add(ecursor.getLong(ecursor.getColumnIndex(Email.RESOURCE_ID)));	
		        		ecursor.moveToNext();
		        	}
		        }	
		        CursorUtils.close(ecursor);
			}
		}
		
		
		// Removes duplicates while keeping first-seen order, since one contact can match by both
		// name and email: [4, 7, 4, 9] becomes [4, 7, 9].
		ArrayList<Long> tmp_ids = new ArrayList<Long>();
		HashSet<Long> seenIds = new HashSet<Long>();
        for (long ids : uids) {
        	if (!seenIds.contains(ids)) {
        		tmp_ids.add(ids);
        		seenIds.add(ids);
        	}
        }
	        
	    long [] tmp_id_array = new long[tmp_ids.size()];
	    for (int i = 0; i < tmp_id_array.length; i++)
	    	tmp_id_array[i] = tmp_ids.get(i);
	    

		// These keys, including the spelling "seach_result_ids", must match the ones read in
		// ContactListLoaderCallback.onCreateLoader.
		Bundle searchResultBundle = new Bundle();
		searchResultBundle.putString("ENTITY", "Search");
		searchResultBundle.putLongArray("seach_result_ids", tmp_id_array);

		return searchResultBundle;
	}
	
	
	protected void onPostExecute(Bundle searchResultBundle) {
		super.onPostExecute(searchResultBundle);
		// The fragment may be detached by the time the background work ends; returning early
		// avoids using the LoaderManager of a detached fragment.
		if (!isAdded()) return;
				
		// initLoader alone would reuse an existing loader and ignore the new bundle, so the old
		// loader is destroyed first to force onCreateLoader to see the new ids.
		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, searchResultBundle, new ContactListLoaderCallback());
		}
	}
	

	/**
	 * Returns -1 when the intent, its extras or the "listId" key is missing. Every call also sets
	 * the flow label to "CustomList", and both loader callbacks call it each time they run.
	 */
	private long getIntentCustomListId() {
		
		long listId = -1;

		FlowSettings.setFLOW("CustomList");		

		Intent intent = activity.getIntent();
		if (intent != null) {
	    	Bundle bundle = intent.getExtras();
	    	if (bundle != null) {
	    		listId = bundle.getLong("listId", -1);		    		
	    	}
		}
		
		return listId;
	}

	/**
	 * Same pattern for the "tagId" extra, defaulting to -1, with the flow label set to "Tags".
	 */
	private long getIntentTagId() {
		long tagId = -1;

		FlowSettings.setFLOW("Tags");		

		Intent intent = activity.getIntent();
		if (intent != null) {
	    	Bundle bundle = intent.getExtras();
	    	if (bundle != null) {
	    		tagId = bundle.getLong("tagId", -1);		    		
	    	}
		}
		
		return tagId;
	}
	
	
	public CustomListDetailsCursorAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CustomListDetailsCursorAdapter adapter) {
		this.adapter = adapter;
	}


	/**
	 * Restarts the host activity with its current intent; the two overridePendingTransition(0, 0)
	 * calls suppress the exit and enter animations.
	 */
	public void reload() {
		Intent intent = activity.getIntent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    activity.finish();
	    activity.overridePendingTransition(0, 0);
	    activity.startActivity(intent);
	    activity.overridePendingTransition(0, 0);
	}
	
	
	/**
	 * Loader ids must differ from CONTACTS_LOADER_ID (1) so the three loaders on this fragment's
	 * LoaderManager don't replace each other.
	 */
	public static final int CUSTOM_LIST_LOADER_ID = 304;
	
	/**
	 * Loads the single list row at CONTENT_ITEM_URI with the list id appended (id 5 gives
	 * ".../5"). The cursor is not read; its arrival only prompts the activity to refresh its
	 * title, so the activity must implement CustomListHeaderInterface or the cast throws
	 * ClassCastException.
	 */
	public class CustomListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		
		@Override		
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

			CursorLoader cursorLoader = null;			
    		cursorLoader = new CursorLoader(
                    context, CustomList.CONTENT_ITEM_URI.buildUpon()
                    .appendPath(String.valueOf(getIntentCustomListId())).build(),
                    null, null, null,
                    null);
			
            return cursorLoader;		    	
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {			
			((CustomListHeaderInterface)activity).changeTitle();
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}
	
	
	public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 305;
	
	/**
	 * Queries the list's resource rows, but the cursor itself is ignored: each delivery triggers
	 * CustomListLoadAsyncTask, which re-reads the member ids and reloads the contacts, so this
	 * loader is the trigger that starts the contacts load.
	 */
	public class CustomListResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		
		@Override		
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

			CursorLoader listResourceCursorLoader = null;

			String[] projection = {"resourceid"};
			String selectQuery = "list_id=?";
			String[] selectArgs = {String.valueOf(getIntentCustomListId())};			
    		listResourceCursorLoader = new CursorLoader(
                    context, CustomListResource.CONTENT_URI, 
                    projection, selectQuery, selectArgs,
                    null);			
            return listResourceCursorLoader;		    	
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {			
				CustomListLoadAsyncTask customListLoadAsyncTask = new CustomListLoadAsyncTask();
				customListLoadAsyncTask.execute(getIntentCustomListId());
			
			((CustomListHeaderInterface)activity).changeTitle();
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	/**
	 * Reads the list's name into "repre" and rootEntityRepre, then gathers the distinct member
	 * resource ids into "resourceIds"; a list id of -1 gives an empty array, which
	 * ContactListLoaderCallback turns into no loader.
	 */
	public class CustomListLoadAsyncTask extends AsyncTask<Long, Void, Bundle> {
		
		@Override
		protected Bundle doInBackground(Long... params) {			
			long listId = params[0];
			Bundle customListResourceIdsBundle = new Bundle();
			
			customListResourceIdsBundle.putString("ENTITY", "CustomList");
			
			String customListValue = null;            	
	    	Cursor customListCursor = CustomList.query(context, CustomList.CONTENT_ITEM_URI.buildUpon()
			        .appendPath(String.valueOf(listId)).build(), null, null, null, null);
	    	
			// If the list row is missing, the name stays null and null is stored as "repre" and as
			// rootEntityRepre.
			if (CursorUtils.hasValue(customListCursor)) {
				CustomList customListItem = CustomList.fromCursor(customListCursor);				
				customListValue = customListItem.getName();
			}
			
			CursorUtils.close(customListCursor);
			
			customListResourceIdsBundle.putString("repre", customListValue);
			// This field is written from the background thread.
			setRootEntityRepre(customListValue);
				
			if(listId != -1) {
				String[] projection = {"resourceid"};
				String selectQuery = "list_id=?";
				String[] selectArgs = {String.valueOf(listId)};
				Cursor listResourceCursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, projection, selectQuery, selectArgs, null);

				// The HashSet drops duplicate memberships but loses row order, which does not
				// matter because the contacts query sorts by name.
				Set<Long> customListResourceIds = new HashSet<Long>();
				if(CursorUtils.hasValue(listResourceCursor)) {		    				    			
					listResourceCursor.moveToFirst();
					while(listResourceCursor.isAfterLast() == false) {
						CustomListResource clrItem = CustomListResource.fromCursor(listResourceCursor);
						customListResourceIds.add(clrItem.getResourceid());
						listResourceCursor.moveToNext();
					}
				}
				
				CursorUtils.close(listResourceCursor);
				
				long[] customListResourceIdArray = new long[customListResourceIds.size()];
		    	int i = 0;
				for (Long customListResourceId : customListResourceIds) {
					customListResourceIdArray[i] = customListResourceId;
		    		i++;
				}
				
		    	customListResourceIdsBundle.putLongArray("resourceIds", customListResourceIdArray);
			}
			else {
				long[] customListResourceIdArray = new long[0];
		    	customListResourceIdsBundle.putLongArray("resourceIds", customListResourceIdArray);				
			}
			
	    	return customListResourceIdsBundle;
		}
		
		protected void onPostExecute(Bundle customListResourceIdsBundle) {
			super.onPostExecute(customListResourceIdsBundle);
			// Same guard as in the search task: a detached fragment must not touch its
			// LoaderManager.
			if (!isAdded()) return;
			
			// reinitialise the loader
			getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
			// Uses restartLoader after the destroy, so the new bundle always reaches
			// onCreateLoader.
			getLoaderManager().restartLoader(CONTACTS_LOADER_ID, customListResourceIdsBundle, new ContactListLoaderCallback());
		}
	}
	
	/**
	 * Restores the first-visible position that onPause saved under "post" in the "temp"
	 * preferences; nothing happens if the key was never written.
	 */
	public void keepSameSateOnContactList() {

		SharedPreferences sp = context.getSharedPreferences("temp", 0);
		
		
		if(sp != null && sp.contains("post")){
			//Get position and move to it
			int pos = sp.getInt("post", 0);
			sp.getAll().clear();
			try {
				// setSelection runs inside a try so that a failure while scrolling the list is
				// only logged.
				mainListView.setSelection(pos);
		    }
		    catch(Exception ex) {
		        ex.printStackTrace();
		    }
		}
	}
	
	private int currentPosition;
	
	@Override
	public void onPause() {		
		super.onPause();
		
		// Saves the first visible row position; commit writes it synchronously before the fragment
		// pauses.
		currentPosition = mainListView.getFirstVisiblePosition();
		SharedPreferences sp = context.getSharedPreferences("temp", 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("post", currentPosition);
		spe.commit();
	}

	@Override
	public void onResume() {		
		super.onResume();
	}
	
	
	/**
	 * Inserts the contact through its provider, takes the new id from the last segment of the
	 * returned URI, and mirrors uid and fn into FTSContact so getSimilarFNs can find the contact
	 * by name. For a returned URI ending in "/42" the FTS row gets uid 42.
	 */
	private long insertName(String Name, long rawid, String last_updated_time) {
	    ContentValues contactVals = new ContentValues();
	    contactVals.put("fn", Name);
	    contactVals.put("raw_contact_id", rawid);
	    contactVals.put(Contact.LAST_UPDATED, last_updated_time);
	    Uri insertedContactUri = Contact.insert(context, Contact.CONTENT_URI, contactVals);
	    
	    
	    long uid = ContentUris.parseId(insertedContactUri);
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("uid", uid);
	    initialValues.put("fn", Name);
	    db.insert("FTSContact", null, initialValues);
	    return uid;
	}
	

	public final int CODE_ADD_CONTACT = 1;
	

	/**
	 * Set only by checkLongtapAfterEffects, true while the adapter has selected rows.
	 */
	public boolean isSelectionModeActive = false;
	public boolean isSelectionModeActive() {
		return isSelectionModeActive;
	}
	public void setIsSelectionModeActive(boolean isSelectionModeActive) {
		this.isSelectionModeActive = isSelectionModeActive;
	}


	/**
	 * Removes "(", ")", "-" and spaces; a number that then begins with '+' keeps only its last 10
	 * characters. "+1 (555) 123-4567" becomes "+15551234567" and then "5551234567", while "(555)
	 * 123" becomes "555123" and input made only of separators returns "".
	 */
	public String modifyNumber(String phn) {
		StringTokenizer tok = new StringTokenizer(phn,"()- ");
		String nums = "";
		while (tok.hasMoreTokens()) {
			nums += tok.nextToken();
		}
		if (nums.length() <= 0) return nums;
		if (nums.charAt(0) == '+') {
			String localonly = getLast10Digits(nums);
			int codelength = Math.max(0, nums.length()-10);
			String countrycode = nums.substring(0,codelength);
			return localonly;
		} else {
			return nums;
		}
	}
	
	/**
	 * Counts characters, not digits: strings of 10 characters or fewer come back unchanged, so
	 * "+12" stays "+12", and "+915551234567" becomes "5551234567".
	 */
	public String getLast10Digits(String inputString) {
		int length = inputString.length();
		int startIndex = length - 10;

		if(length > 10) {
			inputString= inputString.substring(startIndex);
		}
		return inputString;
	}
	
	
	/**
	 * Only puts when the key is absent, so a bitmap already cached under that key is kept, not
	 * replaced.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	



	/**
	 * Read in onCreateView from preferences; defaultLocalImport (0) is the value when the key is
	 * absent.
	 */
	int isLocalImport;
	int defaultLocalImport = 0;
	
	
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

	Set<String> foundTagNames = new TreeSet<String>();
	public Set<String> foundListNames = new TreeSet<String>();

	/**
	 * Every contacts load (search, reset and custom list) goes through this one id, so a new load
	 * always replaces the previous one.
	 */
	public final int CONTACTS_LOADER_ID = 1;
	public final int CUSTOM_LIST_CONTACTS_LOADER_ID = 2;
	public final int TAG_CONTACTS_LOADER_ID = 3;
	public final int SEARCH_CONTACTS_LOADER_ID = 4;

	/**
	 * These instances are the callbacks passed in onCreateView; contact loads create a new
	 * ContactListLoaderCallback each time instead of reusing contactListLoaderCallback.
	 */
	public CustomListLoaderCallback customLisLoaderCallback = new CustomListLoaderCallback();
	public CustomListResourceLoaderCallback customListResourceLoaderCallback = new CustomListResourceLoaderCallback();
	public ContactListLoaderCallback contactListLoaderCallback = new ContactListLoaderCallback();


	StringBuilder share_offline_text = new StringBuilder();



	public class CounterSettingAsyncTask extends AsyncTask<Void, Void, Integer> {
	    CursorAdapter adapter;
		public CounterSettingAsyncTask(CursorAdapter adapter) {    
		    this.adapter = adapter;
		}
	
		/**
		 * Counts the adapter's rows while restoring the cursor's position afterwards; any
		 * exception, such as the adapter having no cursor, is printed and the count stays 0.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			/**********************
	    	 * set the counter/hint
	    	 ***********************/
	    	int resultCount = 0;
	    	if(adapter != null) {
			    try {
					int user_position = adapter.getCursor().getPosition();
					resultCount = adapter.getCount();
					adapter.getCursor().moveToPosition(user_position);	
			    }
	    		catch (Exception e) {
			    	e.printStackTrace();						    		
			    }
	    	}
			return resultCount;
	    	
		}
	
		@Override
		protected void onPostExecute(Integer resultCount) {
		}
	
	}
    


	private static final String LIST_STATE = "listState";
	 private Parcelable mListState = null;

}
