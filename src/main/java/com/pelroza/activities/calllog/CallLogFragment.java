/*
 * Shows the device call log as a list, newest call first, and reloads it every time the fragment
 * resumes. The view starts with an empty adapter; onResume starts do_in_background, which reads
 * the call log off the main thread through getCallDetails and replaces the shared callList field.
 * Then onPostExecute calls set_list_view on the main thread, which builds a new adapter over that
 * array. Each entry is a JSONObject keyed by the public key strings declared on the class.
 */
package com.pelroza.activities.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.adapters.calllog.CallLogAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.HashMap;

import org.json.JSONObject;

public class CallLogFragment extends GoogleAnalyticsFragment {
    public String CASHED_PHOTO_URI;
    CallLogAdapter adapter;
    /**
     * Written by getCallDetails on the background thread and read by set_list_view only after that
     * task finishes, so the two never touch it at once.
     */
    JSONObject[] callList;
    ListView lv;
    HashMap<Integer, Long> hashedids = new HashMap<Integer, Long>();
    JSONObject allLog = new JSONObject();

    long lastcalltime = 0;
    JSONObject phoneTrack = new JSONObject();

    boolean needrelod = true;
    public String CALLER_NAME = "cashed_name";
    public String TIME_OF_CALL = "call_time";
    public String PHONE_NUMBER = "phone_number";
    public String CONTACT_ID = "contact_id";
    public String CALL_DURATION = "call_duration";
    public String CALL_TYPE = "call_type";
    public String CALLER_ID = "caller_id";
    public String CASHED_PHOTO_ID = "photo_id";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_call_log, container, false);

        FloatingActionButton floatbt_dialpad = (FloatingActionButton) view.findViewById(R.id.floatbt_dialpad);
        floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                startActivity(intent);
            }
        });

        lv = (ListView) view.findViewById(R.id.lv_callog);
        callList = new JSONObject[]{};
        // Starts with an empty array, so the list shows nothing until the first background load
        // finishes.
        adapter = new CallLogAdapter(getActivity().getApplicationContext(), R.layout.calllog_caller_item, callList);
        lv.setAdapter(adapter);
        return view;
    }

    public void close_keyboard(View v) {
        // Uses the window token of the given view, so the view must already be attached to a
        // window.
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "true" argument is ignored by doInBackground. A new task is started on every resume,
        // so returning to the screen always re-reads the call log.
        new do_in_background().execute("true");
        close_keyboard(lv);
    }

    public void set_list_view() {
        try {
            // Any exception is swallowed, for example when getActivity() returns null because the
            // fragment was detached before the task finished; the old list then stays on screen.
            adapter.notifyDataSetInvalidated();
            adapter = new CallLogAdapter(getActivity().getApplicationContext(), R.layout.calllog_caller_item, callList);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("null")
    private String getCallDetails() {
        // Sorting by DATE descending puts the newest call at index 0 of the built array.
        Cursor managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                null, CallLog.Calls.DATE + " DESC");
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
        managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        managedCursor.getColumnIndex("subscription_id");
        int len = managedCursor.getCount();
        // The array is sized to the row count before parsing. A row that throws before count++ is
        // skipped, so the slots at the end stay null, one for each skipped row.
        JSONObject[] callList = new JSONObject[len];
        int count = 0;
        JSONObject singleDetails;
        needrelod = true;
        if (CursorUtils.hasValue(managedCursor)) {
            managedCursor.moveToFirst();
            while (managedCursor.isAfterLast() == false) {
                try {
                    singleDetails = new JSONObject();
                    String callDate = managedCursor.getString(date);
                    // DATE is stored as epoch milliseconds; a non-numeric value throws and drops
                    // the row.
                    long timeOfCall = Long.valueOf(callDate);
                    singleDetails.put(TIME_OF_CALL, timeOfCall);
                    String phNumber = null;
                    try {
                        phNumber = managedCursor.getString(number);
                        singleDetails.put(PHONE_NUMBER, phNumber);
                    } catch (Exception e) {
                        // Used only when reading the number column throws, not when it returns
                        // null.
                        singleDetails.put(PHONE_NUMBER, "PRIVATE NUMBER");
                    }
                    String callType = managedCursor.getString(type);
                    String call_type = " ";
                    // Type codes other than outgoing, incoming and missed keep the single-space
                    // label, for example a rejected or voicemail entry.
                    int dircode = Integer.parseInt(callType);
                    switch (dircode) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            call_type = "Dialed";
                            break;
                        case CallLog.Calls.INCOMING_TYPE:
                            call_type = "Received";
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            call_type = "Missed";
                            break;
                    }
                    singleDetails.put(CALL_TYPE, call_type);
                    try {
                        callList[count++] = singleDetails;
                    } catch (Exception e) {
                    }

                } catch (Exception e) {

                }
                managedCursor.moveToNext();
            }
        }
        // An empty call log replaces the list too, so calls deleted since the last load go.
        this.callList = callList;
        CursorUtils.close(managedCursor);
        // Always returns null; the result reaches the list only through the callList field.
        return null;
    }

    /**
     * The String result is always null, so onPostExecute rebuilds the list even when the load
     * failed.
     */
    public class do_in_background extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // A failure here leaves callList as it was, so the previous list is shown again.
                getCallDetails();
            } catch (Exception e) {
            }
            return null;


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            set_list_view();
        }
    }

}
