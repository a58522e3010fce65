/*
 * Shows every tag from Tags.CONTENT_URI in a list. The user can long-press to select several tags
 * and share them, or enter new tag names in a dialog to create them. onCreateView wires the list
 * to TagCursorAdapter, hands the list and its multi-choice listener to a CustomListFragment, and
 * starts a loader. The loader's TagsCursorLoaderCallback swaps the sorted cursor into the adapter
 * and switches between the list and a status text. The selection listener keeps longtapTagIds in
 * step with the checked rows, and the dialog's SAVE copies the collected names to Tag_Add_New and
 * empties foundTagNames.
 */
package com.pelroza.fragments.tagging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.share.online.ShareTabActivity;
import com.pelroza.activities.tagging.Tag_Add_New;
import com.pelroza.activities.tutorial.pref.OverlayDataTag;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.tagging.TagCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.fragments.customlist.CustomListFragment;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.TagChipAutoComplete;
import com.pelroza.utils.ui.TagChipData;
import com.pelroza.yello.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TagListFragment extends GoogleAnalyticsFragment {
    private ListView tagListView;
    private TextView tv_status;
    TagCursorAdapter adapter;
    /**
     * True between onCreateActionMode and onDestroyActionMode, and read by the listener's key
     * handling.
     */
    public boolean mActionModeIsActive = false;
    /**
     * Ids of the checked tags, in the order they were checked; added and removed by
     * tag_multichoice_listener, cleared when the action mode ends, and sent with the share intent.
     */
    ArrayList<Long> longtapTagIds = new ArrayList<>();
    /**
     * The TreeSet keeps names sorted and unique by string content, so a name entered twice, e.g.
     * "home" as a chip and again as trailing text, is passed on once.
     */
    Set<String> foundTagNames = new TreeSet<>();
    /**
     * Suggestion entries for the dialog's autocomplete, built from stored tag names.
     */
    ArrayList<TagChipData> tagchips = new ArrayList<>();

    public AbsListView.MultiChoiceModeListener getTag_multichoice_listener() {
        return tag_multichoice_listener;
    }

    public void setTag_multichoice_listener(AbsListView.MultiChoiceModeListener tag_multichoice_listener) {
        this.tag_multichoice_listener = tag_multichoice_listener;
    }

    ListView customlist_listview;

    public ListView getCustomlist_listview() {
        return customlist_listview;
    }

    public void setCustomlist_listview(ListView customlist_listview) {
        this.customlist_listview = customlist_listview;
    }

    /**
     * Identifies the tag loader in this fragment's LoaderManager; destroyLoader and initLoader in
     * onCreateView must use the same value.
     */
    public final int TAG_LOADER_ID = 200;
    /**
     * Receives tagListView and tag_multichoice_listener in onCreateView.
     */
    private CustomListFragment listfrag;
    /**
     * The long-press selection of tagListView, attached in onCreateView; it is also handed to
     * CustomListFragment together with the list view.
     */
    AbsListView.MultiChoiceModeListener tag_multichoice_listener = new AbsListView.MultiChoiceModeListener() {
        boolean mBackWasPressedInActionMode = false;
        // Count of checked rows, kept by onItemCheckedStateChanged and used only to build the
        // action mode title.
        private int nr = 0;

        public boolean dispatchKeyEvent(KeyEvent event) {
            mBackWasPressedInActionMode = mActionModeIsActive && (event.getKeyCode() == KeyEvent.KEYCODE_BACK);
            return getActivity().dispatchKeyEvent(event);
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu inflated in onCreateActionMode needs no
            // update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection mode resets the adapter's mode and selection, and empties the
            // collected ids, so the next long press starts from nothing.
            adapter.setActionMode(false);
            mActionModeIsActive = false;
            adapter.clearSelection();


            if (longtapTagIds != null || longtapTagIds != null) {
                longtapTagIds.clear();
            }

        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {


            // A new action mode starts with no rows checked, so the counter restarts at 0 before
            // the first check arrives.
            nr = 0;
            getActivity().getMenuInflater().inflate(R.menu.context_share, menu);
            mActionModeIsActive = true;
            adapter.setActionMode(true);
            return true;

        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Stays false for any item other than the share entry, so those clicks are not
            // consumed.
            boolean result = false;

            switch (item.getItemId()) {

                case R.id.context_share_gtl: {

                    Intent share_intent = new Intent(getActivity(), ShareTabActivity.class);
                    // With CLEAR_TOP, if ShareTabActivity is already in the task, the activities
                    // above it are finished and it comes to the front instead of a new copy.
                    share_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    share_intent.putExtra("ENTITY", "Tags");
                    // The ArrayList<Long> travels as a Serializable extra under
                    // "share_longtapids", next to the "ENTITY" marker "Tags".
                    share_intent.putExtra("share_longtapids", longtapTagIds);
                    startActivity(share_intent);


                    // Analytics is sent only when a tracker exists; the share does not depend on
                    // it.
                    if (getTracker() != null) {
                        getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("TAG")
                                .setAction("SHARE")
                                .setLabel(getAutoLabel())
                                .build());
                    }

                    result = true;
                    break;
                }


            }

            return result;
        }


        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The adapter item is cast to a Cursor, which Tags.fromCursor reads as the tag at this
            // row.
            Cursor item_cr = (Cursor) adapter.getItem(position);
            Tags itemTag = Tags.fromCursor(item_cr);

            if (checked) {
                nr++;
                adapter.setNewSelection(position, checked);
                longtapTagIds.add(itemTag.getId());
                adapter.setPositionSelected(position, true);
            } else {
                nr--;
                adapter.removeSelection(position);
                // The id is passed as an object, so remove drops the matching id value rather than
                // the element at an index.
                longtapTagIds.remove(itemTag.getId());
                adapter.setPositionSelected(position, false);
            }

            // Title examples: nr 1 gives "1 tag selected" and nr 3 gives "3 tags selected";
            // Html.fromHtml applies the white font colour.
            if (nr == 1) {
                mode.setTitle(Html.fromHtml("<font color=\"white\">" + nr + " tag selected</font>"));
            } else {
                mode.setTitle(Html.fromHtml("<font color=\"white\">" + nr + " tags selected</font>"));
            }

        }


    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tag_list, container, false);


        tagListView = (ListView) view.findViewById(R.id.tagListView);


        listfrag = new CustomListFragment();


        listfrag.setTag_listview(tagListView);


        listfrag.setTag_choice_listener(this.getTag_multichoice_listener());


        tv_status = (TextView) view.findViewById(R.id.textView_tag_status);

        // The adapter starts without a cursor; onLoadFinished supplies one.
        adapter = new TagCursorAdapter(getActivity().getApplicationContext(), null, 0);

        tagListView.setAdapter(adapter);
        // With MULTIPLE_MODAL, a long press starts the action mode that tag_multichoice_listener
        // handles.
        tagListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        tagListView.setMultiChoiceModeListener(tag_multichoice_listener);

        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Plain taps outside the action mode do nothing.
            @Override
            public void onItemClick(AdapterView<?> arg0, final View view, int position, long id) {


            }
        });


        FloatingActionButton tag_add = (FloatingActionButton) view.findViewById(R.id.fab_tag_add);


        // The button is hidden when the view is created, so the click handler below takes effect
        // only once it is shown.
        tag_add.setVisibility(View.GONE);
        tag_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                LayoutInflater layoutInflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tag_popup_view = layoutInflater.inflate(R.layout.general_tag_popup, null);


                final TagChipAutoComplete mac_tag_tv = (TagChipAutoComplete) tag_popup_view.findViewById(R.id.mac_tv_tag);


                // Every stored tag is offered as a suggestion, one chip per tag name.
                final List<Tags> tag_List = Tags.getAllTags(getActivity());

                final Tags[] customTagArray = tag_List.toArray(new Tags[tag_List.size()]);

                for (Tags item : customTagArray) {
                    TagChipData chip = new TagChipData(item.getName());
                    tagchips.add(chip);
                }


                ArrayAdapter<TagChipData> adapter1 = new ArrayAdapter<TagChipData>(getActivity(), R.layout.general_tag_chip_adapter_ui, tagchips);
                mac_tag_tv.setAdapter(adapter1);
                // CommaTokenizer splits typed text at commas, which matches the split(",") used on
                // SAVE.
                mac_tag_tv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());


                mac_tag_tv.setTokenListener(new TokenCompleteTextView.TokenListener() {
                    @Override
                    public void onTokenAdded(Object token) {
                        TagChipData chip = (TagChipData) token;
                        // Names are stored as plain strings, so adding and removing tokens works
                        // by text.
                        foundTagNames.add(new String(chip.toString()));
                    }

                    @Override
                    public void onTokenRemoved(Object token) {
                        TagChipData chip = (TagChipData) token;
                        foundTagNames.remove(new String(chip.toString()));
                    }
                });
                // Clicking a chip deletes it, which fires onTokenRemoved and drops its name from
                // the set.
                mac_tag_tv.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);


                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle("Tags Manager");

                alertDialogBuilder
                        .setView(tag_popup_view)
                        .setCancelable(true)
                        .setPositiveButton("SAVE", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // pick up the last typed text that was not turned into a chip
                                        if (!TextUtils.isEmpty(mac_tag_tv.getText())) {
                                            // Only the piece after the last comma is taken: typed
                                            // text "work, hom" splits into "work" and " hom", and
                                            // the trimmed "hom" is added.
                                            String[] tagTokenItems = mac_tag_tv.getText().toString().split(",");
                                            if (tagTokenItems != null) {
                                                if (tagTokenItems.length > 0) {
                                                    String tagTokenItem = tagTokenItems[tagTokenItems.length - 1];
                                                    tagTokenItem = tagTokenItem.trim();
                                                    // A piece of only spaces, as in "work, ", trims to
                                                    // empty and is ignored.
                                                    if (!TextUtils.isEmpty(tagTokenItem)) {
                                                        TagChipData chipSingle = new TagChipData(tagTokenItem);
                                                        foundTagNames.add(new String(chipSingle.toString()));

                                                    }
                                                }
                                            }
                                        }


                                        // The names are copied into an ArrayList because the set
                                        // is cleared right away and the intent extra takes a list.
                                        ArrayList<String> clonedTagNames = new ArrayList<String>();
                                        for (String lname : foundTagNames) {
                                            clonedTagNames.add(lname);
                                        }

                                        // clean the found for next usage.
                                        foundTagNames.clear();

                                        dialog.dismiss();


                                        // go to the add tag screen.
                                        if (clonedTagNames != null) {

                                            // Tag_Add_New opens only when at least one name was
                                            // gathered; SAVE with no names just closes the dialog.
                                            if (clonedTagNames.size() > 0) {
                                                Intent go_to_add = new Intent(getActivity(), Tag_Add_New.class);
                                                go_to_add.putExtra("tag_data", clonedTagNames);
                                                startActivity(go_to_add);

                                                if (getTracker() != null) {
                                                    getTracker().send(new HitBuilders.EventBuilder()
                                                            .setCategory("TAG")
                                                            .setAction("ADD")
                                                            .setValue(clonedTagNames.size())
                                                            .setLabel(getAutoLabel())
                                                            .build());
                                                }


                                            }
                                        }


                                    }
                                }
                        ).setNegativeButton("DISCARD", new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // DISCARD closes the dialog and, when a tracker exists, logs the
                                // event.
                                dialog.dismiss();

                                if (getTracker() != null) {
                                    getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("TAG")
                                            .setAction("DISCARD")
                                            .setLabel(getAutoLabel())
                                            .build());
                                }

                            }
                        }
                        );

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                OverlayActivityAction.displayTagTutorial(getActivity(), getActivity().getApplicationContext());

                // The tutorial setting from the drawer settings decides whether the tag tutorial
                // is marked to show again before the dialog opens.
                boolean state = DrawerSettingsData.getTutorialState(getActivity().getApplicationContext());


                if (state) {
                    OverlayDataTag.showAgain(getActivity().getApplicationContext());
                    OverlayActivityAction.displayTagTutorial(getActivity(), getActivity().getApplicationContext());
                }

                // show it
                alertDialog.show();


            }
        });


        // Destroying the loader first forces initLoader to build a new loader and query again each
        // time the view is created, instead of reusing a loader already kept under this id.
        getLoaderManager().destroyLoader(TAG_LOADER_ID);
        getLoaderManager().initLoader(TAG_LOADER_ID, null, new TagsCursorLoaderCallback());


        return view;


    }


    /**
     * Loads all tags, sorted by name, into the list adapter.
     */
    public class TagsCursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The loader queries all Tags rows and columns, ordered by name without regard to
            // case.
            CursorLoader itemsCursorLoader = new CursorLoader(getActivity().getApplicationContext(), Tags.CONTENT_URI, null, null, null,
                    Tags.NAME + " COLLATE NOCASE ASC ");

            return itemsCursorLoader;
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0,
                                   Cursor c) {

            // The loader owns c; the adapter only swaps it in and reads from it.
            adapter.swapCursor(c);

            // An empty or rejected cursor shows the status text in place of the list.
            if (CursorUtils.hasValue(c)) {

                tv_status.setVisibility(View.GONE);
                tagListView.setVisibility(View.VISIBLE);


            } else {
                tv_status.setVisibility(View.VISIBLE);
                tagListView.setVisibility(View.GONE);

            }


        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

            // Detaches the cursor the loader is about to release, so the list no longer reads from
            // it.
            if (adapter != null) {
                adapter.swapCursor(null);
            }

        }
    }

}
