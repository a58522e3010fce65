/*
 * Lets the user pick contacts from a searchable list and either create a new group with them or,
 * when opened with from_edit, add them to the existing group given by listId. Each search change
 * restarts a CursorLoader whose callback swaps the result into ContactSelectionCursorAdapter.
 * Selection state lives in the adapter's mSelection_checkbox map, keyed by contact uid. The done
 * button checks the name and the selection, then AsyncMultipleCustomList inserts the rows in the
 * background and, back on the UI thread, either opens the new group's details or starts sharing
 * with the added members, and finally closes the activity.
 */
package com.pelroza.activities.group;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.adapters.general.ContactSelectionCursorAdapter;
import com.pelroza.backendtask.ShareWithNewMembers;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class Group_Add_New extends GoogleAnalyticsActivity implements SearchView.OnQueryTextListener {


    /**
     * Holds the contact cursor and the selection map that the click handler and addtolistaction
     * both use.
     */
    ContactSelectionCursorAdapter adapter;


    ListView contact_listview;


    public SearchView mSearchView;

    EditText etGroupName;
    Context context;
    /**
     * Rebuilt from the selection map's keys on every done press and handed to the insert task.
     */
    ArrayList<Long> uidList;


    /**
     * First visible row, saved to preferences in onPause.
     */
    int currentPosition = 0;

    /**
     * Used by resetAdapter to destroy and restart the loader, and matched in onCreateLoader to
     * build the contact query.
     */
    public final int CONTACTS_LOADER_ID = 1;

    public ContactSelectionCursorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ContactSelectionCursorAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the adapter's own map rather than a copy, so its keys always reflect the current
     * checkbox state.
     */
    public HashMap<Long, Long> getHmap_List() {
        return adapter.mSelection_checkbox;
    }

    /**
     * isedit picks between adding to an existing group and creating one; list_edit_id is that
     * group's id, 0 when the extra is absent.
     */
    boolean isedit = false;
    long list_edit_id = 0;

    public Set<String> foundListNames = new TreeSet<String>();
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_list_tag_add);

        context = getApplicationContext();


        contact_listview = (ListView) findViewById(R.id.contactListView);

        uidList = new ArrayList<Long>();

        // Starts with no cursor; rows appear once the loader started by doSearch delivers one.
        adapter = new ContactSelectionCursorAdapter(this.getApplicationContext(), null, 0);
        contact_listview.setAdapter(adapter);

        contact_listview.setFastScrollEnabled(true);
        contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listview = (ListView) parent;
                ContactSelectionCursorAdapter adapter = (ContactSelectionCursorAdapter) listview.getAdapter();

                // getItemAtPosition gives the adapter's cursor moved to the clicked row, so
                // Contact.fromCursor reads that contact.
                final Cursor c = (Cursor) parent.getItemAtPosition(position);

                Contact contact = Contact.fromCursor(c);
                ContactSelectionCursorAdapter.ViewHolder viewHolder = (ContactSelectionCursorAdapter.ViewHolder) view.getTag();

                // A row without a tagged holder gets one from the adapter's findView so the select
                // and deselect styling can still be applied.
                if (viewHolder == null)
                    viewHolder = Group_Add_New.this.adapter.findView(view);


                CheckBox cb = (CheckBox) view.findViewById(R.id.cb_people);
                // Only rows of view type 0 toggle: a uid already in the map is removed and
                // unchecked, otherwise it is stored as both key and value and checked.
                if (adapter.getItemViewType(position) == 0) {
                    if (Group_Add_New.this.adapter.mSelection_checkbox.containsKey(contact.getUid())) {

                        Group_Add_New.this.adapter.mSelection_checkbox.remove(contact.getUid());
                        ContactSelectionCursorAdapter.deselect(parent.getContext(), viewHolder);

                        cb.setChecked(false);

                    } else {

                        Group_Add_New.this.adapter.mSelection_checkbox.put(contact.getUid(), contact.getUid());
                        ContactSelectionCursorAdapter.markSelected(parent.getContext(), viewHolder);
                        cb.setChecked(true);


                    }

                    if (Group_Add_New.this.adapter.mSelection_checkbox.size() == 0) {




                    }


                }


            }
        });


        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        ImageView done = (ImageView) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addtolistaction();
            }
        });


        mSearchView = (SearchView) findViewById(R.id.searchView2);
        mSearchView.setVisibility(View.VISIBLE);
        set_cursor_color_to_text_color();

        mSearchView.setOnQueryTextListener(this);


        etGroupName = (EditText) findViewById(R.id.listname);
        // listId falls back to 0 and from_edit to false, so a plain launch means create mode.
        list_edit_id = getIntent().getLongExtra("listId", 0);
        isedit = getIntent().getBooleanExtra("from_edit", false);
        TextView tvAction = (TextView) findViewById(R.id.tv_action);

        // In edit mode the name field is hidden, but addtolistaction still requires it to be
        // non-empty, so edit callers need a name in custom_list_data for the save to go ahead.
        if (isedit) {
            tvAction.setText("Add Contact To Group ");
            etGroupName.setVisibility(View.GONE);
        } else {
            tvAction.setText("Create Group ");
        }

        ArrayList<String> tmp_list = getIntent().getStringArrayListExtra("custom_list_data");
        String name = "";

        // A missing extra or an empty list throws here and is caught, leaving the name empty.
        try {
            name = tmp_list.get(0);
        } catch (Exception e) {
        }

        etGroupName.setText(name);

        etGroupName.setHint("Name of the Group");


        // An empty query loads every contact with a user_source_id above 0.
        doSearch("");


    }

    public void addtolistaction() {


        // Cleared first so uids deselected since the last press are not sent.
        uidList.clear();
        for (long uid : getHmap_List().keySet())
            uidList.add(uid);
        String listNameCheck = null;
        try {
            listNameCheck = etGroupName.getText().toString().trim();
        } catch (Exception e) {
        }


        // The name is checked before the selection, and after trim() a name of only spaces counts
        // as empty.
        if (listNameCheck == null || listNameCheck.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter a valid Group Name", Toast.LENGTH_SHORT).show();

        } else if (uidList.size() > 0) {

            // The set holds just the trimmed name, so doInBackground's loop creates exactly one
            // group.
            TreeSet<String> foundListNames = new TreeSet<String>();
            foundListNames.add(listNameCheck);
            AsyncMultipleCustomList asyncMultiList = new AsyncMultipleCustomList(uidList, foundListNames);
            asyncMultiList.execute();

        } else {
            Toast.makeText(getApplicationContext(), "No contact selected", Toast.LENGTH_SHORT).show();

        }



    }


    private class AsyncMultipleCustomList extends

            AsyncTask<Void, Void, String> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute; its message depends on isedit.
         */
        private final ProgressDialog dialog = new ProgressDialog(

                Group_Add_New.this);

        ArrayList<Long> conId;
        Set<String> listStrings;

        public AsyncMultipleCustomList(ArrayList<Long> cid,
                                       Set<String> listStr) {

            conId = cid;
            listStrings = listStr;

        }

        /**
         * insertedGroupId is the last id from Group.insertGroup; insertedResouceIds collects
         * contact uids whose insert returned above -1 in edit mode.
         */
        long insertedGroupId = 0;
        ArrayList<Long> insertedResouceIds = new ArrayList<Long>();

        public void startNewGroupActivity() {


            // Opens GroupDetails with element_id set to the group just created.
            Intent i = new Intent(context,

                    GroupDetails.class);
            i.putExtra("element_id", insertedGroupId);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.i("onPostExecute",

                    "Database task done ");

            try {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Edit mode shares the group with only the members actually inserted; create mode
                // opens the new group instead.
                if (isedit) {


                    Log.d(this.getClass().getSimpleName(), "Share with memberscount : " + insertedResouceIds.size());
                    //Sharee with new members
                    ShareWithNewMembers swm = new ShareWithNewMembers(context, list_edit_id, insertedResouceIds);
                    swm.startSharing();
                } else
                    startNewGroupActivity();
            } catch (Exception e) {
            }

            // Placed after the try block so the activity closes even if sharing or navigation
            // throws.
            finish();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (!isedit) {
                dialog.setMessage("Adding Group ...");
            } else
                dialog.setMessage("Adding To Group ...");
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            if (!isedit) {

                Log.d("Group resResult:", "Preparing to create group");
                for (String listName : listStrings) {
                    // The name is stored lower-cased, so "Team A" becomes "team a"; members are
                    // inserted only when the returned id is above -1.
                    long listid = Group.insertGroup(getApplicationContext(),
                            listName.toLowerCase());
                    insertedGroupId = listid;

                    Log.d("Group resResult:", " " + listid);
                    if (listid > -1) {

                        for (Long rid : conId) {
                            long result = GroupResource.insertGroupResource(getApplicationContext(),
                                    listid, rid, false);

                            Log.d("Group createResult:",
                                    " " + result);
                        }

                    }

                }
            } else {

                // Each selected uid is inserted into the existing group, and only inserts
                // returning above -1 are kept for sharing.
                for (Long rid : conId) {
                    long result = GroupResource.insertGroupResource(getApplicationContext(),
                            list_edit_id, rid, false);
                    if (result > -1) {
                        insertedResouceIds.add(rid);
                    }

                    Log.d("group result", " " + result);

                }
                if (insertedResouceIds.size() > 0) {
                }
            }

            // onPostExecute does not branch on this value.
            return "result";
        }

    }

    public void set_cursor_color_to_text_color() {

        int fieldId = this.mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchTextView = (EditText) this.mSearchView
                .findViewById(R.id.search_src_text);

        // reset the cursor drawable so the cursor takes the text color
        try {
            // Any failure of this reflective access is caught, and the search box keeps its
            // default cursor.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchTextView, 0);
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and text change both reload the list; returning false leaves the SearchView's
        // default handling in place.
        doSearch(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        doSearch(newText);
        return false;
    }

    String searchText = "";

    /**
     * Marks the flow as "Search" through FlowSettings before reloading.
     */
    public void doSearch(String query) {
        FlowSettings.setFLOW("Search");

        String query_text = "";
        try {
            // A null query throws on trim and is caught, so it is treated as an empty search.
            query_text = query.trim();
        } catch (Exception e) {
        }

        // searchText must be updated before resetAdapter, because onCreateLoader compares the
        // loader's args with it.
        searchText = query_text;
        resetAdapter();
    }


    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;

            // The args carry the text from when the loader was restarted; if searchText has
            // changed since, no loader is built and null is returned.
            String query_text = args.getString("query_text", "");

            if (searchText.equals(query_text)) {
                switch (id) {
                    case CONTACTS_LOADER_ID:
                        CursorLoader contactListCursorLoader = null;
                        // The selection closes a parenthesis and appends GROUP BY, which gives one
                        // row per user_source_id and keeps only ids above 0.
                        String Searchstring = "user_source_id >? ) GROUP BY (user_source_id";
                        String[] striganswer = new String[]{"0"};


                        if (searchText != null && searchText.length() > 0) {
                            Searchstring = "fn LIKE ? AND user_source_id >? ) GROUP BY (user_source_id";
                            // Wraps the text in % so it matches anywhere in fn; "ann" matches
                            // "Joanna".
                            striganswer = new String[]{"%" + searchText + "%", "0"};
                        }


                        contactListCursorLoader = new CursorLoader(getApplicationContext(), Contact.CONTENT_URI, null, Searchstring, striganswer,
                                "fn COLLATE NOCASE ASC ");

                        loader = contactListCursorLoader;
                        break;
                }
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Guards the case where onCreateLoader returned null for an outdated query.
            if (loader == null) return;
            if (CursorUtils.hasValue(data)) {

                // Both branches swap in the delivered cursor and rebuild the section indexer, so
                // an empty result also replaces the old list.
                getAdapter().swapCursor(data);
                getAdapter().initiateSectionIndexer(true);

            } else {
                getAdapter().swapCursor(data);
                getAdapter().initiateSectionIndexer(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader == null) return;
            // Drops the adapter's reference to the loader's cursor once the loader resets.
            adapter.swapCursor(null);

        }

    }

    public String getRootEntity() {
        return "Contact";
    }
    public void resetAdapter() {

        Bundle args = new Bundle();
        args.putString("query_text", searchText);
        // Destroying before restarting makes each search build a new loader with the current args
        // and a new callback.
        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, args,
                new ContactListLoaderCallback());


    }


    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible position under "post" in the "temp" preferences.
        currentPosition = contact_listview.getFirstVisiblePosition();
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("temp", getApplicationContext().MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("post", currentPosition);
        editor.commit();

    }

    /**
     * Reads the saved "post" position and scrolls the list there; any failure of setSelection is
     * printed and ignored.
     */
    public void keepSameSateOnContactList() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("temp", getApplicationContext().MODE_PRIVATE);

        if (sp != null && sp.contains("post")) {
            int pos = sp.getInt("post", 0);
            sp.getAll().clear();
            try {
                contact_listview.setSelection(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
