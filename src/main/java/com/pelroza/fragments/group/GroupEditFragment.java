/*
 * Shows the contacts that belong to one group, leaving out the group owner, and filters them by
 * name as the user types. onCreateView reads the group row id from the intent, sets up the list
 * and search box, and starts a loader over the group's resource rows. When that loader finishes,
 * it runs doSearch with the last stored query. doSearch restarts the contact loader, whose
 * callback re-reads the group's resource ids and builds an IN selection, an owner exclusion and an
 * optional name LIKE filter. The result goes to the adapter, and the search hint shows the row
 * count. The owner's source id is looked up once in onCreateView and read each time a contact
 * query is built.
 */
package com.pelroza.fragments.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.interfaces.ChangeInBackground;
import com.pelroza.adapters.group.GroupEditCursorAdapter;
import com.pelroza.backendtask.GroupActivityParser;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class to load and handle search functionality in a group
 */

public class GroupEditFragment extends GoogleAnalyticsFragment implements
        ChangeInBackground {
    public static final int CUSTOM_LIST_LOADER_ID = 304;
    public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 405;
    private static final String LIST_STATE = "listState";
    public int invisible_contact_insert_token = 0;
    public String rootEntity = "Contact";
    public long rootEntitItemId = 0;
    public String rootEntityRepre = "Contacts";
    public final int CODE_ADD_CONTACT = 1;
    public boolean isSelectionModeActive = false;
    public Activity mActivity;
    public ListView mainListView;
    public MenuInflater menuInflater;
    Toolbar toolbar;
    View rootView;
    SQLiteDatabase db;
    FloatingActionButton floatbt_dialpad;
    Context context;
    SharedPreferences sharedPref;
    String[] listValuesFromDB;
    EditText searchEditText;
    ImageView share_global, searchCloseBtn, filter_local_search;
    LinearLayout llay_hide;
    ArrayList<Long> longtapidList;
    AsyncQueryHandler invisible_contact_handler;
    Set<String> foundTagNames = new TreeSet<String>();
    public Set<String> foundListNames = new TreeSet<String>();
    /**
     * Row id of the group being edited, read from the "listId" intent extra; every group_id query
     * in this class uses it.
     */
    long elementId = 0;
    int defaultLocalImport = 0;
    int isLocalImport;
    StringBuilder share_offline_text = new StringBuilder();
    ProgressDialog dialog;
    Typeface font_roboto_regular;
    private LruCache<String, Bitmap> mMemoryCache;
    private GroupEditCursorAdapter adapter;
    /**
     * Last trimmed non-empty query passed to doSearch; it is replayed when the resource loader
     * finishes.
     */
    public String search_query_tmp;
    private int currentPosition;
    private Parcelable mListState = null;
    // Loaders
    public final int CONTACTS_LOADER_ID = 1;
    public final int CUSTOM_LIST_CONTACTS_LOADER_ID = 2;
    public final int TAG_CONTACTS_LOADER_ID = 3;
    public final int SEARCH_CONTACTS_LOADER_ID = 4;
    /**
     * Source id of the group's owner, filled at the end of onCreateView; the contact query
     * excludes rows whose user_source_id equals it.
     */
    long groupOwnerId = 0;

    public String getSearch_query_tmp() {
        return search_query_tmp;
    }

    public void setSearch_query_tmp(String search_query_tmp) {
        this.search_query_tmp = search_query_tmp;
    }

    /**
     * Prefers the "search_query" extra and stores it as the current query. If the key is missing
     * while extras exist, both the stored value and the result become null. With no intent or no
     * extras, it returns the stored query.
     */
    private String getIntentSearchText() {
        Intent i = getActivity().getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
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

    /**
     * Clears the adapter's selection and redraws the list only when something was selected, so an
     * empty selection costs no refresh.
     */
    public void deselectSelectedItem() {
        if (adapter.selectedIds.size() > 0) {
            // disable selection view
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        dialog = new ProgressDialog(getActivity());
        Typeface.createFromAsset(getActivity()
                .getApplicationContext().getAssets(), "Roboto-Light-head.ttf");
        font_roboto_regular = Typeface.createFromAsset(getActivity()
                .getApplicationContext().getAssets(), "Roboto-Regular.ttf");
        mMemoryCache = BigBangFactory.getInstance(
                getActivity().getApplicationContext()).getLru();
        context = getActivity().getApplicationContext();

        // Defaults to 0 when the extra is absent, which then matches no group row.
        elementId = getActivity().getIntent().getLongExtra("listId", 0);
        rootView = inflater.inflate(R.layout.fragment_custom_list_edit,
                container, false);

        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper()
                .getReadableDatabase();
        floatbt_dialpad = (FloatingActionButton) rootView
                .findViewById(R.id.floatbt_dialpad);
        share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
        mainListView = (ListView) rootView.findViewById(R.id.mainListView);
        menuInflater = getActivity().getMenuInflater();
        adapter = new GroupEditCursorAdapter(context, null, 0, this);
        adapter.setListId(elementId);
        llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);
        longtapidList = new ArrayList<Long>();
        // Snapshot of the adapter's selected ids at creation; the shown code does not update it
        // later.
        longtapidList.addAll(adapter.selectedIds.values());

        searchEditText = (EditText) rootView.findViewById(R.id.search_view);
        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
        filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);
        searchCloseBtn.setVisibility(View.GONE);

        searchEditText
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Returns false so that the EditText's own touch handling still runs after focus and
        // cursor are forced on.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                searchEditText.requestFocus();
                searchEditText.requestFocusFromTouch();
                searchEditText.setCursorVisible(true);
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke restarts the contact loader. Concatenating with "" turns the
                // CharSequence into a String.
                doSearch("" + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        adapter.setMenuInflater(menuInflater);
        mainListView.setAdapter(adapter);
        mainListView.setFastScrollEnabled(true);
        mainListView.setClickable(false);
        mainListView.setLongClickable(false);
        adapter.setMainFragment(this);
        getAdapter().setIntent(getActivity().getIntent());
        // The first contact load is not started here directly: it runs from this callback's
        // onLoadFinished through doSearch.
        CustomListResourceLoaderCallback customListResourceLoaderCallback = new GroupEditFragment.CustomListResourceLoaderCallback();
        getLoaderManager().initLoader(CUSTOM_LIST_RESOURCE_LOADER_ID, null, customListResourceLoaderCallback);

        // The owner id from the group's activity data is needed so that the contact query can
        // leave the owner out of the member list.
        GroupActivityParser gap = new GroupActivityParser(context);
        //Get Group Source Id of Group Id
        gap.loadGroupActivityBySourceId(getGroupSourceId(elementId));
        groupOwnerId = gap.getOwnerId();

        return rootView;
    }

    /**
     * Looks up the group row by _ID and returns its SOURCE_ID column, or 0 when no row matches.
     * The cursor is closed in both cases.
     */
    public long getGroupSourceId(long groupId) {
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, Group._ID + " =? ", new String[]{String.valueOf(groupId)}, null);

        long sourceId = 0;
        if (CursorUtils.hasValue(cursor)) {
            sourceId = cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID));
        }
        Log.d("Group sourceId", sourceId + "");
        CursorUtils.close(cursor);
        return sourceId;
    }

    /**
     * Part of ChangeInBackground: shows a progress dialog while background work runs, and
     * onTaskFinished dismisses it only if it is still showing.
     */
    @Override
    public void onTaskStarted() {
        dialog.setMessage("Adding Lists ...");
        dialog.show();
    }

    @Override
    public void onTaskFinished(Long result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * With a count of 12 the hint reads "Search 12 contacts". With 0, it reads "Search  all
     * contacts" (double spaces come from the separate appends).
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
     * A null or empty query restarts the contact loader with no arguments, listing all group
     * members. Other text is trimmed, stored and passed in a bundle. Whitespace-only text trims to
     * "", which onCreateLoader treats as no filter.
     */
    public void doSearch(String query_text) {
        Log.d("Group loader", "Calling do search:" + query_text);
        if (TextUtils.isEmpty(query_text)) {
            // reinitialize the loader
            resetAdapter(null);
        } else {
            query_text = query_text.trim();
            setSearch_query_tmp(query_text);
            Bundle bundle = new Bundle();
            bundle.putString("search_query", query_text);
            resetAdapter(bundle);
        }
    }

    public void resetAdapter(Bundle bundle) {
        Log.d("Group adapter", "Resetting adapter");
        // restartLoader drops any running contact load and builds a new one from the given bundle,
        // so the newest query always wins.
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, bundle, new GroupEditFragment.ContactListLoaderCallback());
    }

    /**
     * Adds a LIKE placeholder on the contact's fn column. The caller must append the matching
     * "%text%" argument after all other arguments, because the placeholder comes last in the
     * selection.
     */
    public String getSearchAddedinSelection(String selection, String text) {
        selection += " AND (" + "contact_contact" + ".fn LIKE ?)";
        Log.d("Selection Text", selection);
        return selection;
    }

    public GroupEditCursorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(GroupEditCursorAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Loads only the resourceid column of the group's rows. Its data is not read; its completion
     * only triggers the first contact search.
     */
    public class CustomListResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d("Group loader", "initiated");
            CursorLoader listResourceCursorLoader = null;
            String selectQuery = "group_id=?";

            listResourceCursorLoader = new CursorLoader(getActivity().getApplicationContext(), GroupResource.CONTENT_URI, new String[]{"resourceid"}, selectQuery,
                    new String[]{String.valueOf(elementId)}, null);
            return listResourceCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // On first load search_query_tmp is usually null, so doSearch falls back to the
            // unfiltered member list.
            doSearch(search_query_tmp);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

    /**
     * Builds the contact query for CONTACTS_LOADER_ID only; any other id yields a null loader.
     */
    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d("Group loader", "Contacts loading");
            Loader<Cursor> loader = null;
            ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();
            // Resource ids are queried synchronously here, so each restart sees the group's
            // current membership.
            if (id == CONTACTS_LOADER_ID) {
                // Loading the enclosed Resources
                Cursor enclosedItemCursor = GroupResource.query(getActivity()
                        .getApplicationContext(), GroupResource.CONTENT_URI,
                        null, "group_id=?",
                        new String[]{String.valueOf(elementId)}, null);
                if (CursorUtils.hasValue(enclosedItemCursor)) {
                    while (!enclosedItemCursor.isAfterLast()) {

                        enclosedResourceIdArrayList
                                .add(String.valueOf(enclosedItemCursor
                                        .getLong(enclosedItemCursor
                                                .getColumnIndex("resourceid"))));
                        enclosedItemCursor.moveToNext();
                    }
                }
                CursorUtils.close(enclosedItemCursor);
                String selection;

                StringBuilder builder = new StringBuilder();
                // Emits one placeholder per resource id. For ids 5, 7, 9 and owner 42 the
                // selection becomes "uid IN ( ? , ? , ? ) AND user_source_id != ?" with arguments
                // "5", "7", "9", "42".
                if (enclosedResourceIdArrayList.size() > 0) {
                    int J;
                    builder.append("uid").append(" IN ")
                            .append(" ( ");
                    for (J = 0; J < enclosedResourceIdArrayList.size(); J++) {
                        builder.append(" ? ");
                        if (J < (enclosedResourceIdArrayList.size() - 1)) {
                            builder.append(",");
                        }
                    }
                    builder.append(")");
                }
                selection = builder.toString();
                // One extra slot is reserved after the resource ids for the owner id, matching the
                // trailing != placeholder.
                String[] selectResourceArgs = new String[enclosedResourceIdArrayList
                        .size() + 1];


                int J;

                for (J = 0; J < enclosedResourceIdArrayList.size(); J++) {
                    selectResourceArgs[J] = enclosedResourceIdArrayList.get(J);
                }

                selectResourceArgs[enclosedResourceIdArrayList.size()] = String
                        .valueOf(groupOwnerId);

                selection += (" AND " + "user_source_id" + " != ?");

                // With no resource ids, the selection is replaced by an empty IN list with no
                // arguments, which also drops the owner clause and its argument, so the
                // placeholder and argument counts stay equal.
                if (enclosedResourceIdArrayList.size() == 0) {
                    selection = "uid" + " IN ( )";
                    selectResourceArgs = new String[0];
                }

                // A search "ann" appends " AND (contact_contact.fn LIKE ?)" and the argument
                // "%ann%" after the existing ones, keeping placeholder order aligned.
                if (args != null && !TextUtils.isEmpty(args.getString("search_query"))) {
                    String searchText = args.getString("search_query");
                    selection = getSearchAddedinSelection(selection, searchText);
                    String[] searchArgs = new String[selectResourceArgs.length + 1];
                    System.arraycopy(selectResourceArgs, 0, searchArgs, 0, selectResourceArgs.length);
                    searchArgs[selectResourceArgs.length] = "%" + searchText + "%";
                    selectResourceArgs = searchArgs;
                }

                // Sorted by fn, case-insensitively, ascending.
                loader = new CursorLoader(getActivity().getApplicationContext(),
                        Contact.CONTENT_URI, null, selection,
                        selectResourceArgs,
                        "fn" + " COLLATE NOCASE ASC ");
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // The hint reflects the number of matching rows. The cursor is moved to its first row
            // before the adapter takes it.
            if (CursorUtils.hasValue(data)) {
                int count = data.getCount();

                setSearchBoxHint(count);
                data.moveToFirst();
                adapter.swapCursor(data);
            } else {
                setSearchBoxHint(0);
                // An empty or null result is still swapped in, so the list clears instead of
                // keeping the previous rows.
                adapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the cursor the loader is about to invalidate, so the adapter holds no
            // reference to it.
            adapter.swapCursor(null);
            setSearchBoxHint(0);
        }
    }
}
