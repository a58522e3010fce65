/*
 * Calls the backend's group endpoints through a single RequestResponse and returns each raw
 * response string: the user's group ids, details for those groups, group creation and adding or
 * removing members. Before asking for details, getGroupDetails and checkDetetedGroups delete local
 * groups, together with their resource rows, whose source ids the server no longer lists. Each
 * request first sets the URL, and for a POST the body, on the shared RequestResponse and then
 * reads its response back, so calls on one instance must not overlap. The user id is read once at
 * construction and sent with the list, create and member requests.
 */
package com.pelroza.backendtask;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPush {
    RequestResponse requestResponse ;
    long userId = 0 ;
    Context context ;
    public GroupPush(Context context)
    {
        requestResponse = new RequestResponse(context);
        // Must come after requestResponse is assigned, because getMyUserId reads the user id from
        // it.
        userId = getMyUserId(context);
        this.context = context ;
    }

    /**
     * Returns the list of groups the user belongs to as a json string
     */
    public String getGroupList()
    {
        String responseString = "" ;
        JSONObject json = new JSONObject();
        try {
            json.put(GroupKeys.KEY_USER_ID, userId);
            requestResponse.setUrlExtention("contactgroup/user_groups/?user_id=" + userId);
            // The response is read back through getResponseString instead of the value
            // doGetRequest returns.
            requestResponse.doGetRequest();
            responseString = requestResponse.getResponseString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseString ;
    }

    /**
     * Deletes local groups whose source ids are not in the given list.
     */
    public void deleteNonExistingGroups(JSONArray groupIDs ) throws JSONException {
        try {

            // Server ids go into a set so that each local row can be checked with one lookup.
            HashSet<Long> setIds = new HashSet<>();

            for (int count = 0; count < groupIDs.length(); count++) {
                setIds.add(groupIDs.getLong(count));
            }

            Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
                    null, null, null, null);

            if (CursorUtils.hasValue(cursor)) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    // Example: server ids {1, 2} and local source ids 1, 2, 3 delete only group 3.
                    if (setIds.contains(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)))==false)
                    {
                        deleteGroup(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)));
                    }

                    cursor.moveToNext() ;
                }
            }

            CursorUtils.close(cursor);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Deleting groups"+ e.toString());
        }
    }

    public void deleteGroup(long groupSId) {
        try {

            // Resource rows are deleted first because they are keyed by the local id, and
            // getLocalGroupId finds that id only while the group row still exists.
            context.getContentResolver().delete(GroupResource.CONTENT_URI,
                    "group_id =? ", new String[]{String.valueOf(getLocalGroupId(groupSId))});

            context.getContentResolver().delete(Group.CONTENT_URI, Group.SOURCE_ID + " =? ",
                    new String[]{String.valueOf(groupSId)});

        } catch (Exception e) {
            Log.d(getClass().getSimpleName(),
                    "Error in deleting contact" +  e.toString());
        }
    }

    public long getLocalGroupId(long groupSId) {
        // Stays 0 when no group has this source id.
        long groupId = 0;
        Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
                null, Group.SOURCE_ID + " =? ",
                new String[]{String.valueOf(groupSId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            groupId = cursor.getLong(cursor.getColumnIndex(Group.ID));
        }
        CursorUtils.close(cursor);
        return groupId;
    }


        /*
        get all group details.
         */
    public String getGroupDetails()
    {
        String responseString = "" ;
        try {
            String lastString = getGroupList() ;

            String urlExtension = "contactgroup/group_details/?group_id=";
            JSONArray arrGroupIds = new JSONArray();
            // A response without group_ids, including an empty string from a failed list request,
            // throws here and the method returns "".
            arrGroupIds = new JSONObject(lastString).getJSONArray("group_ids");

            // Local deletion happens before the details request, so it takes effect even if that
            // request fails.
            deleteNonExistingGroups(arrGroupIds);

            // Example: ids [4, 7] give group_id=4,7; an empty array still sends the request with
            // no ids.
            if (arrGroupIds.length() > 0)
                urlExtension += arrGroupIds.getLong(0);
            for (int count = 1; count < arrGroupIds.length(); count++) {
                urlExtension += "," + arrGroupIds.getLong(count);
            }
            requestResponse.setUrlExtention(urlExtension);
            requestResponse.doGetRequest();
            responseString = requestResponse.getResponseString();
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(),"Error"+e.toString());
        }
        return responseString ;
    }

    public String getSingleGroupDetails(long groupSourceId)
    {
        String responseString = "" ;
        // Unlike getGroupDetails, this neither fetches the group list nor deletes any local
        // groups.
        String urlExtension = "contactgroup/group_details/?group_id=" + String.valueOf(groupSourceId);
        requestResponse.setUrlExtention(urlExtension);
        requestResponse.doGetRequest();
        responseString = requestResponse.getResponseString();
        return responseString ;
    }

    public String checkDetetedGroups()
    {
        try {
            String lastString = getGroupList() ;

            JSONArray arrGroupIds = new JSONArray();
            arrGroupIds = new JSONObject(lastString).getJSONArray("group_ids");

            deleteNonExistingGroups(arrGroupIds);

        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(),"Error"+e.toString());
        }

        // Always returns an empty string; its work is the local deletion.
        return "" ;
    }

    public String createGroup(String groupName)
    {
        JSONObject json = new JSONObject();
        String responseString = "";
        try {
            json.put(GroupKeys.KEY_USER_ID, userId);
            json.put(GroupKeys.KEY_GROUP_NAME, groupName);
            requestResponse.setRequestString(json.toString());
            requestResponse.setUrlExtention("contactgroup/create/");
            requestResponse.doPostRequest();
            responseString = requestResponse.getResponseString();


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseString ;
    }

    public String addMemberToGroup(long groupId, JSONArray arrIds)
    {
        String responseString = "" ;
        JSONObject json = new JSONObject();
        try {
            // Member ids travel under user_id here but under member_id in removeMemberFromGroup;
            // the current user is sent as the sender.
            json.put(GroupKeys.KEY_USER_ID, arrIds);
            json.put(GroupKeys.KEY_SENDER_USER_ID, userId);
            json.put(GroupKeys.KEY_GROUP_SOURCE_ID, groupId);
            requestResponse.setRequestString(json.toString());
            requestResponse.setUrlExtention("contactgroup/add_members/");
            requestResponse.doPostRequest();
            responseString = requestResponse.getResponseString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseString ;
    }

    public String removeMemberFromGroup(long groupId, JSONArray arrIds)
    {
        JSONObject json = new JSONObject();
        String responseString = "" ;
        try {
            json.put("member_id", arrIds);
            json.put(GroupKeys.KEY_SENDER_USER_ID, userId);
            json.put(GroupKeys.KEY_GROUP_SOURCE_ID, groupId);

            requestResponse.setRequestString(json.toString());
            requestResponse.setUrlExtention("contactgroup/remove_members/");
            requestResponse.doPostRequest();
            responseString = requestResponse.getResponseString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseString ;
    }

    public long getMyUserId(Context context)
    {

        // Ignores the context parameter and reads the user id that RequestResponse holds.
        return requestResponse.userId;
    }
}
