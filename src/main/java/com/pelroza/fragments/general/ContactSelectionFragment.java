/*
 * Shows the app's stored contacts in a ListView and lets the user narrow them with a search box
 * and an All/Users switch. Both controls rebuild the query of a single CursorLoader: onCreateView
 * wires the views and calls resetAdapter, and each text change or tab tap calls doSearch.
 * ContactListLoaderCallback turns FILTER_ID, search_query_tmp, rootEntity and rootEntitItemId into
 * a selection on Contact.CONTENT_URI, then hands the resulting cursor to the adapter. Separately,
 * InvisibleContactTask copies device phonebook contacts that have no local row yet. It inserts
 * each name synchronously and the emails, phones, organizations, addresses and photos through
 * invisible_contact_handler, which must be assigned before the task runs. Full-text rows are added
 * to the FTSContact and FTSTelephone tables, which getSimilarFNs and getSimilarTelephones later
 * match against.
 */
package com.pelroza.fragments.general;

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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.general.ContactSelectionCursorAdapterNew;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class ContactSelectionFragment extends GoogleAnalyticsFragment implements View.OnClickListener {

    private static final String LIST_STATE = "listState";
    /**
     * Application context, set in onCreateView and used for the loader, the content provider
     * queries and the shared preferences.
     */
    Context context;
    /**
     * Readable handle from the native database helper, opened in onCreateView; the FTS queries
     * read through it and insertName writes FTSContact rows through it.
     */
    SQLiteDatabase db;
    Typeface font_roboto_regular;
    public ListView mainListView;
    SharedPreferences sharedPref;
    Toolbar toolbar;
    EditText searchEditText;
    ImageView searchCloseBtn;
    ImageView filter_local_search;
    LinearLayout llay_hide;
    View rootView;
    TextView tvAll, tvUser;
    /**
     * Token passed to every startInsert call that InvisibleContactTask issues on
     * invisible_contact_handler.
     */
    public int invisible_contact_insert_token = 0;
    /**
     * Never assigned in this class, yet InvisibleContactTask calls startInsert on it, so a caller
     * must set it before starting an import.
     */
    AsyncQueryHandler invisible_contact_handler;
    /**
     * Bitmap cache obtained from the factory in onCreateView; addBitmapToMemoryCache fills it with
     * the imported photo thumbnails.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Selects how the loader restricts rows when it is started without arguments: "Tags" and
     * "CustomList" limit the list to member ids, and any other value also applies the user-backed
     * contact preparation.
     */
    public String rootEntity = "Contact";
    /**
     * Id of the tag or custom list named by rootEntity; the member lookup runs only when this is
     * greater than zero.
     */
    public long rootEntitItemId = 0;
    public String rootEntityRepre = "Contacts";
    String[] listValuesFromDB;
    public final int CODE_ADD_CONTACT = 1;
    /**
     * Replaced in onCreateView by the "share_longtapids" intent extra, so it is null when the
     * launching intent carries no such extra.
     */
    ArrayList<Long> longtapidList;
    public Activity mActivity;
    /**
     * Menu Variable Declarations.
     */
    public MenuInflater menuInflater;
    /**
     * Adapter Declarations for the corresponding listview.
     */
    private ContactSelectionCursorAdapterNew adapter;
    /**
     * Trimmed text of the last search, stored by doSearch and read by onCreateLoader when it
     * builds the "Search" selection.
     */
    public String search_query_tmp;
    int isLocalImport;
    int defaultLocalImport = 0;
    private Parcelable mListState = null;
    public String getSearch_query_tmp(){
        return search_query_tmp;
    }
    public void setSearch_query_tmp(String v){
        this.search_query_tmp =v;
    }
    /**
     * Reads "search_query" from the launching intent's extras, stores it and returns it. When
     * extras exist but lack that key, Bundle.getString yields null, so null is both stored and
     * returned. When the intent or its extras are missing, the previously stored query is returned
     * instead.
     */
    private String getIntentSearchText(){
        Intent i = getActivity().getIntent();
        if(i != null){
            Bundle b = i.getExtras();

            if(b != null){
                setSearch_query_tmp(b.getString("search_query"));
                return b.getString("search_query");
            }
        }
        return getSearch_query_tmp();
    }
    StringBuilder share_offline_text = new StringBuilder();

    public MenuInflater getMenuInflater() {
        return menuInflater;
    }

    public void setMenuInflater(MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
    }

    // Shows the contact filter popup anchored to the given view
    public void showMenuDrawer(View v) {
        // The popup is rebuilt on every call and is anchored to the view that was tapped.
        PopupMenu popup = new PopupMenu(getActivity(), v);
        // The listener only changes FILTER_ID, so the chosen filter applies the next time the
        // loader is created, for example on the next keystroke.
        popup.setOnMenuItemClickListener(new FilterMenuClick());
        popup.inflate(R.menu.menu_selection_filter);
        popup.show();
    }

    /**
     * Restarts the contacts loader in its "Search" mode. onCreateLoader reads the query from
     * search_query_tmp rather than from the Bundle, which is why the text is stored first. For
     * example, typing "An " stores "An", and the next query uses the pattern "%An%".
     */
    public void doSearch(String search_txt) {
        // Set Flow
        FlowSettings.setFLOW("Search");

        //Storing search query
        setSearch_query_tmp(search_txt.trim());

        //Set Bundle Paramters for Search Entity
        Bundle args = new Bundle();
        args.putString("ENTITY", "Search");

        //Fire Loader Again with New ResourceSelection values

        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, args, new ContactListLoaderCallback());
    }
    /**
     * Full-text prefix search on the fn column of FTSContact. The pattern comes from
     * QueryUtils.prefixMatch, and the result comes back through query(), so it is null when
     * nothing matches.
     */
    private Cursor getSimilarFNs(String searchTerm, String[] projections){
        String selection = "fn MATCH ? ";
        String [] selectionArgs = new String [] {QueryUtils.prefixMatch(searchTerm)};
        Cursor cursor = query(selection, selectionArgs, projections);

        return cursor;
    }
    /**
     * Runs the selection against FTSContact, ordered by fn. An empty result is closed and reported
     * as null. A non-empty cursor is returned already moved to its first row, and the caller then
     * owns it and must close it.
     */
    private Cursor query(String selection, String [] selectionArgs, String [] PROJECTIONS){
        Cursor returnCursor = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTSContact");

        Cursor cursor = builder.query(db, PROJECTIONS, selection, selectionArgs, null, null, "fn");
        if(cursor!=null){
            if(!cursor.moveToFirst()){
                CursorUtils.close(cursor);
            }
            else{
                returnCursor = cursor;
            }
        }
        return returnCursor;
    }
    /**
     * Full-text prefix search on the value column of FTSTelephone; it returns the same
     * null-or-first-row cursor as queryTelephone.
     */
    private Cursor getSimilarTelephones(String searchTerm, String[] projections){
        String selection = "value MATCH ?";
        String [] selectionArgs = new String [] {QueryUtils.prefixMatch(searchTerm)};
        Cursor cursor = queryTelephone(selection, selectionArgs, projections);

        return cursor;
    }
    /**
     * Same contract as query() but against FTSTelephone, ordered by value: null on no rows,
     * otherwise an open cursor positioned on the first row that the caller must close.
     */
    private Cursor queryTelephone(String selection, String [] selectionArgs, String [] PROJECTIONS){
        Cursor returnCursor = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTSTelephone");

        Cursor cursor = builder.query(db, PROJECTIONS, selection, selectionArgs, null, null, "value");
        if(cursor!=null){
            if(!cursor.moveToFirst()){
                CursorUtils.close(cursor);
            }
            else{
                returnCursor = cursor;
            }
        }
        return returnCursor;
    }

    /**
     * Contact filter: 0 shows every contact, and 1 keeps only rows whose user_source_id is greater
     * than zero, grouped by that column.
     */
    public int FILTER_ID = 0;

    /**
     * Each tab sets the filter and immediately re-runs the search with the current box text, so
     * the list updates without new typing. It then gives the chosen tab the highlight colour and
     * the other tab the muted one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                FILTER_ID=0;
                doSearch(searchEditText.getText().toString().trim()+"");
                tvAll.setTextColor(Color.parseColor("#2196f3"));
                tvUser.setTextColor(Color.parseColor("#aaaaaa"));
                break;
            case R.id.tv_users:
                FILTER_ID=1;
                doSearch(searchEditText.getText().toString().trim()+"");
                tvAll.setTextColor(Color.parseColor("#aaaaaa"));
                tvUser.setTextColor(Color.parseColor("#2196f3"));
                break;
        }

    }
    /**
     * Handles the filter popup. Returning true marks the item as consumed, and any other item id
     * returns false so the menu system handles it.
     */
    public class FilterMenuClick implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.all_contact:
                    FILTER_ID = 0;
                    return true;
                case R.id.only_user:
                    FILTER_ID = 1;
                    return true;
            }
            return false;
        }
    }

    /**
     * Builds the screen in a fixed order: fonts, cache and context come first, then the layout,
     * the database and the adapter. The views and listeners are wired before resetAdapter starts
     * the first load, so onLoadFinished always finds the adapter in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "Roboto-Light-head.ttf");
        font_roboto_regular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "Roboto-Regular.ttf");

        // The factory instance supplies both the shared bitmap cache and, below, the native
        // database helper.
        BigBangFactory factory = BigBangFactory.getInstance(getActivity().getApplicationContext());
        mMemoryCache = factory.getLru();
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.general_fragment_contact_selection,container, false);

        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();
        mainListView = (ListView) rootView.findViewById(R.id.mainListView);
        menuInflater = getActivity().getMenuInflater();
        // The adapter starts without a cursor; the first cursor arrives in onLoadFinished.
        adapter = new ContactSelectionCursorAdapterNew(context, null, 0);


        llay_hide = (LinearLayout)rootView.findViewById(R.id.llay_hide);

        //Longtap Variables
        longtapidList = new ArrayList<>();
        // The cast assumes the extra, when present, is an ArrayList of Long; when it is absent
        // this field becomes null.
        longtapidList = (ArrayList<Long>) (getActivity().getIntent()).getSerializableExtra("share_longtapids");

        //Tutorial Part enable for Contact Selection


        /**
         * Checking if the tutorial has already been seen by the user
         * and enabling/disabling it based on the same.
         */
        OverlayActivityAction.displayContactTutorial(getActivity(),context);
        // When the drawer setting for tutorials is on, the contact overlay is marked to show again
        // and displayed a second time.
        if(DrawerSettingsData.getTutorialState(context)){
            OverlayDataContact.showAgain(context);
            OverlayActivityAction.displayContactTutorial(getActivity(),context);
        }

        searchEditText = (EditText) rootView.findViewById(R.id.search_view);
        searchEditText.setTypeface(font_roboto_regular);
        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
        filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);
        searchCloseBtn.setVisibility(View.GONE);

        // The visible-password variation turns off suggestions and auto-correction, so the watcher
        // below sees exactly the characters typed.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Returning false lets the EditText still run its own touch handling after focus and the
        // cursor are forced on.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                searchEditText.requestFocus();
                searchEditText.requestFocusFromTouch();
                searchEditText.setCursorVisible(true);
                return false;
            }
        });

        // Every change to the text restarts the loader, so typing "ann" runs three queries: "a",
        // "an", then "ann".
        searchEditText.addTextChangedListener(new TextWatcher() {
                                                  @Override
                                                  public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                                  }

                                                  @Override
                                                  public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                                      // Concatenating with an empty string turns the
                                                      // CharSequence into a String; doSearch then trims
                                                      // it.
                                                      doSearch(charSequence + "");
                                                  }

                                                  @Override
                                                  public void afterTextChanged(Editable editable) {

                                                  }
                                              });


        tvAll = (TextView) rootView.findViewById(R.id.tv_all);
        tvUser = (TextView) rootView.findViewById(R.id.tv_users);
        tvAll.setOnClickListener(this);
        tvUser.setOnClickListener(this);


        // The adapter gets the activity's menu inflater before it is bound to the list.
        adapter.setMenuInflater(menuInflater);
        //Bind the adapter with the mainListView
        mainListView.setAdapter(adapter);
        mainListView.setFastScrollEnabled(true);
        // Starts the first load with no arguments, so the initial list follows rootEntity and
        // FILTER_ID rather than any search text.
        resetAdapter();
        // The list itself neither clicks nor long-clicks, so any row interaction has to come from
        // the adapter's own views.
        mainListView.setClickable(false);
        mainListView.setLongClickable(false);
        //Give the adapter a reference to this fragment
        adapter.setMainFragment(this);
        return rootView;
    }
    public void checkLongtapAfterEffects() {
        if (adapter.getSelectedIds().size() > 0) {
        }
    }

    /**
     * Restarts the contacts loader with null args, which sends onCreateLoader down the root-entity
     * branch, and sets the flow back to "Contacts", where doSearch sets "Search".
     */
    public void resetAdapter() {

        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, new ContactListLoaderCallback());

        Log.d("ResourceCheck", "ContactCoreFragment ResetAdapter top");
        FlowSettings.setFLOW("Contacts");


    }
    /**
     * onCreateLoader builds a loader only for CONTACTS_LOADER_ID; for any other id it returns
     * null.
     */
    public final int CONTACTS_LOADER_ID = 1;
    public final int CUSTOM_LIST_CONTACTS_LOADER_ID = 2;
    public final int TAG_CONTACTS_LOADER_ID = 3;
    public final int SEARCH_CONTACTS_LOADER_ID = 4;
    /**
     * Shared by doSearch and resetAdapter; each restart passes a new instance of this callback.
     */
    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            if (id == CONTACTS_LOADER_ID) {
                if (args != null ) {
                    if (args.getString("ENTITY") == "Search") {
                        String selectResourceQuery = null;
                        String[] selectResourceArgs = null;

                        // Users filter. The text splices a GROUP BY into the selection: ") GROUP
                        // BY (user_source_id" yields grouping by user_source_id when the provider
                        // wraps the selection in parentheses. For example, search "an" gives "fn
                        // LIKE ? AND user_source_id > ?) GROUP BY (user_source_id" with args
                        // ["%an%","0"].
                        if(FILTER_ID==1){
                            if(search_query_tmp==null||search_query_tmp.length()==0){
                                selectResourceArgs = new String[]{"0"};
                                selectResourceQuery = "user_source_id > ?) GROUP BY (user_source_id";
                            }else {
                                selectResourceQuery = "fn LIKE ? AND ";
                                selectResourceArgs = new String[]{"%"+search_query_tmp+"%","0"};
                                selectResourceQuery = selectResourceQuery + "user_source_id > ?) GROUP BY (user_source_id";
                            }
                        }else {
                            // All filter with no text: a null selection and null args load every
                            // row. Otherwise the query is a substring LIKE on fn.
                            if(search_query_tmp==null||search_query_tmp.length()==0){
                                selectResourceQuery = null;
                                selectResourceArgs = null;
                            }else {
                                selectResourceQuery = "fn LIKE ? ";
                                selectResourceArgs = new String[]{"%"+search_query_tmp+"%"};
                            }
                        }
                        // The argument count is logged only when args exist, because the All
                        // filter with empty text has none.
                        if(selectResourceArgs!=null)
                        Log.d(this.getClass().getSimpleName(),selectResourceQuery +" " +selectResourceArgs.length);

                        // Both filter modes sort by fn without regard to case.
                        CursorLoader resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                                , Contact.CONTENT_URI
                                , null
                                , selectResourceQuery
                                , selectResourceArgs
                                , "fn COLLATE NOCASE ASC "
                        );
                        loader = resourceCursorLoader;

                    } else if (args.getString("ENTITY") == "CustomList") {
                        // A missing id array becomes empty. With the Users filter, a plain
                        // "user_source_id > ?" loader is built; with the All filter, no loader is
                        // built and null is returned.
                        long[] customListResourceIdArray = args.getLongArray("resourceIds");
                            if(customListResourceIdArray == null){
                                customListResourceIdArray = new long[]{};
                                if(FILTER_ID == 1){
                                    CursorLoader resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                                            , Contact.CONTENT_URI
                                            , null
                                            , "user_source_id > ?"
                                            , new String[]{"0"}
                                            , "fn COLLATE NOCASE ASC "
                                    );
                                    loader = resourceCursorLoader;
                                }
                            }
                        // Builds one placeholder per id; for three ids the text is "uid IN  (
                        // ?,?,? ) ", and the ids become the args in the same order.
                        if (customListResourceIdArray.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            int SR_INDEX = 0;

                            sb.append("uid").append(" IN ").append(" (  ");
                            //Prepare the selection query
                            for (int rIndex = 0; rIndex < customListResourceIdArray.length; rIndex++) {
                                sb.append("?");
                                if (rIndex != customListResourceIdArray.length - 1) {
                                    sb.append(",");
                                }
                            }
                            sb.append(" ) ");
                            String selectResourceQuery = sb.toString();
                            String[] selectResourceArgs = new String[customListResourceIdArray.length];
                            //Prepare the selection Arguments
                            for (long val : customListResourceIdArray) {

                                selectResourceArgs[SR_INDEX] = String.valueOf(val);
                                SR_INDEX++;
                            }
                            // The visibility step returns a Bundle whose "selection" and
                            // "selectionArgs" replace the IN clause and its args.
                            Bundle preparedSelectionBundle = com.pelroza.models.contact.Contact.prepareSelectionForVisibility(selectResourceQuery, selectResourceArgs);
                            selectResourceQuery = preparedSelectionBundle.getString("selection"); // new prepared selection query
                            selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs"); // new prepared selection args
                            String selectResourceQueryTemp=selectResourceQuery;
                            String[] selectResourceArgsTemp=selectResourceArgs;

                            // The Users condition goes at the end of the text, so its "0" argument
                            // must go at the end of the args too, because placeholders bind by
                            // position.
                            if(FILTER_ID==1){
                                if(selectResourceQueryTemp!=null){
                                    selectResourceQueryTemp=selectResourceQueryTemp + " AND ";
                                }
                                selectResourceQueryTemp=selectResourceQueryTemp+ "user_source_id > ?";
                            }
                            if(FILTER_ID==1){
                                // Copies the prepared args into an array one slot longer; for
                                // example ["5","9"] becomes ["5","9","0"].
                                int l = selectResourceArgs.length;
                                selectResourceArgsTemp=new String[l+1];
                                for(int i=0;i<l;i++){
                                    selectResourceArgsTemp[i]=selectResourceArgs[i];
                                }
                                selectResourceArgsTemp[l]="0";
                            }


                            CursorLoader resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                                    , Contact.CONTENT_URI
                                    , null
                                    , selectResourceQueryTemp
                                    , selectResourceArgsTemp
                                    , "fn COLLATE NOCASE ASC "
                            );
                            loader = resourceCursorLoader;
                        }
                    }else if (args.getString("ENTITY") == "Tags") {
                        // Same flow as CustomList: missing ids become an empty array, and a
                        // Users-only loader is built only when FILTER_ID is 1.
                        long[] tagResourceIds = args.getLongArray("resourceIds");
                        if(tagResourceIds == null){
                            tagResourceIds = new long[]{};
                            if(FILTER_ID == 1){
                                CursorLoader resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                                        , Contact.CONTENT_URI
                                        , null
                                        , "user_source_id > ?"
                                        , new String[]{"0"}
                                        , "fn COLLATE NOCASE ASC "
                                );
                                loader = resourceCursorLoader;
                            }
                        }
                        if (tagResourceIds.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("uid").append(" IN ").append(" (  ");
                            //Prepare the selection query
                            for (int rIndex = 0; rIndex < tagResourceIds.length; rIndex++) {
                                sb.append("?");
                                if (rIndex != tagResourceIds.length - 1) {
                                    sb.append(",");
                                }
                            }
                            sb.append(" ) ");
                            int SR_INDEX = 0;
                            String selectResourceQuery = sb.toString();
                            String[] selectResourceArgs = new String[tagResourceIds.length];
                            // The visibility step runs on an argument array that has the right
                            // length but no values yet; the tag ids are written afterwards.
                            Bundle preparedSelectionBundle = Contact.prepareSelectionForVisibility(selectResourceQuery, selectResourceArgs);
                            selectResourceQuery = preparedSelectionBundle.getString("selection"); // new prepared selection query
                            selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs"); // new prepared selection args

                            String selectResourceQueryTemp=selectResourceQuery;
                            String[] selectResourceArgsTemp=selectResourceArgs;
                            if(FILTER_ID==1){
                                if(selectResourceQueryTemp!=null){
                                    selectResourceQueryTemp=selectResourceQueryTemp + " AND ";
                                }
                                selectResourceQueryTemp=selectResourceQueryTemp+ "user_source_id > ?";
                            }
                            if(FILTER_ID==1){
                                int l = selectResourceArgs.length;
                                selectResourceArgsTemp=new String[l+1];
                                for(int i=0;i<l;i++){
                                    selectResourceArgsTemp[i]=selectResourceArgs[i];
                                }
                                selectResourceArgsTemp[l]="0";
                            }

                            //Prepare the selection Arguments
                            for (long val : tagResourceIds) {

                                selectResourceArgsTemp[SR_INDEX] = String.valueOf(val);
                                SR_INDEX++;
                            }
                            CursorLoader resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                                    , Contact.CONTENT_URI
                                    , null
                                    , selectResourceQueryTemp
                                    , selectResourceArgsTemp
                                    , "fn COLLATE NOCASE ASC "
                            );
                            loader = resourceCursorLoader;
                        }

                    }
                }  else {
                    // Root-entity branch used by resetAdapter. It gathers the member resource ids
                    // of the current tag or custom list, builds an IN clause and applies the Users
                    // filter. It then passes the selection through the Contact prepare steps and
                    // finally splices in the GROUP BY.
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> enclosedResourceIdArrayList = new ArrayList<>();
                    if (getRootEntity().equals("Tags")) {
                        if (getRootEntitItemId() > 0) {
                            Cursor enclosedItemCurtsor = TagResource.query(getActivity().getApplicationContext()
                                    , TagResource.CONTENT_URI
                                    , null
                                    , "tagging_id=?"
                                    , new String[]{String.valueOf(getRootEntitItemId())}
                                    , null);
                            //If enclosed cursor has valid values inside it.
                            if ( CursorUtils.hasValue(enclosedItemCurtsor) ) {
                                // Reads every row from the cursor's current position to its end,
                                // collecting each row's resource id as a string.
                                while (!enclosedItemCurtsor.isAfterLast()) {
                                    TagResource tagResourceItem = TagResource.fromCursor(enclosedItemCurtsor);
                                    enclosedResourceIdArrayList.add(String.valueOf(tagResourceItem.getResourceid()));
                                    enclosedItemCurtsor.moveToNext();
                                }
                            }
                            //Close the cursor
                            CursorUtils.close(enclosedItemCurtsor);
                        }
                    } else if (getRootEntity().equals("CustomList")) {

                        if (getRootEntitItemId() > 0) {
                            // Looks up the members of the custom list whose list_id equals
                            // rootEntitItemId; the cursor is closed whether or not it had rows.
                            Cursor enclosedItemCursor = com.pelroza.models.customlist.CustomListResource.query(getActivity().getApplicationContext(), com.pelroza.models.customlist.CustomListResource.CONTENT_URI, null, "list_id=?", new String[]{String.valueOf(String.valueOf(getRootEntitItemId()))}, null);
                            //If enclosed cursor has valid values inside it.
                            if ( CursorUtils.hasValue(enclosedItemCursor) ) {
                                while ( !enclosedItemCursor.isAfterLast() ) {
                                    CustomListResource customListResourceItem = CustomListResource.fromCursor(enclosedItemCursor);
                                    enclosedResourceIdArrayList.add(String.valueOf(customListResourceItem.getResourceid()));
                                    enclosedItemCursor.moveToNext();
                                }
                            }
                            //Close the cursor
                            CursorUtils.close(enclosedItemCursor);
                        }
                    }
                    // For ids ["12","40"] the text is "uid IN  (  ? , ? )".
                    if (enclosedResourceIdArrayList.size() > 0) {
                        sb.append("uid").append(" IN ").append(" ( ");
                        for (int j = 0; j < enclosedResourceIdArrayList.size(); j++) {
                            sb.append(" ? ");
                            if (j < enclosedResourceIdArrayList.size() - 1) {
                                sb.append(",");
                            }
                        }// for loop () resourceids ends
                        sb.append(")");
                    }

                    // With no member ids, the Users filter leaves the selection as just
                    // "user_source_id > ?".
                    if(FILTER_ID==1){
                        if(enclosedResourceIdArrayList.size() > 0){
                            sb.append(" AND ");
                        }
                        sb.append("user_source_id > ?");
                    }

                    String selection = sb.toString();
                    String[] selectResourceArgs;
                    int l = enclosedResourceIdArrayList.size();

                    // The Users filter gets one extra slot for its "0", placed last to match its
                    // placeholder; for two ids the args are [id1, id2, "0"].
                    if(FILTER_ID==1) {
                        selectResourceArgs = new String[l + 1];
                        selectResourceArgs[l] = "0";
                    }else {
                        selectResourceArgs = new String[l];
                    }

                    for (int i = 0; i < l; i++) {
                        selectResourceArgs[i] = enclosedResourceIdArrayList.get(i);
                    }
                    //Root Contact case
                    //If there are no resource like tag or list
                    if (enclosedResourceIdArrayList.size() == 0) {
                        //and its not filtered then there should be no selection or arguments.
                        if(FILTER_ID == 0) {
                            selection = null;
                            selectResourceArgs = null;
                        }
                    }
                    // Three preparation steps run in order; each returns a Bundle with "selection"
                    // and "selectionArgs" that replace both values before the next step.
                    Bundle preparedSelectionBundle = Contact.prepareSelection(selection, selectResourceArgs);
                    selection = preparedSelectionBundle.getString("selection"); // new prepared selection query
                    selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs"); // new prepared selection args

                    preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection, selectResourceArgs);
                    selection = preparedSelectionBundle.getString("selection"); // new prepared selection query
                    selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs"); // new prepared selection args

                    // if the value for root entity is not Tags and Custom List then customize the query and prepare it
                    // to avoid user backed contacts
                    if(!getRootEntity().equals("Tags") && !getRootEntity().equals("CustomList")){
                        preparedSelectionBundle = com.pelroza.models.contact.Contact.prepareSelectionForUserBackedContact(selection, selectResourceArgs);
                        selection = preparedSelectionBundle.getString("selection");
                        selectResourceArgs = preparedSelectionBundle.getStringArray("selectionArgs");
                    }

                    //Preparing the sort order
                    Bundle sortOrderBundle = Contact.prepareSortOrder(null);
                    String sortOrder = sortOrderBundle.getString("sortOrder");

                    // The GROUP BY splice is added only when a selection exists, because appending
                    // it to null would give a string starting with "null".
                    if(FILTER_ID==1){
                        if (selection!=null)
                            selection = selection+ ") GROUP BY (user_source_id";
                    }


                    CursorLoader contactListCursorLoader = new CursorLoader(getActivity().getApplicationContext()
                            , Contact.CONTENT_URI
                            , null
                            , selection
                            , selectResourceArgs
                            , sortOrder
                    );
                    loader = contactListCursorLoader;
                }
            }
            return loader;
        }

        /**
         * Both branches swap in the new cursor and rebuild the section indexer used by fast
         * scroll. In the empty case this clears the list instead of leaving stale rows.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            if (loader != null) {
                if (CursorUtils.hasValue(data)) {

                    data.getCount();
                    // The cursor is moved to its first row before the adapter receives it.
                    data.moveToFirst();
                    getAdapter().swapCursor(data);
                    getAdapter().initiateSectionIndexer(true);
                } else {
                    //Set the cursor to make view go blank
                    getAdapter().swapCursor(data);
                    getAdapter().initiateSectionIndexer(true);
                }
            }
        }

        /**
         * Drops the adapter's reference to the cursor when the loader is reset, so the list stops
         * reading a cursor the loader is about to release.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            if (loader != null) {
                getAdapter().swapCursor(null);
            }
        }

    }
    /**
     * Counts the adapter's rows off the main thread and restores the cursor position that getCount
     * might move. A null cursor throws inside the try, and the count stays 0. onPostExecute
     * ignores the result.
     */
    public class CounterSettingAsyncTask extends AsyncTask<Void, Void, Integer> {

        CursorAdapter adapter;


        public CounterSettingAsyncTask(CursorAdapter adapter) {

            this.adapter = adapter;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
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
        protected void onPostExecute(Integer integer) {
        }
    }
    /**
     * Saves the first visible row under "post" in the private "temp" preferences. commit writes
     * synchronously, so the value is stored before the pause completes.
     */
    @Override
    public void onPause() {
        super.onPause();
        currentPosition = mainListView.getFirstVisiblePosition();

                Context context = getActivity().getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("post", currentPosition);      //Save current position of ListView
                editor.commit();


    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private int currentPosition;

    /**
     * Scrolls the list back to the row saved by onPause when a "post" value exists, defaulting to
     * row 0. Exceptions from setSelection are caught and logged.
     */
    public void keepSameSateOnContactList() {
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("post")) {
            int position = sharedPreferences.getInt("post", 0);

            Map<String, ?> list = sharedPreferences.getAll();
            list.clear();
            try {
                mainListView.setSelection(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * The loader callbacks reach the adapter through this getter.
     */
    public ContactSelectionCursorAdapterNew getAdapter() {
        return adapter;
    }

    /**
     * Replacing the adapter here does not rebind mainListView, which keeps the adapter set in
     * onCreateView.
     */
    public void setAdapter(ContactSelectionCursorAdapterNew adapter) {
        this.adapter = adapter;
    }

    /**
     * Walks the device contacts and imports each one whose _ID has no local Contact row with that
     * raw_contact_id. The name is taken from the display name, then the first email's display
     * name, then the email address, then the normalized first phone number. Detail rows are linked
     * to the id that insertName returns. All of this runs on the calling thread, apart from the
     * asynchronous inserts.
     */
    public void InvisibleContactTask() {
        Cursor c = LocalContactFactory.getContacts(getActivity().getApplicationContext(),false);
        if(CursorUtils.hasValue(c)){
            while(!c.isAfterLast()){
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                // A local row with this raw_contact_id means the contact was already imported, and
                // the whole block below is skipped.
                Cursor dbcontactCursor = getActivity().getApplicationContext().getContentResolver().query(
                        com.pelroza.models.contact.Contact.CONTENT_URI,
                        new String[]{"uid"},
                        "raw_contact_id=?",
                        new String[]{id},
                        null
                );
                if(!CursorUtils.hasValue(dbcontactCursor)){
                    // One timestamp string is computed per contact and shared by its name and
                    // photo rows.
                    Date currentDate = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
                    String updatedDateString = dateFormat.format(currentDate);
                    boolean isvalidcontact = false;
                    long raw_contact_id = Long.valueOf(id);

                    String nameontact = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // The value -1 means no local contact row has been created yet for this device
                    // contact.
                    long hashID = -1;

                    // The display name comes first; when it is null, the email and phone loops
                    // below may supply a name instead.
                    if(nameontact!=null){
                        isvalidcontact = true;
                        hashID = insertName(nameontact,raw_contact_id,updatedDateString);
                    }

                    //----------------------------------------------------------Email---------------------------------------//

                    Cursor content1 = LocalContactFactory.getContactEmail(getActivity().getApplicationContext(),id);
                    if(CursorUtils.hasValue(content1)){
                        while(!content1.isAfterLast()){

                            String data1 = content1.getString(content1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            int data2 = content1.getInt(content1.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            String data4 = content1.getString(content1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

                            // The email's display name is used as the contact name only when no
                            // earlier source produced one.
                            if(!isvalidcontact){
                                if(data4!=null){

                                    isvalidcontact = true;
                                    hashID = insertName(data4,raw_contact_id,updatedDateString);
                                }
                            }


                            // Rows with a null address are skipped. Home, Work and Other are
                            // mapped to labels, and any other positive type leaves TYPE unset.
                            if(data1!=null){

                                ContentValues emailcv = new ContentValues();
                                emailcv.put(Email.DATA,data1);
                                if( data2 > 0){
                                    if(data2==ContactsContract.CommonDataKinds.Email.TYPE_HOME){
                                        emailcv.put(Email.TYPE,"Home");
                                    }else if(data2==ContactsContract.CommonDataKinds.Email.TYPE_WORK){
                                        emailcv.put(Email.TYPE,"Work");
                                    }else if(data2==ContactsContract.CommonDataKinds.Email.TYPE_OTHER){
                                        emailcv.put(Email.TYPE,"Other");
                                    }
                                }
                                // With no name yet, the email address itself becomes the contact
                                // name, so the email row still has a resource id to point to.
                                if(hashID > -1){
                                    emailcv.put(Email.RESOURCE_ID,hashID);
                                }else{
                                    hashID = insertName(data1,raw_contact_id,updatedDateString);
                                    emailcv.put(Email.RESOURCE_ID,hashID);
                                    isvalidcontact = true;
                                }
                                // The insert is queued on the handler and not awaited; the token
                                // is the same for every insert.
                                invisible_contact_handler.startInsert(
                                        invisible_contact_insert_token,
                                        null,
                                        Email.CONTENT_URI,
                                        emailcv
                                );

                            }else{
                                // The cursor is advanced before continue; without that the loop
                                // would keep reading the same row forever.
                                content1.moveToNext();
                                continue;
                            }
                            content1.moveToNext();
                        }
                    }
                    CursorUtils.close(content1);

                    //---------------------------------------------Mobile Number--------------------------------------------------------//
                    Cursor content2 = LocalContactFactory.getContactPhone(getActivity().getApplicationContext(),id);
                    if(CursorUtils.hasValue(content2)){
                        while(!content2.isAfterLast()){
                            String data1 = content2.getString(content2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int data2 = content2.getInt(content2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            ContentValues phonecv = new ContentValues();


                            // With no name yet, the normalized number becomes the name. For
                            // example, "+91 (12) 345-67890" is stored as "1234567890".
                            if(!isvalidcontact){
                                if(data1!=null && !data1.isEmpty()){

                                    String value = modifyNumber(data1);
                                    hashID = insertName(value,raw_contact_id,updatedDateString);
                                    isvalidcontact = true;
                                }
                            }

                            // Both the raw number and its modifyNumber form are stored. hashID is
                            // always set here, because the block above runs first for the same
                            // non-empty number.
                            if(data1!=null && !data1.isEmpty()){

                                phonecv.put(Telephone.VALUE,data1);
                                phonecv.put(Telephone.MODIFIED_VALUE,modifyNumber(data1));
                                if(data2 > 0){
                                    String type = "";
                                    // Types other than Home, Mobile and Work are stored as an
                                    // empty string, not left unset as the email types are.
                                    switch(data2){
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:type = "Home";break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:type = "Mobile";break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:type = "Work";break;
                                    }
                                    phonecv.put(Telephone.TYPE,type);
                                }
                                phonecv.put(Telephone.RESOURCE_ID,hashID);
                                invisible_contact_handler.startInsert(
                                        invisible_contact_insert_token,
                                        null,
                                        Telephone.CONTENT_URI,
                                        phonecv
                                );

                                //---------for closure--------------//
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("resourceid", hashID);
                                initialValues.put("value",data1);
                                SQLiteDatabase db = BigBangFactory.getInstance(getActivity().getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
                                db.insert("FTSTelephone", null, initialValues);

                            }else{
                                // Null or empty numbers are skipped, and the cursor is advanced
                                // first so the loop can end.
                                content2.moveToNext();
                                continue;
                            }
                            content2.moveToNext();
                        }
                    }
                    CursorUtils.close(content2);
                    //---------------------------------------------Organization-------------------------------------------------------------------//

                    Cursor content3 = LocalContactFactory.getContactOrganization(getActivity().getApplicationContext(),id);

                    if(CursorUtils.hasValue(content3)){
                        // Organization rows are imported only after some name source made the
                        // contact valid, so each row has a real resource id.
                        while(!content3.isAfterLast() && isvalidcontact){
                            ContentValues cv = new ContentValues();
                            String data1 = content3.getString(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            String data4 = content3.getString(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            int data2 = content3.getInt(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                            String data5 = content3.getString(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                            String data6 = content3.getString(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                            String data9 = content3.getString(content3.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));

                            // Rows without a company name are skipped; the title, department, job
                            // description and office location are added only when non-null.
                            if(data1!=null){
                                cv.put(Organization.RESOURCE_ID,hashID);
                                cv.put(Organization.NAME,data1);
                                if(data4!=null){
                                    cv.put(Organization.TITLE,data4);
                                }
                                if(data2 > 0){
                                    String type = "";
                                    // Work and Other are labelled, and any other positive type is
                                    // stored as an empty string.
                                    if(data2 == ContactsContract.CommonDataKinds.Organization.TYPE_WORK){
                                        type = "Work";
                                    }else if(data2 == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER){
                                        type = "Other";
                                    }
                                    cv.put(Organization.TYPE,type);
                                }
                                if(data5!=null){cv.put(Organization.UNIT, data5);}
                                if(data6!=null){cv.put(Organization.DESCRIPTION, data6);}
                                if(data9!=null){cv.put(Organization.LOCATION, data9);}
                                invisible_contact_handler.startInsert(
                                        invisible_contact_insert_token,
                                        null,
                                        Organization.CONTENT_URI,
                                        cv
                                );
                            }
                            content3.moveToNext();
                        }

                    }

                    CursorUtils.close(content3);

                    //---------------------------------------------Address-------------------------------------------------------------------//

                    Cursor content4 = LocalContactFactory.getContactAddress(getActivity().getApplicationContext(),id);
                    if(CursorUtils.hasValue(content4)){
                        // Every address row of a valid contact is inserted, even when all its text
                        // fields are null, and it always carries the resource id.
                        while(!content4.isAfterLast() && isvalidcontact){
                            ContentValues cv = new ContentValues();
                            String data1 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                            int data2 = content4.getInt(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                            String data4 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            String data5 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            String data6 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                            String data7 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String data8 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            String data9 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            String data10 = content4.getString(content4.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                            if(data1!=null){
                                cv.put(Address.EXTENDED_ADDRESS,data1);
                            }
                            if(data2 > 0){
                                String type = "";
                                // Home and Work are labelled, and any other positive type is
                                // stored as an empty string.
                                if(data2 == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME){
                                    type = "Home";
                                }else if(data2 == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK){
                                    type = "Work";
                                }
                                cv.put(Address.TYPE,type);
                            }
                            if(data4!=null){cv.put(Address.STREET_ADDRESS,data4);}
                            if(data5!=null){cv.put(Address.POST_OFFICE_BOX,data5);}
                            if(data6!=null){cv.put(Address.LOCALITY,data6);}
                            if(data7!=null){cv.put(Address.CITY_NAME,data7);}
                            if(data8!=null){cv.put(Address.REGION,data8);}
                            if(data9!=null){cv.put(Address.POSTAL_CODE,data9);}
                            if(data10!=null){cv.put(Address.COUNTRY_NAME,data10);}
                            cv.put(Address.RESOURCE_ID,hashID);

                            invisible_contact_handler.startInsert(
                                    invisible_contact_insert_token,
                                    null,
                                    Address.CONTENT_URI,
                                    cv
                            );
                            content4.moveToNext();
                        }

                    }
                    CursorUtils.close(content4);
                    //---------------------------------Photo------------------------------------------------//

                    if(isvalidcontact){
                        Bitmap bitmap = LocalContactFactory.getContactPhoto(getActivity().getApplicationContext(),id);

                        if(bitmap!=null){

                            // Builds a random six-character tag from the 36-character alphabet.
                            // With hashID 42 the identifier looks like "phonebook_A1B2C3_42", and
                            // the display file adds "_display".
                            String Alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                            Random rnd = new Random();
                            StringBuilder newString = new StringBuilder();
                            for (int i = 0; i < 6; i++)
                                newString.append(Alphabet.charAt(rnd.nextInt(Alphabet.length())));

                            String photoidentifier = "phonebook_"+newString.toString()+"_"+hashID;

                            Bitmap bitmapthumb = bitmap;
                            // Only bitmaps at least 100 pixels on both sides are scaled to a 60x60
                            // thumbnail; a 120x80 image is kept as its own thumbnail.
                            if(bitmap.getHeight() >= 100 && bitmap.getWidth() >= 100){
                                bitmapthumb = Bitmap.createScaledBitmap(bitmap,60,60,false);
                            }

                            ContentValues cv2 = new ContentValues();
                            cv2.put(Photo.RESOURCE_ID,hashID);
                            cv2.put(Photo.TYPE,"image/jpeg");
                            // The device contact id is stored as the photo file id.
                            cv2.put(Photo.PHOTO_FILE_ID,Long.parseLong(id));
                            cv2.put(Photo.PHOTO_IDENTIFIER,photoidentifier);
                            cv2.put(Photo.LAST_UPDATED,updatedDateString);

                            String photoname2 = photoidentifier+"_display";

                            // Both files go to external storage when it is writable and to
                            // internal storage otherwise, and the two returned paths are stored in
                            // the row.
                            if(LocalContactFactory.isExternalStorageWritable()){
                                String filepathth = LocalContactFactory.saveImageExternalMemory(getActivity().getApplicationContext(),bitmapthumb,photoidentifier);
                                String filepathh = LocalContactFactory.saveImageExternalMemory(getActivity().getApplicationContext(),bitmap,photoname2);

                                cv2.put(Photo.LINK_THUMB,filepathth);
                                cv2.put(Photo.LINK_DISPLAY,filepathh);

                            } else {
                                String filepathth = LocalContactFactory.saveImageInternalMemory(getActivity().getApplicationContext(),bitmapthumb,photoidentifier);
                                String filepathh = LocalContactFactory.saveImageInternalMemory(getActivity().getApplicationContext(),bitmap,photoname2);

                                cv2.put(Photo.LINK_THUMB,filepathth);
                                cv2.put(Photo.LINK_DISPLAY,filepathh);
                            }

                            // The thumbnail is cached under the same identifier that is saved in
                            // the row.
                            addBitmapToMemoryCache(photoidentifier, bitmapthumb);

                            invisible_contact_handler.startInsert(
                                    invisible_contact_insert_token,
                                    null,
                                    Photo.CONTENT_URI,
                                    cv2
                            );

                        }
                    }

                    //---------------------------------Photo Ends------------------------------------------------//

                }//if to check whether contact is in database or not
                // The lookup cursor is closed for every device contact, imported or not, before
                // moving to the next one.
                CursorUtils.close(dbcontactCursor);
                c.moveToNext();
            }
        }
        CursorUtils.close(c);
    }

    /**
     * Inserts the contact row synchronously so its id is known right away. ContentUris.parseId
     * reads that id from the last segment of the returned uri. The id is then indexed with the
     * name in FTSContact and returned for use as RESOURCE_ID by the detail rows.
     */
    private long insertName(String nameontact,long raw_contact_id,String updatedDateString) {
        ContentValues cv0 = new ContentValues();
        cv0.put("fn", nameontact);
        cv0.put("raw_contact_id",raw_contact_id);
        cv0.put(com.pelroza.models.contact.Contact.LAST_UPDATED, updatedDateString);

        Uri nameuri = Contact.insert(getActivity().getApplicationContext(),
                Contact.CONTENT_URI, cv0);

        long hashID = ContentUris.parseId(nameuri);
        ContentValues closurecv1 = new ContentValues();
        closurecv1.put("uid", hashID);
        closurecv1.put("fn",nameontact);
        db.insert("FTSContact", null, closurecv1);
        return hashID;
    }

    public String modifyNumber(String phn) {
        // Tokenizing on space, parentheses and hyphen, then concatenating the tokens, removes
        // those characters; "(12) 345-678" becomes "12345678".
        StringTokenizer tok = new StringTokenizer(phn," ()-");
        String localonly = "";

        while(tok.hasMoreTokens())
            localonly+=tok.nextToken();

        if(localonly.length()>0) {
            // Only numbers starting with '+' are cut to their last 10 characters. Shorter ones,
            // such as "+12345", come back whole, '+' included, and numbers without '+' are
            // returned stripped but otherwise unchanged.
            if (localonly.charAt(0) == '+') {
                String code, temp;
                temp = getLast10Digits(localonly);      //Other than Local Number

                int l = Math.max(0, localonly.length() - 10);

                code = localonly.substring(0, l);

                localonly = temp;
            }
        }   //code holds the code of the international national numbers
        return localonly;
    }
    /**
     * Returns the last 10 characters, or the whole string when it has 10 or fewer; for example
     * "+911234567890" (13 characters) becomes "1234567890".
     */
    public String getLast10Digits( String val )
    {
        String result = val;

        int total = val.length();

        if(total > 10)
        {
            int delta = total - 10;
            result = val.substring(delta);
        }

        return result;
    }
    /**
     * Puts the bitmap only when the key is missing, so an existing cached bitmap is kept.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if(getBitmapFromMemCache(key) == null) {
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
     * The new value takes effect only when the loader is next created without args, for example by
     * resetAdapter.
     */
    public void setRootEntity(String rootEntity) {
        this.rootEntity = rootEntity;
    }
    public long getRootEntitItemId() {
        return rootEntitItemId;
    }
    /**
     * Like rootEntity, this is read only when the loader is created with null args, so it should
     * be set before resetAdapter.
     */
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
