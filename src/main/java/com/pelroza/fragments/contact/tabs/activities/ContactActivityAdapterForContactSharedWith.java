/*
 * Binds each user row of a cursor to a row layout showing the user's full name and when the
 * contact was shared with them. The share time comes from a map keyed by the user's source id as a
 * string, which the caller fills before rows are bound. The map's text value is parsed back into a
 * Date, and a row whose time is missing or cannot be parsed shows an empty date.
 */
package com.pelroza.fragments.contact.tabs.activities;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.user.User;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ContactActivityAdapterForContactSharedWith extends CursorAdapter {


    Context context;

    /**
     * Maps a recipient source id to the text form of a share's Date. It is read at bind time, so
     * entries the caller adds after construction are still seen.
     */
    HashMap<String,String> timeofshare;
    public ContactActivityAdapterForContactSharedWith(Context context, Cursor c, HashMap<String, String> timeofshare) {
        super(context, c, true);

        this.timeofshare=timeofshare;
        this.context = context;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.rowofcontactactivitydetail, parent, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        populatUserInfo(view,cursor);

    }

    public void populatUserInfo(View view, Cursor cursor) {

        User aRow =  User.fromCursor(cursor);
        String fullname = String.valueOf(aRow.getFull_name());

        Date date=null;
        // Any exception while looking up or parsing the stored time, including a missing key, is
        // swallowed and leaves date null.
        try {
            String source_id=""+aRow.getSource_id();
            date = new Date(timeofshare.get(source_id));
            Log.v("count",""+aRow.getSource_id());
            Log.v("count",date.toString());
        }
        catch (Exception e){
        }

        TextView username = (TextView) view.findViewById(R.id.contactname);
        username.setTypeface(ContactDetailsFragmentActivity.font_roboto_regular);
        username.setText(fullname);
        // The date text is cleared explicitly because CursorAdapter recycles row views, which
        // could still hold an earlier row's date.
        if (date == null) {
            ((TextView) view.findViewById(R.id.datecreation)).setText("");
            return;
        }
        String month = new SimpleDateFormat("MMMM").format(date);
        String date_of_month= new SimpleDateFormat("dd").format(date);
        String year_st= new SimpleDateFormat("yyyy").format(date);
        String time_st= new SimpleDateFormat("HH:mm").format(date);
        String am_pm = new SimpleDateFormat("aa").format(date);

        // The text is the month name, a space, the two-digit day and a comma, the four-digit year
        // and a comma, then "at", the 24-hour time and the AM/PM marker, e.g. a time of 14:30 with
        // marker PM ends in "at 14:30PM".
        month= month +" ";
        date_of_month=date_of_month+", ";
        year_st=year_st+", ";
        time_st="at " +time_st + am_pm;
        String date_time = month+date_of_month+year_st+time_st;

        TextView dateofshare = (TextView) view.findViewById(R.id.datecreation);
        dateofshare.setTypeface(ContactDetailsFragmentActivity.font_roboto_regular);
        dateofshare.setText(date_time);

    }
}
