/*
 * Runs group synchronisation with the server on a background thread, with the caller choosing the
 * steps through the setter methods before calling execute. doInBackground does work only when the
 * background-import preference is false and the static running flag is not set. The chosen steps
 * then run in a fixed order: create local-only groups, push added members, push removed members,
 * pull one group, pull all groups, check for groups deleted on the server. Each push step reads
 * rows through the content resolver, sends one GroupPush request and passes the response string to
 * GroupOperations. onPostExecute clears the running flag and can post a notification.
 */
package com.pelroza.activities.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelroza.backendtask.GroupPush;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.NotificationUtils;

import java.util.HashSet;

import org.json.JSONArray;

/***
 * Task for server push operations
 *
 */
public class GroupPushTask extends
        AsyncTask<String, Integer, Integer> {

    /**
     * Used for preferences, content resolver queries and the notification, so every step depends
     * on it.
     */
    Context context;
    GroupOperations groupOperations;
    /**
     * gp and groupOperations are only created inside doInBackground, so the public step methods
     * need a run of doInBackground first; called directly on a fresh task they would use null
     * fields.
     */
    GroupPush gp;
    /**
     * Step switches set by the setters and read in doInBackground and onPostExecute; all default
     * to off, so a task executed with no setter call does nothing.
     */
    boolean isNeedCreate = false;
    boolean isNeedAdd = false;
    boolean isNeedRemove = false;
    boolean isNeedShare = false;
    boolean isNeedPull = false;
    boolean isNeedNotifications = false;
    boolean isNeedPullSingleGroup = false;
    boolean isCheckDeletedGroups = false;
    String groupName;
    /**
     * Shared by setNotifications and setNeedToPullSingleDetails, so calling both keeps only the
     * group id from the later call.
     */
    long groupIds;
    String messages;
    /**
     * Static, so one flag covers every instance in the process; it is read and set in
     * doInBackground and cleared in onPostExecute.
     */
    public static boolean isrunningGroupPushTask = false;

    public GroupPushTask(Context context) {
        this.context = context;
    }

    /***
     * Required to create groups
     *
     */
    public void setCreate(boolean isNeedall) {
        // One argument drives four switches, so setCreate(false) turns off creation, member adds,
        // member removals and sharing together.
        isNeedCreate = isNeedall;
        isNeedAdd = isNeedall;
        isNeedRemove = isNeedall;
        isNeedShare = isNeedall;
    }


    /***
     * Required to pulling all groups from server
     *
     */
    public void setGetAllgroupsData() {
        isNeedPull = true;
    }

    /***
     * notification to show after the task finishes
     *
     */
    public void setNotifications(String messages, long groupIds) {
        // The id and message are stored here and used only in onPostExecute, after the background
        // steps finish.
        isNeedNotifications = true;
        this.groupIds = groupIds;
        this.messages = messages;

    }

    /***
     * for pulling singe group details from server
     *
     */
    public void setNeedToPullSingleDetails(long groupIds) {
        this.groupIds = groupIds;
        isNeedPullSingleGroup = true;

    }

    /***
     * for checking groups deleted on server
     *
     */
    public void setCheckRemovedGroups() {
        isCheckDeletedGroups = true;
    }


    @Override
    protected Integer doInBackground(String... params) {
        // BACKGROUND_IMPORT_NEED is read with a default of true, so no step runs until other code
        // has stored false under that key.
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        //Checking Import Sync Flage
        if (!mPref.getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true) && !isrunningGroupPushTask) {


            // The flag is set before any network call so that another instance started during this
            // run finds it set and skips its steps.
            isrunningGroupPushTask = true;
            gp = new GroupPush(context);
            groupOperations = new GroupOperations(context);


            // All steps share this one try block, so an exception in an early step skips every
            // later step for this run.
            try {

                // Creation comes first because it handles groups whose SOURCE_ID is still 0, while
                // the member pushes that follow send each group's SOURCE_ID to the server.
                if (isNeedCreate) {
                    createGroups();
                }
                if (isNeedAdd) {
                    addNewMembers();
                }
                if (isNeedRemove) {
                    removeMembers();
                }
                if (isNeedPullSingleGroup)
                    singleGroupDetails(groupIds);
                if (isNeedPull) {

                    groupDetails();

                }
                if (isCheckDeletedGroups)
                    removeDeletedGroups();

            } catch (Exception ex) {


            }

        }
        // The result is always null, so onPostExecute receives null whether or not the steps ran.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs on the UI thread after every execution, including one in which doInBackground
        // skipped its steps.
        isrunningGroupPushTask = false;

        // The notification always uses id 124, with the group id and message stored by
        // setNotifications.
        if (isNeedNotifications)
            sendGroupNotification(groupIds, messages, 124);
    }


    /***
     * Headup group notification
     */
    public void sendGroupNotification(long groupId, String message, int NOTIFICATION_ID) {
        // The pending intent built here opens the group details page for groupId when the
        // notification is tapped.
        NotificationUtils.sendNotification(NOTIFICATION_ID, context, message, NotificationUtils.getGroupDetailsPageIntent(context, groupId));
    }


    /***
     * upadting group details from server
     *
     */

    public void groupDetails() {

        String response = gp.getGroupDetails();
        // Full and single-group pulls pass their responses to the same handler,
        // handleSyncAllGroupsResponse.
        groupOperations.handleSyncAllGroupsResponse(response);

    }

    /***
     * upadting single group details from server
     *
     */
    public void singleGroupDetails(long groupId) {

        String response = gp.getSingleGroupDetails(groupId);
        groupOperations.handleSyncAllGroupsResponse(response);

    }

    /***
     * Chekcing deleted groups from server
     *
     */
    public void removeDeletedGroups() {

        gp.checkDetetedGroups();


    }


    /***
     * Creating groups in server
     *
     */
    public void createGroups() {

        // Matches groups with SOURCE_ID 0 that are not deleted, meaning groups created on the
        // device and not yet on the server.
        String query = Group.SOURCE_ID + " =? AND " + Group.DELETED + " =? ";

        String[] selectionArgs = {"0", "0"};
        String orderBy = null;

        String[] projection = {Group._ID, Group.NAME};

        // A null projection returns every column, so _ID and NAME can be read by index below.
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, query, selectionArgs, orderBy);

        if (CursorUtils.hasValue(cursor)) {
            Log.d("GroupPushTask", cursor.getCount() + "Groups found");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Log.d("GroupPushTask", "Groups id: " + cursor.getLong(cursor.getColumnIndex(Group._ID)));
                // Sends one create request per group carrying only the name; the response is then
                // paired with the local _ID so the handler can update that row.
                String response = gp.createGroup(cursor.getString(cursor.getColumnIndex(Group.NAME)));

                groupOperations.handleCreateResponse(cursor.getLong(cursor.getColumnIndex(Group._ID)), response);

            }
        } else {
            Log.d("GroupPushTask", "No groups found");
        }

        CursorUtils.close(cursor);

    }


    /***
     * Adding  new member to server
     *
     */
    public void addNewMembers() {

        // Selects groups flagged dirty and not deleted; each one is then checked for members
        // waiting to be added.
        String query = Group.DIRTY + " =? AND " + Group.DELETED + " =? ";

        String[] selectionArgs = {"1", "0"};
        String orderBy = null;

        Log.d("GroupPushTask", "addding members---------------------");
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, query, selectionArgs, orderBy);

        if (CursorUtils.hasValue(cursor)) {

            Log.d("GroupPushTask", cursor.getCount() + " Dirty Groups Found");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Log.d("GroupPushTask", "Dirty Groups id: " + cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));

                // The local _ID is used to find member rows, and SOURCE_ID identifies the group in
                // the server request.
                addNewMember(cursor.getLong(cursor.getColumnIndex(Group._ID)), cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));

            }

        } else {
            Log.d("GroupPushTask", "No dirty groups found");
        }

        CursorUtils.close(cursor);

    }

    /***
     * Adding  new member to server
     *
     */
    public void addNewMember(long groupId, long groupSourceId) {

        // Matches members of this group that are dirty and not deleted, i.e. added on the device
        // and not yet pushed.
        String query = "group_id =? AND " + GroupResource.DELETED + " =? AND " + GroupResource.DIRTY + " =?";

        String[] selectionArgs = {String.valueOf(groupId), "0", "1"};

        String orderBy = null;

        Cursor cursor = context.getContentResolver().query(GroupResource.CONTENT_URI, null, query, selectionArgs, orderBy);

        JSONArray contacts = new JSONArray();

        if (CursorUtils.hasValue(cursor)) {
            Log.d("GroupPushTask", cursor.getCount() + " Member Found to add");


            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Log.d("GroupPushTask", "Groups member id: " + cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)));
                // Member SOURCE_IDs are collected into one JSONArray, so three pending members
                // produce a single addMemberToGroup call with three ids.
                contacts.put(cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)));


            }
            // The request is only sent when at least one pending member was found; groups with
            // none make no network call.
            String response = gp.addMemberToGroup(groupSourceId, contacts);
            groupOperations.handleAddMemberResponse(groupId, response);

        } else {
            Log.d("GroupPushTask", "No dirty members found in " + groupId);

        }

        CursorUtils.close(cursor);

    }


    /***
     * Removing  new member to server
     *
     */
    public void removeMembers() {

        // Uses the same dirty-group query as addNewMembers; it runs after the adds, so removals
        // are pushed second.
        String query = Group.DIRTY + " =? AND " + Group.DELETED + " =? ";

        String[] selectionArgs = {"1", "0"};
        String orderBy = null;

        Log.d("GroupPushTask", "removing members---------------------");
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, query, selectionArgs, orderBy);
        try {
            // Holds server ids already handled and is seeded with 0, so groups without a server id
            // are skipped and rows sharing a SOURCE_ID are handled once; source ids 0, 7, 7 lead
            // to one removeMember call, for 7.
            HashSet<Long> groupIdsSet = new HashSet<Long>();
            groupIdsSet.add(0l);

            if (CursorUtils.hasValue(cursor)) {

                Log.d("GroupPushTask", cursor.getCount() + " Dirty Groups Found");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Log.d("GroupPushTask", "Dirty Groups id: " + cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));

                    if (!groupIdsSet.contains(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)))) {
                        removeMember(cursor.getLong(cursor.getColumnIndex(Group._ID)), cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));
                        groupIdsSet.add(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));
                    }

                }

            } else {
                Log.d("GroupPushTask", "No dirty groups found");
            }
        } catch (Exception ex) {
        }

        CursorUtils.close(cursor);


    }

    /***
     * Removing  new member to server
     *
     */
    public void removeMember(long groupId, long groupSourceId) {

        String query = "group_id =? AND " + GroupResource.DELETED + " =? AND " + GroupResource.DIRTY + " =?";

        // DELETED 1 with DIRTY 1 selects members removed on the device whose removal has not
        // reached the server.
        String[] selectionArgs = {String.valueOf(groupId), "1", "1"};

        String orderBy = null;

        Cursor cursor = context.getContentResolver().query(GroupResource.CONTENT_URI, null, query, selectionArgs, orderBy);

        JSONArray contacts = new JSONArray();

        if (CursorUtils.hasValue(cursor)) {
            Log.d("GroupPushTask", cursor.getCount() + "Member Found to remove");


            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Log.d("GroupPushTask", "Groups member id: " + cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)));

                // Only ids above zero are added to the array; if every matched member has id 0,
                // the request is still sent with an empty array.
                if (cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)) > 0)
                    contacts.put(cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)));


            }
            String response = gp.removeMemberFromGroup(groupSourceId, contacts);
            groupOperations.handleRemoveMemberResponse(groupId, response);

        } else {
            Log.d("GroupPushTask", "No dirty members found in " + groupId);

        }
        CursorUtils.close(cursor);


    }



}
