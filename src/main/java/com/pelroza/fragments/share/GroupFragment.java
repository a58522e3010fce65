/*
 * Shows the groups that are not marked deleted, sorted by name without regard to case, with a
 * search box that narrows the list to names starting with the typed text. onCreateView fills the
 * adapter once from a direct query, starts a loader on the group resource table, and launches a
 * background group push task. Each change in the search box, and each finished load of the
 * resource loader, goes through setCursorAdapter, which restarts the list loader with the search
 * text in a Bundle. That loader's callback swaps its cursor into the shared adapter field. The
 * inner callbacks read context, et_search and adapter, so they depend on onCreateView having set
 * them first.
 */
package com.pelroza.fragments.share;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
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
import com.pelroza.activities.group.GroupPushTask;
import com.pelroza.adapters.share.GroupListCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.yello.R;

import java.util.ArrayList;

public class GroupFragment extends GoogleAnalyticsFragment
{

    private ArrayList<Long> longtapids;
    ListView group_listview;
    TextView group_status;
    Context context;
    GroupListCursorAdapter adapter;
    EditText et_search;
    FloatingActionButton fab_group_share;
    /**
     * Both loaders share one LoaderManager, so their IDs (405 and 400) must differ or restarting
     * one would replace the other.
     */
    public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 405;
    public final int LIST_LOADER_ID = 400;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_share_group_preface_longtap, container, false);
        // The application context is kept in a field and reused by both loader callbacks and the
        // push task.
        context=getActivity().getApplicationContext();
        group_listview=(ListView)view.findViewById(R.id.group_ListView);
        group_status=(TextView)view.findViewById(R.id.textView_group_status);
        et_search=(EditText) view.findViewById(R.id.search_view);
        Typeface font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
        et_search.setTypeface(font_roboto_regular);
        fab_group_share=(FloatingActionButton) view.findViewById(R.id.fab_share_group);
        String sortOrderContact=Group.NAME+ " COLLATE NOCASE ASC " ;
        // Keeps rows whose DELETED value is anything but 1, while the list loader later selects
        // DELETED = 0, so the two queries can differ for other values.
        String selectionContact = SyncableModel.DELETED+ "!=?";
        String selectArgsContact[] = { String.valueOf(1) };
        Cursor group_cursor = Group.query(context,
                Group.CONTENT_URI,
                null,
                selectionContact,
                selectArgsContact,
                sortOrderContact);
        // If the query returns null, getCount throws and the adapter is built with no cursor, so
        // the list stays empty until the list loader delivers.
        try{
            Log.d("Group Found Result: ",group_cursor.getCount()+"");
            adapter=new GroupListCursorAdapter(context, group_cursor, 0);
        }catch (Exception e) {
            adapter=new GroupListCursorAdapter(context, null, 0);
        }
        group_listview.setAdapter(adapter);

        longtapids=new ArrayList<Long>();
        getActivity().getIntent();
        for (long  tid:longtapids)
        {
        }

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The untrimmed text is passed on each keystroke; an empty string makes the loader
                // select every non-deleted group.
                setCursorAdapter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        group_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {
            }
        });
        fab_group_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // restartLoader builds a fresh resource loader each time the view is created; its only
        // effect on the screen is to reload the group list when it finishes.
        getLoaderManager().restartLoader(CUSTOM_LIST_RESOURCE_LOADER_ID, null, new CustomListResourceLoaderCallback());
        syncGroup();

        return view;

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }



    /**
     * The group resource cursor itself is never shown; each load of it serves as a signal to rerun
     * the filtered group query.
     */
    public class CustomListResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            CursorLoader cursorLoader = new CursorLoader(context, GroupResource.CONTENT_URI, null, null, null, null);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            String search_text = et_search.getText().toString();
            // Trimming happens only on non-empty text, so "  ab " becomes "ab" and matches names
            // starting with "ab".
            if (search_text != null && search_text.length() > 0)
            {
                search_text = search_text.trim();
            }
            setCursorAdapter(search_text);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    }

    public void syncGroup(){
        GroupPushTask groupPushAask=new GroupPushTask(context);
        // The task is created in create mode and started on THREAD_POOL_EXECUTOR with a null
        // parameter array.
        groupPushAask.setCreate(true);
        groupPushAask.executeOnExecutor(GroupPushTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Passes the text under the key "search_text", which
     * CustomListCursorLoaderCallback.onCreateLoader reads back; restarting replaces any earlier
     * loader under LIST_LOADER_ID, so only the latest search's results reach the adapter.
     */
    public void setCursorAdapter(String search_text){

        Bundle searchData = new Bundle();
        searchData.putString("search_text", search_text);
        try{
            Log.d("Loader init", "Loader initiating");
            getLoaderManager().restartLoader(LIST_LOADER_ID, searchData, new CustomListCursorLoaderCallback());
        }catch (Exception e)
        {
            // Failures while restarting the loader are ignored.
        }

    }

    public class CustomListCursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            CursorLoader  itemsCursorLoader = null;
            String search_text = null;
            // Null or empty text leaves search_text null, which picks the unfiltered branch below.
            if(args != null && !TextUtils.isEmpty(args.getString("search_text"))) search_text = args.getString("search_text");

            //Code for custom selection
            String contactSel = null;
            String contactSelArgs[]=null;
            String selectCriteria=Group.NAME+ " LIKE ? AND "+ Group.DELETED+ "=?";
            // For "ab" the query becomes NAME LIKE 'ab%' AND DELETED = '0', a prefix match; these
            // args are built even for a null search but used only in the search branch.
            String group_filter[] ={search_text+"%" , "0"};

            if(!TextUtils.isEmpty(search_text))
            {
                //Case when Search Criteria provided.
                itemsCursorLoader = new CursorLoader(context, Group.CONTENT_URI, null, selectCriteria, group_filter,Group.NAME+ " COLLATE NOCASE ASC ");
            }
            else {
                //Case when no search text is provided.
                contactSel = Group.DELETED+ "=?";
                contactSelArgs= new String[] { "0" };

                itemsCursorLoader = new CursorLoader(context, Group.CONTENT_URI, null, contactSel, contactSelArgs, Group.NAME+ " COLLATE NOCASE ASC ");
            }

            return itemsCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter is created here only if onCreateView has not already made one;
            // swapCursor then installs the cursor without closing the old one, which stays the
            // loader's to close.
            if (adapter == null)
            {
                adapter = new GroupListCursorAdapter(context, data, 0);
            }
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is
            // about to close.
            if(adapter != null) {
                adapter.swapCursor(null);
            }
        }
    }
}
