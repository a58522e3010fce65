/*
 * Shows who created a group, how long ago, and the group's activity log. onCreateView reads the
 * group row id from the intent and the current user's source id from the account manager. It then
 * reads the group's source id and creation time from the group table and its owner from a JSON map
 * in shared preferences, and fills the header. Each onResume asks the parser to load and process
 * activity for the group's source id with this fragment as listener. onProcessComplete puts the
 * returned messages into a new list adapter, and onPause clears the listener.
 */
package com.pelroza.fragments.group;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.adapters.group.GroupLogArrayAdapter;
import com.pelroza.backendtask.GroupActivityParser;
import com.pelroza.backendtask.ProcessCompleteLintner;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GroupLogFragment extends GoogleAnalyticsFragment implements ProcessCompleteLintner {

    //View items
    ListView lvActivity;
    RoundedImageView ivSharedBy;
    TextView tvCreatedAt, tvName, tvCreatedtext;
    //Temp
    long groupId = 0, groupSourceId = 0, dateCreated = 0, myUserId = 0, ownerId = 0;
    Context context;
    GroupActivityParser gap;
    GroupLogArrayAdapter adapter;

    public GroupLogFragment() {

    }

    /**
     * Uses whole seconds since the timestamp with integer division. A gap of 7,500,000 ms is 7500
     * s, which falls in the hours branch: 7500 / 3600 = 2, shown as "2 hours ago".
     */
    public void setTvLastModifiedTime(long updateTime) {
        long now = System.currentTimeMillis();
        long createdOn = (now - updateTime) / 1000;
        if (createdOn < 60) {
            tvCreatedAt.setText("Just now");
        } else if (createdOn < 3600) {
            tvCreatedAt.setText(createdOn / 60 + " minutes ago");
        } else if (createdOn < 86400) {
            tvCreatedAt.setText(createdOn / 3600 + " hours ago");
        } else {
            tvCreatedAt.setText(createdOn / 86400 + " days ago");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_list_log, container, false);
        context = getActivity().getApplicationContext();
        gap = new GroupActivityParser(context);
        groupId = getIntentCustomListId();
        myUserId = getMyUserId();
        // Must run before the header is filled, since ownerId and dateCreated drive the name and
        // age shown below.
        getOwnerInfoOfGroup(groupId);
        Log.d(getClass().getSimpleName(), "Group ID: " + groupId + " My User Id:" + myUserId + " Group Owner Id"
                + ownerId + " Group SOurce ID:" + groupSourceId + " Date Created:" + dateCreated);
        ivSharedBy = (RoundedImageView) view.findViewById(R.id.ivSharedBy);
        tvCreatedAt = (TextView) view.findViewById(R.id.tv_created_at);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvCreatedtext = (TextView) view.findViewById(R.id.tv_created_text);

        // Names longer than 20 characters keep their first 19 and gain "..". A 25-character name
        // becomes 21 characters.
        if (ownerId == myUserId) {
            tvName.setText("You");
        } else {
            String name = getNameOfCreator();
            if (name.length() > 20) {
                name = name.substring(0, 19) + "..";
            }
            tvName.setText(name);
        }
        // If the creation date could not be read, dateCreated is 0 and the age is counted from the
        // epoch.
        setTvLastModifiedTime(dateCreated);

        lvActivity = (ListView) view.findViewById(R.id.lv_activity);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set before processData starts the work, so that completion is reported
        // to this fragment.
        gap.loadGroupActivityBySourceId(groupSourceId);
        gap.setProcessCompleteLintner(this);
        gap.processData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener registered in onResume; the next onResume registers it again.
        gap.setProcessCompleteLintner(null);
    }

    public void setAdapter() {

    }


    /**
     * Finds the contact whose user_source_id equals ownerId and returns its fn, or an empty string
     * when no row matches or fn is null. The caller relies on a non-null result to measure its
     * length.
     */
    public String getNameOfCreator() {
        String name = "";
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{"fn"}, "user_source_id" + " =? ",
                new String[]{String.valueOf(ownerId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            name = cursor.getString(cursor.getColumnIndex("fn"));
            if (name == null) {
                name = "";
            }
        }
        CursorUtils.close(cursor);
        return name;
    }

    /**
     * Resets all three fields first so values from an earlier group never remain. The owner comes
     * from the "group_info" JSON in default preferences, keyed by the group's source id as a
     * string. Any exception, such as a missing key or an unparsable date, is logged and leaves the
     * fields set so far. For example, a missing key keeps groupSourceId while ownerId and
     * dateCreated stay 0.
     */
    public void getOwnerInfoOfGroup(long groupId) {
        groupSourceId = 0;
        ownerId = 0;
        dateCreated = 0;
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, new String[]{Group.SOURCE_ID, Group.DATE_CREATED},
                Group.ID + " =? ", new String[]{String.valueOf(groupId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                groupSourceId = cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID));
                JSONObject jsonObject = new JSONObject(mPref.getString("group_info", "{}"));
                ownerId = jsonObject.getLong(String.valueOf(groupSourceId));

                // Creation dates are read as "yyyy-MM-dd'T'HH:mm:ss" in UTC, so
                // "2000-01-01T00:00:00" maps to that instant in UTC, whatever the device's zone.
                DateFormat m_ISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                m_ISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));

                int dateCreatedIndex = cursor.getColumnIndex(Group.DATE_CREATED);
                Log.d(getClass().getSimpleName(), "Date Time: " + cursor.getString(dateCreatedIndex));
                Date date = m_ISO8601Local.parse(cursor.getString(dateCreatedIndex));
                dateCreated = date.getTime();

            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "Error: " + e.toString());
                e.printStackTrace();
            }
        }
        CursorUtils.close(cursor);
    }

    /**
     * Takes the first account of the given type and parses its SOURCE_ID user data as a long. It
     * needs at least one such account holding a numeric value; otherwise the indexing or the parse
     * throws.
     */
    public long getMyUserId() {
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] account = mAccountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
        long userSourceId = Long.valueOf(mAccountManager.getUserData(account[0],
                AuthenticationUser.SOURCE_ID));
        return userSourceId;
    }

    /**
     * Reads the "element_id" extra as a long, falling back to 0 when the intent, its extras or the
     * key are missing.
     */
    private long getIntentCustomListId() {
        long listId = 0;
        Intent i = getActivity().getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                listId = extras.getLong("element_id", 0);
            }
        }
        return listId;
    }

    @Override
    public void onProcessComplete(long groupSourceId, ArrayList<JSONObject> messages) {
        Log.d(getClass().getSimpleName(), "Data Processed: size" + messages.size());
        adapter = new GroupLogArrayAdapter(context, 0, messages);
        lvActivity.setAdapter(adapter);
    }
}
