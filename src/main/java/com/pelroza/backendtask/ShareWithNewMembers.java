/*
 * Shares a group's existing resources with newly added members. startSharing runs processShare on
 * a thread pool. processShare maps the member contact uid values to user ids and the local group
 * id to its source id. It then loads the group's activity to get its shared list and contact ids.
 * For each non-empty kind it starts a ShareAsyncTask, which posts one recipients/resources JSON
 * document to the share push endpoint with the account's auth token.
 */
package com.pelroza.backendtask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.group.Group;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareWithNewMembers {
    Context context;
    long groupId;
    /**
     * Local contact uid values of the new members; processShare needs at least one.
     */
    ArrayList<Long> contactResIds;

    public ShareWithNewMembers(Context context, long groupId, ArrayList<Long> contactResIds) {
        this.context = context;
        this.groupId = groupId;
        this.contactResIds = contactResIds;
    }
    /**
     * Moves processShare off the calling thread, since it runs content queries and starts network
     * tasks.
     */
    public class  runInBackGround extends AsyncTask<String,Integer,String>{

        @Override
        protected String doInBackground(String... params) {
            processShare();
            return null;
        }

    }
    public void startSharing(){
        new runInBackGround().executeOnExecutor(runInBackGround.THREAD_POOL_EXECUTOR,"");
    }
        /**
         * Builds one placeholder per member, for example three ids give "uid IN ( ?, ?, ? )" with
         * three matching args. The first element is read before the loop, so an empty
         * contactResIds throws IndexOutOfBoundsException.
         */
        public void processShare(){
            ArrayList<Long>userIds=new ArrayList<Long>();
            String selection="uid IN ( ?";
            String[] selectionArgs =new String[contactResIds.size()];
            selectionArgs[0]=String.valueOf(contactResIds.get(0));
            for(int index=1;index<selectionArgs.length;index++){
                selection+=", ?";
                selectionArgs[index]=String.valueOf(contactResIds.get(index));
            }
            selection+=" )";
            Cursor userCursor=context.getContentResolver().query(Contact.CONTENT_URI,null,selection,selectionArgs,null);

            if(CursorUtils.hasValue(userCursor)){
                userCursor.moveToFirst();
                while(! userCursor.isAfterLast()){
                    // Collects each member's server user id; contacts missing from the table are
                    // simply absent from userIds.
                    userIds.add(userCursor.getLong(userCursor.getColumnIndex("user_source_id")));
                    userCursor.moveToNext();
                }
            }
            CursorUtils.close(userCursor);
            Cursor groupCursor=context.getContentResolver().query(Group.CONTENT_URI,null,Group._ID+" =? ",new String[]{String.valueOf(groupId)},null);
            if(CursorUtils.hasValue(groupCursor)){
                // Overwrites the field with the group's server source id, which the activity
                // lookup below needs instead of the local row id.
                groupId=groupCursor.getLong(groupCursor.getColumnIndex(Group.SOURCE_ID));
                CursorUtils.close(groupCursor);
                GroupActivityParser gap=new GroupActivityParser(context);
                gap.loadGroupActivityBySourceId(groupId);
                // Lists and contacts go in separate requests, because each ShareAsyncTask carries
                // a single resource type.
                ArrayList<Long>resIds=gap.getListIds();
                if(resIds.size()>0)
                    shareWithContact(CustomList.TABLE_NAME, resIds, userIds);
                resIds=gap.getContactIds();
                if(resIds.size()>0)
                    shareWithContact("contact_contact", resIds, userIds);
            }

        }
    /**
     * execute() queues the task on AsyncTask's default executor, not the thread pool used by
     * startSharing.
     */
    public void shareWithContact(String resourceType,ArrayList<Long> selectedResourceIdArrayList,ArrayList<Long> selectedUserIdArrayList) {
        Log.d(getClass().getSimpleName(),"sharewithcontactmemberscount: type"+resourceType+" resIds count:"+selectedResourceIdArrayList.size()+" use count:"+selectedUserIdArrayList.size());
        // Initiate share process
        ShareAsyncTask shareAsyncTask = new ShareAsyncTask(resourceType, selectedResourceIdArrayList, selectedUserIdArrayList);
        shareAsyncTask.execute();
    }
    /**
     * Returns the user_source_id of the contact with the given uid, or 0 when no row matches.
     */
    public long getUserIdFromUid(Long contactUid) {
        long userId;
        userId = 0;
        Cursor userIdCursor = Contact.query(context, Contact.CONTENT_URI, new String[]{"user_source_id"}, "uid =?",
                new String[]{String.valueOf(contactUid)}, null);
        if (CursorUtils.hasValue(userIdCursor)) {
            userIdCursor.moveToFirst();
            userId = userIdCursor.getLong(0);

        }
        CursorUtils.close(userIdCursor);
        return userId;
    }

    /**
     * Builds and posts one share request: every id in the receiver list becomes a recipient, and
     * every resource id becomes an entry tagged with the resource type.
     */
    public class ShareAsyncTask extends AsyncTask<Void, Void, Intent> {
        public ArrayList<Long> finalSelectedResourceIdList = null;
        public String finalResourceType = null;
        public ArrayList<Long> finalSelectedUserReceiverIdList = null;

        public ShareAsyncTask(String finalResourceType, ArrayList<Long> finalSelectedResourceIdList, ArrayList<Long> finalSelectedUserIdList) {
            this.finalResourceType = finalResourceType;
            this.finalSelectedResourceIdList = finalSelectedResourceIdList;
            this.finalSelectedUserReceiverIdList = finalSelectedUserIdList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Null lists are replaced with empty ones so doInBackground can call size() and
            // iterate without a null check.
            if (finalSelectedResourceIdList == null) finalSelectedResourceIdList = new ArrayList<Long>();
            if (finalSelectedUserReceiverIdList == null) finalSelectedUserReceiverIdList = new ArrayList<Long>();
        }

        @SuppressWarnings({"ResultOfMethodCallIgnored"})
        @Override
        protected Intent doInBackground(Void... voids) {
            // With no receivers nothing is sent and the task just returns null.
            if (finalSelectedUserReceiverIdList.size() > 0) {
                try {
                    JSONObject shareContainerJsonObject = new JSONObject();
                    JSONArray recipientsJsonArray = new JSONArray();
                    JSONArray resourcesJsonArray = new JSONArray();

                    // Setup JSON Container
                    shareContainerJsonObject.put("recipients", recipientsJsonArray);
                    shareContainerJsonObject.put("resources", resourcesJsonArray);

                    // Add receivers to Json object
                    for (Long contactLocalId : finalSelectedUserReceiverIdList) {
                        recipientsJsonArray.put(contactLocalId);
                    }

                    // Stores the filled recipients array under its key, for example receivers [5,
                    // 8] give "recipients":[5,8].
                    shareContainerJsonObject.put("recipients", recipientsJsonArray);

                    // Only the contact type and the CustomList table name produce entries; any
                    // other type leaves resources empty. Contact id 12 yields
                    // {"resource_type":"contact_contact","resource_id":12}.
                    if (finalResourceType.equals("contact_contact")) {
                        for (int RI = 0;RI < finalSelectedResourceIdList.size(); RI++) {
                            JSONObject itemJsonObject = new JSONObject();
                            itemJsonObject.put("resource_type", finalResourceType);
                            itemJsonObject.put("resource_id", finalSelectedResourceIdList.get(RI));
                            resourcesJsonArray.put(itemJsonObject);
                        }
                    } else if (finalResourceType.equals(CustomList.TABLE_NAME)) {
                        for (int I = 0; I < finalSelectedResourceIdList.size(); I++) {
                            JSONObject resourceJsonObject = new JSONObject();
                            resourceJsonObject.put("resource_type", CustomList.TABLE_NAME);
                            resourceJsonObject.put("resource_id", finalSelectedResourceIdList.get(I));
                            resourcesJsonArray.put(resourceJsonObject);
                        }
                    }

                    AccountManager accountManager = AccountManager.get(context);
                    Account[] accounts = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");

                    String authToken;
                    // When no account of the type exists, the request is skipped without an error.
                    if (accounts != null && accounts.length > 0) {
                        Account account = accounts[0];

                        authToken = accountManager.blockingGetAuthToken(
                                account,
                                AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS,
                                true);
                        StringBuilder urlBuilder = new StringBuilder();
                        urlBuilder.append(SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PUSH_URI.toString());
                        urlBuilder.append("?");
                        urlBuilder.append("format").append("=").append("json");
                        urlBuilder.append("&");
                        // The token goes in both query parameters and, below, in the AUTHORIZATION
                        // header.
                        urlBuilder.append("oauth_consumer_key").append("=").append(authToken);
                        urlBuilder.append("&");
                        urlBuilder.append("access_token=" + authToken);


                        DefaultHttpClient httpClient = new DefaultHttpClient();

                        HttpPost httpPost = new HttpPost(urlBuilder.toString());

                        httpPost.addHeader("AUTHORIZATION","OAUTH "+authToken);
                        httpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
                        StringEntity changeSetJsonEntity = new StringEntity(shareContainerJsonObject.toString(), "UTF-8");
                        httpPost.setEntity(changeSetJsonEntity);
                        Log.d(getClass().getSimpleName(), "memberscountContainer JSON: " + shareContainerJsonObject.toString());
                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        // The body is read and the status checked, but both results are discarded,
                        // so the caller never learns whether the share succeeded.
                        EntityUtils.toString(httpResponse.getEntity());
                        NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    // Any failure is only logged; the task still returns null, as it does on
                    // success.
                    Log.d(getClass().getSimpleName(),String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }

            }
            return null;
        }
    }
}
