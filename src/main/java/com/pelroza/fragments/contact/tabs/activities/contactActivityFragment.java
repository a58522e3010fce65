/*
 * A fragment that shows two activity lists for one contact: the users this contact was shared
 * with, each with the time of the latest share, and the shares whose recipient is this contact's
 * user. It first resolves the contact's id and lookup key from the host activity's intent, since
 * both queries depend on CONTACT_ID. The first query also fills the timeofshare map, which its
 * adapter reads while binding rows. Each list is then stretched to its full content height, and a
 * section is hidden when its adapter has no rows.
 */
package com.pelroza.fragments.contact.tabs.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.share.Share;
import com.pelroza.models.user.User;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;

public class contactActivityFragment extends Fragment{



    ListView thiscontactsharedwithlist;
    ListView contact_I_sharedwithcontactlist;
    /**
     * Starts at -1 so that a missing or unreadable intent extra can be told apart from a resolved
     * id. A lookup by key that finds nothing sets it to 0.
     */
    public long CONTACT_ID = -1L;
    String lookUpKey ="";

    /**
     * Maps a recipient source id to share time text. It is filled by getsharedthiscontactwith and
     * shared by reference with the first adapter.
     */
    HashMap<String,String> timeofshare=new HashMap<String, String>();




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // This must run before the queries below, because they all filter on CONTACT_ID.
        setKeyFromIntent();

        View view1 = inflater.inflate(
                R.layout.contact_profile_details_activity_fragment, container, false);

        thiscontactsharedwithlist = (ListView) view1.findViewById(R.id.contactsharedwithlistview);
        Cursor c = getsharedthiscontactwith();
        ContactActivityAdapterForContactSharedWith contactActivityAdapterForContactSharedWith
                = new ContactActivityAdapterForContactSharedWith(getApplicationContext(),c,timeofshare);
        thiscontactsharedwithlist.setAdapter(contactActivityAdapterForContactSharedWith);
        // Sizing runs after setAdapter because the height is computed by inflating and measuring
        // every adapter row.
        getTotalHeightofListView(thiscontactsharedwithlist);

        contact_I_sharedwithcontactlist = (ListView) view1.findViewById(R.id.contactsharedwithcontactlistview);
        ContactActivityAdapterForContact_I_SharedWith_contact contactActivityAdapterForContact_i_sharedWith_contact
                = new ContactActivityAdapterForContact_I_SharedWith_contact(get_contacts_i_shared_with_this_contact(),getApplicationContext());
        contact_I_sharedwithcontactlist.setAdapter(contactActivityAdapterForContact_i_sharedWith_contact);
        getTotalHeightofListView(contact_I_sharedwithcontactlist);

        TextView firstheader = (TextView) view1.findViewById(R.id.textView6);

        TextView header = (TextView) view1.findViewById(R.id.contactsharedwithheader);
        // Reads the full name from a static view of ContactDetailsFragmentActivity, so that
        // activity must set it before this view is created.
        header.append(" " + ContactDetailsFragmentActivity.fullname_tv.getText());
        header.setTypeface(ContactDetailsFragmentActivity.font_roboto_header);
        firstheader.setTypeface(ContactDetailsFragmentActivity.font_roboto_header);

        LinearLayout layout1 = (LinearLayout) view1.findViewById(R.id.sharedthiscontactlayout);
        // A null cursor from getsharedthiscontactwith gives a count of 0, so the section is hidden
        // in that case too.
        if(contactActivityAdapterForContactSharedWith.getCount()<1)
        {
            layout1.setVisibility(View.GONE);
        }

        LinearLayout layout2 = (LinearLayout) view1.findViewById(R.id.contactssharedwithlayout);
        if(contactActivityAdapterForContact_i_sharedWith_contact.getCount()<1)
        {
            layout2.setVisibility(View.GONE);
        }


        return view1;
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }


    /**
     * A missing extras bundle throws inside the try blocks and leaves the defaults, and getLong
     * returns 0 when only "uid" is absent. A non-empty lookup key wins and overwrites CONTACT_ID
     * with the id found for it. Otherwise, a positive id is used to fetch the key.
     */
    public void setKeyFromIntent() {
        final Intent intent = getIntent();

        final Bundle extras = intent.getExtras();
        try{
            CONTACT_ID = extras.getLong("uid");
        }catch (Exception e){

        }
        try{
            lookUpKey = extras.getString("local_lookup_key");
        }catch (Exception e){

        }
        if(lookUpKey!=null && lookUpKey.length()>0){
            CONTACT_ID = getResIdFromLookUpKey(this.getApplicationContext(), lookUpKey);
        }else if(CONTACT_ID>0){
            lookUpKey = getLookUpKeyFromResId(this.getApplicationContext(), CONTACT_ID);
        }


    }

    /**
     * Returns the id of the contact whose local_lookup_key matches, or 0 when no row matches.
     */
    public long getResIdFromLookUpKey(Context context, String lookUpKey) {
        final String select = "local_lookup_key =?";
        long id = 0;

        final Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null,
                select,
                new String[] { lookUpKey }, null);

        if (CursorUtils.hasValue(contactCursor)) {
            final Contact contact = Contact.fromCursor(contactCursor);
            CursorUtils.close(contactCursor);
            id = contact.getId();
        } else {
            CursorUtils.close(contactCursor);
        }

        return id;
    }




    /**
     * Returns the local lookup key of the contact with this uid, or an empty string when none is
     * found. The cursor is handed to CursorUtils.close on both paths.
     */
    public String getLookUpKeyFromResId(Context context, long resId) {
        final String select = "uid =?";
        String local_lookup_key = "";

        final Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null,
                select,
                new String[] { String.valueOf(resId) }, null);

        if (CursorUtils.hasValue(contactCursor)) {
            final Contact contact = Contact.fromCursor(contactCursor);
            // This logs the lookUpKey field, not a value from this query.
            Log.d("", "lookupkey:" + lookUpKey+" RawcontactID:"+contact.getId());
            CursorUtils.close(contactCursor);
            local_lookup_key = contact.getLocal_lookup_key();
        } else {
            Log.d("", "lookupkey: not found in app database");
            CursorUtils.close(contactCursor);
        }

        return local_lookup_key;
    }

    

    /**
     * Selects shares whose actor and recipient are both of type user_user and whose resource is
     * this contact, newest first, then loads the user rows for the distinct recipients. Returns
     * null when there are no such shares.
     */
    public Cursor getsharedthiscontactwith(){


        Log.v("contactid",""+CONTACT_ID);

        final String selection ;
        final String[] selectionArgs;

        final StringBuilder selectionBuilder = new StringBuilder();

        selectionBuilder.append("actor_content_type").append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append("resource_id").append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append("recipient_content_type").append("=").append("?");

        selection = selectionBuilder.toString();

        selectionArgs = new String[]{"user_user",String.valueOf(CONTACT_ID),"user_user"};

        final Cursor cursor_shareio_all = getActivity().getApplicationContext().getContentResolver().query(Share.CONTENT_URI, null, selection, selectionArgs, "date_created DESC");

        ArrayList<String> sharedIds = new ArrayList<String>();
        ArrayList<String> distinctRowIds = new ArrayList<String>();

        Log.v("count",""+cursor_shareio_all.getCount());
        if (CursorUtils.hasValue(cursor_shareio_all)) {

            cursor_shareio_all.moveToFirst();

            while (!cursor_shareio_all.isAfterLast()) {

                final Share aRow = Share.fromCursor(cursor_shareio_all);

                // Recipient ids are compared as strings, which matches both the User source id
                // arguments and the map keys the adapter reads.
                String sid = String.valueOf(aRow.getRecipient_object_id());

                String timeofsharevalue = String.valueOf(aRow.getDate_created());

                // keep only the most recent share per recipient
                if(!sharedIds.contains(sid)) {
                    sharedIds.add(sid);
                    distinctRowIds.add(sid);
                    timeofshare.put(sid,timeofsharevalue);
                }

                cursor_shareio_all.moveToNext();
            }
        }

        String select = null;
        String[] selectArgs = null;

        // Builds one placeholder clause per distinct recipient, joined by OR. With three
        // recipients, the selection is the SOURCE_ID clause three times with two ORs, and the
        // three ids become the arguments in the same order.
        if (distinctRowIds.size() > 0) {
            select = " " + User.SOURCE_ID + "=? ";

            StringBuilder str = new StringBuilder();
            for (int i = 0; i < distinctRowIds.size(); i++) {
                String w = select;
                str.append(w);
                if (i < distinctRowIds.size() - 1) {
                    str.append(" OR ");
                }
            }
            select = str.toString();
            selectArgs = distinctRowIds.toArray(new String[distinctRowIds.size()]);
        }

        Cursor sharedio_final_cursor = null;
            if(select!=null){
                sharedio_final_cursor =  User.query(getActivity().getApplicationContext(), User.CONTENT_URI, null, select, selectArgs, null, true);

                if (CursorUtils.hasValue(sharedio_final_cursor)) {
                    sharedio_final_cursor.getCount();
                    sharedio_final_cursor.moveToFirst();
                    // startManagingCursor lets the activity deactivate, requery and close this
                    // cursor along with its own lifecycle.
                    getActivity().startManagingCursor(sharedio_final_cursor);
                }
            }



        return sharedio_final_cursor;
    }


    /**
     * Finds this contact's user source id by uid, keeping the value from the last matching row. It
     * then returns all shares whose recipient_object_id equals that id, newest first. With no
     * matching contact, the argument is the empty string.
     */
    public Cursor get_contacts_i_shared_with_this_contact(){

        Log.v("contactid",""+CONTACT_ID);
        String selection;
        String[] selectionArgs;

        final StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("uid").append("=").append("?");

        selection = selectionBuilder.toString();

        selectionArgs= new String[]{String.valueOf(CONTACT_ID)};

        final Cursor cursor_contact = getActivity().getApplicationContext().getContentResolver().query(Contact.CONTENT_URI, null, selection, selectionArgs, null);
        String user_souce_id ="";

        Cursor cursor_shareio_all = null;

        if (CursorUtils.hasValue(cursor_contact)) {
            cursor_contact.moveToFirst();

            while (!cursor_contact.isAfterLast()) {


                final Contact ContactUser =Contact.fromCursor(cursor_contact);
                user_souce_id=""+ContactUser.getUser_source_id();

                cursor_contact.moveToNext();
            }
        }

        final StringBuilder selectionBuilder1 = new StringBuilder();

        selectionBuilder1.append("recipient_object_id").append("=").append("?");

        selection = selectionBuilder1.toString();

        selectionArgs= new String[]{String.valueOf(user_souce_id)};



        cursor_shareio_all = getActivity().getApplicationContext().getContentResolver().query(Share.CONTENT_URI, null, selection, selectionArgs, "date_created DESC");

        return cursor_shareio_all;
    }

    /**
     * Sets the list's height to the sum of its rows' measured heights plus one divider between
     * each pair of rows, so all rows show without the list scrolling itself. For example, three
     * rows of 100 pixels with a 2-pixel divider give 300 + 2 × 2 = 304.
     */
    public static  void getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            // UNSPECIFIED specs let each row take its natural size, because no parent width or
            // height is imposed.
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

            Log.w("HEIGHT" + i, String.valueOf(totalHeight));

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight
                + (listView.getDividerHeight() * (mAdapter.getCount() - 1));

        listView.setLayoutParams(params);

        listView.requestLayout();

    }



}
