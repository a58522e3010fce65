/*
 * Lists the contacts whose user_source_id is above 0 in read-only form, one row per source id,
 * sorted by fn with case ignored. The view starts with an adapter that has no cursor and with both
 * the list and the status text hidden. A CursorLoader under id 102 runs the query, and
 * UserLoaderCallback swaps the result into the adapter and picks which view to show. Tapping a row
 * opens the contact detail screen for that contact in user mode. The share button is hidden.
 */
package com.pelroza.fragments.user_group;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.adapters.drawer.user_group.UserCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Only View People
 */
public class UserOnlyViewFragment extends GoogleAnalyticsFragment {
    TextView people_status;
    ListView share_user_list = null;
    CursorAdapter adapter;
    Cursor cursor;
    final int USER_LOADER_ID = 1;
    AbsListView.MultiChoiceModeListener modeListener;
    ActionMode mActionMode;
    MenuInflater menuInflater;
    ArrayList<Long> longtapidList;
    public boolean mActionModeIsActive = false;

    public AbsListView.MultiChoiceModeListener getModeListener() {
        return modeListener;
    }

    public void setModeListener(AbsListView.MultiChoiceModeListener modeListener) {
        this.modeListener = modeListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_share_people_main, container, false);
        people_status = (TextView) view.findViewById(R.id.textView_people_status);
        share_user_list = (ListView) view.findViewById(R.id.userListView);
        // Both views stay hidden until onLoadFinished decides which one to show, so neither the
        // empty-state text nor an empty list appears before data arrives.
        people_status.setVisibility(View.GONE);
        share_user_list.setVisibility(View.GONE);
        adapter = new UserCursorAdapter(getActivity().getApplicationContext(), null, 0);
        share_user_list.setAdapter(adapter);

        // Destroying and then restarting loader 102 discards any loader kept from an earlier view
        // and binds the callback created for this view, so each new view triggers a fresh query.
        getLoaderManager().destroyLoader(102);
        getLoaderManager().restartLoader(102, null, new UserLoaderCallback());

        share_user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor moved to the tapped row, which
                // Contact.fromCursor reads. Rows whose contact id is 0 or less do nothing when
                // tapped.
                Cursor contactCursor = (Cursor) parent.getItemAtPosition(position);
                Contact userContactItem = Contact.fromCursor(contactCursor);
                if (userContactItem.getId() > 0) {
                    Intent intent = new Intent(getActivity(), ContactDetailsFragmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("uid", userContactItem.getId());
                    intent.putExtra("CONTACT_WHEN_USER", true);
                    // The flow is set globally before the detail screen starts, so the value is
                    // already in place when that screen runs.
                    FlowSettings.setFLOW(FlowSettings.UserListFlow);
                    startActivity(intent);
                }
            }
        });

        FloatingActionButton fab_share = (FloatingActionButton) view.findViewById(R.id.fab_share);
        fab_share.setVisibility(View.GONE);

        return view;
    }


    Set<String> foundTagNames = new TreeSet<String>();
    public Set<String> foundListNames = new TreeSet<String>();


    public class UserLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String sortOrder = "fn COLLATE NOCASE ASC ";
            // The selection carries a GROUP BY inside its unbalanced parentheses. It forms valid
            // SQL only when the selection is wrapped in parentheses as the query is built: WHERE
            // (user_source_id > ?) GROUP BY (user_source_id). Each source id then appears once.
            CursorLoader contactCursorLoader = new CursorLoader(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, "user_source_id > ? ) GROUP BY (user_source_id", new String[]{"0"}, sortOrder);
            return contactCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor returns the old cursor without closing it, because the loader owns and
            // closes its cursors. A null or empty result shows the status text instead of the
            // list.
            adapter.swapCursor(data);
            if (!CursorUtils.hasValue(data)) {
                people_status.setVisibility(View.VISIBLE);
                share_user_list.setVisibility(View.GONE);
            } else {
                people_status.setVisibility(View.GONE);
                share_user_list.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor stops the adapter from reading one the loader is about to close.
            adapter.swapCursor(null);
        }

    }
}
