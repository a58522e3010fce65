/*
 * Shows the user's non-deleted custom lists in a searchable list view fed by a cursor loader, and
 * lets the user share, delete or create lists. Each change to the search box restarts the list
 * loader with the text as a name-prefix filter. A second loader, on the list-resource URI, re-runs
 * that query with the current search text every time it delivers a cursor. Share and delete act on
 * the ids the adapter reports as selected, sending them to a share activity or a background delete
 * task. The add button opens a dialog that merges a typed name with names picked in a popup list
 * and passes them to the add-new screen.
 */
package com.pelroza.fragments.customlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.pelroza.activities.customlist.CustomList_Add_New;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.interfaces.ChangeInBackground;
import com.pelroza.activities.tutorial.pref.OverlayDataList;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.customlist.CustomListAdpaterLongtap;
import com.pelroza.adapters.customlist.CustomListCursorAdapter;
import com.pelroza.asynctasks.contact.BackgroundDeleteTask;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.LineOfListView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CustomListFragment extends GoogleAnalyticsFragment {

    /**
     * Two separate ids so both loaders can live in this fragment's LoaderManager: the list loader
     * is restarted on every search change, the resource loader once per created view.
     */
    public static final int CUSTOM_LIST_LOADER_ID = 300;
    public static final int CUSTOM_LIST_RESOURCE_LOADER_ID = 305;

    EditText etSearch;
    Activity activity;
    Context context;
    CustomListCursorAdapter adapter;
    FloatingActionButton list_add;
    private CustomListFragment listfrag;
    ListView customlist_listview;
    AbsListView.MultiChoiceModeListener tag_choice_listener;
    ListView tag_listview;

    public ListView getTag_listview() {
        return tag_listview;
    }

    public void setTag_listview(ListView tag_listview) {
        this.tag_listview = tag_listview;
    }

    public AbsListView.MultiChoiceModeListener getTag_multichoice_listener() {
        return this.tag_choice_listener;
    }

    public void setTag_choice_listener(AbsListView.MultiChoiceModeListener tag_choice_listener) {
        this.tag_choice_listener = tag_choice_listener;
    }

    public CustomListCursorAdapter getAdapter() {
        return this.adapter;
    }
    private ListView customListView;
    private TextView tv_status;
    public boolean mActionModeIsActive = false;
    ArrayList<Long> longtapListIds = new ArrayList<>();
    ProgressDialog pd;

    /**
     * TreeSet keeps the names sorted and drops duplicates; the save handler fills it, copies it
     * out and clears it, so it is empty again after each save.
     */
    public Set<String> foundListNames = new TreeSet<>();


    /**
     * Builds the views, wires the search, share, delete and add handlers, then starts the resource
     * loader, whose first result triggers the first list query.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_custom_list, container, false);
        etSearch = (EditText) view.findViewById(R.id.search_view);
        activity = getActivity();
        // This application context is what the adapter, both loaders and the share launch use; the
        // activity itself is kept for dialogs and the add screen.
        context = activity.getApplicationContext();
        pd = new ProgressDialog(activity);
        Typeface font_roboto_regular = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),
                "OpenSans-Light.ttf");
        etSearch.setTypeface(font_roboto_regular);

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each edit replaces the list query; clearing the box
                // sends empty text, which means no name filter.
                setCursorAdapter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        customlist_listview = (ListView)view.findViewById(R.id.customlist_ListView);
        list_add = (FloatingActionButton)view.findViewById(R.id.fab_list_add);


        listfrag = new CustomListFragment();
        listfrag.setTag_listview(customlist_listview);
        listfrag.setTag_choice_listener(getTag_multichoice_listener());

        tv_status = (TextView)view.findViewById(R.id.textView_list_status);

        // The adapter starts with no cursor; rows appear only once the list loader's
        // onLoadFinished swaps one in.
        adapter = new CustomListCursorAdapter(context, null, 0);

        ImageView globalShare = (ImageView) view.findViewById(R.id.share_bt_global);
        globalShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent(context, AnySelectionActivity.class);
                ArrayList<Long> longtapidList = new ArrayList<>();
                // The selected ids arrive as a HashSet and are copied into an ArrayList for the
                // extra, so their order follows the set's iteration order.
                HashSet<Long> hashSetID = adapter.getSelectedIds();
                for (Long id : hashSetID) {
                    longtapidList.add(id);
                }
                share_intent.putExtra("share_resource_type", CustomList.TABLE_NAME);
                share_intent.putExtra("share_longtapids", longtapidList);
                share_intent.putExtra("share_number_of_contacts", longtapidList.size());
                share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
                try {
                    // Selection and action mode are reset before leaving so the list is back in
                    // normal mode; any exception here is swallowed, so the share activity still
                    // starts.
                    adapter.clearSelection();
                    adapter.setActionMode(false);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }
                context.startActivity(share_intent);
            }
        });

        ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> longtapidList = new ArrayList<>();

                // Same selection source as share; every selected id goes to the delete task in one
                // list.
                HashSet<Long> hashSetID = adapter.getSelectedIds();

                for (Long id : hashSetID) {
                    long listid = id;
                    longtapidList.add(listid);
                    Log.d("List delete", "Selected list id: " + listid);
                }

                // The progress dialog opens when the task starts; on finish the selection is
                // cleared, the adapter redrawn and the dialog dismissed.
                new BackgroundDeleteTask(context, activity, new ChangeInBackground() {
                    @Override
                    public void onTaskStarted() {
                        pd.setTitle("Please wait..");
                        pd.show();
                    }

                    @Override
                    public void onTaskFinished(Long lastinsertid) {
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        pd.dismiss();
                    }
                }, longtapidList);
            }
        });

        // Both action views, share and delete, are handed to the adapter.
        adapter.shareActiveModeViews(globalShare, ivDelete);

        customlist_listview.setAdapter(adapter);


        list_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View list_popup_view = inflater.inflate(R.layout.general_popup_multiplelist, null);
                final EditText custom_list_et = (EditText) list_popup_view.findViewById(R.id.editText1);
                custom_list_et.getText().toString().trim();

                final TextView tv_show = (TextView)list_popup_view.findViewById(R.id.tv_showlist);
                // Adds the underline flag while keeping the view's existing paint flags.
                tv_show.setPaintFlags(tv_show.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // The popup's choices come from every list fetched at once through
                // CustomList.getAllLists, not from this fragment's loader cursor.
                List<CustomList> customlist_List = CustomList.getAllLists(activity);
                CustomList[] customListArray = customlist_List.toArray(new CustomList[customlist_List.size()]);
                final CustomListAdpaterLongtap adapterForListPopup = new CustomListAdpaterLongtap(activity, R.layout.general_popup_multiplelist_listui, customListArray);

                final ListView contact_list_longtap = (ListView) list_popup_view.findViewById(R.id.contactListView);
                contact_list_longtap.setAdapter(adapterForListPopup);

                tv_show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contact_list_longtap.setVisibility(View.VISIBLE);
                        // The popup list's height is set from its children when it is revealed, so
                        // it shows inside the dialog; the link is then hidden.
                        LineOfListView.setListViewHeightBasedOnChildren(contact_list_longtap);
                        tv_show.setVisibility(View.INVISIBLE);
                    }
                });

                //Create an alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("Lists Manager");

                // set the popup view to alertdialog builder
                alertDialogBuilder.setView(list_popup_view)
                        .setCancelable(true)
                        .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Save continues if either the typed text is non-empty or the
                                // popup reports picked names. Text of only spaces passes this
                                // check but trims to empty and is not added; with no picks nothing
                                // is launched.
                                if (!TextUtils.isEmpty(custom_list_et.getText()) ||
                                        adapterForListPopup.getFoundListNamesPopup().size() > 0) {
                                    String customListValue = custom_list_et.getText().toString();
                                    customListValue = customListValue.trim();

                                    if(!TextUtils.isEmpty(customListValue)) {
                                        foundListNames.add(customListValue);
                                    }
                                    if(adapterForListPopup.getFoundListNamesPopup().size() > 0) {
                                        foundListNames.addAll(adapterForListPopup.getFoundListNamesPopup());
                                    }

                                    // The names are copied before the set is cleared, so the
                                    // intent carries its own list, sorted as the TreeSet ordered
                                    // them.
                                    ArrayList<String> clonedListNames = new ArrayList<String>();
                                    //Copy elements from treeset to arraylist.
                                    for (String name : foundListNames) {
                                        clonedListNames.add(name);
                                    }
                                    // Clearing the set, the popup's picks and the text field means
                                    // a later save does not carry over these names.
                                    foundListNames.clear();//clear all entries from treeset
                                    adapterForListPopup.clearFoundListNamesPopUp();
                                    custom_list_et.setText("");
                                    //Show the page for adding names to the list
                                    if(clonedListNames.size() > 0) {
                                        Intent go_to_add = new Intent(activity, CustomList_Add_New.class);
                                        go_to_add.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        go_to_add.putExtra("custom_list_data", clonedListNames); //Intent Data
                                        startActivity(go_to_add);
                                        // The tracker may be null, in which case the event is
                                        // skipped but the screen still opens.
                                        if (getTracker() != null) {
                                            getTracker().send(new HitBuilders.EventBuilder()
                                                    .setCategory("LIST")
                                                    .setAction("ADD")
                                                    .setValue(clonedListNames.size())
                                                    .setLabel(getAutoLabel())
                                                    .build());
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
                            // Discard only closes the dialog and logs the event; names picked or
                            // typed are not cleared here.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (getTracker() != null) {
                                    getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("LIST")
                                            .setAction("DISCARD")
                                            .setLabel(getAutoLabel())
                                            .build());
                                }
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                //Tutorial display
                OverlayActivityAction.displayListTutorial(activity, context);
                // The tutorial is displayed once unconditionally; when the drawer setting's
                // tutorial state is true, OverlayDataList.showAgain is called and the display
                // repeated.
                if (DrawerSettingsData.getTutorialState(context)) {
                    OverlayDataList.showAgain(context);
                    OverlayActivityAction.displayListTutorial(activity, context);
                }
                //Tutorial display over

                //Show Alert popup.
                alertDialog.show();
                //End Alert popup

            }
        });
        // Destroying before restarting forces a new loader with this new callback object each time
        // the view is created.
        getLoaderManager().destroyLoader(CUSTOM_LIST_RESOURCE_LOADER_ID);
        getLoaderManager().restartLoader(CUSTOM_LIST_RESOURCE_LOADER_ID, null, new CustomListResourceLoaderCallback());
        return view;
    }

    /**
     * Carries the search text in a bundle because onCreateLoader only sees the arguments passed at
     * restart.
     */
    public void setCursorAdapter(String searchText) {
        Bundle bundle = new Bundle();
        bundle.putString("search_text", searchText);
        // Destroying first makes restartLoader build a fresh loader whose onCreateLoader reads
        // this bundle.
        getLoaderManager().destroyLoader(CUSTOM_LIST_LOADER_ID);
        getLoaderManager().restartLoader(CUSTOM_LIST_LOADER_ID, bundle, new CustomListCursorLoaderCallback());
    }

    /**
     * Watches the list-resource URI only as a trigger; the cursor it loads is never read or shown.
     */
    public class CustomListResourceLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(context, CustomListResource.CONTENT_URI, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Re-runs the list query with whatever is in the search box, so the filter survives a
            // refresh.
            setCursorAdapter(etSearch.getText().toString());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Builds and consumes the query that feeds the visible list.
     */
    public class CustomListCursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

            String searchQuery = null;
            // A null bundle or empty text leaves searchQuery null, which selects the unfiltered
            // branch.
            if(bundle != null && !TextUtils.isEmpty(bundle.getString("search_text"))) {
                searchQuery = bundle.getString("search_text");
            }

            Loader<Cursor> itemsCursorLoader;
            // Prefix match: "wo" becomes "wo%" and matches "Work"; SQLite LIKE ignores ASCII case,
            // and a typed % or _ acts as a wildcard. Both branches keep only rows whose deleted
            // column is "0", sorted by name ignoring case.
            if(!TextUtils.isEmpty(searchQuery)) {
                itemsCursorLoader = new CursorLoader( context,
                        CustomList.CONTENT_URI, null, CustomList.NAME + " LIKE ? AND " + CustomList.DELETED + "=?",
                        new String[]{searchQuery + "%", "0"}, CustomList.NAME + " COLLATE NOCASE ASC ");
            } else {
                itemsCursorLoader = new CursorLoader(context,
                        CustomList.CONTENT_URI, null, CustomList.DELETED + "=?",
                        new String[]{"0"}, CustomList.NAME + " COLLATE NOCASE ASC ");
            }


            return itemsCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor does not close the old cursor, leaving its lifetime to the loader.
            adapter.swapCursor(cursor);

            // The status text replaces the list whenever CursorUtils.hasValue is false for the new
            // cursor.
            if(CursorUtils.hasValue(cursor)){
                tv_status.setVisibility(View.GONE);
                customlist_listview .setVisibility(View.VISIBLE);
            }
            else {
                tv_status.setVisibility(View.VISIBLE);
                customlist_listview .setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset the loader is about to close its cursor, so the adapter is detached from
            // it.
            if(adapter != null) {
                adapter.swapCursor(null);
            }
        }
    }

}
