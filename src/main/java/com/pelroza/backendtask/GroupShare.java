/*
 * Shares contacts or custom lists with one or more groups on the server and then triggers a
 * refresh of all group data. A caller first picks a mode and targets with
 * shareContactWithMultipleGroups or shareListWithMultipleGroups, then runs the task.
 * doInBackground builds a RequestResponse, which supplies the sender's user id and the HTTP
 * transport. It then translates local row ids to server source ids and posts one request per
 * group. onPostExecute starts a GroupPushTask to pull fresh group data.
 */
package com.pelroza.backendtask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.pelroza.activities.group.GroupPushTask;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.group.Group;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupShare extends AsyncTask<String, Integer, String> {
    /**
     * Mode codes stored in SHARE_WITH; doInBackground compares SHARE_WITH against them to pick
     * which sharing loop runs.
     */
    public final int CONTACT_SHARE = 0;
    public final int LIST_SHARE = 1;
    public final int ALL_SHARE = 3;

    /**
     * -1 matches no mode, so if no setup method was called doInBackground sends nothing and
     * returns.
     */
    int SHARE_WITH = -1;
    /**
     * Stays 0 until doInBackground copies the id that RequestResponse read from the account; every
     * request body sends it as the sender.
     */
    long userId = 0;
    long groupId;
    RequestResponse requestResponse;
    Context context;
    ArrayList<Long> receiverListContact;
    ArrayList<Long> receiverListList;
    ArrayList<Long> groupIds;

    public GroupShare(Context context) {
        this.context = context;
    }

    private void shareContacts(long groupId, ArrayList<Long> receiverList) {
        receiverListContact = receiverList;
        this.groupId = groupId;
        SHARE_WITH = CONTACT_SHARE;
    }

    private void shareLists(long groupId, ArrayList<Long> receiverList) {
        receiverListList = receiverList;
        this.groupId = groupId;
        SHARE_WITH = LIST_SHARE;
    }

    /**
     * Must be called before execute(), because shareContactWithGroup iterates groupIds and would
     * fail on a null list.
     */
    public void shareContactWithMultipleGroups(ArrayList<Long> groupIds, ArrayList<Long> contactList) {
        receiverListContact = contactList;
        this.groupIds = groupIds;
        SHARE_WITH = CONTACT_SHARE;
    }

    public void shareListWithMultipleGroups(ArrayList<Long> groupIds, ArrayList<Long> listList) {
        receiverListList = listList;
        this.groupIds = groupIds;
        SHARE_WITH = LIST_SHARE;
    }


    /**
     * Returns the id read by the RequestResponse constructor, so it works only after
     * doInBackground has created requestResponse; the context argument is not read.
     */
    public long getMyUserId(Context context) {
        return requestResponse.userId;
    }

    /**
     * Wraps the ids in a JSON array in list order, for example [3, 7] becomes [3,7].
     */
    public JSONArray arrayListToJsonArray(ArrayList<Long> arrayList) {
        JSONArray jsonArray = new JSONArray(arrayList);
        return jsonArray;
    }

    /**
     * Translates the selected local list ids to source ids once, then posts one request per group
     * with the same list payload. It returns only the last group's response, and returns "" when
     * groupIds is empty.
     */
    public String shareListWithGroup() {
        Log.d(getClass().getSimpleName(), "List sharing with groups");
        String response = "";
        // Replaces the field with source ids; if the lookup fails the list is empty and each group
        // is sent an empty list_id array.
        receiverListList = getListSourceIds(receiverListList);
        for (int i = 0; i < groupIds.size(); i++) {
            groupId = groupIds.get(i);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(GroupKeys.KEY_SENDER_USER_ID, userId);
                jsonObject.put(GroupKeys.KEY_GROUP_SOURCE_ID, groupId);
                jsonObject.put( "list_id", arrayListToJsonArray(receiverListList));
                requestResponse.setRequestString(jsonObject.toString());
                requestResponse.setUrlExtention("contactgroup/share_lists/");
                // The same RequestResponse is reused for every group, so each call overwrites the
                // stored response and only the final one survives the loop.
                requestResponse.doPostRequest();
                response = requestResponse.getResponseString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return response;

    }

    /**
     * Same flow as shareListWithGroup but for contacts: uid values become Contact source ids and
     * are posted under contact_id to the contact share endpoint.
     */
    public String shareContactWithGroup() {
        Log.d(getClass().getSimpleName(), "Contact sharing with groups");
        String response = "";
        receiverListContact = getContactSourceIds(receiverListContact);
        for (int i = 0; i < groupIds.size(); i++) {
            groupId = groupIds.get(i);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(GroupKeys.KEY_SENDER_USER_ID, userId);
                jsonObject.put(GroupKeys.KEY_GROUP_SOURCE_ID, groupId);
                jsonObject.put( "contact_id", arrayListToJsonArray(receiverListContact));
                requestResponse.setRequestString(jsonObject.toString());
                requestResponse.setUrlExtention("contactgroup/share_contacts/");
                requestResponse.doPostRequest();
                response = requestResponse.getResponseString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return response;

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the main thread after the background work and starts a separate task to fetch
        // all group data, so local groups reflect the new shares.
        GroupPushTask groupPushAask = new GroupPushTask(context);
        groupPushAask.setGetAllgroupsData();
        groupPushAask.executeOnExecutor(GroupPushTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    protected String doInBackground(String... params) {
        // RequestResponse must be built here, off the main thread, because its constructor blocks
        // while fetching the auth token; getMyUserId reads its field right after.
        requestResponse = new RequestResponse(context);
        userId = getMyUserId(context);
        // CONTACT_SHARE runs the contact loop and LIST_SHARE runs the list loop; any other value
        // sends nothing.
        if (SHARE_WITH == CONTACT_SHARE || SHARE_WITH == ALL_SHARE) {
            shareContactWithGroup();
        } else if (SHARE_WITH == LIST_SHARE || SHARE_WITH == ALL_SHARE) {
            shareListWithGroup();
        }
        return null;
    }
    /**
     * Builds an inline IN clause from the local group ids and collects the SOURCE_ID column in
     * cursor order, for example ids {2, 5} give "_ID IN ( 2 , 5 )".
     */
    public ArrayList<Long>getGroupResourceIds(HashSet<Long>groupIds){
        String groupSelection="";
        ArrayList<Long>groupResourceIds=new ArrayList<Long>();
        try{
            groupSelection= Group._ID+" IN ( ";
            Iterator iterator= groupIds.iterator();
            while (iterator.hasNext()){
                groupSelection+=String.valueOf(iterator.next());
                if(iterator.hasNext()){
                    groupSelection+=" , ";
                }
            }
            groupSelection+=" )";

          // The ids are written into the selection text itself, so the argument array is empty.
          Cursor groupCursor= context.getContentResolver().query(Group.CONTENT_URI,null,groupSelection,new String[]{},null);
            groupCursor.moveToFirst();
            while (!groupCursor.isAfterLast()){
                groupResourceIds.add(groupCursor.getLong( groupCursor.getColumnIndex(Group.SOURCE_ID)));
                groupCursor.moveToNext();
            }

            CursorUtils.close(groupCursor);
        }
        catch (Exception e){
            Log.d(getClass().getSimpleName(),"Error in getting group source ids"+e.toString());
        }
        return groupResourceIds;
    }
    /**
     * Maps contact uid values to Contact source ids, for example [4, 9] yields the selection "uid
     * IN ( 4 , 9 )". On any exception it returns whatever was read before the failure.
     */
    public ArrayList<Long> getContactSourceIds(ArrayList<Long> contactIds) {
        String selection = "";
        ArrayList<Long> contactSourceIds=new ArrayList<Long>();
        try {
            selection = "uid IN ( ";
            for (Iterator i = contactIds.iterator(); i.hasNext(); ) {
                selection += String.valueOf(i.next());
                if (i.hasNext()) {
                    selection += " , ";
                }
            }
            selection += " )";
            Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null, selection, new String[]{}, null);
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()){
                contactSourceIds.add(contactCursor.getLong(contactCursor.getColumnIndex(Contact.SOURCE_ID)));
                contactCursor.moveToNext();
            }
            CursorUtils.close(contactCursor);
        }catch(Exception e){
            Log.d(getClass().getSimpleName(),"Error in getting contact source ids"+e.toString());
        }
        return contactSourceIds;
    }
    /**
     * Same lookup as getContactSourceIds but matches CustomList row ids and returns their
     * SOURCE_ID values.
     */
    public ArrayList<Long>getListSourceIds(ArrayList<Long> contactIds){
        String selection = "";
        ArrayList<Long> listSourceIds=new ArrayList<Long>();
        try {
            selection = CustomList._ID + " IN ( ";
            for (Iterator i = contactIds.iterator(); i.hasNext(); ) {
                selection += String.valueOf(i.next());
                if (i.hasNext()) {
                    selection += " , ";
                }
            }
            selection += " )";
            Cursor listCursor = context.getContentResolver().query(CustomList.CONTENT_URI, null, selection, new String[]{}, null);
            listCursor.moveToFirst();
            while (!listCursor.isAfterLast()){
                listSourceIds.add(listCursor.getLong(listCursor.getColumnIndex(CustomList.SOURCE_ID)));
                listCursor.moveToNext();
            }
            CursorUtils.close(listCursor);
        }catch(Exception e){
            Log.d(getClass().getSimpleName(),"Error in getting contact source ids"+e.toString());
        }
        return listSourceIds;
    }
}
