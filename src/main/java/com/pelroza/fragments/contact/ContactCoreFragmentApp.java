/*
 * Shows the app's contact list in a fragment, with a search box, a dial button and a share button
 * for long-tapped contacts. All list content comes from one CursorLoader under CONTACTS_LOADER_ID.
 * renderContactsBasedOnState reads the host activity's intent and either resets to the full list
 * or starts a background task for a search, custom list or tag. That task's result bundle is
 * handed to initLoader, and ContactListLoaderCallback turns it into a uid IN (...) selection on
 * Contact.CONTENT_URI. rootEntity and rootEntitItemId, set before a list or tag task starts, also
 * narrow later searches to that tag or list. InvisibleContactTask copies phone-book contacts
 * missing from the app's Contact table into it, with their emails, phones, organizations,
 * addresses and photos.
 */
package com.pelroza.fragments.contact;

import android.app.Activity;
import android.content.AsyncQueryHandler;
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
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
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
import com.pelroza.adapters.contact.ContactCursorAdapterApp;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.GeneralUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * onCreateView must run before the other members are used, because it assigns context, db,
 * adapter, searchEditText, mainListView, share_global and mMemoryCache, which the search, loader
 * and import code read without null checks. Each restart of the list goes through destroyLoader
 * followed by initLoader on the same id, so only one contact query feeds the adapter at a time.
 */
public class ContactCoreFragmentApp extends GoogleAnalyticsFragment {

    private static final String LIST_STATE = "listState";

    private int currentPosition;
    View rootView;
    Context context;
    LinearLayout llay_hide;
    /**
     * Snapshot of the adapter's selected ids taken right after the adapter is built in
     * onCreateView; later long taps change adapter.selectedIds, not this list.
     */
    ArrayList<Long> longtapidList;
    SharedPreferences sharedPref;
    /**
     * Import flag read from the shared preference file; 0 (the defaultLocalImport fallback) means
     * the preference was never written, and onCreateView then stores 1.
     */
    int isLocalImport;
    /**
     * Readable database from the native helper; the FTS searches query through it and insertName
     * also writes its FTSContact row through it.
     */
    SQLiteDatabase db;
    String[] listValuesFromDB;
    Typeface font_roboto_regular;
    private ContactCursorAdapterApp adapter;
    public ListView mainListView;
    EditText searchEditText;
    public MenuInflater menuInflater;
    ImageView share_global;
    ImageView searchCloseBtn;
    FloatingActionButton floatbt_dialpad;
    Toolbar toolbar;
    ImageView filter_local_search;

    /**
     * Last trimmed search text; getIntentSearchText falls back to it only when the activity has no
     * intent or no extras.
     */
    public String search_query_tmp;

    public String getSearch_query_tmp() {
        return search_query_tmp;
    }

    public void setSearch_query_tmp(String search_query_tmp) {
        this.search_query_tmp = search_query_tmp;
    }

    /**
     * Returns the "search_query" extra of the activity's intent and copies it into
     * search_query_tmp. If extras exist but lack that key, the result and the stored value are
     * both null. doSearch writes the trimmed query back into the same extra, so later calls see
     * the latest text typed, not only the text the activity was started with.
     */
    private String getIntentSearchText(){
        Intent callerIntent = getActivity().getIntent();

        if(callerIntent != null) {
            Bundle data = callerIntent.getExtras();

            if (data != null) {
                setSearch_query_tmp(data.getString("search_query"));
                return data.getString("search_query");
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

    /**
     * Does nothing when no row is selected, so there is no needless redraw; otherwise clears the
     * adapter's selection map, leaves selection mode and redraws the rows so their selected look
     * goes away.
     */
    public void deselectSelectedItem(){
        if(adapter.selectedIds.size()>0){
            adapter.selectedIds.clear();
            setIsSelectionModeActive(false);
            adapter.notifyDataSetChanged();
        }
    }

    public ContactCoreFragmentApp() {
    }

    /**
     * Target of every asynchronous insert in InvisibleContactTask; all of those inserts pass
     * invisible_contact_insert_token (0), so their completions cannot be told apart by token.
     */
    AsyncQueryHandler invisible_contact_handler;
    public int invisible_contact_insert_token = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Typeface font_roboto_light = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "Roboto-Light-head.ttf");
        font_roboto_regular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "Roboto-Regular.ttf");
        // The bitmap cache comes from the shared factory, so thumbnails added by
        // addBitmapToMemoryCache are visible to any other code that uses the same factory LRU.
        mMemoryCache = BigBangFactory.getInstance(getActivity().getApplicationContext()).getLru();
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_contactlist_core, container, false);

        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();

        floatbt_dialpad = (FloatingActionButton) rootView.findViewById(R.id.floatbt_dialpad);
        share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);


        mainListView = (ListView) rootView.findViewById(R.id.mainListView);
        menuInflater = getActivity().getMenuInflater();

        // The adapter starts without a cursor; rows appear only once a loader finishes and
        // onLoadFinished swaps its cursor in.
        adapter = new ContactCursorAdapterApp(context, null, 0);

        llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);

        longtapidList = new ArrayList<Long>();
        // Copies the adapter's selection values at this moment; the adapter was built on the line
        // above, so this holds whatever selection the new adapter starts with.
        longtapidList.addAll(adapter.selectedIds.values());


        // The contact tutorial is requested unconditionally first; when the drawer setting asks
        // for tutorials, its shown state is reset and it is requested a second time so it appears
        // again.
        OverlayActivityAction.displayContactTutorial(getActivity(), context);

        if (DrawerSettingsData.getTutorialState(context)) {
            OverlayDataContact.showAgain(context);
            OverlayActivityAction.displayContactTutorial(getActivity(), context);
        }

        searchEditText = (EditText) rootView.findViewById(R.id.search_view);
          /* Set Custom Font to search Box */
        searchEditText.setTypeface(font_roboto_regular);

        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
        filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);

        searchCloseBtn.setVisibility(View.GONE);

        // Text class plus the visible-password variation keeps typed characters readable while
        // keyboards handle the field as password input, which typically turns off word suggestions
        // and autocorrect for names and numbers.
        searchEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);


        searchEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forces focus and a visible cursor on the first touch; returning false leaves the
                // event unconsumed, so the EditText still handles the tap normally.
                searchEditText.requestFocus();
                searchEditText.requestFocusFromTouch();
                searchEditText.setCursorVisible(true);

                return false;
            }

        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including programmatic setText calls, runs a new search; an emptied
                // box goes to doSearch with "" and so resets to the full list.
                doSearch(""+s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        isLocalImport = sharedPref.getInt(getString(R.string.preference_localimport), defaultLocalImport);
        Log.d("ResourceCheck", "ContactCoreFragmentApp top");

        // On the first run the import flag is persisted as 1 with a synchronous commit; both
        // branches set the flow to "Contacts", which renderContactsBasedOnState below may
        // overwrite with "Search".
        if (isLocalImport == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.preference_localimport), 1);
            editor.commit();
            FlowSettings.setFLOW("Contacts");
        } else {
            FlowSettings.setFLOW("Contacts");
        }

        adapter.setMenuInflater(menuInflater);
        // The adapter must be attached to the list before renderContactsBasedOnState starts a
        // loader, because onLoadFinished swaps the loaded cursor into this same adapter.
        mainListView.setAdapter(adapter);
        mainListView.setFastScrollEnabled(true);
        this.renderContactsBasedOnState();
        // Clicks and long clicks are turned off on the ListView itself, so row taps have to be
        // handled by the views the adapter builds.
        mainListView.setClickable(false);
        mainListView.setLongClickable(false);



        floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer without placing a call, so no call permission
                // is needed here.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                startActivity(dialIntent);
            }
        });

        // Gives the adapter a back reference so it can reach this fragment's selection state and
        // share button.
        adapter.setMainFragment(this);
        share_global.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent(getActivity().getApplicationContext(), AnySelectionActivity.class);
                share_intent.putExtra("share_resource_type", "contact_contact");
                // The selected ids are converted from the adapter's map to a list twice, once for
                // the id list and once for its size, so both extras describe the same selection.
                share_intent.putExtra("share_longtapids", GeneralUtils.hashMapToArrayList(adapter.getSelectedIds()));
                share_intent.putExtra("share_number_of_contacts", GeneralUtils.hashMapToArrayList(adapter.getSelectedIds()).size());
                share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
                getActivity().getApplicationContext().startActivity(share_intent);
            }
        });

        // The adapter receives the host activity's intent; doSearch refreshes this after it writes
        // "search_query" into that intent.
        getAdapter().setIntent(getActivity().getIntent());

        return rootView;
    }

    /**
     * Builds the search hint from the loaded row count. For example, 42 rows give "Search 42
     * contacts", while zero or no cursor gives "Search  all  contacts" with the doubled spaces
     * that come from the appended pieces.
     */
    private void setSearchBoxHint(int totalContacts) {
        StringBuilder searchHintBuilder = new StringBuilder();

         if(totalContacts > 0) {
             searchHintBuilder.append("Search ");
             searchHintBuilder.append(String.valueOf(totalContacts));
             searchHintBuilder.append(" contacts");

             searchEditText.setHint(searchHintBuilder.toString());
         }else{
             searchHintBuilder.append("Search ");
             searchHintBuilder.append(" all ");
             searchHintBuilder.append(" contacts");

             searchEditText.setHint(searchHintBuilder.toString());
         }
    }

    /**
     * Chooses the first list to show from the intent's "ENTITY" extra, compared without case.
     * "Search" reruns the intent's query, "CustomList" and "Tags" load that entity's members in a
     * background task, and any other value, a missing extra, missing extras or a missing intent
     * all fall back to resetAdapter. Each branch catches and prints its exceptions so that a bad
     * intent still leaves the fragment on screen.
     */
    public void renderContactsBasedOnState() {

        Intent renderContactsBasedOnStateIntent = getActivity().getIntent();


        if (renderContactsBasedOnStateIntent != null) {
            Bundle bundle = renderContactsBasedOnStateIntent.getExtras();

            if (bundle != null) {

                String ENTITY_VALUE = bundle.getString("ENTITY");

                if (ENTITY_VALUE != null) {

                    if (ENTITY_VALUE.equalsIgnoreCase("Search")) {

                        // getIntentSearchText is read up to four times here; each call reads the
                        // same extra again and rewrites search_query_tmp.
                        if(getIntentSearchText() != null) {

                            // An empty query only sets the "all contacts" hint. A non-empty one is
                            // put into the box, and setText notifies the TextWatcher from
                            // onCreateView, which calls doSearch with that text before the
                            // explicit doSearch call below.
                            if(getIntentSearchText().isEmpty()) {
                                this.setSearchBoxHint(0);
                            }else{
                                searchEditText.setText(getIntentSearchText());
                            }

                            this.doSearch(getIntentSearchText());
                        }

                        // Set after doSearch, which itself also sets the flow to "Search", so the
                        // flow ends as "Search" whichever path ran.
                        FlowSettings.setFLOW("Search");
                    } else if (ENTITY_VALUE.equalsIgnoreCase("CustomList")) {

                        try {
                            // The root entity and id must be stored before the task runs, because
                            // onCreateLoader reads them when building its selection and later
                            // searches use them to stay inside this list.
                            this.setRootEntity("CustomList");
                            // getIntentCustomListId returns -1 when the extra is missing and sets
                            // the flow to "CustomList" on each of its two calls here.
                            this.setRootEntitItemId(getIntentCustomListId());
                            CustomListLoadAsyncTask listLoadAsyncTask = new CustomListLoadAsyncTask();
                            listLoadAsyncTask.execute(getIntentCustomListId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (ENTITY_VALUE.equalsIgnoreCase("Tags")) {

                        try {
                            // The tag id is read once and used for both the root id and the task;
                            // -1 means no "tagId" extra, and TagListLoadTask then returns an empty
                            // id array.
                            long tagId = getIntentTagId();
                            this.setRootEntity("Tags");
                            this.setRootEntitItemId(tagId);
                            TagListLoadTask tagListLoadTask = new TagListLoadTask();
                            tagListLoadTask.execute(tagId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else {
                        try {
                            // Shows the full list with no search arguments.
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
        }else{
            try {
                resetAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Run after the selection changes: any selected contact turns on selection mode and slides the
     * share button in, and an empty selection hides it again without animation.
     */
    public void checkLongtapAfterEffects() {
        if (adapter.getSelectedIds().size() > 0) {
            setIsSelectionModeActive(true);
            share_global.setVisibility(View.VISIBLE);
            share_global.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));
        } else {
            setIsSelectionModeActive(false);
            share_global.setVisibility(View.GONE);
        }
    }

    /**
     * Destroying the loader first matters because initLoader reuses an existing loader with the
     * same id and ignores new arguments and callbacks; this way the null-argument branch of
     * onCreateLoader builds a fresh full-list query. The root entity is left as it is, so a tag or
     * custom list root still narrows the list.
     */
    public void resetAdapter() {
        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, new ContactListLoaderCallback());
        Log.d("ResourceCheck", "ContactCoreFragmentApp ResetAdapter top");
        FlowSettings.setFLOW("Contacts");
    }

    /**
     * Empty or null text resets to the full list. Other text is trimmed, saved in search_query_tmp
     * and written into the activity intent as "search_query", so getIntentSearchText and the
     * adapter see the same query, and the lookup runs on a background task. Text of only spaces
     * trims to "" and the task then returns no ids.
     */
    public void doSearch(String query_text) {
        FlowSettings.setFLOW("Search");

        if (TextUtils.isEmpty(query_text)) {
             this.resetAdapter();
        }else {
            String s = query_text.trim();
            setSearch_query_tmp(s);
            getActivity().getIntent().putExtra("search_query", s);
            getAdapter().setIntent(getActivity().getIntent());
            SearchResultContactSelectorTask searchAsyncTask = new SearchResultContactSelectorTask();
            searchAsyncTask.execute(s);
        }
    }

    /**
     * Full-text name lookup on FTSContact's fn column; returns the requested columns for every
     * matching row, or null when nothing matches.
     */
    private Cursor getSimilarFNs(String query, String[] columns){
        String selection = "fn" + " MATCH ?";
        // The trailing * makes this an FTS prefix match. For example "ann" becomes "ann*", which
        // matches any indexed token starting with "ann". Its words are quoted, so operators typed
        // into the box are read as plain text.
        String[] selectionArgs= new String[]{QueryUtils.prefixMatch(query)};
        return query(selection,selectionArgs,columns);
    }

    @SuppressWarnings("deprecation")
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTSContact");
        Cursor cursor = builder.query(db, columns, selection, selectionArgs, null, null,"fn");

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            CursorUtils.close(cursor);
            return null;
        }
        return cursor;
    }

    /**
     * Full-text number lookup on FTSTelephone's value column, prefixed the same way as names.
     */
    private Cursor getSimilarTelephones(String query, String[] columns){
        String selection = "value" + " MATCH ?";
        String[] selectionArgs= new String[]{QueryUtils.prefixMatch(query)};
        return queryTelephone(selection,selectionArgs,columns);
    }

    @SuppressWarnings("deprecation")
    private Cursor queryTelephone(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTSTelephone");
        Cursor cursor = builder.query(db, columns, selection, selectionArgs, null, null,"value");

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            CursorUtils.close(cursor);
            return null;
        }
        return cursor;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row is written to the "temp" preference file under "post", and
        // keepSameSateOnContactList scrolls back to it after the next load finishes.
        currentPosition = mainListView.getFirstVisiblePosition();
        setSavedPositionOfList(currentPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
      
        // When the adapter has flagged that its data changed, the current box text is searched
        // again (an empty box resets to the full list) and the flag is cleared; any exception
        // leaves the flag set and is ignored.
        if(adapter!=null && adapter.NEED_TO_RELOAD) {
            try {
                String text = searchEditText.getText().toString();
                doSearch("" + text);
                adapter.NEED_TO_RELOAD = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the contact query for CONTACTS_LOADER_ID from the bundle given to initLoader and
     * feeds the finished cursor into the adapter. Bundles from the search, custom list and tag
     * tasks each carry an "ENTITY" entry that picks a branch; null arguments mean the full list
     * filtered by the root entity.
     */
    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor>{


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader contactListCursorLoader = null;

            // Only CONTACTS_LOADER_ID has a case, so any other id returns null.
            switch (id) {
                case CONTACTS_LOADER_ID: {


                    // The branch is picked by the "ENTITY" string that the task creating the
                    // bundle put into it.
                    if (args != null) {
                        if (args.getString("ENTITY") == "Search") {
                            // Uids found by SearchResultContactSelectorTask, in first-found order;
                            // a missing array is treated as empty.
                            long[] tmp_id_array = args.getLongArray("seach_result_ids");

                            if(tmp_id_array==null){
                                tmp_id_array = new long[0];
                            }

                            // With no hits no loader is built here and contactListCursorLoader
                            // stays null.
                            if (tmp_id_array.length > 0) {
                                StringBuilder sb = new StringBuilder();

                                sb.append("uid");
                                sb.append(" IN ");
                                sb.append(" (  ");

                                for (int rIndex = 0; rIndex < tmp_id_array.length; rIndex++) {
                                    sb.append("?");
                                    if (rIndex != tmp_id_array.length - 1) {
                                        sb.append(",");
                                    }
                                }
                                sb.append(" ) ");

                                sb.append(" AND ");
                                sb.append(" ( ");
                                // Besides being a hit, a row must either have is_visible=1 or a
                                // user_source_id above 0; these two values are the fixed arguments
                                // added after the hit ids.
                                sb.append("is_visible").append("=?");
                                sb.append(" OR ");
                                sb.append("user_source_id").append("> ?");
                                sb.append(" ) ");

                                ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

                                // When the fragment was opened on a tag or custom list with a
                                // positive id, the member ids of that entity are gathered so that
                                // search results stay inside it; a root id of 0 or -1 skips this.
                                if (getRootEntity().equals("Tags")) {
                                    if (getRootEntitItemId() > 0) {
                                        Cursor enclosedItemCurtsor = TagResource.query(getActivity().getApplicationContext(),
                                                TagResource.CONTENT_URI,
                                                null,
                                                "tagging_id" + "=?",
                                                new String[]{String.valueOf(getRootEntitItemId())},
                                                null
                                        );

                                        if(CursorUtils.hasValue(enclosedItemCurtsor)){
                                            while(!enclosedItemCurtsor.isAfterLast()){
                                                TagResource tagResourceItem = TagResource.fromCursor(enclosedItemCurtsor);
                                                enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));
                                                enclosedItemCurtsor.moveToNext();
                                            }
                                        }

                                        CursorUtils.close(enclosedItemCurtsor);
                                    }
                                } else if (getRootEntity().equals("CustomList")) {
                                    if (getRootEntitItemId() > 0) {
                                        Cursor enclosedItemCursor = CustomListResource.query(getActivity().getApplicationContext(),
                                                CustomListResource.CONTENT_URI,
                                                null,
                                                "list_id" + "=?",
                                                new String[]{String.valueOf(String.valueOf(getRootEntitItemId()))},
                                                null
                                        );

                                        if(CursorUtils.hasValue(enclosedItemCursor)){
                                            while(!enclosedItemCursor.isAfterLast()){
                                                CustomListResource customListResourceItem = CustomListResource.fromCursor(enclosedItemCursor);
                                                enclosedResourceIdArrayList.add(String.valueOf(customListResourceItem.getResourceid()));
                                                enclosedItemCursor.moveToNext();
                                            }
                                        }

                                        CursorUtils.close(enclosedItemCursor);
                                    }
                                }

                                // Adds a second IN clause over the member ids, so a row must be
                                // both a search hit and a member.
                                if(enclosedResourceIdArrayList.size()>0){
                                    sb.append(" AND ");
                                    sb.append("uid").append(" IN ").append(" ( ");
                                    for(int J=0; J<enclosedResourceIdArrayList.size(); J++){
                                        sb.append(" ? ");
                                        if(J<enclosedResourceIdArrayList.size()-1){
                                            sb.append(",");
                                        }
                                    }
                                    sb.append(")");
                                }

                                String selectResourceQuery = sb.toString();
                                // Arguments are laid out as hit ids, then "1" and "0" for the
                                // visibility clause, then member ids. For example, hits [5, 9]
                                // inside tag members [9, 12] give ["5", "9", "1", "0", "9", "12"],
                                // and only uid 9 passes both IN clauses.
                                String[] selectResourceArgs = new String[tmp_id_array.length+2+enclosedResourceIdArrayList.size()];

                                int SR_INDEX = 0;

                                for (long rId : tmp_id_array) {
                                    selectResourceArgs[SR_INDEX] = String.valueOf(rId);
                                    ++SR_INDEX;
                                }

                                selectResourceArgs[SR_INDEX] = String.valueOf(1);
                                ++SR_INDEX;

                                selectResourceArgs[SR_INDEX] = String.valueOf(0);
                                ++SR_INDEX;

                                // J continues after the two visibility slots while k walks the
                                // member list from its start.
                                for(int J=SR_INDEX, k=0; J<selectResourceArgs.length; J++,k++){
                                    selectResourceArgs[J]=enclosedResourceIdArrayList.get(k);
                                }

                                // Sorts by name without regard to case, so "anna" and "Anna" sort
                                // together.
                                String sortOrder = "fn" + " COLLATE NOCASE ASC ";

                                CursorLoader resourceCursorLoader = new CursorLoader(
                                        getActivity().getApplicationContext(),
                                        Contact.CONTENT_URI,
                                        null,
                                        selectResourceQuery,
                                        selectResourceArgs,
                                        sortOrder
                                );

                                contactListCursorLoader = resourceCursorLoader;
                            }
                        } else if (args.getString("ENTITY") == "CustomList") {

                            Bundle preparedSelectionBundle;

                            // Contact uids of the custom list collected by
                            // CustomListLoadAsyncTask; when the list has none, no loader is built.
                            long[] customListResourceIdArray = args.getLongArray("resourceIds");

                            if(customListResourceIdArray==null){
                                customListResourceIdArray = new long[0];
                            }

                            if (customListResourceIdArray.length > 0) {

                                StringBuilder sb = new StringBuilder();

                                sb.append("uid");
                                sb.append(" IN ");
                                sb.append(" (  ");

                                for (int rIndex = 0; rIndex < customListResourceIdArray.length; rIndex++) {
                                    sb.append("?");
                                    if (rIndex != customListResourceIdArray.length - 1) {
                                        sb.append(",");
                                    }
                                }
                                sb.append(" ) ");

                                String selectResourceQuery = sb.toString();
                                String[] selectResourceArgs = new String[customListResourceIdArray.length];

                                int SR_INDEX = 0;

                                for (long rId : customListResourceIdArray) {
                                    selectResourceArgs[SR_INDEX] = String.valueOf(rId);
                                    ++SR_INDEX;
                                }

                                // The plain IN selection is passed to
                                // Contact.prepareSelectionForVisibility, and its returned
                                // "selection" and "selectionArgs" replace the local ones.
                                preparedSelectionBundle = Contact.prepareSelectionForVisibility(selectResourceQuery, selectResourceArgs);
                                selectResourceQuery = preparedSelectionBundle.getString("selection");
                                selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                                String sortOrder = "fn" + " COLLATE NOCASE ASC ";

                                CursorLoader resourceCursorLoader = new CursorLoader(
                                        getActivity().getApplicationContext(),
                                        Contact.CONTENT_URI,
                                        null,
                                        selectResourceQuery,
                                        selectResourceArgs,
                                        sortOrder
                                );

                                contactListCursorLoader = resourceCursorLoader;

                            }
                        } else if (args.getString("ENTITY") == "Tags") {
                            // Contact uids carrying the tag, collected by TagListLoadTask; when
                            // there are none, no loader is built.
                            long[] tagResourceIds = args.getLongArray("resourceIds");

                            if(tagResourceIds==null){
                                tagResourceIds = new long[0];
                            }

                            if (tagResourceIds.length > 0) {
                                StringBuilder sb = new StringBuilder();

                                sb.append("uid");
                                sb.append(" IN ");
                                sb.append(" (  ");

                                for (int rIndex = 0; rIndex < tagResourceIds.length; rIndex++) {
                                    sb.append("?");
                                    if (rIndex != tagResourceIds.length - 1) {
                                        sb.append(",");
                                    }
                                }
                                sb.append(" ) ");

                                String selectResourceQuery = sb.toString();
                                String[] selectResourceArgs = new String[tagResourceIds.length];

                                // Here the argument array goes to prepareSelectionForVisibility
                                // while still holding only nulls; the tag ids are written
                                // afterwards into the first slots of the array it returned.
                                Bundle preparedSelectionBundle = Contact.prepareSelectionForVisibility(selectResourceQuery, selectResourceArgs);
                                selectResourceQuery = preparedSelectionBundle.getString("selection");
                                selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                                int SR_INDEX = 0;

                                for (long rId : tagResourceIds) {
                                    selectResourceArgs[SR_INDEX] = String.valueOf(rId);
                                    ++SR_INDEX;
                                }

                                String sortOrder = "fn" + " COLLATE NOCASE ASC ";

                                CursorLoader resourceCursorLoader = new CursorLoader(
                                        getActivity().getApplicationContext(),
                                        Contact.CONTENT_URI,
                                        null,
                                        selectResourceQuery,
                                        selectResourceArgs,
                                        sortOrder
                                );

                                contactListCursorLoader = resourceCursorLoader;
                            }
                        }
                    } else {

                        // No arguments means the full list. If the root entity is a tag or custom
                        // list with a positive id, its member uids become an IN clause; otherwise
                        // the selection starts empty.
                        StringBuilder sb = new StringBuilder();
                        ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

                        if (getRootEntity().equals("Tags")) {
                            if (getRootEntitItemId() > 0) {
                                Cursor enclosedItemCurtsor = TagResource.query(getActivity().getApplicationContext(),
                                        TagResource.CONTENT_URI,
                                        null,
                                        "tagging_id" + "=?",
                                        new String[]{String.valueOf(getRootEntitItemId())},
                                        null
                                );

                                if(CursorUtils.hasValue(enclosedItemCurtsor)){
                                    while(!enclosedItemCurtsor.isAfterLast()){
                                        enclosedResourceIdArrayList.add(String.valueOf(TagResource.fromCursor(enclosedItemCurtsor).getResourceid()));
                                        enclosedItemCurtsor.moveToNext();
                                    }
                                }

                                CursorUtils.close(enclosedItemCurtsor);
                            }
                        }  else if (getRootEntity().equals("CustomList")) {
                            if (getRootEntitItemId() > 0) {
                                Cursor enclosedItemCursor = CustomListResource.query(getActivity().getApplicationContext(),
                                        CustomListResource.CONTENT_URI,
                                        null,
                                        "list_id" + "=?",
                                        new String[]{String.valueOf(String.valueOf(getRootEntitItemId()))},
                                        null
                                );

                                if(CursorUtils.hasValue(enclosedItemCursor)){
                                    while(!enclosedItemCursor.isAfterLast()){
                                        enclosedResourceIdArrayList.add(String.valueOf(CustomListResource.fromCursor(enclosedItemCursor).getResourceid()));
                                        enclosedItemCursor.moveToNext();
                                    }
                                }

                                CursorUtils.close(enclosedItemCursor);

                            }
                        }

                        if(enclosedResourceIdArrayList.size()>0){
                            sb.append("uid").append(" IN ").append(" ( ");
                            for(int J=0; J<enclosedResourceIdArrayList.size(); J++){
                                sb.append(" ? ");
                                if(J<enclosedResourceIdArrayList.size()-1){
                                    sb.append(",");
                                }
                            }
                            sb.append(")");
                        }

                        String selection = sb.toString();
                        String[] selectionArgs = new String[enclosedResourceIdArrayList.size()];

                        for(int J=0; J<selectionArgs.length; J++){
                            selectionArgs[J]=enclosedResourceIdArrayList.get(J);
                        }

                        // With no member ids the selection and arguments become null, so only the
                        // prepare steps below decide which rows show; this also covers a tag or
                        // list that has no members.
                        if(enclosedResourceIdArrayList.size()==0){
                            selection = null;
                            selectionArgs = null;
                        }


                        // The selection goes through prepareSelection and then
                        // prepareSelectionForVisibility, each returning a new selection and
                        // argument array in a bundle that replaces the previous pair.
                        Bundle preparedSelectionBundle = Contact.prepareSelection(selection, selectionArgs);
                        selection = preparedSelectionBundle.getString("selection");
                        selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                        preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection, selectionArgs);
                        selection = preparedSelectionBundle.getString("selection");
                        selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                        // The user-backed filter is applied only when the list is not limited to a
                        // tag's or custom list's members.
                        if(!getRootEntity().equals("Tags") && !getRootEntity().equals("CustomList")) {
                            preparedSelectionBundle = Contact.prepareSelectionForUserBackedContact(selection, selectionArgs);
                            selection = preparedSelectionBundle.getString("selection");
                            selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");
                        }

                        // The sort order for the full list comes from Contact.prepareSortOrder
                        // rather than the fixed case-insensitive name order used by the id-based
                        // branches.
                        Bundle sortOrderBundle = Contact.prepareSortOrder(null);
                        String sortOrder = sortOrderBundle.getString("sortOrder");

                        CursorLoader contactListCursorLoader1 = new CursorLoader(
                                getActivity().getApplicationContext(),
                                Contact.CONTENT_URI,
                                null,
                                selection,
                                selectionArgs,
                                sortOrder
                        );

                        contactListCursorLoader = contactListCursorLoader1;
                    }
                    break;
                }

            }

            // Null when the id is unknown or a branch found no ids.
            return contactListCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if(loader!=null){
                if (CursorUtils.hasValue(data)) {
                    int count = data.getCount();
                    setSearchBoxHint(count);
                    // Puts the new cursor on its first row before the adapter takes it.
                    data.moveToFirst();

                    getAdapter().swapCursor(data);
                } else {
                    setSearchBoxHint(0);
                    getAdapter().swapCursor(data);
                }

                keepSameSateOnContactList();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if(loader!=null) {
                getAdapter().swapCursor(null);
                setSearchBoxHint(0);
            }
        }
    }

    /**
     * Turns search text into a bundle of matching contact uids for ContactListLoaderCallback.
     * doInBackground only reads the databases; the loader restart happens on the main thread in
     * onPostExecute.
     */
    public class SearchResultContactSelectorTask extends AsyncTask<String, Void, Bundle>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bundle doInBackground(String... params) {
            String searchtext = params[0];
            ArrayList<Long> uids = new ArrayList<Long>();

            if(searchtext.length()>0) {
                // Text starting with '+' or a digit is looked up only as a phone number, for
                // example "+49" or "555". Any other text is looked up as a name and as an email
                // prefix, for example "ann" matches names whose words start with "ann" and emails
                // that start with "ann".
                if ((searchtext.charAt(0) == '+') || (searchtext.charAt(0) >= '0' && searchtext.charAt(0) <= '9')) {
                    // if first letter is + phn number starts
                    /* Searching on Telephone */
                    Cursor telcursor = getSimilarTelephones(searchtext, new String[]{"resourceid"});

                    // FTSTelephone rows store the contact uid in resourceid, as
                    // InvisibleContactTask does when it inserts them, so these ids match Contact
                    // uid values.
                    if (telcursor != null) {
                        telcursor.moveToFirst();
                        while (!telcursor.isAfterLast()) {
                            uids.add(telcursor.getLong(telcursor.getColumnIndex("resourceid")));
                            telcursor.moveToNext();
                        }
                        CursorUtils.close(telcursor);
                    }
                } else {
           /* name */
                    Cursor nameCursor = getSimilarFNs(searchtext, new String[]{"uid"});
                    // Name hits give the uid directly from FTSContact.
                    if (nameCursor != null) {
                        nameCursor.moveToFirst();
                        while (!nameCursor.isAfterLast()) {
                            uids.add(nameCursor.getLong(nameCursor.getColumnIndex("uid")));
                            nameCursor.moveToNext();
                        }
                        CursorUtils.close(nameCursor);
                    }

           /* email */
                    Cursor ecursor = Email.query(context,Email.CONTENT_URI,
                            new String[]{Email.RESOURCE_ID},
                            Email.DATA + " LIKE ?",
                            new String[]{searchtext + "%"},
                            null
                    );

                    // Email rows are found with a LIKE prefix on the address; LIKE treats '%' and
                    // '_' typed in the text as wildcards.
                    if (ecursor != null) {
                        ecursor.moveToFirst();
                        while (!ecursor.isAfterLast()) {
                            uids.add(ecursor.getLong(ecursor.getColumnIndex(Email.RESOURCE_ID)));
                            ecursor.moveToNext();
                        }
                        CursorUtils.close(ecursor);
                    }

                }
            }

            // Removes duplicate uids while keeping the order of first appearance. For example, [4,
            // 7, 4, 2] becomes [4, 7, 2], since a contact can match by name and by email.
            ArrayList<Long> tmp_ids = new ArrayList<Long>();
            HashSet<Long> seenIds = new HashSet<Long>();

            for(long ids: uids){
                if(!seenIds.contains(ids)){
                    tmp_ids.add(ids);
                    seenIds.add(ids);
                }
            }


            // Bundles carry primitive long arrays, so the list is unboxed into one.
            long[] tmp_id_array = new long[tmp_ids.size()];
            for(int I=0; I<tmp_id_array.length; I++){
                tmp_id_array[I] = tmp_ids.get(I);
            }

            Bundle searchResultBundle = new Bundle();

            // The "ENTITY" value is what ContactListLoaderCallback uses to pick its search branch;
            // the key spelling "seach_result_ids" must match the one it reads.
            searchResultBundle.putString("ENTITY", "Search");
            searchResultBundle.putLongArray("seach_result_ids", tmp_id_array);

            return searchResultBundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            // A fragment that is no longer attached has no usable LoaderManager, so a late result
            // is dropped.
            if (!isAdded()) return;

            getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
            getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle, new ContactListLoaderCallback());
        }
    }





    /**
     * Returns the saved first-visible row, or 0 when nothing has been saved yet.
     */
    public int getSavedPositionOfList(){
        Context context = getActivity().getApplicationContext();
        SharedPreferences listPostValue = getActivity().getApplicationContext().getSharedPreferences("temp", Activity.MODE_PRIVATE);
        if(listPostValue!=null &&listPostValue.contains("post")){
            return listPostValue.getInt("post", 0);
        }

        return 0;
    }

    /**
     * Stores the position with a synchronous commit under "post" in the "temp" preference file.
     */
    public void setSavedPositionOfList(int position){
        Context context = getActivity().getApplicationContext();
        SharedPreferences listPostValue = getActivity().getApplicationContext().getSharedPreferences("temp", Activity.MODE_PRIVATE);
        if(listPostValue!=null){
           SharedPreferences.Editor editor = listPostValue.edit();
           editor.putInt("post", position);
           editor.commit();
        }
    }

    /**
     * Clears every key in the "temp" file, not only "post".
     */
    public void clearSavedPositionOfList(){
        Context context = getActivity().getApplicationContext();
        SharedPreferences listPostValue = getActivity().getApplicationContext().getSharedPreferences("temp", Activity.MODE_PRIVATE);
        if(listPostValue!=null){
            listPostValue.edit().clear().commit();
        }
    }

    /**
     * Scrolls the list to the position saved in onPause after a load. The whole "temp" file is
     * then cleared, so the restore happens once and later loads of the same screen start at the
     * top.
     */
    public void keepSameSateOnContactList(){
        Context context = getActivity().getApplicationContext();
        SharedPreferences listPostValue = getActivity().getApplicationContext().getSharedPreferences("temp", Activity.MODE_PRIVATE);
        if(listPostValue!=null){
            if(listPostValue.contains("post")){
                int pos = listPostValue.getInt("post", -1);

                if(pos > -1){
                    try {
                        mainListView.setSelection(pos);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Clearing also runs for a stored negative position that was not applied.
                listPostValue.edit().clear().commit();
            }

        }
    }

    /**
     * Returns the "listId" intent extra, or -1 when there is no intent, no extras or no such key;
     * as a side effect the navigation flow is set to "CustomList".
     */
    private long getIntentCustomListId(){
        long listId = -1L;
        FlowSettings.setFLOW("CustomList");

        Intent callerIntent = getActivity().getIntent();

        if(callerIntent != null) {
            Bundle data = callerIntent.getExtras();

            if (data != null) {
                listId = data.getLong("listId", -1);
            }
        }

        return listId;
    }

    /**
     * Returns the "tagId" intent extra, or -1 when it is absent, and sets the navigation flow to
     * "Tags".
     */
    private long getIntentTagId(){
        long tagId = -1L;
        FlowSettings.setFLOW("Tags");

        Intent callerIntent = getActivity().getIntent();

        if(callerIntent != null) {
            Bundle data = callerIntent.getExtras();

            if (data != null) {
                tagId = data.getLong("tagId", -1);
            }
        }

        return tagId;
    }

    /**
     * Counts the rows of a given adapter on a background thread; the result is passed to an empty
     * onPostExecute, so it is not shown anywhere.
     */
    public class CounterSettingAsyncTask extends AsyncTask<Void, Void, Integer>{
            CursorAdapter adapter;

        public CounterSettingAsyncTask(CursorAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;

            if(adapter!=null){
                try {
                    // The cursor position is saved and restored around getCount so the adapter's
                    // cursor is left where it was; any exception leaves the count at 0.
                    int position = adapter.getCursor().getPosition();
                    count = adapter.getCount();
                    adapter.getCursor().moveToPosition(position);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            return Integer.valueOf(count);
        }

        @Override
        protected void onPostExecute(Integer count) {

        }
    }

    /**
     * The background step reads through the fragment's application context, and the post step
     * restarts the loader only while the fragment is attached.
     */
    public class CustomListLoadAsyncTask extends AsyncTask<Long, Void, Bundle>{

        @Override
        protected Bundle doInBackground(Long... params) {

            // The list id comes from getIntentCustomListId and is -1 when the intent has none.
            long listId = params[0];
            String[] customListProjection = null;
            String customListSelectQuery = null;
            String[] customListSelectArgs = null;
            String customListSortorder = null;

            Set<Long> customListResourceIds = null;

            String customListValue = null;

            Bundle customListResourceIdsBundle = new Bundle();
            customListResourceIdsBundle.putString("ENTITY","CustomList");

            // Looks up the list itself by id to read its display name; a list that is not found
            // leaves the name null.
            Cursor customListCursor = CustomList.query(context,CustomList.CONTENT_ITEM_URI.buildUpon().appendPath(String.valueOf(listId)).build(),null,null,null,null );

            if(CursorUtils.hasValue(customListCursor)){
                CustomList customListItem = CustomList.fromCursor(customListCursor);
                customListValue = customListItem.getName();
            }

            CursorUtils.close(customListCursor);

            // The name goes both into the bundle as "repre" and into rootEntityRepre, so it is
            // available to other code that reads the fragment's title text.
            customListResourceIdsBundle.putString("repre", customListValue);
            setRootEntityRepre(customListValue);

            // Only a real list id triggers the member query; -1 yields an empty "resourceIds"
            // array.
            if(listId!=-1L) {

                customListProjection = new String[]{"resourceid"};
                customListSelectQuery = "list_id" + "=?";
                customListSelectArgs = new String[]{String.valueOf(listId)};

                Cursor listResourceCursor = CustomListResource.query(
                        context,
                        CustomListResource.CONTENT_URI,
                        customListProjection,
                        customListSelectQuery,
                        customListSelectArgs,
                        customListSortorder
                );

                // A HashSet removes duplicate member rows, but the resulting array follows the
                // set's iteration order, not the table order; the loader sorts by name anyway.
                customListResourceIds = new HashSet<>();

                if(CursorUtils.hasValue(listResourceCursor)){
                    listResourceCursor.moveToFirst();
                    while(!listResourceCursor.isAfterLast()){
                        CustomListResource clrItem = CustomListResource.fromCursor(listResourceCursor);
                        customListResourceIds.add(clrItem.getResourceid());
                        listResourceCursor.moveToNext();
                    }
                    CursorUtils.close(listResourceCursor);
                }

                long[] customListResourceIdArray = new long[customListResourceIds.size()];

                int I=0;
                for(Long customListResourceId : customListResourceIds){
                    customListResourceIdArray[I] = customListResourceId;
                    I++;
                }

                // Read by the "CustomList" branch of onCreateLoader under the key "resourceIds".
                customListResourceIdsBundle.putLongArray("resourceIds", customListResourceIdArray);
            }else{
                customListResourceIdsBundle.putLongArray("resourceIds", new long[0]);
            }

            return customListResourceIdsBundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            // A task that finishes after the fragment is detached does not restart the loader.
            if (!isAdded()) return;
            getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
            getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle, new ContactListLoaderCallback());

        }
    }

    /**
     * Same flow as the custom list task, for a tag: reads the tag's name, then the contact uids
     * tagged with it, and restarts the loader with a "Tags" bundle.
     */
    public class TagListLoadTask extends AsyncTask<Long, Void, Bundle>{

        @Override
        protected Bundle doInBackground(Long... params) {

            Bundle resourceIdBundle = new Bundle();
            resourceIdBundle.putString("ENTITY", "Tags");
            // The empty array is the default; it stays in place when the tag id is -1, and is
            // overwritten when the member query runs.
            resourceIdBundle.putLongArray("resourceIds", new long[0]);

            long tagId = params[0];

            String[] tagProjection = null;
            String tagSelectQuery = null;
            String[] tagSelectArgs = null;
            String tagSortorder = null;

            Set<Long> tagResourceIds = null;

            String tagValue = null;

            // The tag row is fetched by appending its id to Tags.CONTENT_URI; a missing tag leaves
            // the name null.
            Cursor tagCursor = Tags.query(context, Tags.CONTENT_URI.buildUpon().appendPath(String.valueOf(tagId)).build(), null, null, null, null);

            if(CursorUtils.hasValue(tagCursor)){
                Tags tagItem = Tags.fromCursor(tagCursor);
                tagValue = tagItem.getName();
            }

            CursorUtils.close(tagCursor);

            resourceIdBundle.putString("repre", tagValue);
            setRootEntityRepre(tagValue);

            // Only a real tag id triggers the member query.
            if(tagId!=-1L) {

                tagProjection = new String[]{"resourceid"};
                tagSelectQuery = "tagging_id" + "=?";
                tagSelectArgs = new String[]{String.valueOf(tagId)};

                Cursor listResourceCursor = TagResource.query(
                        context,
                        TagResource.CONTENT_URI,
                        tagProjection,
                        tagSelectQuery,
                        tagSelectArgs,
                        tagSortorder
                );

                // Duplicate member rows collapse in the set, so each contact uid appears once in
                // the array.
                tagResourceIds = new HashSet<>();

                if(CursorUtils.hasValue(listResourceCursor)){
                    while(!listResourceCursor.isAfterLast()){
                        TagResource clrItem = TagResource.fromCursor(listResourceCursor);
                        tagResourceIds.add(clrItem.getResourceid());
                        listResourceCursor.moveToNext();
                    }
                    listResourceCursor.moveToFirst();
                }

                CursorUtils.close(listResourceCursor);

                long[] tagResourceIdArray = new long[tagResourceIds.size()];

                int I=0;
                for(Long tagResourceId : tagResourceIds){
                    tagResourceIdArray[I] = tagResourceId;
                    I++;
                }

                resourceIdBundle.putLongArray("resourceIds", tagResourceIdArray);
            }


            return resourceIdBundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            // A detached fragment ignores the result rather than touching its LoaderManager.
            if (!isAdded()) return;
            getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
            getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle, new ContactListLoaderCallback());

        }
    }

    /**
     * Restarts the host activity with its current intent, including any "search_query" that
     * doSearch stored there. The zero transitions after finish and after startActivity suppress
     * both the closing and the opening animation, so the reload looks instant.
     */
    public void reload() {
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    public ContactCursorAdapterApp getAdapter() {
        return adapter;
    }


    public void setAdapter(ContactCursorAdapterApp adapter) {
        this.adapter = adapter;
    }

    /**
     * Walks every phone-book contact from LocalContactFactory and, for each one whose id has no
     * Contact row with that raw_contact_id, creates the app's records. The name row is written
     * synchronously because its uid is needed by the rows that follow; emails, phones,
     * organizations, addresses and photos go through invisible_contact_handler's asynchronous
     * startInsert. Reading the phone-book cursors and storing images happens on the calling
     * thread.
     */
    public void InvisibleContactTask(){

        Cursor contactCursor = LocalContactFactory.getContacts(getActivity().getApplicationContext(),false);

        if(CursorUtils.hasValue(contactCursor)) {

            while (!contactCursor.isAfterLast()) {

                // The phone-book contact id is kept as a string for the lookups and parsed to a
                // long for raw_contact_id.
                String contact_id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));

                /* check if contact is missing contact + check if contact exists */
                Cursor contactExistCursor = getActivity().getApplicationContext().getContentResolver().query(
                        Contact.CONTENT_URI,
                        new String[]{"uid"},
                        "raw_contact_id" + "=?",
                        new String[]{contact_id},
                        null
                );

                /**
                 * If contactExistCursor is empty that means contact in phone book is missing in contact list view so we need
                 * to add them into contact list view.
                 *
                 */

                if (!CursorUtils.hasValue(contactExistCursor)) {

                    // One timestamp string is used for every row created for this contact.
                    Date updateDate = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
                    String dateStr = dateFormat.format(updateDate);
                    boolean isNameGiven = false;
                    long raw_contact_id = Long.valueOf(contact_id);

                    /* insert name */
                    String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // uid stays -1 until some name row is inserted; isNameGiven records whether
                    // that has happened.
                    long uid = -1;
                    // The preferred name is the phone book's display name; the email display name,
                    // the email address and the normalized phone number are used in turn when it
                    // is missing.
                    if (name != null) {
                        isNameGiven = true;
                        uid = insertName(name, raw_contact_id, dateStr);
                    }

                    /* create emails */
                    Cursor rawEmailCursor = LocalContactFactory.getContactEmail(getActivity().getApplicationContext(), contact_id);
                    if (CursorUtils.hasValue(rawEmailCursor)) {
                        while (!rawEmailCursor.isAfterLast()) {
                            String emailAddress = rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            // Phone.TYPE and Email.TYPE name the same ContactsContract data
                            // column, so this reads the email's type.
                            int emailtype = rawEmailCursor.getInt(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String displayName = rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

                            // Only the first email with a display name can create the name row,
                            // and only if the contact had no display name.
                            if (!isNameGiven && displayName != null) {
                                isNameGiven = true;
                                uid = insertName(displayName, raw_contact_id, dateStr);
                            }

                            if (emailAddress != null) {

                                ContentValues emailcv = new ContentValues();
                                emailcv.put(Email.DATA, emailAddress);

                                // Home, work and other become labels; any other positive type,
                                // such as mobile, leaves the TYPE column unset.
                                if (emailtype > 0) {
                                    if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                                        emailcv.put(Email.TYPE, "Home");
                                    } else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                                        emailcv.put(Email.TYPE, "Work");
                                    } else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
                                        emailcv.put(Email.TYPE, "Other");
                                    }
                                }

                                // With no name row yet, the email address itself becomes the
                                // contact's name so the email row has a uid to point at.
                                if (uid > -1) {
                                    emailcv.put(Email.RESOURCE_ID, uid);
                                } else {
                                    /**
                                     * if email has been named, there should not be this condition but anyway, let's make sure we do not miss any e-mail
                                     */
                                    uid = insertName(emailAddress, raw_contact_id, dateStr);
                                    emailcv.put(Email.RESOURCE_ID, uid);
                                    isNameGiven = true;
                                }

                                // The insert is queued; the row is not present when this method
                                // moves on.
                                invisible_contact_handler.startInsert(invisible_contact_insert_token, null, Email.CONTENT_URI, emailcv);
                            }

                            rawEmailCursor.moveToNext();
                        }
                    }
                    CursorUtils.close(rawEmailCursor);

                    /* create phones */
                    Cursor rawPhoneCursor = LocalContactFactory.getContactPhone(getActivity().getApplicationContext(), contact_id);
                    // Phones are processed after emails, so a phone number only becomes the name
                    // when neither a display name nor any email produced one.
                    if (CursorUtils.hasValue(rawPhoneCursor)) {
                        while (!rawPhoneCursor.isAfterLast()) {
                            String phoneNumber = rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phntype = rawPhoneCursor.getInt(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            ContentValues phonecv = new ContentValues();

                            // The number used as the name is normalized by modifyNumber; for
                            // example "+1 (555) 123-4567" is stored as the name "5551234567".
                            if (!isNameGiven && (phoneNumber != null && !phoneNumber.isEmpty())) {
                                String num = modifyNumber(phoneNumber);
                                uid = insertName(num, raw_contact_id, dateStr);
                                isNameGiven = true;
                            }

                            if (phoneNumber != null && !phoneNumber.isEmpty()) {

                                phonecv.put(Telephone.VALUE, phoneNumber);
                                // The raw number and its normalized form are stored side by side
                                // in the Telephone row.
                                phonecv.put(Telephone.MODIFIED_VALUE, modifyNumber(phoneNumber));

                                // Home, mobile and work become labels; any other positive type
                                // stores an empty string, and type 0 leaves TYPE unset.
                                if (phntype > 0) {

                                    String type = "";

                                    if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                                        type = "Home";
                                    } else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                        type = "Mobile";
                                    } else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                                        type = "Work";
                                    }

                                    phonecv.put(Telephone.TYPE, type);
                                }

                                phonecv.put(Telephone.RESOURCE_ID, uid);
                                // The Telephone row is queued asynchronously, while the
                                // FTSTelephone row below is written synchronously, so phone search
                                // can find the number as soon as this loop moves on.
                                invisible_contact_handler.startInsert(invisible_contact_insert_token, null, Telephone.CONTENT_URI, phonecv);

                                // Mirrors the raw number into FTSTelephone with the contact uid as
                                // resourceid, which is the column SearchResultContactSelectorTask
                                // reads back.
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("resourceid", uid);
                                initialValues.put("value", phoneNumber);
                                SQLiteDatabase writeDB = BigBangFactory.getInstance(getActivity().getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
                                writeDB.insert("FTSTelephone", null, initialValues);
                            }

                            rawPhoneCursor.moveToNext();
                        }
                    }
                    CursorUtils.close(rawPhoneCursor);

                    /* create organisation */
                    Cursor orgCursor = LocalContactFactory.getContactOrganization(getActivity().getApplicationContext(), contact_id);
                    if (CursorUtils.hasValue(orgCursor)) {
                        // Organizations are stored only when a name row exists, so the uid they
                        // point to is valid; the loop condition stops at once when no name was
                        // created.
                        while (!orgCursor.isAfterLast() && isNameGiven) {
                            ContentValues orgcv = new ContentValues();
                            String company = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            String title = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            int orgtype = orgCursor.getInt(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                            String department = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                            String description = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                            String location = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));

                            // Rows without a company name are skipped, even when they have a title
                            // or department.
                            if (company != null) {
                                orgcv.put(Organization.RESOURCE_ID, uid);
                                orgcv.put(Organization.NAME, company);

                                if (title != null) {
                                    orgcv.put(Organization.TITLE, title);
                                }
                                // Work and other become labels; any other positive type stores an
                                // empty string.
                                if (orgtype > 0) {
                                    String type = "";

                                    if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                                        type = "Work";
                                    } else if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER) {
                                        type = "Other";
                                    }

                                    orgcv.put(Organization.TYPE, type);
                                }
                                if (department != null) {
                                    orgcv.put(Organization.UNIT, department);
                                }
                                if (description != null) {
                                    orgcv.put(Organization.DESCRIPTION, description);
                                }
                                if (location != null) {
                                    orgcv.put(Organization.LOCATION, location);
                                }

                                invisible_contact_handler.startInsert(invisible_contact_insert_token, null, Organization.CONTENT_URI, orgcv);
                            }

                            orgCursor.moveToNext();
                        }
                    }
                    CursorUtils.close(orgCursor);

                    /* create address */
                    Cursor addressCursor = LocalContactFactory.getContactAddress(getActivity().getApplicationContext(), contact_id);
                    if (CursorUtils.hasValue(addressCursor)) {
                        // Addresses likewise require a name row; every address row is queued, even
                        // if all its parts are null.
                        while (!addressCursor.isAfterLast() && isNameGiven) {
                            ContentValues addresscv = new ContentValues();
                            String fulladd = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                            int addresstype = addressCursor.getInt(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                            String street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            String pobox = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            // The neighborhood column is stored as the address locality, and the
                            // city goes to its own column.
                            String locality = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                            String city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String region = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            String postcode = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            String country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                            if (fulladd != null) {
                                addresscv.put(Address.EXTENDED_ADDRESS, fulladd);
                            }

                            // Home and work become labels; other positive types store an empty
                            // string.
                            if (addresstype > 0) {
                                String type = "";

                                if (addresstype == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                                    type = "Home";
                                } else if (addresstype == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                                    type = "Work";
                                }

                                addresscv.put(Address.TYPE, type);
                            }

                            if (street != null) {
                                addresscv.put(Address.STREET_ADDRESS, street);
                            }
                            if (pobox != null) {
                                addresscv.put(Address.POST_OFFICE_BOX, pobox);
                            }
                            if (locality != null) {
                                addresscv.put(Address.LOCALITY, locality);
                            }
                            if (city != null) {
                                addresscv.put(Address.CITY_NAME, city);
                            }
                            if (region != null) {
                                addresscv.put(Address.REGION, region);
                            }
                            if (postcode != null) {
                                addresscv.put(Address.POSTAL_CODE, postcode);
                            }
                            if (country != null) {
                                addresscv.put(Address.COUNTRY_NAME, country);
                            }

                            // Every address row is tied to the contact uid created above.
                            addresscv.put(Address.RESOURCE_ID, uid);
                            invisible_contact_handler.startInsert(invisible_contact_insert_token, null, Address.CONTENT_URI, addresscv);

                            addressCursor.moveToNext();
                        }
                    }
                    CursorUtils.close(addressCursor);

                    /* create photo */
                    if (isNameGiven) {
                        // Photos are stored only when the contact got a name row; a contact
                        // without a photo gets no Photo row.
                        Bitmap displaybitmap = LocalContactFactory.getContactPhoto(getActivity().getApplicationContext(), contact_id);

                        if (displaybitmap != null) {

                            // Six random characters from the 36-character set keep file names
                            // distinct between runs; for uid 42 a name could be
                            // "phonebook_A3K9QZ_42".
                            Random rnd = new Random();
                            StringBuilder sb = new StringBuilder();
                            for (int I = 0; 6 > I; ++I)
                                sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(rnd.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));

                            String filename = "phonebook_" + sb.toString() + "_" + uid;
                            Bitmap thumb = null;

                            // Only images at least 100 pixels on both sides are scaled to a 60 by
                            // 60 thumbnail, without filtering; smaller images are used as the
                            // thumbnail unchanged.
                            if (displaybitmap.getHeight() >= 100 && displaybitmap.getWidth() >= 100) {
                                thumb = Bitmap.createScaledBitmap(displaybitmap, 60, 60, false);
                            } else {
                                thumb = displaybitmap;
                            }

                            ContentValues photocv = new ContentValues();
                            photocv.put(Photo.RESOURCE_ID, uid);
                            photocv.put(Photo.TYPE, "image/jpeg");
                            // The phone-book contact id is stored as the photo file id, linking
                            // the photo back to its source contact.
                            photocv.put(Photo.PHOTO_FILE_ID, Long.parseLong(contact_id));
                            photocv.put(Photo.PHOTO_IDENTIFIER, filename);
                            photocv.put(Photo.LAST_UPDATED, dateStr);

                            String displayfile = filename + "_display";

                            // Both the thumbnail and the full image are written to external
                            // storage when it is writable, otherwise to internal storage, and
                            // their returned paths go into the Photo row.
                            if (LocalContactFactory.isExternalStorageWritable()) {
                                String path = LocalContactFactory.saveImageExternalMemory(getActivity().getApplicationContext(), thumb, filename);
                                String path2 = LocalContactFactory.saveImageExternalMemory(getActivity().getApplicationContext(), displaybitmap, displayfile);

                                photocv.put(Photo.LINK_THUMB, path);
                                photocv.put(Photo.LINK_DISPLAY, path2);
                            } else {
                                String path = LocalContactFactory.saveImageInternalMemory(getActivity().getApplicationContext(), thumb, filename);
                                String path2 = LocalContactFactory.saveImageInternalMemory(getActivity().getApplicationContext(), displaybitmap, displayfile);

                                photocv.put(Photo.LINK_THUMB, path);
                                photocv.put(Photo.LINK_DISPLAY, path2);
                            }

                            // The thumbnail is cached under its file name before the Photo row is
                            // queued, so it can be read from memory without loading the file.
                            addBitmapToMemoryCache(filename, thumb);
                            invisible_contact_handler.startInsert(invisible_contact_insert_token, null, Photo.CONTENT_URI, photocv);
                        }

                    }
                }
                // The existence cursor is closed for every contact, whether or not records were
                // created.
                CursorUtils.close(contactExistCursor);
                contactCursor.moveToNext();
            }
        }

        CursorUtils.close(contactCursor);
    }

    /**
     * Inserts a Contact row with the given name, raw contact id and timestamp, takes the new uid
     * from the returned URI, and mirrors uid and name into FTSContact so name search finds the
     * contact at once. Returns that uid for the rows that point to the contact.
     */
    private long insertName(String name, long rawid, String strdate){
        ContentValues contactCv = new ContentValues();
        contactCv.put("fn", name);
        contactCv.put("raw_contact_id" , rawid);
        contactCv.put(Contact.LAST_UPDATED, strdate);

        Uri insertedContactUri = Contact.insert(getActivity().getApplicationContext(), Contact.CONTENT_URI, contactCv);

        // The uid is the last path segment of the inserted row's URI; for example ".../contact/42"
        // gives 42.
        long uid = ContentUris.parseId(insertedContactUri);

        ContentValues initialValues = new ContentValues();
        initialValues.put("uid", uid);
        initialValues.put("fn", name);
        db.insert("FTSContact", null, initialValues);
        return uid;
    }

    /**
     * Normalizes a phone number for storage and matching: parentheses, hyphens and spaces are
     * dropped, and a number starting with '+' is cut to its last 10 characters. For example, "+44
     * 20 7946-0958" becomes "+442079460958" (13 characters) and then "2079460958"; "555-1234"
     * becomes "5551234" and is otherwise kept.
     */
    public String modifyNumber(String phn)
    {
        // StringTokenizer treats each of the four characters as a separator and skips empty
        // tokens, so joining the tokens simply removes them.
        StringTokenizer tok = new StringTokenizer(phn, "()- ");
        String nums = "";

        while (tok.hasMoreTokens())
        {
            nums += tok.nextToken();
        }

        // Numbers without a leading '+' are returned with only the separators removed, whatever
        // their length.
        if (nums.length() > 0 && nums.charAt(0) == '+')
        {
            String localonly = getLast10Digits(nums);
            int codelength = Math.max(0, nums.length() - 10);
            String code = nums.substring(0, codelength);

            nums = localonly;
        }
        return nums;
    }

    /**
     * Keeps only the last 10 characters of longer strings; strings of 10 characters or fewer come
     * back unchanged, for example "12345" stays "12345".
     */
    public String getLast10Digits(String inputString) {
        int length = inputString.length();
        if (length > 10) {
            int startIndex = length - 10;
            inputString = inputString.substring(startIndex);
        }
        return inputString;
    }

    /**
     * Assigned in onCreateView from the factory's shared LRU; it is null before that.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Adds only when the key is absent, so the first bitmap stored under a file name stays in the
     * cache.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    private Parcelable mListState = null;

    /**
     * Default root is the whole contact list; setRootEntity switches it to "Tags" or "CustomList",
     * which makes onCreateLoader limit results to that entity's members.
     */
    public String rootEntity = "Contact";
    /**
     * Id of the tag or custom list; only values above 0 trigger the member filter in
     * onCreateLoader, so 0 and -1 mean no filter.
     */
    public long rootEntitItemId = 0;
    /**
     * Display name of the current root; the list and tag tasks replace it with the entity's name,
     * which can be null when the entity is not found.
     */
    public String rootEntityRepre = "Contacts";
    public final int CODE_ADD_CONTACT = 1;
    /**
     * True while at least one contact is selected; set by checkLongtapAfterEffects and cleared by
     * deselectSelectedItem.
     */
    public boolean isSelectionModeActive = false;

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

    public boolean isSelectionModeActive() {
        return isSelectionModeActive;
    }

    public void setIsSelectionModeActive(boolean isSelectionModeActive) {
        this.isSelectionModeActive = isSelectionModeActive;
    }

    Set<String> foundTagNames=new TreeSet<String>();
    public Set<String> foundListNames=new TreeSet<String>();
    /**
     * Fallback for the import preference, so a missing preference reads as 0, the first-run case.
     */
    int defaultLocalImport=0;
    StringBuilder share_offline_text = new StringBuilder();

    /**
     * The single loader id used by every destroyLoader and initLoader call in this fragment and by
     * the only case in onCreateLoader.
     */
    public final int CONTACTS_LOADER_ID = 1;
    public final int CUSTOM_LIST_CONTACTS_LOADER_ID = 2;
    public final int TAG_CONTACTS_LOADER_ID = 3;
    public final int SEARCH_CONTACTS_LOADER_ID = 4;

    public Activity mActivity;

    public ContactListLoaderCallback contactListLoaderCallback = new ContactListLoaderCallback();
}
