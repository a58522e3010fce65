/*
 * Shows the non-deleted groups in a list in selection mode, sorted by name ignoring case, and
 * refilters the list as the user types in the search box. The first list comes from a direct query
 * in onCreateView. Each text change then goes through setCursorAdapter, which replaces the list
 * loader so that CustomListCursorLoaderCallback builds a filtered CursorLoader and swaps its
 * cursor into the same adapter. Callers read the chosen group ids with getSelectedIds and expand
 * group ids into resource ids with getSelectedUserIds; both read the adapter, so they need
 * onCreateView to have run first.
 */
package com.pelroza.fragments.general;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.adapters.share.GroupListCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.HashSet;

public class GroupSelectionFragment extends GoogleAnalyticsFragment {

    ListView group_listview;
    TextView group_status;
    GroupListCursorAdapter adapter;
    FloatingActionButton fab_group_share;
    EditText et_search;
    /**
     * Loader id used by every destroyLoader and initLoader call in setCursorAdapter, so each
     * search replaces the one list loader.
     */
    public final int LIST_LOADER_ID = 400;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_group_preface_longtap, container, false);
        group_listview = (ListView) view.findViewById(R.id.group_ListView);
        group_status = (TextView) view.findViewById(R.id.textView_group_status);
        et_search=(EditText)view.findViewById(R.id.search_view);
        fab_group_share=(FloatingActionButton)view.findViewById(R.id.fab_share_group);
        // The first fill runs synchronously here and keeps rows whose deleted flag is anything but
        // 1, while the loader path later keeps only rows whose flag equals 0.
        String orderBy = Group.NAME + " COLLATE NOCASE ASC ";

        String Selection = SyncableModel.DELETED + "!=?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor group_cursor = Group.query(getActivity().getApplicationContext(),
                Group.CONTENT_URI, null, Selection,
                selectionArgs, orderBy);
        try {
            // When the query returns no rows, the adapter is still created with a null cursor, so
            // later loader results always have an adapter to swap into.
            if (CursorUtils.hasValue(group_cursor) && group_cursor.getCount() > 0) {
                group_cursor.moveToFirst();
                Log.d("Group Found Result: ", "" + group_cursor.getCount());
                adapter = new GroupListCursorAdapter(getActivity().getApplicationContext(), group_cursor, 0);
                adapter.setIsSelectionMode(true);
                group_listview.setAdapter(adapter);
            } else {
                adapter = new GroupListCursorAdapter(getActivity().getApplicationContext(), null, 0);
                adapter.setIsSelectionMode(true);
                group_listview.setAdapter(adapter);
                Log.d("Group Found Result: ", "No groups found");
            }
        } catch (Exception e) {
            // If the query step throws, an adapter that already exists is only refreshed, and one
            // created here is not attached to the list view.
            if (adapter != null) {
                if (adapter.getCursor() != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter = new GroupListCursorAdapter(getActivity().getApplicationContext(), null, 0);
            }
        }

        (et_search).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCursorAdapter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        group_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });

        fab_group_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    public HashSet<Long> getSelectedIds() {
        return  adapter.getmSelection();
    }

    /**
     * For each group id, this queries the group-resource table for its resourceid column and adds
     * every value to the set from the adapter's getmSelection. The result therefore mixes the
     * current selection with the resource ids found. The previous group's cursor is closed before
     * the next query and the last one after the loop. Groups with no rows add nothing.
     */
    public HashSet<Long> getSelectedUserIds(Context context, HashSet<Long> group_ids) {
        Cursor cursor = null;
        HashSet<Long> user_ids = adapter.getmSelection();
        for (Long id : group_ids) {
            long group_id=id.longValue();
            CursorUtils.close(cursor);
            cursor = context.getContentResolver().query(
                    GroupResource.CONTENT_URI, new String[]{"resourceid"}, "group_id =? ",
                    new String[]{String.valueOf(group_id)}, null);
            if (CursorUtils.hasValue(cursor)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    user_ids.add(cursor.getLong(0));
                }
            }
        }
        if (cursor != null) {
            CursorUtils.close(cursor);
        }
        return user_ids;
    }

    public class CustomListCursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String searchText = null;
            CursorLoader cursorLoader;
            // An absent bundle or empty text falls to the unfiltered branch. A text such as "Fa"
            // becomes the pattern "Fa%", so only names starting with it match, and rows whose
            // deleted flag is not 0 are still excluded.
            if (args != null && !TextUtils.isEmpty(args.getString("search_text"))) {
                searchText = args.getString("search_text");
            }
            if (!TextUtils.isEmpty(searchText)) {
                cursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                        Group.CONTENT_URI, null, Group.NAME+" LIKE ? AND "+Group.DELETED+"=?",
                        new String[] { searchText + "%",String.valueOf(0) }, Group.NAME + " COLLATE NOCASE ASC ");
            } else {
                cursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                        Group.CONTENT_URI, null, Group.DELETED+"=?", new String[]{String.valueOf(0)}, Group.NAME + " COLLATE NOCASE ASC ");
            }
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if(adapter!=null){
                adapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset, the adapter drops its cursor so the list stops reading one the loader is
            // about to release.
            if(adapter!=null){
                adapter.swapCursor(null);
            }
        }
    }

    /**
     * The AsyncTask does no background work; its only effect is to run the loader swap in
     * onPostExecute on the main thread after the current text-change callback returns. The old
     * loader is destroyed first because initLoader reuses an existing loader with the same id and
     * would ignore the new search bundle. Exceptions from either call are dropped silently.
     */
    public void setCursorAdapter(String searchText) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Bundle bundle = new Bundle();
                bundle.putString("search_text", searchText);
                try {
                    getLoaderManager().destroyLoader(LIST_LOADER_ID);
                } catch (Exception e) {
                }
                try {
                    getLoaderManager().initLoader(LIST_LOADER_ID, bundle, new CustomListCursorLoaderCallback());
                } catch (Exception e) {
                }
            }
        };
        task.execute();

    }



}
