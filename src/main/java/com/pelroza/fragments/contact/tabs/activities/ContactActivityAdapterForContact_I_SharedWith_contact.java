/*
 * Binds share rows from a cursor to a row layout showing the shared item's name, the share's
 * creation time and an icon chosen by the kind of item. For each bound row, the resource type
 * decides where the name comes from: a contact looked up by uid, or a custom list looked up by its
 * id. That lookup is a separate content query run each time a row is bound. Rows for custom lists
 * show the list icon and hide the contact icon, and every other row shows the contact icon.
 */
package com.pelroza.fragments.contact.tabs.activities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.share.Share;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactActivityAdapterForContact_I_SharedWith_contact extends CursorAdapter {



    public ContactActivityAdapterForContact_I_SharedWith_contact(Cursor c, Context context) {
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.rowofcontactactivitydetail, parent, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {



        Share arow =Share.fromCursor(cursor);
        String tablename=arow.getResource_type();

        String name = getnamefromrespectivetable(tablename,arow,context);

        TextView username = (TextView) view.findViewById(R.id.contactname);
        TextView dateofshare = (TextView) view.findViewById(R.id.datecreation);
        username.setTypeface(ContactDetailsFragmentActivity.font_roboto_regular);
        username.setText(name);

        // The date uses the same layout as the shared-with adapter: month name, day, year, then
        // "at" with the 24-hour time and the AM/PM marker.
        Date date=arow.getDate_created();

        String month = new SimpleDateFormat("MMMM").format(date);
        String date_of_month= new SimpleDateFormat("dd").format(date);
        String year_st= new SimpleDateFormat("yyyy").format(date);
        String time_st= new SimpleDateFormat("HH:mm").format(date);
        String am_pm = new SimpleDateFormat("aa").format(date);

        month= month +" ";
        date_of_month=date_of_month+", ";
        year_st=year_st+", ";
        time_st="at " +time_st + am_pm;
        String date_time = month+date_of_month+year_st+time_st;
        dateofshare.setText(date_time);
        dateofshare.setTypeface(ContactDetailsFragmentActivity.font_roboto_regular);

        // Both icons are set in each branch because rows are recycled, so a view last used for a
        // list must get its contact icon back.
        if(tablename.equalsIgnoreCase(CustomList.TABLE_NAME)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.contactimage);
            imageView.setVisibility(View.GONE);


            ImageView imageViewlist = (ImageView) view.findViewById(R.id.listimage);
            imageViewlist.setVisibility(View.VISIBLE);


        }
        else {
            ImageView imageView = (ImageView) view.findViewById(R.id.contactimage);
            imageView.setVisibility(View.VISIBLE);

            ImageView imageViewlist = (ImageView) view.findViewById(R.id.listimage);
            imageViewlist.setVisibility(View.GONE);
        }

    }

    /**
     * Queries the contact table by uid when the type is contact_contact and the custom list table
     * by _ID otherwise, using the share's resource id as the single argument.
     */
    private String getnamefromrespectivetable(String tablename, Share arow, Context context) {


        String selection;
        String[] selectionArgs;

        final StringBuilder selectionBuilder = new StringBuilder();
        String name="";

        Uri uri;

        if(tablename.equalsIgnoreCase("contact_contact")){

            selectionBuilder.append("uid").append("=").append("?");

            uri= Contact.CONTENT_URI;
        }
        else{

            selectionBuilder.append(CustomList._ID).append("=").append("?");

            uri= CustomList.CONTENT_URI;
        }

        selection = selectionBuilder.toString();

        selectionArgs= new String[]{String.valueOf(arow.getResource_id())};

        final Cursor cursor_contact = context.getApplicationContext().getContentResolver().query(uri, null, selection, selectionArgs, null);

        if (CursorUtils.hasValue(cursor_contact)) {
            cursor_contact.moveToFirst();

            // If several rows match, the name from the last one is kept. With no match, or with a
            // type that is neither contact_contact nor the custom list table, the empty string is
            // returned.
            while (!cursor_contact.isAfterLast()) {


                if(tablename.equalsIgnoreCase("contact_contact")){
                    final Contact ContactUser =Contact.fromCursor(cursor_contact);
                    name=""+ContactUser.getFn();
                }
                else if(tablename.equalsIgnoreCase(CustomList.TABLE_NAME) ){
                    final CustomList clist =CustomList.fromCursor(cursor_contact);
                    name=""+clist.getName();
                }
                cursor_contact.moveToNext();
            }
        }


        // The lookup cursor is handed to CursorUtils.close on every path before the name is
        // returned.
        CursorUtils.close(cursor_contact);

        return name;
    }


}
