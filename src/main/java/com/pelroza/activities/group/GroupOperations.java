/*
 * Keeps locally stored groups and their members in step with JSON responses from a server, reading
 * and writing everything through the app's content provider. A full sync walks the "groups" array;
 * for each group it records the owner in shared preferences, then inserts or updates the group row
 * keyed by its server id. It then resolves that server id to the local row id and reconciles the
 * member rows, creating a contact with an email for any unknown user and deleting members the
 * server no longer lists. Separate handlers apply the server's answers to create-group, add-member
 * and remove-member requests to rows that were already written locally.
 */
package com.pelroza.activities.group;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelroza.backendtask.GroupActivityParser;
import com.pelroza.backendtask.GroupKeys;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.NotificationUtils;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing methods which perform different types of work load for Groups.
 */
public class GroupOperations {

    /**
     * Used for every resolver query, the shared preferences and notifications.
     */
    Context context;
    SQLiteDatabase db;

    public GroupOperations(Context context) {
        this.context = context;
    }

    /**
     * Handles a full sync. For each group, checkGroup runs first so that a new group's row exists
     * before getLocalGroupId looks it up, and the member pass needs that local id. A JSONException
     * from any group stops the loop, so earlier groups stay applied and later ones are skipped.
     * The method returns -1 on every path.
     */
    public long handleSyncAllGroupsResponse(String response) {
        GroupActivityParser gap = new GroupActivityParser(context);
        try {
            Log.d(getClass().getSimpleName(), "HadleSyncAll----------------");
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray("groups");
            for (int i = 0; i < jsonArray.length(); i++) {
                checkGroup(jsonArray.getJSONObject(i));
                gap.setJsonGroupData(jsonArray.getJSONObject(i));
                // If no local row matches the server id, this is 0, and the members are then filed
                // under group 0.
                long groupId = getLocalGroupId(jsonArray.getJSONObject(i).getLong("group_id"));
                newMembersInAppDatabase(jsonArray.getJSONObject(i).getJSONArray("members"), groupId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "HadleSyncAll Error:" + e.toString());
        }
        return -1;
    }

    /**
     * Looks up the group row whose SOURCE_ID equals the server id and reads its ID column. It
     * returns 0 when nothing matches.
     */
    public long getLocalGroupId(long sourceGroupId) {
        long id = 0;
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, Group.SOURCE_ID + " =? ", new String[]{String.valueOf(sourceGroupId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            id = cursor.getLong(cursor.getColumnIndex(Group.ID));
        }
        CursorUtils.close(cursor);
        return id;
    }

    /**
     * Returns -1 when the server's last-updated value equals the stored one, so nothing is
     * written. It returns the updated row count when the group exists but differs, 0 after an
     * insert whatever the insert produced, and -1 on a JSON error. The owner is saved before the
     * lookup, so it is refreshed even for unchanged groups.
     */
    public long checkGroup(JSONObject jsonObject) {
        long success;
        try {
            Log.d(getClass().getSimpleName(), "Checking Groups-------------");
            String selection = Group.SOURCE_ID + " =?";
            String[] selectionArgs = {String.valueOf(jsonObject.getLong("group_id"))};
            setOwnerId(jsonObject.getLong("group_id"), jsonObject.getLong("owner_id"));
            Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, new String[]{Group.NAME, Group.LAST_UPDATED}, selection, selectionArgs, null);
            if (CursorUtils.hasValue(cursor)) {
                // Columns follow the projection: 0 = name, 1 = last updated
                String currentName = cursor.getString(0);
                // Any exception here, such as a missing timestamp key, is swallowed and the code
                // falls through to a full update rather than skipping the group.
                try {
                    if (jsonObject.getString(GroupKeys.KEY_LAST_UPDATED).equals(cursor.getString(1))) {
                        CursorUtils.close(cursor);
                        return -1;
                    }
                } catch (Exception e) {
                }
                CursorUtils.close(cursor);
                success = updateExistingGroup(jsonObject, currentName);
            } else {
                // The URI returned by the insert is discarded; callers find the new row later by
                // its server id.
                insertAsNewGroup(jsonObject);
                CursorUtils.close(cursor);
                success = 0;
            }
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Checking Groups " + e.toString());
            success = -1;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Delegates to NotificationUtils, attaching an intent that opens the details page for the
     * given group id.
     */
    public void sendGroupNotification(long groupId, String content, int notificationId) {
        NotificationUtils.sendNotification(notificationId, context, content,
                NotificationUtils.getGroupDetailsPageIntent(context, groupId));
    }

    /**
     * Returns the number of rows updated, or -1 when a required key is missing.
     */
    public long updateExistingGroup(JSONObject jsonObject, String currentName) {
        long result;
        try {
            // The comparison ignores case because names are stored lowercased. For example, stored
            // "team a" against server "Team A" sends no notification. The server group id, not the
            // local one, is passed to the notification.
            if (!jsonObject.getString("group_name").equalsIgnoreCase(currentName))
                sendGroupNotification(jsonObject.getLong("group_id"), "Name changed of Group " + currentName + " to " + jsonObject.getString("group_name"), 127);
            Log.d(getClass().getSimpleName(), "Updating Existing Groups-------------");
            String selection = Group.SOURCE_ID + " =?";
            String[] selectionArgs = {String.valueOf(jsonObject.getLong("group_id"))};
            ContentValues contentValues = new ContentValues();
            contentValues.put(Group.NAME, jsonObject.getString("group_name").toLowerCase());
            contentValues.put(Group.LAST_UPDATED, jsonObject.getString("group_updated_at"));
            contentValues.put(Group.SYNC_STATUS, "complete");
            result = context.getContentResolver().update(Group.CONTENT_URI, contentValues, selection, selectionArgs);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Updating existing group failed: " + e.toString());
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the name lowercased and marks the row complete with DIRTY 0, since it mirrors server
     * data. Any exception is logged and null is returned.
     */
    public Uri insertAsNewGroup(JSONObject jsonObject) {

        Uri resourceUriReturn = null;
        try {
            Log.d(getClass().getSimpleName(), "Inserting as new Groups-------------");
            ContentValues cvGroup = new ContentValues();
            cvGroup.put(Group.NAME, jsonObject.getString("group_name").toLowerCase());
            cvGroup.put(Group.DATE_CREATED, jsonObject.getString("group_created_at"));
            cvGroup.put(Group.LAST_UPDATED, jsonObject.getString("group_updated_at"));
            cvGroup.put(Group.SOURCE_ID, jsonObject.getString("group_id"));
            cvGroup.put(Group.SYNC_STATUS, "complete");
            cvGroup.put(Group.DIRTY, 0);
            resourceUriReturn = context.getContentResolver().insert(Group.CONTENT_URI, cvGroup);

        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Inserting new groups from details failed" + e.toString());
        }

        return resourceUriReturn;
    }

    /**
     * The "group_info" preference holds a JSON object that maps each server group id, as a string,
     * to its owner's user id. This read-modify-write overwrites an existing entry: {"12":5}
     * followed by setOwnerId(12, 7) gives {"12":7}. commit writes synchronously. If the stored
     * text is not valid JSON, nothing is saved.
     */
    public void setOwnerId(long groupId, long userId) {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject jsonObject = new JSONObject(mPref.getString("group_info", "{}"));
            jsonObject.put(String.valueOf(groupId), userId);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("group_info", jsonObject.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "Saving owner id in Pref failed:" + e.toString());
        }
    }

    /**
     * For each member, makes sure a contact and a group-membership row exist and collects the
     * server user id. Only after the whole array is processed does it delete the memberships left
     * out. A JSONException from a malformed member escapes before deleteMembers runs, so nothing
     * is removed. An empty array removes every membership of the group.
     */
    public void newMembersInAppDatabase(JSONArray jsonArray, long localGroupId) throws JSONException {
        Log.d(getClass().getSimpleName(), "Insering members in app database-------------");
        Cursor cursor;
        // Holds server user ids, which are matched against GroupResource.SOURCE_ID in
        // deleteMembers.
        HashSet<Long> toBeKeep = new HashSet<Long>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            long memberId = jsonObject.getLong("user_id");
            toBeKeep.add(memberId);
            Log.d(getClass().getSimpleName(), "member id:" + memberId + " Group ID:" + localGroupId);

/* ### Phone Contact insertion code in case of new member ### */

                cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{String.valueOf("fn")}, "user_source_id =? ", new String[]{String.valueOf(memberId)}, null);
                // Contacts are matched by "user_source_id"; a new contact is created only when
                // none has this server user id.
                if (!CursorUtils.hasValue(cursor)) {
                    Log.d(getClass().getSimpleName(), "inserting member as new contact" + memberId + " group id" + localGroupId);
                    ContentValues cv = new ContentValues();
                    cv.put("user_source_id", memberId);
                    String userName = jsonObject.getString("user_name");
                    // An empty user name falls back to the email, so the contact always gets some
                    // display text in "fn".
                    if (null == userName || userName.length() == 0)
                        userName = jsonObject.getString("user_email");
                    cv.put("fn", userName);
                    // Contacts created here are marked dirty, whereas the group and membership
                    // rows written from server data get 0.
                    cv.put(Contact.DIRTY, "1");
                    Uri cUri = context.getContentResolver().insert(Contact.CONTENT_URI, cv);
                    long contactId;
                    // The new contact's local id is the last path segment of the returned URI, and
                    // the email row is linked to it through RESOURCE_ID.
                    contactId = Long.valueOf(cUri.getLastPathSegment());
                    ContentValues cv1 = new ContentValues();
                    cv1.put(Email.RESOURCE_ID, contactId);
                    cv1.put(Email.DATA, jsonObject.getString("user_email"));
                    context.getContentResolver().insert(Email.CONTENT_URI, cv1);
                    Log.d(getClass().getSimpleName(), "contact inserted successfully-------");
                }
                CursorUtils.close(cursor);

/* ### Phone Contact insertion code in case of new member Ends ### */

            String selection = "group_id =? AND " + GroupResource.SOURCE_ID + " =? ";
            // Existence is checked by both local group id and member server id, so one user can be
            // a member of several groups.
            cursor = context.getContentResolver().query(GroupResource.CONTENT_URI, new String[]{String.valueOf("group_id")}, selection, new String[]{String.valueOf(localGroupId), String.valueOf(memberId)}, null);
            if (!CursorUtils.hasValue(cursor)) {
                Log.d(getClass().getSimpleName(), "inserting member id" + memberId);
                ContentValues cv = new ContentValues();
                cv.put("group_id", localGroupId);
                cv.put(GroupResource.SOURCE_ID, memberId);
                cv.put(GroupResource.DIRTY, 0);
                cv.put(GroupResource.SYNC_STATUS, "complete");
                cv.put(GroupResource.DELETED, 0);
                // The contact was created above if it was missing, so this lookup normally finds
                // its "uid". It yields 0 otherwise.
                cv.put("resourceid", getResourceIdByGroupUser(memberId));
                // This is the device's current time in Date's default string form, not a server
                // timestamp.
                cv.put(GroupResource.LAST_UPDATED, String.valueOf(new Date(System.currentTimeMillis())));
                context.getContentResolver().insert(GroupResource.CONTENT_URI, cv);
                Log.d(getClass().getSimpleName(), "inserted successfully-------");
            }
            CursorUtils.close(cursor);
        }
        deleteMembers(localGroupId, toBeKeep);
    }

    /**
     * Walks every membership row of the group and deletes each one whose SOURCE_ID is absent from
     * the server's set. For example, server {3, 5} against local {3, 5, 9} calls deleteMember for
     * 9 only.
     */
    public void deleteMembers(long localGroupId, HashSet<Long> allServerMembers) {
        Cursor cursor = context.getContentResolver().query(GroupResource.CONTENT_URI, null, "group_id =? ", new String[]{String.valueOf(localGroupId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (!allServerMembers.contains(cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)))) {
                    deleteMember(localGroupId, cursor.getLong(cursor.getColumnIndex(GroupResource.SOURCE_ID)));
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
    }

    /**
     * Errors are logged and swallowed, so one failed delete does not stop the loop in
     * deleteMembers.
     */
    public void deleteMember(long localGroupId, long memberSourceId) {
        try {
            String selection = "group_id =? AND " + GroupResource.SOURCE_ID + " =? ";
            String[] args = new String[]{String.valueOf(localGroupId), String.valueOf(memberSourceId)};
            context.getContentResolver().delete(GroupResource.CONTENT_URI, selection, args);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Error in deleting contact" + e.toString());
        }
    }

    /**
     * Returns the "uid" column of the contact whose "user_source_id" matches, or 0 when there is
     * no such contact.
     */
    public long getResourceIdByGroupUser(long memberId) {
        long resourceId = 0;
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{String.valueOf("uid")}, "user_source_id =? ", new String[]{String.valueOf(memberId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            cursor.moveToFirst();
            resourceId = cursor.getLong(0);
        }
        Log.d(getClass().getSimpleName(), "resId" + resourceId);
        CursorUtils.close(cursor);
        return resourceId;
    }

    /**
     * Applies the server's reply to a locally created group, found by its local _ID. It stores the
     * server-assigned id and timestamps and marks the row complete, setting DIRTY to 1. It returns
     * the updated row count, or -1 when parsing fails.
     */
    public long handleCreateResponse(long localGroupId, String response) {
        long result;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String selection = Group._ID + " =? ";
            String[] selectionArgs = {String.valueOf(localGroupId)};
            ContentValues contentValues = new ContentValues();
            contentValues.put(Group.DATE_CREATED, jsonObject.getString(GroupKeys.KEY_CREATED_AT));
            contentValues.put(Group.LAST_UPDATED, jsonObject.getString(GroupKeys.KEY_LAST_UPDATED));
            contentValues.put(Group.SOURCE_ID, jsonObject.getString(GroupKeys.KEY_GROUP_CREATE_ID));
            contentValues.put(Group.SYNC_STATUS, "complete");
            contentValues.put(Group.DIRTY, 1);
            result = context.getContentResolver().update(Group.CONTENT_URI, contentValues, selection, selectionArgs);
            Log.d(getClass().getSimpleName(), "Update result: " + result);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "Group create persing failed: " + e.toString());
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects "members" as objects carrying "user_id". For example, [{"user_id":4},{"user_id":9}]
     * gives a selection ending in SOURCE_ID IN (4, 9), with args [localGroupId, "0"]. Only rows of
     * this group that are not flagged deleted are marked complete with DIRTY 0. It returns -1 for
     * an empty array or any exception, and otherwise the updated row count.
     */
    public long handleAddMemberResponse(long localGroupId, String response) {
        long result;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray memberIds = jsonObject.getJSONArray("members");
            int size = memberIds.length();
            int i;
            if (size < 1) {
                return -1;
            }
            for (i = 0; i < size; i++) {
                JSONObject member = memberIds.getJSONObject(i);
                // Replaces each object in place with its id, so the later getLong(i) calls and the
                // log read plain numbers.
                memberIds.put(i, member.getLong("user_id"));
            }
            Log.d(getClass().getSimpleName(), size + " GroupOperation ids to add" + memberIds.toString());
            String selection = "group_id =? AND " + GroupResource.DELETED + " =? AND ";
            String inList = " IN (";
            // The first id goes in without a separator and each later one is prefixed with ", ",
            // which keeps the IN list well formed.
            inList += memberIds.getLong(0);
            for (i = 1; i < size; i++) {
                inList += ", " + memberIds.getLong(i);
            }
            inList += ")";
            selection += GroupResource.SOURCE_ID + inList;
            String[] selectionArgs = {String.valueOf(localGroupId), "0"};
            ContentValues contentValues = new ContentValues();
            contentValues.put(GroupResource.DIRTY, 0);
            contentValues.put("group_id", localGroupId);
            contentValues.put(GroupResource.SYNC_STATUS, "complete");
            result = context.getContentResolver().update(GroupResource.CONTENT_URI, contentValues, selection, selectionArgs);
            Log.d(getClass().getSimpleName(), "Update result adding: " + result);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Group create persing failed adding: " + e.toString());
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mirrors the add handler, but reads "member_id" objects from "removed_member_list" and
     * deletes only rows already flagged deleted (args [localGroupId, "1"]). This turns the local
     * removal flags into real deletions once the server confirms them. It returns the deleted row
     * count, or -1 for an empty list or any exception.
     */
    public long handleRemoveMemberResponse(long localGroupId, String response) {
        long result;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray memberIds = jsonObject.getJSONArray("removed_member_list");
            Log.d(getClass().getSimpleName(), "GroupOperation members to delete" + memberIds.toString());
            int size = memberIds.length();
            int i;
            if (size < 1) {
                return -1;
            }
            for (i = 0; i < size; i++) {
                JSONObject member = memberIds.getJSONObject(i);
                // Overwrites each entry with its numeric id before the IN list is built from the
                // same array.
                memberIds.put(i, member.getLong("member_id"));
            }
            Log.d(getClass().getSimpleName(), size + " GroupOperation ids to removing" + memberIds.toString());
            String selection = "group_id =? AND " + GroupResource.DELETED + " =? AND ";
            String inList = " IN (";
            inList += memberIds.getLong(0);
            for (i = 1; i < size; i++) {
                inList += ", " + memberIds.getLong(i);
            }
            inList += ")";
            selection += GroupResource.SOURCE_ID + inList;
            String[] selectionArgs = {String.valueOf(localGroupId), "1"};
            Log.d(getClass().getSimpleName(), "GroupOperation selection: " + selection);
            result = context.getContentResolver().delete(GroupResource.CONTENT_URI, selection, selectionArgs);
            Log.d(getClass().getSimpleName(), "Update result removing: " + result);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Group create persing failed removing: " + e.toString());
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

}
