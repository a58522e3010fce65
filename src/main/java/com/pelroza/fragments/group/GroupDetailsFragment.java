/*
 * Lists the contacts in one group, taken from the intent's element_id, and filters them by name as
 * the user types. onCreateView builds an empty adapter and restarts the group-resource loader.
 * When that load finishes, it calls doSearch with the stored query, which restarts the contacts
 * loader through resetAdapter. The contacts loader turns the group's resource ids into a uid IN
 * list with an optional name filter, and its result replaces the adapter cursor and sets the hint
 * to the contact count.
 */
package com.pelroza.fragments.group;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import com.pelroza.adapters.customlist.CustomListDetailsCursorAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class GroupDetailsFragment extends GoogleAnalyticsFragment {

    Context context;
    private LruCache<String, Bitmap> mMemoryCache;
    private CustomListDetailsCursorAdapter adapter;
    public ListView mainListView;
    /**
     * Holds the last non-empty trimmed search text; doSearch sets it and the group-resource
     * callback replays it. It starts as null, which doSearch treats as no search.
     */
    public String search_query_tmp;
    public String getSearch_query_tmp() {
        return search_query_tmp;
    }
    public void setSearch_query_tmp(String search_query_tmp) {
        this.search_query_tmp = search_query_tmp;
    }
    public MenuInflater menuInflater;
    public int invisible_contact_insert_token = 0;
    SQLiteDatabase db;
    AsyncQueryHandler invisible_contact_handler;
    View rootView;
    /**
     * Id of the group whose members are shown. It is 0 when the intent carries no element_id, and
     * the queries then look for group_id 0.
     */
    long elementId = 0;
    public boolean isSelectionModeActive = false;
    LinearLayout llay_hide;
    public Activity mActivity;
    String[] listValuesFromDB;
    ArrayList<Long> longtapidList;
    Set<String> foundTagNames = new TreeSet<>();
    public Set<String> foundListNames = new TreeSet<>();
    StringBuilder share_offline_text = new StringBuilder();
    ImageView share_global,filter_local_search,searchCloseBtn;
    FloatingActionButton floatbt_dialpad;
    EditText searchEditText;
    private static final String LIST_STATE = "listState";
    private Parcelable mListState = null;
    private int currentPosition;
    /**
     * The group-resource loader only triggers a reload, while ContactListLoaderCallback builds a
     * loader only for CONTACTS_LOADER_ID and returns null for any other id.
     */
    int GROUP_RESOURCE_LOADER_ID = 405, CONTACTS_LOADER_ID = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        elementId = getActivity().getIntent().getLongExtra("element_id", 0l);
        mMemoryCache = BigBangFactory.getInstance(getActivity().getApplicationContext()).getLru();
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_group_details_list, container, false);
        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();
        share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
        mainListView = (ListView) rootView.findViewById(R.id.mainListView);
        menuInflater = getActivity().getMenuInflater();
        adapter = new CustomListDetailsCursorAdapter(context, null, 0);
        adapter.setAllAreUsersAutomatically(true);
        adapter.setMainFragment(this);
        adapter.setMenuInflater(menuInflater);
        mainListView.setAdapter(adapter);
        llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);
        longtapidList = new ArrayList<>();
        // Copies the adapter's selected ids as they are at this moment; the list does not follow
        // later selections.
        longtapidList.addAll(adapter.selectedIds.values());

        //Searchbox with clear and open filter menu
        searchEditText = (EditText) rootView.findViewById(R.id.search_view);
        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
        filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);
        searchCloseBtn.setVisibility(View.GONE);

        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Returning false lets the EditText still handle the touch itself, so cursor placement and
        // the keyboard behave as usual after focus is forced.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchEditText.requestFocus();
                searchEditText.requestFocusFromTouch();
                searchEditText.setCursorVisible(true);
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Appending "" turns the CharSequence into a String; an empty box reaches doSearch
                // as "" and reloads with no filter.
                doSearch(s + "");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mainListView.setFastScrollEnabled(true);
        CustomListResourceLoaderCallback customListResourceLoaderCallback = new CustomListResourceLoaderCallback();
        // restartLoader, unlike initLoader, discards any loader kept for this id, so each new view
        // reloads the group's resources and then the contacts.
        getLoaderManager().restartLoader(GROUP_RESOURCE_LOADER_ID, null, customListResourceLoaderCallback);
        return rootView;
    }
    public class CustomListResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d("Group loader", "initiated"
            );
            String[] projection = new String[]{"resourceid"};
            String selectQuery = "group_id" +
                    "=?";
            String[] selectArgs = {String.valueOf(elementId)};
            CursorLoader listResourceCursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                    GroupResource.CONTENT_URI, projection, selectQuery, selectArgs, null);
            return listResourceCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cursor from this loader is not read; finishing the load only starts a contacts
            // reload with the stored query.
            doSearch(search_query_tmp);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader contactListCursorLoader = null;
            ArrayList<String> enclosedResourceIdArrayList = new ArrayList<>();
            if (id == CONTACTS_LOADER_ID) {
                // The group's resource ids are read synchronously inside onCreateLoader rather
                // than through a loader.
                Cursor enclosedItemCursor = GroupResource.query(getActivity().getApplicationContext(),
                        GroupResource.CONTENT_URI, new String[]{"resourceid"}, "group_id=?",
                        new String[]{String.valueOf(elementId)}, null);
                if (CursorUtils.hasValue(enclosedItemCursor)) {
                    for (; !enclosedItemCursor.isAfterLast(); enclosedItemCursor.moveToNext()) {
                        enclosedResourceIdArrayList.add(String.valueOf(enclosedItemCursor.getLong(1)));
                    }
                }
                CursorUtils.close(enclosedItemCursor);

                // One placeholder is added per id: with three ids the selection reads "uid IN  (
                // ? , ? , ? )", and the ids fill the arguments in the same order.
                StringBuilder sb = new StringBuilder();
                if (enclosedResourceIdArrayList.size() > 0) {
                    sb.append("uid").append(" IN ").append(" ( ");
                    for (int i = 0; i < enclosedResourceIdArrayList.size(); i++) {
                        sb.append(" ? ");
                        if (i < enclosedResourceIdArrayList.size() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                }
                String selection = sb.toString();
                String[] selectResourceArgs = new String[enclosedResourceIdArrayList.size()];
                // With a search, the name filter is appended and one extra argument is reserved at
                // the end. For ids 7 and 9 and the text "ann", the arguments become {"7", "9",
                // "%ann%"}, matching names that contain ann anywhere.
                if (args != null && args.getString("search_query", "").length() > 0) {
                    Log.d("Search Text", args.getString("search_query", "No text"));
                    String substitute = "%" + args.getString("search_query", "") + "%";
                    selection = getSearchAddedinSelection(selection, substitute);
                    selectResourceArgs = new String[enclosedResourceIdArrayList.size() + 1];
                    selectResourceArgs[enclosedResourceIdArrayList.size()] = substitute;
                }
                for (int i = 0; i < enclosedResourceIdArrayList.size(); i++) {
                    selectResourceArgs[i] = enclosedResourceIdArrayList.get(i);
                }
                // A group with no resources gets an empty IN list and no arguments, replacing any
                // search filter, so SQLite matches no row.
                if (enclosedResourceIdArrayList.size() == 0) {
                    selection = "uid" + " IN ( )";
                    selectResourceArgs = new String[]{};
                }
                contactListCursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                        Contact.CONTENT_URI, null, selection,
                        selectResourceArgs, "fn" + " COLLATE NOCASE ASC ");
            }
            return contactListCursorLoader;
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The hint shows the row count of the delivered cursor, and an empty or missing cursor
            // shows the generic hint instead; the adapter takes the cursor either way.
            if (CursorUtils.hasValue(data)) {
                int contactCount = data.getCount();
                setSearchBoxHint(contactCount);
                data.moveToFirst();
                adapter.swapCursor(data);
            } else {
                setSearchBoxHint(0);
                adapter.swapCursor(data);
            }
        }
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset, the adapter releases the cursor the loader is about to close, and the hint
            // returns to the generic text.
            adapter.swapCursor(null);
            setSearchBoxHint(0);
        }
    }
    /**
     * For 12 the hint reads "Search 12 contacts"; for 0 or less it falls back to the generic text
     * with no count.
     */
    private void setSearchBoxHint(int num) {
        StringBuilder searchStingBuilder = new StringBuilder();
        if (num > 0) {
            searchStingBuilder.append("Search ");
            searchStingBuilder.append(String.valueOf(num));
            searchStingBuilder.append(" contacts");
            searchEditText.setHint(searchStingBuilder.toString());
        } else {
            searchStingBuilder.append("Search ");
            searchStingBuilder.append(" all ");
            searchStingBuilder.append(" contacts");
            searchEditText.setHint(searchStingBuilder.toString());
        }
    }
    /**
     * Empty or null text restarts the contacts loader with no bundle and leaves search_query_tmp
     * as it was. Other text is trimmed, stored, and passed under "search_query".
     */
    public void doSearch(String s) {
        if (TextUtils.isEmpty(s))//If no text present
        {
            resetAdapter(null);
        } else {
            final String text = s.trim();
            setSearch_query_tmp(text);
            Bundle bundle = new Bundle();
            bundle.putString("search_query", text);
            resetAdapter(bundle);
        }
    }

    public void resetAdapter(Bundle bundle) {
        try {
            // restartLoader is used so the new bundle takes effect; any failure is only logged.
            getLoaderManager().restartLoader(CONTACTS_LOADER_ID, bundle, new ContactListLoaderCallback());
        } catch (Exception e) {
            Log.d("Group adapter", "Failed to reset adapter" + e.toString());
        }
    }

    /**
     * Appends the name filter to a selection that already holds the uid IN list. searchText is not
     * read here, because the caller adds the pattern as the last selection argument.
     */
    public String getSearchAddedinSelection(String selection, String searchText) {
        selection = selection + " AND (contact_contact.fn LIKE ?)";
        Log.d("Selection Text", selection);
        return selection;
    }
    /**
     * Builds join clause text joining contacts with emails and phones, then adds the given
     * selection and a condition matching the text in name, email data or phone value, with the
     * text placed directly into the SQL.
     */
    public String getSearchAddedinSelectionArgs(String[] selection, String searchText) {
        // Double single quotes so the text stays inside the SQL string literals
        String escapedText = searchText == null ? null : searchText.replace("'", "''");
        String result = "INNER JOIN contact_email ON contact_contact.uid=contact_email.resourceid INNER JOIN contact_tel " + selection + " AND ( contact_contact.fn LIKE '%"+escapedText+"%'" +" OR contact_email.data LIKE '%"+escapedText+"%' OR contact_tel.value LIKE '%"+escapedText+"%')";
        Log.d("Selection Text", result);
        return result;
    }


}
