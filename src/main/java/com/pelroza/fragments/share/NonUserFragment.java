/*
 * Builds the "share with" screen for items chosen by long tap: the chosen ids and their kind
 * (ENTITY) come from the activity's intent. onCreateView titles the action bar with the names
 * being shared, either the names of the chosen tags or the full name of the first chosen contact.
 * getSharedText turns the chosen contacts, or the contacts the chosen tags hold, into a text block
 * of names and first phone numbers that the adapter receives before any contacts load.
 * resetAdapter then starts ContactListLoaderCallback, which builds the contact query from search
 * result ids in the loader args or, with no args, from the Contact selection helpers. longtapids
 * and ENTITY must be read from the intent before getSharedText runs.
 */
package com.pelroza.fragments.share;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelroza.adapters.share.NonUserSelectionCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.helpers.contact.TagHelper;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.tagging.Tags;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class  NonUserFragment extends GoogleAnalyticsFragment{

    NonUserSelectionCursorAdapter nonuser_adapter;
    ListView share_non_user_list = null;
    /**
     * resetAdapter uses this ID, and onCreateLoader's switch matches it; any other ID gets a null
     * loader.
     */
    public final int CONTACTS_LOADER_ID = 1;
    String ENTITY=null;
    private ArrayList<Long> longtapids;

    /**
     * The loader callback reaches the adapter through this getter to swap cursors.
     */
    public NonUserSelectionCursorAdapter getNonuser_adapter(){
        return nonuser_adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_share_nonuser_main, container, false);
        longtapids=new ArrayList<Long>();
        Intent longTapSelectedIntent=getActivity().getIntent();
        // The empty list is replaced by the intent extra, which is null when the extra is absent;
        // the null checks below and in getSharedText handle that case.
        longtapids=(ArrayList<Long>)longTapSelectedIntent.getSerializableExtra("share_longtapids");
        //ENTITY name is passed in the intent by the activity
        ENTITY = longTapSelectedIntent.getStringExtra("ENTITY");
        StringBuilder namestBuilder=new StringBuilder();
        //share with:(tagname)
        if (longtapids != null) {
            if(longtapids.size()>0){
                // Only the exact string "Tags" takes the tag branch; any other value treats the
                // first id as a contact uid.
                if(ENTITY.equals("Tags")){
                    //Using IN query to fetch tags with multiple ids
                    StringBuilder sb = new StringBuilder();
                    // One placeholder per id, so three ids give "ID IN ( ? , ? , ? )" with the
                    // values bound separately.
                    sb.append(Tags.ID).append(" IN ").append(" ( ");
                    for (int J = 0; J < longtapids.size(); J++) {
                        sb.append(" ? ");
                        if (J < longtapids.size() - 1) {
                            sb.append(" , ");
                        }
                    }
                    sb.append(" ) ");
                    String selection = sb.toString();
                    // The args line up one-to-one with the placeholders, in the order of
                    // longtapids.
                    String[] selectionArgs = new String[longtapids.size()];
                    for (int J = 0; J < longtapids.size(); J++) {
                        selectionArgs[J] = String.valueOf(longtapids.get(J));
                    }
                    String sortOrder = Tags.NAME + " COLLATE NOCASE ASC ";
                    Cursor tobeSharedItemCursor = Tags.query(getActivity().getApplicationContext(), Tags.CONTENT_URI,  null, selection, selectionArgs, sortOrder);
                    if ( CursorUtils.hasValue(tobeSharedItemCursor) ) {
                        int count = tobeSharedItemCursor.getCount();
                        tobeSharedItemCursor.moveToFirst();
                        Tags tobeSharedItem;
                        int J = 0;
                        // The separator is added after every row but the last, so tags named A and
                        // B give "A , B".
                        while (tobeSharedItemCursor.isAfterLast() == false) {
                            tobeSharedItem = Tags.fromCursor(tobeSharedItemCursor);
                            namestBuilder.append(tobeSharedItem.getName());
                            if (J < count - 1) {
                                namestBuilder.append(" , ");
                            }
                            ++J;
                            tobeSharedItemCursor.moveToNext();
                        }

                    }
                    CursorUtils.close(tobeSharedItemCursor);
                }
                else{
                    String s=SyncableModel.DELETED+ "!=?";
                    String[] f = { String.valueOf(1) };

                    String contactSelID = "uid=?";
                    // Only the first id is looked up, so the title names a single contact even
                    // when several were chosen.
                    String[] selectionArgs = new String[]{String.valueOf(longtapids.get(0))};
                    Cursor contactCursor = Contact.query(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, contactSelID, selectionArgs, null);
                    if (contactCursor != null) {
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToFirst();
                            Contact contactData = Contact.fromCursor(contactCursor);
                            namestBuilder.append(contactData.getFn());
                        }
                        CursorUtils.close(contactCursor);
                    }
                }
            }


        }
        String namest=namestBuilder.toString();
        // With the example above the title reads " Share A , B with: " in white, rendered from the
        // font markup by Html.fromHtml.
        getActivity().getActionBar().setTitle(Html.fromHtml("<font color=\"white\"> Share "+namest+" with: </font>"));


        share_non_user_list = (ListView) view.findViewById(R.id.nonuserListView);
        // The adapter starts with no cursor; the contact loader supplies one when it finishes.
        nonuser_adapter = new NonUserSelectionCursorAdapter(getActivity().getApplicationContext(), null, 0);
        share_non_user_list.setAdapter(nonuser_adapter);
        share_non_user_list.setFastScrollEnabled(true);
        // The shared text is built now, with its queries running inside onCreateView, before
        // resetAdapter starts the contact loader.
        nonuser_adapter.setSharedDataString(getSharedText());
        resetAdapter();
        return view;
    }

    /**
     * Returns "Contact", so the user-backed contact filter in onCreateLoader is applied.
     */
    public String getRootEntity() {
        return "Contact";
    }

    public void resetAdapter(){
        // Destroying first makes initLoader build a new loader with this callback instead of
        // reusing an existing one; the null args pick the non-search branch.
        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, new ContactListLoaderCallback());
        Log.d("ResourceCheck", "ContactCoreFragment ResetAdapter top");
        FlowSettings.setFLOW("Contacts");
    }

    /**
     * Format per contact: "Contact N:", the contact's full name, its first phone number, then a
     * blank line. For example "Contact 1:\n<name>\n<phone>\n\n". For tags, the contacts are
     * those the selected tags hold.
     */
    public String getSharedText(){
        StringBuilder sb=new StringBuilder();
        // With no ids from the intent the shared text is empty.
        if (longtapids == null) {
            return sb.toString();
        }
        List<Long> ids = longtapids;
        if ("Tags".equals(ENTITY)) {
            // Selected tags are shared as the contacts they tag.
            ids = new ArrayList<Long>();
            TagHelper tagHelper = new TagHelper(getActivity().getApplicationContext());
            try {
                for (long tagId : longtapids) {
                    for (Contact tagged : tagHelper.getByTag(tagId)) {
                        ids.add(tagged.getId());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Numbering starts at 1 and counts every id, even one whose contact row is missing.
        int count=1;
        for(long id:ids){
            sb.append("Contact " + count).append(":").append("\n");
            ++count;
            String rId = String.valueOf(id);

            String[] selectionArgs = new String[]{rId};
            String contactSelID = "uid=?";
            // The same single-value args are bound to both the contact uid and the telephone
            // RESOURCE_ID, so each phone lookup matches the contact of the same id.
            String teleSelID = Telephone.RESOURCE_ID + "=?";

            Cursor contactCursor = Contact.query(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, contactSelID, selectionArgs, null);
            if (contactCursor != null) {
                // A missing contact row leaves the "Contact N:" header with no name line under it.
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToFirst();
                    Contact contactData = Contact.fromCursor(contactCursor);
                    sb.append(contactData.getFn()).append("\n");
                }
                CursorUtils.close(contactCursor);
            }

            Cursor telephoneCursor =   getActivity().getApplicationContext().getContentResolver().query(Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
            int telCount = telephoneCursor.getCount();
            telephoneCursor.moveToFirst();
            // Only the first telephone row is used, so a contact with several numbers contributes
            // one.
            if (telCount > 0) {
                Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
                sb.append("" + dataPhone.getValue()).append("\n");
            }
            CursorUtils.close(telephoneCursor);
            // The blank line ends each entry, giving the "\n\n" between entries shown in the
            // method's format.
            sb.append("\n");
        }
        return sb.toString();


    }

    /**
     * Contact List Loader callback
     */
    public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Stays null for an unknown ID, for args whose ENTITY is not "Search", and for a
            // search with no ids.
            Loader<Cursor> loader = null;

            /**
             * Create CursorLoader based on ID
             */
            switch (id) {
                case CONTACTS_LOADER_ID :
                    if ( args != null ) {
                        if ( "Search".equals(args.getString("ENTITY")) ) {

                            long[] tmp_id_array;
                            tmp_id_array = args.getLongArray("seach_result_ids");
                            // A missing "seach_result_ids" array is treated as empty, which leaves
                            // the loader null.
                            if ( tmp_id_array == null ) {
                                tmp_id_array = new long[0];
                            }

                            if ( tmp_id_array.length > 0 ) {

                                StringBuilder sb = new StringBuilder();
                                String selectCriteria;
                                String[] selectResourceArgs;
                                String sortOrder;

                                //Selection criteria building
                                sb.append("uid")
                                        .append(" IN ")
                                        .append(" (  ");

                                for (int rIndex = 0; rIndex < tmp_id_array.length; rIndex++) {
                                    sb.append("?");
                                    if (rIndex != tmp_id_array.length - 1) {
                                        sb.append(",");
                                    }
                                }
                                sb.append(" ) ");

                                sb.append(" AND ")
                                        .append(" ( ")
                                        .append("is_visible").append("=?")
                                        .append(" OR ")
                                        .append("user_source_id").append("> ?")
                                        .append(" ) ");



                                ArrayList<String> enclosedResourceIdArrayList = new ArrayList<>();


                                // When this list holds ids, a further uid IN clause is appended,
                                // and its values are bound after the two fixed args.
                                if ( enclosedResourceIdArrayList.size() > 0 ) {
                                    sb.append(" AND ");
                                    sb.append("uid").append(" IN ").append(" ( ");
                                    for ( int J = 0; J < enclosedResourceIdArrayList.size(); J++ ) {
                                        sb.append(" ? ");

                                        if ( J < enclosedResourceIdArrayList.size()  - 1 ) {
                                            sb.append(",");
                                        }
                                    }

                                    sb.append(")");
                                }

                                selectCriteria = sb.toString();
                                // Sized as ids plus the two fixed values plus the extra ids,
                                // matching the placeholders in the order they appear.
                                selectResourceArgs = new String[tmp_id_array.length + 2 + (enclosedResourceIdArrayList.size())];

                                int SR_INDEX = 0;
                                for ( long rId : tmp_id_array ) {
                                    selectResourceArgs[SR_INDEX] = String.valueOf(rId);
                                    ++SR_INDEX;
                                }

                                selectResourceArgs[SR_INDEX] = String.valueOf(1);
                                ++SR_INDEX;

                                selectResourceArgs[SR_INDEX] = String.valueOf(0);
                                ++SR_INDEX;

                                // J continues after the fixed args while K walks the extra id list
                                // from its start.
                                for ( int J = SR_INDEX, K=0; J < selectResourceArgs.length; J++, K++  ) {
                                    selectResourceArgs[J] = enclosedResourceIdArrayList.get(K);
                                }

                                // Search results are sorted by fn without regard to case.
                                sortOrder = "fn COLLATE NOCASE ASC ";

                                CursorLoader  resourceCursorLoader = new CursorLoader(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, selectCriteria, selectResourceArgs, sortOrder);
                                loader = resourceCursorLoader;
                            }
                        }
                    }
                    else {
                        StringBuilder sb = new StringBuilder();

                        ArrayList<String> enclosedResourceIdArrayList = new ArrayList<>();

                        if ( enclosedResourceIdArrayList.size() > 0 ) {
                            sb.append("uid").append(" IN ").append(" ( ");
                            for ( int J = 0; J < enclosedResourceIdArrayList.size(); J++ ) {
                                sb.append(" ? ");

                                if ( J < enclosedResourceIdArrayList.size()  - 1 ) {
                                    sb.append(",");
                                }
                            }

                            sb.append(")");
                        }

                        String selection = sb.toString();
                        String selectionArgs[] = new String[enclosedResourceIdArrayList.size()];
                        for (int J = 0; J < selectionArgs.length; J++) {
                            selectionArgs[J] = enclosedResourceIdArrayList.get(J);
                        }

                        // With no extra ids both are set to null, so the Contact helpers below
                        // supply the whole condition.
                        if (enclosedResourceIdArrayList.size() == 0) {
                            selection = null;
                            selectionArgs = null;
                        }

                        // Each helper returns a Bundle holding "selection" and "selectionArgs"
                        // that feeds the next helper, so their conditions build up in this order.
                        Bundle preparedSelectionBundle = Contact.prepareSelection(selection, selectionArgs);
                        selection = preparedSelectionBundle.getString("selection");
                        selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                        //Now we want to additionally filter by 'visible'
                        preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection, selectionArgs);
                        selection = preparedSelectionBundle.getString("selection");
                        selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");

                        /**
                         * The below condition is added on every condition
                         * of contact selection unless there is a need
                         * for referring non-user backed resources
                         */
                        if (getRootEntity().equals("Tags") == false && getRootEntity().equals("CustomList") == false) {

                            preparedSelectionBundle = Contact.prepareSelectionForUserBackedContact(selection, selectionArgs);
                            selection = preparedSelectionBundle.getString("selection");
                            selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");
                        }

                        // The sort order comes from the Contact helper given a null base order.
                        Bundle sortOrderBundle = Contact.prepareSortOrder(null);
                        String sortOrder = sortOrderBundle.getString("sortOrder");


                        CursorLoader  contactListCursorLoader = new CursorLoader(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                        loader = contactListCursorLoader;
                    }

                    break;
                default:
                    loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if ( loader != null ) {
                // Both branches swap in the same cursor; a cursor with rows is first moved to its
                // first row.
                if (CursorUtils.hasValue(data)) {
                    int itemCount = data.getCount();
                    data.moveToFirst();
                    getNonuser_adapter().swapCursor(data);
                }
                else {
                    getNonuser_adapter().swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Swapping in null on reset drops the adapter's reference before the loader closes its
            // cursor.
            if ( loader != null ) {
                getNonuser_adapter().swapCursor(null);
            }

        }
    }

}
