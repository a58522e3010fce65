/*
 * Carries out the account's background sync, chosen per request by string keys in the extras
 * Bundle: onPerformSync starts reporting and calls proxyPerformSync, which stores an
 * AccountManager in a field and routes on syncOperation to a handler that mostly branches again on
 * syncDirection. Handlers fetch a full-access token, make blocking Apache HTTP calls, and write
 * the JSON results into the content provider, SharedPreferences or account user data. Follow-up
 * work, such as profile pulls, further pages of dirty rows and connection pings, is queued as new
 * sync requests through SyncUtils.TriggerRefresh, and failures may resubmit the same extras when
 * SyncUtils.ShouldRetry allows.
 */
package com.pelroza.syncadapters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelroza.activities.drawer.user_group.UserGroupFromDrawerActivity;
import com.pelroza.contracts.syncadapters.share.CustomListShareSyncContract;
import com.pelroza.contracts.syncadapters.share.TagShareSyncContract;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.models.user.User;
import com.pelroza.models.user.UserContact;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.authentication.AccountUtils;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.contact.ContactUtils;
import com.pelroza.utils.customlist.CustomListUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.general.NotificationUtils;
import com.pelroza.utils.sync.ProfileUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-run state beyond the two fields below. Every handler takes the same five arguments,
 * so proxyPerformSync can pass its inputs through unchanged, and handlers queue further runs of
 * this adapter rather than looping inside one run.
 */
public class SyncAdapter extends BaseAbstractSyncAdapter {
    /**
     * Process-wide tally of onPerformSync calls. It only feeds log messages and is static, so it
     * keeps counting across adapter instances.
     */
    static int count = 0;
    /**
     * Assigned at the start of every proxyPerformSync. handleShareSyncOperation,
     * handleConnectionSyncOperation and pingForConnections use this field, while the other
     * handlers fetch their own AccountManager, so the first three need a run through
     * proxyPerformSync beforehand.
     */
    AccountManager accountManager;

    /**
     * Both constructors only forward to the base class; nothing here is ready for a sync until
     * proxyPerformSync sets accountManager.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

    }

    /**
     * Framework entry point for each sync request. Reporting is started before any handler runs,
     * and all routing happens in proxyPerformSync. syncResult is handed down, but no code in this
     * class writes to it, so failures are handled by rescheduling rather than through the
     * framework's error counts.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The counter is incremented before it is appended, so the first run in a process logs 1.
        Log.d("Sync adapter operation", "On perform Sync" + ++count);

        ReportingSettings.startReporting(getContext());

        proxyPerformSync(account, extras, authority, provider, syncResult);

    }

    /**
     * Pulls items other users shared with this account and stores them locally. The response's
     * change_sets are handled by item_type: tags are created or reused and linked to their
     * resources, custom lists are created or reused, tracked as shared and linked to their
     * contacts, and contact sets are stored through SyncUtils.processReceivedShareResponse. List
     * and contact sets sent by this user are skipped. A notification naming the sender follows
     * when extras carry sender_source_id, and any failure ends the run and may resubmit the same
     * extras.
     */
    public void handleShareSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        long myUserId = 0l;
        String direction = "";

        // Reading the user id and the direction share one try. If the account has no numeric
        // SOURCE_ID, Long.valueOf throws before direction is read; direction then stays the empty
        // string, which is not null but does not match syncDirectionPull, so the method returns
        // without pulling. A missing syncDirection key leaves direction null and likewise skips
        // all work.
        try {
            myUserId = Long.valueOf(accountManager.getUserData(account, AuthenticationUser.SOURCE_ID));
            direction = extras.getString("syncDirection");
        } catch (Exception e) {

        }
        Log.d("Sync adapter operation", "Handle Share sync Operation " + count + " userId: " + myUserId);
        if (direction != null) {
            Log.d("Sync adapter operation", "Direction" + direction);
            if (direction.equals("syncDirectionPull")) {
                try {
                    // Used for list last_updated values. SSSSSS pads the millisecond field to six
                    // digits, so a time with 123 ms formats as 000123 after the seconds, not as
                    // microseconds.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

                    String operation = extras.getString("operation");
                    Uri sharedItemUri = null;
                    // Only extras with operation set to pull start the request; any other or
                    // missing operation ends the method quietly even though the direction matched.
                    if (operation != null && operation.equals("pull")) {
                        // blockingGetAuthToken waits for the authenticator, so this handler has to
                        // run off the main thread; with notifyAuthFailure true a failed login is
                        // shown to the user as a notification instead of a prompt.
                        String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                        StringBuilder urlBuilder = new StringBuilder();
                        // The token is sent three ways: as the oauth_consumer_key and auth_token
                        // query parameters and in the OAUTH Authorization header added below.
                        urlBuilder.append(SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PULL_URI.toString());
                        urlBuilder.append("?");
                        urlBuilder.append("format").append("=").append("json");
                        urlBuilder.append("&");
                        urlBuilder.append("oauth_consumer_key").append("=").append(authToken);
                        urlBuilder.append("&");
                        urlBuilder.append("auth_token").append("=").append(authToken);
                        Log.d("SyncAdapter:", SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PULL_URI.toString());
                        // A missing start_time defaults to a single space, whose length is 1, so
                        // the time window is added only when start_time holds two or more
                        // characters. end_time is read without its own check and is expected to
                        // arrive together with start_time.
                        if (extras.getString("start_time", " ").length() > 1) {
                            urlBuilder.append("&");
                            urlBuilder.append("start_time").append("=").append(extras.getString("start_time"));
                            urlBuilder.append("&");
                            urlBuilder.append("end_time").append("=").append(extras.getString("end_time"));
                        }
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpGet;
                        httpGet = new HttpGet(urlBuilder.toString());
                        httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);
                        httpGet.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE + "; charset=UTF-8");
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        // A bad status is reported to NetworkUtils but does not stop the method:
                        // the body is still parsed, and if it is not the expected JSON the parse
                        // throws into the catch at the end, which may schedule a retry.
                        if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                            NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                        }
                        // Decoded as UTF-8 explicitly, matching the charset named in the request's
                        // Content-Type header.
                        String responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        Log.d(this.getClass().getSimpleName(), "----------------------------");
                        Log.d(this.getClass().getSimpleName(), "response:" + responseString);
                        Log.d(this.getClass().getSimpleName(), "----------------------------");
                        // change_sets is required; getJSONArray throws when it is absent, which
                        // also lands in the retry path.
                        JSONObject responseJson = new JSONObject(responseString);
                        Date response_last_updated = new Date();
                        JSONArray changeSets = responseJson.getJSONArray("change_sets");
                        // Passed to every notification call below, so the direct
                        // NotificationManager.notify call replaces any earlier notice posted with
                        // this id instead of stacking a new one.
                        final int NOTIFICATION_ID = 123;
                        long changeSetCount = 0;

                        try {
                            changeSetCount = changeSets.length();
                        } catch (Exception e) {

                        }
                        // Declared outside the loop so that after the loop it holds the item_type
                        // of the last change set. The notification wording below depends on it, so
                        // a response with a list set followed by a tag set is announced as tags.
                        String RESOURCE_ITEM_TYPE = "";
                        for (int CSI = 0; CSI < changeSets.length(); CSI++) {
                            JSONObject changeSet = changeSets.getJSONObject(CSI);
                            RESOURCE_ITEM_TYPE = changeSet.getString("item_type");
                            // Tag change sets name the tag itself as a string in root_resource,
                            // whereas list sets carry an object there.
                            if (RESOURCE_ITEM_TYPE.equals(TagShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE)) {

                                // With resource_set, each shared item is stored and linked to the
                                // tag, and a newly created tag is recorded as a shared item;
                                // without it only the tag row is ensured and nothing is tracked.
                                if (changeSet.has("resource_set")) {

                                    JSONArray resourceSet = changeSet.getJSONArray("resource_set");
                                    // item_type goes into the shared extras so
                                    // processReceivedShareResponse can see it. The value stays in
                                    // the bundle and is part of the extras if this run is
                                    // resubmitted.
                                    extras.putString("item_type", TagShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE);
                                    String tagValue = changeSet.getString("root_resource");
                                    String ownerType = changeSet.getString("sender_type");
                                    long ownerId = changeSet.getLong("sender_id");
                                    String ownerName = changeSet.getString("sender_name");

                                    if (resourceSet != null) {
                                        for (int RINDEX = 0; RINDEX < resourceSet.length(); RINDEX++) {
                                            JSONObject rObject = resourceSet.getJSONObject(RINDEX);
                                            // processReceivedShareResponse stores the item and
                                            // returns its content Uri, whose last path segment is
                                            // taken as the local row id; a null Uri skips the tag
                                            // work for that item.
                                            Uri itemUri = SyncUtils.processReceivedShareResponse(getContext(), provider, rObject, extras);
                                            if (itemUri != null) {
                                                long localResourceId = Long.valueOf(itemUri.getLastPathSegment());

                                                // Only tags already marked shared with a matching
                                                // name or real_name are reused, so a private local
                                                // tag with the same text does not absorb the shared
                                                // items and a separate shared tag is created.
                                                Cursor tagCursor = Tags.query(
                                                        provider,
                                                        Tags.CONTENT_URI,
                                                        null,
                                                        " ( " + Tags.NAME + "=? OR " + Tags.REAL_NAME + "=? )  " + " AND " + " is_shared=?",
                                                        new String[]{tagValue, tagValue, String.valueOf(1)},
                                                        null
                                                );
                                                // -1 means no tag id is known yet; the link step
                                                // below requires a value above it.
                                                long tagId = -1;
                                                if (CursorUtils.hasValue(tagCursor)) {
                                                    Tags tag = Tags.fromCursor(tagCursor);
                                                    tagId = tag.getId();

                                                } else {
                                                    // A shared tag that is not stored yet is created
                                                    // from the change set's sender fields, with name and
                                                    // real_name both set to the shared tag text.
                                                    Tags tagItem = new Tags();
                                                    tagItem.setReal_name(tagValue);
                                                    tagItem.setName(tagValue);
                                                    tagItem.setShared(true);
                                                    tagItem.setOwner_id(ownerId);
                                                    tagItem.setOwner_name(ownerName);
                                                    tagItem.setOwner_type(ownerType);
                                                    ContentValues cv = tagItem.getAsContentValues();
                                                    // adaptForInsertion prepares the values first, then
                                                    // DIRTY and SYNC_STATUS are overwritten because this
                                                    // row came from the server; the id is removed so the
                                                    // provider assigns one.
                                                    cv = SyncUtils.adaptForInsertion(cv);
                                                    cv.put(SyncableModel.DIRTY, false);
                                                    cv.put(SyncableModel.SYNC_STATUS, "complete");
                                                    if (cv.containsKey(Tags.ID)) {
                                                        cv.remove(Tags.ID);
                                                    }
                                                    // A null Uri leaves tagId at -1, which skips both
                                                    // share tracking and the tag-resource link for this
                                                    // item.
                                                    Uri tagUri = Tags.insert(provider, Tags.CONTENT_URI, cv, true);
                                                    if (tagUri != null) {
                                                        tagId = Long.valueOf(tagUri.getLastPathSegment());

                                                        // The share log entry names the sender as actor and
                                                        // uses -1 as the recipient id. It is written only
                                                        // when the tag is new, so a reused tag gets no
                                                        // second entry.
                                                        Bundle b = new Bundle();
                                                        b.putString("resource_type", Tags.TABLE_NAME);
                                                        b.putLong("resource_id", tagId);
                                                        b.putString("actor_content_type", "user_user");
                                                        b.putLong("actor_object_id", ownerId);
                                                        b.putString("recipient_content_type", "user_user");
                                                        b.putLong("recipient_object_id", -1);

                                                        // trackSharedItem records the share through the
                                                        // provider; the returned Uri is only printed to
                                                        // standard output.
                                                        Uri sharedTagUri = SyncUtils.trackSharedItem(provider, b);
                                                        if (sharedTagUri != null) {
                                                            System.out.println(sharedTagUri.toString());
                                                        }

                                                    }
                                                }

                                                CursorUtils.close(tagCursor);

                                                // Both ids must be positive: a failed tag insert
                                                // leaves tagId at -1, and a zero resource id is
                                                // skipped.
                                                if (tagId > -1 && localResourceId > 0) {
                                                    ContentValues tagResContentValues = new ContentValues();
                                                    tagResContentValues.put("tagging_id", tagId);
                                                    tagResContentValues.put("resourceid", localResourceId);
                                                    tagResContentValues = SyncUtils.adaptForInsertion(tagResContentValues);
                                                    tagResContentValues.put(SyncableModel.DIRTY, false);
                                                    tagResContentValues.put(SyncableModel.SYNC_STATUS, "complete");

                                                    if (tagResContentValues.containsKey("id")) {
                                                        tagResContentValues.remove("id");
                                                    }
                                                    // The existence check on the tagging_id and
                                                    // resourceid pair keeps repeated pulls of the same
                                                    // change set from adding duplicate links.
                                                    StringBuilder selectionBuilder = new StringBuilder();
                                                    selectionBuilder.append("tagging_id").append("=").append("?");
                                                    selectionBuilder.append(" AND ");
                                                    selectionBuilder.append("resourceid").append("=").append("?");
                                                    String selection = selectionBuilder.toString();
                                                    String[] selectionArgs = {String.valueOf(tagId), String.valueOf(localResourceId)};
                                                    Cursor tagResCursor = TagResource.query(provider, TagResource.CONTENT_URI, null,
                                                            selection, selectionArgs, null);

                                                    if (!CursorUtils.hasValue(tagResCursor)) {
                                                        TagResource.insert(provider, TagResource.CONTENT_URI, tagResContentValues, true);
                                                    }
                                                    CursorUtils.close(tagResCursor);


                                                }
                                            }
                                        }
                                    }

                                } else {

                                    // Same lookup-or-create as above, but without resource_set
                                    // there is nothing to link, and the inserted tag's Uri is not
                                    // used for share tracking.
                                    String tagValue = changeSet.getString("root_resource");
                                    String ownerType = changeSet.getString("sender_type");
                                    long ownerId = changeSet.getLong("sender_id");
                                    String ownerName = changeSet.getString("sender_name");

                                    Cursor tagCursor = Tags.query(
                                            provider,
                                            Tags.CONTENT_URI,
                                            null,
                                            " ( " + Tags.NAME + "=? OR " + Tags.REAL_NAME + "=? )  " + " AND " + " is_shared=?",
                                            new String[]{tagValue, tagValue, String.valueOf(1)},
                                            null
                                    );
                                    long tagId = -1;
                                    if (CursorUtils.hasValue(tagCursor)) {
                                        Tags tag = Tags.fromCursor(tagCursor);
                                        tagId = tag.getId();

                                    } else {
                                        Tags tagItem = new Tags();
                                        tagItem.setReal_name(tagValue);
                                        tagItem.setName(tagValue);
                                        tagItem.setShared(true);
                                        tagItem.setOwner_id(ownerId);
                                        tagItem.setOwner_name(ownerName);
                                        tagItem.setOwner_type(ownerType);
                                        ContentValues cv = tagItem.getAsContentValues();
                                        cv = SyncUtils.adaptForInsertion(cv);
                                        cv.put(SyncableModel.DIRTY, false);
                                        cv.put(SyncableModel.SYNC_STATUS, "complete");
                                        if (cv.containsKey(Tags.ID)) {
                                            cv.remove(Tags.ID);
                                        }
                                        Tags.insert(provider, Tags.CONTENT_URI, cv, true);
                                    }

                                    CursorUtils.close(tagCursor);
                                }

                            } else if (RESOURCE_ITEM_TYPE.equals(CustomListShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE)) {
                                // sender_id stays 0 when the key is absent, and the self-check
                                // only runs inside the has test, so a set without sender_id is not
                                // skipped by it.
                                long sender_id = 0;

                                if (changeSet.has("sender_id")) {
                                    sender_id = changeSet.getLong("sender_id");
                                    // A change set sent by this user is skipped, and the
                                    // remaining change sets in the response are still processed.
                                    if (sender_id == myUserId) {
                                        continue;
                                    }
                                }
                                Log.d("Sync adapter operation", "Sended id " + sender_id);

                                long localListId = 0;
                                long version = 0;
                                long revision_number = 0;
                                // Local time when the set is handled, not a server value; it
                                // becomes LAST_UPDATED of a new list and of each new list-resource
                                // row.
                                String last_updated = dateFormat.format(new Date());
                                ContentValues cv = null;

                                // Without root_resource, localListId stays 0, so neither share
                                // tracking nor resource linking below runs for this set.
                                if (changeSet.has("root_resource")) {
                                    JSONObject rootResourceJsonObject = changeSet.getJSONObject("root_resource");
                                    long sharedListSourceId = rootResourceJsonObject.getLong(CustomList.SOURCE_ID);
                                    if (rootResourceJsonObject.has(CustomList.VERSION) && rootResourceJsonObject.get(CustomList.VERSION) != null) {
                                        version = rootResourceJsonObject.getLong(CustomList.VERSION);
                                    }
                                    if (rootResourceJsonObject.has(CustomList.REVISION_NUMBER) && rootResourceJsonObject.get(CustomList.REVISION_NUMBER) != null) {
                                        revision_number = rootResourceJsonObject.getLong(CustomList.REVISION_NUMBER);
                                    }
                                    // Lists are matched by server SOURCE_ID. An existing list is
                                    // reused as it is: the name, version and revision from this
                                    // change set are not written to it here, unlike the list pull
                                    // in handleCustomListSyncOperation.
                                    Cursor listLookupCursor = CustomList.query(
                                            provider,
                                            CustomList.CONTENT_URI,
                                            null,
                                            CustomList.SOURCE_ID + "=?",
                                            new String[]{String.valueOf(sharedListSourceId)},
                                            null
                                    );
                                    if (CursorUtils.hasValue(listLookupCursor)) {
                                        CustomList customListItem = CustomList.fromCursor(listLookupCursor);
                                        localListId = customListItem.getId();
                                    } else {
                                        // A missing name or date_created throws here and aborts
                                        // the whole response into the retry path; added_by is
                                        // optional and defaults to 0.
                                        long added_by = 0;
                                        String listName = rootResourceJsonObject.getString(CustomList.NAME);
                                        String date_created = rootResourceJsonObject.getString(CustomList.DATE_CREATED);

                                        if (rootResourceJsonObject.has("added_by")) {
                                            added_by = rootResourceJsonObject.getLong("added_by");
                                        }

                                        cv = new ContentValues();

                                        cv.put(CustomList.NAME, listName);
                                        cv.put(CustomList.DIRTY, false);
                                        cv.put(CustomList.SOURCE_ID, sharedListSourceId);
                                        cv.put(CustomList.VERSION, version);
                                        cv.put(CustomList.REVISION_NUMBER, revision_number);
                                        cv.put(CustomList.SYNC_STATUS, "complete");
                                        cv.put(CustomList.DELETED, false);
                                        cv.put(CustomList.DATE_CREATED, date_created);
                                        cv.put(CustomList.LAST_UPDATED, last_updated);
                                        cv.put("is_shared", true);
                                        cv.put("added_by", added_by);
                                        // insertList goes through the Context rather than the
                                        // passed provider client, and its returned id is the local
                                        // list id used for tracking and linking.
                                        localListId = CustomList.insertList(getContext(), cv, true);
                                    }
                                    CursorUtils.close(listLookupCursor);
                                }


                                // Unlike the tag path, tracking here runs for reused lists as well
                                // as new ones, with the sender as actor and -1 as recipient.
                                if (localListId > 0) {
                                    long shared_by_id = sender_id;
                                    Bundle b = new Bundle();
                                    b.putString("resource_type", CustomList.TABLE_NAME);
                                    b.putLong("resource_id", localListId);
                                    b.putString("actor_content_type", "user_user");
                                    b.putLong("actor_object_id", shared_by_id);
                                    b.putString("recipient_content_type", "user_user");
                                    b.putLong("recipient_object_id", -1);
                                    Uri sharedCustomListLogItemUri = SyncUtils.trackSharedItem(provider, b);
                                    if (sharedCustomListLogItemUri != null) {
                                        System.out.println(sharedCustomListLogItemUri.toString());
                                    }

                                }

                                // Resources are linked only once a local list id exists, whether
                                // it was found or newly inserted.
                                if (localListId > 0 && changeSet.has("resource_set")) {

                                    JSONArray resourceSetJsonArray = changeSet.getJSONArray("resource_set");

                                    for (int RSI = 0; RSI < resourceSetJsonArray.length(); RSI++) {

                                        JSONObject resourceSetObject = resourceSetJsonArray.getJSONObject(RSI);
                                        extras.putString("item_type", CustomListShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE);
                                        // Each resource is stored through
                                        // processReceivedShareResponse with item_type set to the
                                        // list type; the returned Uri's last segment is the local
                                        // resource id used in the link row.
                                        Uri itemUri = SyncUtils.processReceivedShareResponse(getContext(), provider, resourceSetObject, extras);
                                        if (itemUri != null) {
                                            long localResourceId = Long.valueOf(itemUri.getLastPathSegment());

                                            ContentValues customListResourceContentValues = new ContentValues();
                                            customListResourceContentValues.put(CustomListResource.DELETED, false);
                                            customListResourceContentValues.put("list_id", localListId);
                                            customListResourceContentValues.put("resourceid", localResourceId);
                                            customListResourceContentValues.put(CustomListResource.LAST_UPDATED, last_updated);
                                            customListResourceContentValues.put(CustomListResource.DIRTY, false);
                                            // New link rows start at version 1 and carry the
                                            // list's revision_number from root_resource, or 0 when
                                            // it had none.
                                            customListResourceContentValues.put(CustomListResource.VERSION, 1);
                                            customListResourceContentValues.put(CustomListResource.REVISION_NUMBER, revision_number);
                                            // The check and the insert use the Context's resolver
                                            // instead of the provider client used elsewhere in
                                            // this method.
                                            Cursor customListResourceMappingCheckCursor = CustomListResource.query(getContext(),
                                                    CustomListResource.CONTENT_URI,
                                                    null,
                                                    "list_id=? AND resourceid=?",
                                                    new String[]{String.valueOf(localListId), String.valueOf(localResourceId)}, null);

                                            // The list_id and resourceid pair is checked first, so
                                            // a list shared again does not gain duplicate members.
                                            if (!CursorUtils.hasValue(customListResourceMappingCheckCursor)) {
                                                CustomListResource.insert(getContext(), CustomListResource.CONTENT_URI, customListResourceContentValues);

                                            }

                                            CursorUtils.close(customListResourceMappingCheckCursor);
                                        }
                                    }
                                }


                            } else if (RESOURCE_ITEM_TYPE.equals("contact_contact")) {
                                // Contact sets are passed whole to processReceivedShareResponse,
                                // unlike tag and list sets whose resource_set entries are handled
                                // one by one.
                                extras.putString("item_type", "contact_contact");


                                if (changeSet.has("sender_id")) {

                                    long sendedId = changeSet.getLong("sender_id");

                                    // As with lists, a contact change set sent by this user is
                                    // skipped, and the remaining change sets are still processed.
                                    if (myUserId == sendedId) {
                                        continue;
                                    }
                                }

                                // sharedItemUri keeps only the most recent contact set's result;
                                // the single-contact notification below opens that contact, or
                                // uses -1 when the call returned null.
                                sharedItemUri = SyncUtils.processReceivedShareResponse(getContext(), provider, changeSet, extras);


                            }

                        }

                        // The notice is built only when extras hold sender_source_id as a numeric
                        // string; a non-numeric value throws into the retry path after all data
                        // has already been stored.
                        StringBuilder notificationMessageBuilder = new StringBuilder();
                        if (extras.containsKey("sender_source_id")) {
                            // The sender's name comes from a direct profile request, and a
                            // userSync pull for the same id is also queued so the local user row
                            // is filled in later.
                            Bundle senderProfileBundle = ProfileUtils.getProfileInfo(Long.valueOf(extras.getString("sender_source_id")), authToken);
                            Bundle senderprofileFetcherBundle = new Bundle();
                            senderprofileFetcherBundle.putString("syncOperation", "userSync");
                            senderprofileFetcherBundle.putString("syncDirection", "syncDirectionPull");
                            senderprofileFetcherBundle.putLong(User.SOURCE_ID, Long.valueOf(extras.getString("sender_source_id")));
                            SyncUtils.TriggerRefresh(account, senderprofileFetcherBundle, false);
                            notificationMessageBuilder.append(senderProfileBundle.getString("full_name", ""));
                            notificationMessageBuilder.append(" ").append("shared");

                            // num_resources defaults to 0. Example: with an empty full_name, a
                            // list as the last set's type and num_resources 3, the text becomes "
                            // shared 3 lists with you "; with 1 the noun stays singular.
                            long shareCounter = Long.valueOf(extras.getString("num_resources", "0"));


                            notificationMessageBuilder.append(" ").append(String.valueOf(shareCounter));


                            // Wording follows the type of the last change set; any type other than
                            // tag or list, including an empty response, is worded as contact.
                            if (RESOURCE_ITEM_TYPE.equals(TagShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE)) {
                                notificationMessageBuilder.append(" tag");
                                if (shareCounter > 1) {
                                    notificationMessageBuilder.append("s");
                                }
                            } else if (RESOURCE_ITEM_TYPE.equals(CustomListShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE)) {
                                notificationMessageBuilder.append(" list");
                                if (shareCounter > 1) {
                                    notificationMessageBuilder.append("s");
                                }

                            } else {
                                notificationMessageBuilder.append(" contact");
                                if (shareCounter > 1) {
                                    notificationMessageBuilder.append("s");
                                }
                            }
                            notificationMessageBuilder.append(" ").append("with you ");


                            if (RESOURCE_ITEM_TYPE.equals("contact_contact")) {

                                // A single shared contact opens that contact's profile page
                                // directly; several contacts, and all tag and list shares, open
                                // the shared-contacts screen instead.
                                if (shareCounter == 1) {

                                    long contactId = -1;
                                    if (sharedItemUri != null) {
                                        contactId = ContentUris.parseId(sharedItemUri);
                                    }
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    // FLAG_UPDATE_CURRENT makes an existing PendingIntent with
                                    // request code 0 take the new contact id, and auto-cancel
                                    // removes the notice once it is tapped.
                                    PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
                                            NotificationUtils.getProfilePageIntent(getContext(), contactId), PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(getContext())
                                                    .setSmallIcon(R.drawable.ic_launcher)
                                                    .setContentTitle(getContext().getString(R.string.app_name))
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessageBuilder.toString()))
                                                    .setContentText(notificationMessageBuilder.toString()).setAutoCancel(true);


                                    mBuilder.setContentIntent(contentIntent);
                                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                                } else {
                                    NotificationUtils.sendNotification(NOTIFICATION_ID, getContext(), notificationMessageBuilder.toString(),
                                            NotificationUtils.getSharedContactIntent(getContext()));
                                }

                            } else {

                                NotificationUtils.sendNotification(NOTIFICATION_ID, getContext(), notificationMessageBuilder.toString(),
                                        NotificationUtils.getSharedContactIntent(getContext()));
                            }
                        }


                    }
                } catch (Exception e) {
                    // Any exception in the pull, including JSON and HTTP errors, ends the run;
                    // whether the same extras are queued again is left to SyncUtils.ShouldRetry.
                    e.printStackTrace();
                    if (SyncUtils.ShouldRetry(extras)) {
                        SyncUtils.TriggerRefresh(account, authority, extras, false);
                    }
                }

            }

        }

    }

    /**
     * Pulls the user-to-contact mappings the server has found, or pings the server when
     * syncDirection is syncDirectionPing. For each mapping the alias user gets a local User row,
     * created together with a queued userSync pull if new, and each listed contact id gets a
     * UserContact row and a user_source_id on its Contact row. A notification follows when
     * mappings outnumber the local users counted before the sync.
     */
    public void handleConnectionSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        String direction = extras.getString("syncDirection");
        if (direction != null) {
            try {
                if (direction.equals("syncDirectionPull")) {
                    Bundle userAsBundle = AuthenticationUtils.getTokenizedUserAsBundle(getContext(), account);
                    String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                    StringBuilder apiUrlBuilder = new StringBuilder();
                    apiUrlBuilder.append(SyncSettings.ServiceApiDirectory.ConnectionApi.SYNC_CHANGE_SET_PULL_URI.toString());
                    apiUrlBuilder.append("?");
                    apiUrlBuilder.append("format=json");
                    apiUrlBuilder.append("&");
                    apiUrlBuilder.append("oauth_consumer_key=" + authToken);
                    apiUrlBuilder.append("&");
                    // This endpoint receives the token as access_token, while the share pull sends
                    // it as auth_token.
                    apiUrlBuilder.append("access_token=" + authToken);


                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet;
                    httpGet = new HttpGet(apiUrlBuilder.toString());
                    httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);
                    httpGet.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // On a bad status the body is not parsed; the error is reported and the same
                    // extras may be queued again.
                    if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                        Log.e(this.getClass().getSimpleName(), "Invalid Response Received : ");
                        NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                        if (SyncUtils.ShouldRetry(extras)) {
                            SyncUtils.TriggerRefresh(account, authority, extras, false);
                        }
                    } else {
                        // Decoded with the charset EntityUtils takes from the response or its own
                        // default, not the UTF-8 the share pull names explicitly.
                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject responseJson = new JSONObject(responseString);
                        Log.d(this.getClass().getSimpleName(), responseString);
                        // A response without mappings changes nothing and raises no notification.
                        if (responseJson.has("mappings")) {
                            // Users are counted before any are inserted, so the comparison below
                            // measures growth. Example: 3 local users and 5 mappings give a notice
                            // saying 5 users identified; 5 local users and 5 mappings give none.
                            // An empty or missing user cursor counts as 0.
                            int preSyncUserCount = 0;
                            Cursor preSyncUserCursor = provider.query(User.CONTENT_URI, null, null, null, null);
                            if (CursorUtils.hasValue(preSyncUserCursor)) {
                                preSyncUserCount = preSyncUserCursor.getCount();
                            }
                            CursorUtils.close(preSyncUserCursor);
                            Log.d("SyncUserDiscovery", "presync user count " + preSyncUserCount);

                            JSONArray connectionsJsonArray = responseJson.getJSONArray("mappings");
                            Log.d(this.getClass().getSimpleName(), connectionsJsonArray.toString());
                            if (connectionsJsonArray != null) {

                                if (connectionsJsonArray.length() > 0) {
                                    for (int I = 0; I < connectionsJsonArray.length(); I++) {
                                        JSONObject userObject = connectionsJsonArray.getJSONObject(I);
                                        String resource_type = "";
                                        JSONArray userResourceArray = null;
                                        long alias_source_id;
                                        if (userObject.has("alias_type")) {
                                            String alias_type = userObject.getString("alias_type");
                                        }

                                        // Only mappings with alias_source_id create users. A new
                                        // row holds the id in both user_source_id and SOURCE_ID,
                                        // and the queued userSync pull fills in its profile
                                        // through handleUserSyncOperation.
                                        if (userObject.has("alias_source_id")) {
                                            alias_source_id = userObject.getLong("alias_source_id");

                                            Cursor sourceCursor = provider.query(User.CONTENT_URI, null, User.SOURCE_ID + "=?", new String[]{String.valueOf(alias_source_id)}, null);
                                            if (CursorUtils.hasValue(sourceCursor)) {
                                                CursorUtils.close(sourceCursor);

                                            } else {
                                                CursorUtils.close(sourceCursor);
                                                ContentValues cv = new ContentValues();
                                                cv.put("user_source_id", alias_source_id);
                                                cv.put(User.SOURCE_ID, alias_source_id);
                                                provider.insert(User.CONTENT_URI, cv);

                                                Bundle bundle = new Bundle();
                                                bundle.putString("syncOperation", "userSync");
                                                bundle.putString("syncDirection", "syncDirectionPull");
                                                bundle.putLong(User.SOURCE_ID, alias_source_id);

                                                SyncUtils.TriggerRefresh(getContext(), bundle);

                                            }


                                        }

                                        if (userObject.has(resource_type)) {
                                            resource_type = userObject.getString("resource_type");
                                        }
                                        // resources lists contact source ids; a mapping without it
                                        // only gets its user row ensured.
                                        if (userObject.has("resources")) {
                                            userResourceArray = userObject.getJSONArray("resources");
                                        }
                                        if (userResourceArray != null) {
                                            for (int J = 0; J < userResourceArray.length(); J++) {
                                                // alias_source_id is read again per resource with
                                                // getLong, so a mapping that lists resources without
                                                // an alias id throws and ends the whole pull in the
                                                // retry path.
                                                long resourceid = userResourceArray.getLong(J);
                                                alias_source_id = userObject.getLong("alias_source_id");
                                                StringBuilder userResourceMappingSelectionBuilder = new StringBuilder();
                                                userResourceMappingSelectionBuilder.append("contact_id").append(" =?");
                                                String userResourceMappingSelection = userResourceMappingSelectionBuilder.toString();
                                                String[] userResourceMappingSelectionArgs = {String.valueOf(resourceid)};

                                                // The existence check looks only at contact_id, so a
                                                // contact already mapped to any user keeps its
                                                // existing row and no second mapping is inserted.
                                                Cursor userResourceMappingCheckerCursor = provider.query(UserContact.CONTENT_URI, null, userResourceMappingSelection, userResourceMappingSelectionArgs, null);

                                                //      usercontact does not exists
                                                if (!CursorUtils.hasValue(userResourceMappingCheckerCursor)) {
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("user_source_id", alias_source_id);
                                                    cv.put("contact_id", resourceid);
                                                    Uri ur = provider.insert(UserContact.CONTENT_URI, cv);
                                                    if (ur != null) {
                                                        Log.e(this.getClass().getSimpleName(), " User Resource Mapping Added Successfully ");
                                                    }

                                                }
                                                CursorUtils.close(userResourceMappingCheckerCursor);

                                                //modify contact
                                                ContentValues contactContentValues = new ContentValues();
                                                contactContentValues.put("user_source_id", alias_source_id);
                                                provider.update(Contact.CONTENT_URI, contactContentValues, Contact.SOURCE_ID + "=?", new String[]{String.valueOf(resourceid)});


                                            }


                                        }


                                    }

                                }


                                int userCount = connectionsJsonArray.length();
                                Log.d("SyncUserDiscovery", "connection user count " + userCount);
                                // Compares row counts, not ids: mappings naming users already
                                // stored still count toward userCount.
                                if (preSyncUserCount < userCount)

                                {
                                    NotificationCompat.Builder notificationBuilder =
                                            new NotificationCompat.Builder(getContext())
                                                    .setSmallIcon(R.drawable.ic_launcher)
                                                    .setContentTitle("Yello discovering users")
                                                    .setContentText(String.valueOf(userCount) + " users identified ")
                                                    .setAutoCancel(true);

                                    // The notice opens the users tab of the drawer group screen;
                                    // NEW_TASK is set because the activity is started from a
                                    // non-activity context.
                                    Intent resultIntent = new Intent(getContext(), UserGroupFromDrawerActivity.class);
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    resultIntent.putExtra("navigation", "Users");

                                    PendingIntent resultPendingIntent =
                                            PendingIntent.getActivity(
                                                    getContext(),
                                                    0,
                                                    resultIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            );
                                    notificationBuilder.setContentIntent(resultPendingIntent);
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Posted under tag ConnectionApi with id 1, so each later
                                    // discovery notice replaces the previous one.
                                    mNotificationManager.notify("ConnectionApi", 1, notificationBuilder.build());


                                }
                            }


                        }


                    }

                } else if (direction.equals("syncDirectionPing")) {

                    String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);

                    // Ping requests carry no data to store; they only send the ping again, and
                    // pingForConnections queues its own follow-ups when it fails.
                    pingForConnections(account, extras, authority, provider, syncResult);

                }
            } catch (Exception ex) {
                // Errors in either direction, such as token, network or JSON failures, are logged
                // and the same extras may be resubmitted; exceptions inside pingForConnections are
                // handled there and do not reach this catch.
                Log.e(this.getClass().getSimpleName(), "Connection sync failed", ex);
                if (SyncUtils.ShouldRetry(extras)) {
                    SyncUtils.TriggerRefresh(account, authority, extras, false);
                }
            }

        }


    }

    /**
     * Dispatches on the exact, case-sensitive syncOperation value. It must run first in every sync
     * because it assigns the accountManager field that several handlers read. Null extras, a
     * missing syncOperation or an unknown value end the run without work.
     */
    public void proxyPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        accountManager = AccountManager.get(getContext());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        Date response_last_updated = new Date();
        if (extras != null && !(extras.getString("syncOperation") == null)) {
            if (extras.getString("syncOperation").equals("connectionSync")) {
                handleConnectionSyncOperation(account, extras, authority, provider, syncResult);

            } else if (extras.getString("syncOperation").equals("shareSync")) {
                handleShareSyncOperation(account, extras, authority, provider, syncResult);
            } else if (extras.getString("syncOperation").equals("resourceSync")) {
                handleResourceSyncOperation(account, extras, authority, provider, syncResult);
            } else if (extras.getString("syncOperation").equals("profileSync")) {
                handleProfileSyncOperation(account, extras, authority, provider, syncResult);
            } else if (extras.getString("syncOperation").equals("userSync")) {
                handleUserSyncOperation(account, extras, authority, provider, syncResult);
            } else if (extras.getString("syncOperation").equals("contactPhotoSync")) {
                handleContactPhotoSyncOperation(account, extras, authority, provider, syncResult);
            } else if (extras.getString("syncOperation").equals("customlistSync")) {

                handleCustomListSyncOperation(account, extras, authority, provider, syncResult);


            }

        }


    }


    /**
     * Push sends locally changed list data and pages through it; pull refreshes one list by server
     * id, applies member additions and removals, and tells the user what changed.
     */
    public void handleCustomListSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(this.getClass().getSimpleName(), "Custom List sync Operation ");
        Log.d(this.getClass().getSimpleName(), "Direction " + extras.getString("syncDirection"));
        // syncDirection must be present: it is compared outside any try block, so a missing value
        // throws out of the sync instead of reaching the retry logic.
        if (extras.getString("syncDirection").equalsIgnoreCase("syncDirectionPush")) {

            try {
                Date startDate = new Date();
                // This local AccountManager shadows the field, so this handler works even when
                // called outside proxyPerformSync.
                AccountManager accountManager = AccountManager.get(getContext());
                String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                // SyncUtils builds the request body from local list changes; an empty change_sets
                // array means nothing is pending and no request is sent.
                JSONObject requestJsonObject = SyncUtils.prepareListResourceSyncRequest(getContext(), provider, authToken);
                JSONObject changesetContainerJsonObject = requestJsonObject;
                if (changesetContainerJsonObject.getJSONArray("change_sets").length() != 0) {
                    Log.d("ListResourceJsonTest", requestJsonObject.toString());
                    StringBuilder apiUrlBuilder = new StringBuilder();
                    apiUrlBuilder.append(SyncSettings.ServiceApiDirectory.CUSTOM_LIST_SYNC_CHANGE_SET_PUSH_URI.toString());
                    apiUrlBuilder.append("?");
                    apiUrlBuilder.append("format" + "=" + "json");
                    apiUrlBuilder.append("&");
                    apiUrlBuilder.append("oauth_consumer_key" + "=" + authToken);

                    Log.d(this.getClass().getSimpleName(), "LIS_PUSH_URI: " + SyncSettings.ServiceApiDirectory.CUSTOM_LIST_SYNC_CHANGE_SET_PUSH_URI.toString() + "\nJSONVALUE: " + changesetContainerJsonObject.toString());
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(apiUrlBuilder.toString());
                    httpPost.addHeader("AUTHORIZATION", "OAUTH " + authToken);
                    httpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
                    // The body is encoded as UTF-8 explicitly, while the Content-Type header names
                    // no charset.
                    StringEntity changeSetJsonEntity = new StringEntity(changesetContainerJsonObject.toString(), "UTF-8");
                    httpPost.setEntity(changeSetJsonEntity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // The body is read before the status check so the server's error text goes
                    // into the HttpResponseException, which the catch below turns into a possible
                    // retry.
                    String responseString = EntityUtils.toString(httpResponse.getEntity());
                    if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                        throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), responseString);
                    }
                    // processListSyncResponse applies the server's answer with startDate, captured
                    // before the request, as its reference time.
                    SyncUtils.processListSyncResponse(getContext(), provider, account, startDate, responseString);
                    // If another page of dirty list rows remains after processing, a fresh push is
                    // queued with a new two-key bundle, so paging continues across runs without
                    // carrying the current extras.
                    Cursor dirtyCustomListCursor = SyncUtils.getCustomListDirtyResources(provider, SyncSettings.Pagination.CHANGE_SET_ITEMS_PER_PAGE);
                    if (CursorUtils.hasValue(dirtyCustomListCursor)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("syncOperation", "customlistSync");
                        bundle.putString("syncDirection", "syncDirectionPush");
                        SyncUtils.TriggerRefresh(getContext(), bundle);
                    }
                    CursorUtils.close(dirtyCustomListCursor);


                }

            } catch (Exception e) {
                e.printStackTrace();
                if (SyncUtils.ShouldRetry(extras)) {
                    SyncUtils.TriggerRefresh(account, authority, extras, false);
                }
            }
        } else if (extras.getString("syncDirection").equalsIgnoreCase("syncDirectionPull")) {
            // Counters for the notification start at 0; a newly inserted list sets both to -1 so
            // its members are not counted as changes. Example: a new list with 4 contacts keeps
            // countAdded at -1, its name is not compared, the message stays empty and no notice is
            // shown.
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            int countAdded = 0, countDeleted = 0;
            boolean isNameChanged = false, isNeedToNotify = false;
            String changedName = "", oldListName = "";
            long listId = 0;
            try {
                AccountManager accountManager = AccountManager.get(getContext());
                String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                long customListSourceId = 0;
                String encoded_start_time = null, encoded_end_time = null;
                // resource_id arrives as a string holding the list's server id; if it is absent
                // the id stays 0 and no request is made.
                if (extras.containsKey("resource_id")) {
                    customListSourceId = Long.valueOf(extras.getString("resource_id"));
                }
                if (extras.containsKey("encoded_start_time")) {
                    encoded_start_time = extras.getString("encoded_start_time");
                }
                if (extras.containsKey("encoded_end_time")) {
                    encoded_end_time = extras.getString("encoded_end_time");
                }
                // track_update in the default SharedPreferences is a JSON object from list source
                // id to the LAST_UPDATED the server last reported. Unreadable JSON counts as not
                // yet updated, and only a list already present there gets the incremental start
                // and end window.
                boolean isAlreadyUpdated = false;
                try {
                    JSONObject trackLastUpdated = new JSONObject(mPref.getString("track_update", new JSONObject().toString()));
                    isAlreadyUpdated = trackLastUpdated.has(String.valueOf(customListSourceId));
                } catch (Exception e) {
                }
                Log.d(this.getClass().getSimpleName(), "Already updated" + isAlreadyUpdated);
                if (customListSourceId > 0) {

                    StringBuilder apiUrlBuilder = new StringBuilder();
                    apiUrlBuilder.append(SyncSettings.ServiceApiDirectory.CustomListApi.PULL_URI.toString());
                    apiUrlBuilder.append("?").append("format" + "=" + "json").append("&");
                    apiUrlBuilder.append("oauth_consumer_key" + "=" + authToken).append("&");
                    // The list is selected by its server id under the CustomList.SOURCE_ID
                    // parameter name.
                    apiUrlBuilder.append(CustomList.SOURCE_ID).append("=").append(customListSourceId);
                    // Incremental time window only once this list has been pulled before
                    if (!TextUtils.isEmpty(encoded_start_time) && isAlreadyUpdated) {
                        apiUrlBuilder.append("&");
                        apiUrlBuilder.append("start_time").append("=").append(encoded_start_time);
                    }
                    if (!TextUtils.isEmpty(encoded_end_time) && isAlreadyUpdated) {
                        apiUrlBuilder.append("&");
                        apiUrlBuilder.append("end_time").append("=").append(encoded_end_time);
                    }
                    Log.d(this.getClass().getSimpleName(), "LIS_PULL_URI: " + SyncSettings.ServiceApiDirectory.CustomListApi.PULL_URI.toString());
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(apiUrlBuilder.toString());
                    httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);

                    String responseString = null;
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // A bad status ends the pull through the catch below, where the same extras
                    // may be resubmitted.
                    if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                        throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), responseString);
                    }
                    String pullResponseString = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject responseJson = new JSONObject(pullResponseString);
                    JSONArray changeSets = responseJson.getJSONArray("change_sets");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
                    // The ids of this device's accounts decide is_shared below: a list added by
                    // anyone else is marked shared.
                    HashSet<Long> accountSourceIds = AccountUtils.getAccountSourceIds(getContext());
                    for (int I = 0; I < changeSets.length(); I++) {
                        JSONObject changeSet = changeSets.getJSONObject(I);
                        long version = 0;
                        long revision_number = 0;
                        String last_updated = dateFormat.format(new Date());
                        if (changeSet.has("root_resource")) {
                            JSONObject rootResourceJsonObject = changeSet.getJSONObject("root_resource");
                            // Re-read per change set so values committed for earlier sets in this
                            // loop are kept when this set's entry is added.
                            JSONObject trackLastUpdated = new JSONObject(mPref.getString("track_update", new JSONObject().toString()));
                            String trackUpdate = "";
                            if (rootResourceJsonObject.has(CustomList.LAST_UPDATED)) {
                                trackUpdate = rootResourceJsonObject.getString(CustomList.LAST_UPDATED);
                            }
                            boolean deleted = false;
                            // A change set missing the list's SOURCE_ID throws and stops the
                            // remaining sets in the response.
                            long pulledCustomListSourceId = rootResourceJsonObject.getLong(CustomList.SOURCE_ID);
                            if (rootResourceJsonObject.has(CustomList.VERSION) && rootResourceJsonObject.get(CustomList.VERSION) != null) {
                                version = rootResourceJsonObject.getLong(CustomList.VERSION);
                            }
                            long localListId = 0;
                            // Work is skipped only when the server sent a non-empty LAST_UPDATED
                            // equal to the stored one. Example: stored t1 and server t1 skip the
                            // set; server t2 processes it and stores t2; no server value processes
                            // it every time and stores an empty string.
                            boolean isNeedToUpdate = (trackUpdate.length() > 0 && trackLastUpdated.has(String.valueOf(pulledCustomListSourceId)) && trackLastUpdated.getString(String.valueOf(pulledCustomListSourceId)).equals(trackUpdate)) ? false : true;
                            if (isNeedToUpdate) {
                                trackLastUpdated.put(String.valueOf(pulledCustomListSourceId), trackUpdate);
                            }
                            // The key is present on both paths, either matched earlier or put just
                            // above, so this lookup does not throw.
                            Log.d(this.getClass().getSimpleName(), "List Update status: Server time" + trackLastUpdated.getString(String.valueOf(pulledCustomListSourceId)) + "pref updated time: " + trackUpdate);
                            // Overwritten per change set, so with several sets the notification
                            // decision follows the last one.
                            isNeedToNotify = isNeedToUpdate;
                            if (isNeedToUpdate) {
                                if (rootResourceJsonObject.has(CustomList.REVISION_NUMBER) && rootResourceJsonObject.get(CustomList.REVISION_NUMBER) != null) {
                                    revision_number = rootResourceJsonObject.getLong(CustomList.REVISION_NUMBER);
                                }
                                if (rootResourceJsonObject.has(CustomList.DELETED)) {
                                    deleted = rootResourceJsonObject.getBoolean(CustomList.DELETED);
                                }

                                long added_by = 0;
                                if (rootResourceJsonObject.has("added_by")) {
                                    added_by = rootResourceJsonObject.getLong("added_by");
                                }
                                // Name and date_created are required on every processed set;
                                // without them the whole pull fails into the retry path.
                                String listName = rootResourceJsonObject.getString(CustomList.NAME);
                                String date_created = rootResourceJsonObject.getString(CustomList.DATE_CREATED);
                                ContentValues cv = new ContentValues();
                                changedName = listName;
                                cv.put(CustomList.NAME, listName);
                                cv.put(CustomList.DIRTY, false);
                                cv.put(CustomList.SOURCE_ID, pulledCustomListSourceId);
                                cv.put(CustomList.VERSION, version);
                                cv.put(CustomList.REVISION_NUMBER, revision_number);
                                cv.put(CustomList.SYNC_STATUS, "complete");
                                cv.put(CustomList.DELETED, deleted);
                                cv.put(CustomList.DATE_CREATED, date_created);
                                cv.put(CustomList.LAST_UPDATED, last_updated);
                                cv.put("added_by", added_by);
                                // The adder's profile is pulled in a separate sync; added_by 0
                                // means none was sent and nothing is queued.
                                if (added_by > 0) {
                                    SyncUtils.triggerUserSync(getContext(), "syncDirectionPull", added_by);
                                }
                                // For lists added by this device's own accounts is_shared is left
                                // out of the values, so an update keeps whatever the row already
                                // had.
                                if (!accountSourceIds.contains(added_by)) {
                                    cv.put("is_shared", true);
                                }
                                Cursor listLookupCursor = CustomList.query(
                                        provider,
                                        CustomList.CONTENT_URI,
                                        null,
                                        CustomList.SOURCE_ID + "=?",
                                        new String[]{String.valueOf(pulledCustomListSourceId)},
                                        null
                                );
                                // Names are compared trimmed and ignoring case. Example: stored
                                // "Team " and pulled "team" count as unchanged; stored "Team" and
                                // pulled "Crew" set isNameChanged, and the message later names
                                // both.
                                if (CursorUtils.hasValue(listLookupCursor)) {
                                    oldListName = listLookupCursor.getString(listLookupCursor.getColumnIndex(CustomList.NAME));
                                    oldListName = oldListName.trim();
                                    changedName = changedName.trim();
                                    if (!oldListName.equalsIgnoreCase(changedName)) {
                                        isNameChanged = true;
                                    }
                                    CustomList customListItem = CustomList.fromCursor(listLookupCursor);
                                    localListId = customListItem.getId();
                                    listId = localListId;
                                    // The existing row is updated with every field in cv, DELETED
                                    // included, so a server-side deletion marks the local list
                                    // deleted rather than removing the row.
                                    provider.update(CustomList.CONTENT_URI, cv, CustomList.SOURCE_ID + "= ?", new String[]{String.valueOf(customListItem.getSource_id())});
                                } else {
                                    countAdded = -1;
                                    countDeleted = -1;
                                    localListId = CustomList.insertList(getContext(), cv, true);
                                }
                                CursorUtils.close(listLookupCursor);

                                // Maps each contact source id in mapping_set to whether the server
                                // marked it deleted; resource_set entries found here as deleted
                                // are not re-added below.
                                HashMap<Long, Boolean> deletedHashMap = new HashMap<Long, Boolean>();
                                if (localListId > 0 && changeSet.has("mapping_set")) {
                                    JSONArray mappingSetJsonArray = changeSet.getJSONArray("mapping_set");
                                    for (int MSI = 0; MSI < mappingSetJsonArray.length(); MSI++) {
                                        JSONObject mappingJsonObject = mappingSetJsonArray.getJSONObject(MSI);
                                        if (mappingJsonObject.has("contact")) {
                                            // Server contact ids are turned into local ids; a
                                            // local id that is not positive skips the delete
                                            // below, though the entry is still recorded in the
                                            // map.
                                            long mappedContactLocalId = ContactUtils.getLocalIdFromSourceId(getContext(), mappingJsonObject.getLong("contact"));
                                            boolean deletedListedResource = false;
                                            if (mappingJsonObject.has(CustomListResource.DELETED) && mappingJsonObject.getBoolean(CustomListResource.DELETED)) {
                                                deletedHashMap.put(mappingJsonObject.getLong("contact"), true);
                                                deletedListedResource = true;
                                                Log.d(this.getClass().getSimpleName(), "Listdebug: listresourceid" + mappingJsonObject.getLong("contact"));
                                            } else {
                                                deletedHashMap.put(mappingJsonObject.getLong("contact"), false);
                                            }
                                            if (mappedContactLocalId > 0 && deletedListedResource) {
                                                long deletedRows = CustomListUtils.deleteCustomListResource(getContext(), localListId, mappedContactLocalId, false, false);
                                                // countDeleted grows only for existing lists, those
                                                // not at -1, and only when rows were actually
                                                // removed.
                                                if (countDeleted >= 0 && deletedRows > 0) {
                                                    countDeleted++;
                                                }
                                                Log.d(this.getClass().getSimpleName(), "Dteleted" + deletedRows + " Count: " + countDeleted);
                                            }
                                        }
                                    }
                                }
                                if (localListId > 0 && changeSet.has("resource_set")) {

                                    JSONArray resourceSetJsonArray = changeSet.getJSONArray("resource_set");
                                    for (int RSI = 0; RSI < resourceSetJsonArray.length(); RSI++) {

                                        JSONObject resourceSetObject = resourceSetJsonArray.getJSONObject(RSI);
                                        // The source id is read from contact_contact.create[0].
                                        // Example: an entry whose first created contact is in the
                                        // map as deleted is skipped; if that path is missing, the
                                        // catch treats the entry as not deleted and it is
                                        // processed.
                                        boolean isDeletedFromList = true;
                                        try {
                                            long sourceIdFromResourceSet = resourceSetObject.getJSONObject("contact_contact").getJSONArray("create").getLong(0);
                                            isDeletedFromList = deletedHashMap.containsKey(sourceIdFromResourceSet) && deletedHashMap.get(sourceIdFromResourceSet);
                                            Log.d(this.getClass().getSimpleName(), "Listdebug: deletedItem:" + deletedHashMap.size() + "Source Id" + sourceIdFromResourceSet + " Deleted: " + sourceIdFromResourceSet);
                                        } catch (Exception e) {
                                            isDeletedFromList = false;
                                        }
                                        if (!isDeletedFromList) {
                                            extras.putString("item_type", CustomListShareSyncContract.ResponseContract.RESOURCE_ITEM_TYPE);
                                            // List pulls store contacts through
                                            // processContactSubscriptionResponse, while the share
                                            // pull uses processReceivedShareResponse; both return
                                            // a content Uri ending in the local id.
                                            Uri itemUri = SyncUtils.processContactSubscriptionResponse(getContext(), provider, resourceSetObject, extras);
                                            if (itemUri != null) {
                                                long localResourceId = Long.valueOf(itemUri.getLastPathSegment());
                                                Log.d(this.getClass().getSimpleName(), "ListDebug: inserting:" + localListId + " resid" + localResourceId);
                                                ContentValues customListResourceContentValues = new ContentValues();
                                                customListResourceContentValues.put(CustomListResource.DELETED, false);
                                                customListResourceContentValues.put("list_id", localListId);
                                                customListResourceContentValues.put("resourceid", localResourceId);
                                                customListResourceContentValues.put(CustomListResource.LAST_UPDATED, last_updated);
                                                customListResourceContentValues.put(CustomListResource.DIRTY, false);
                                                customListResourceContentValues.put(CustomListResource.VERSION, 1);
                                                customListResourceContentValues.put(CustomListResource.REVISION_NUMBER, revision_number);
                                                Cursor customListResourceMappingCheckCursor = CustomListResource.query(getContext(),
                                                        CustomListResource.CONTENT_URI,
                                                        null,
                                                        "list_id=? AND resourceid=?",
                                                        new String[]{String.valueOf(localListId), String.valueOf(localResourceId)}, null);

                                                // A link row is inserted, and counted as an
                                                // addition, only when the list and resource pair is
                                                // not already stored, so re-pulling an unchanged
                                                // list adds nothing.
                                                if (!CursorUtils.hasValue(customListResourceMappingCheckCursor)) {
                                                    CustomListResource.insert(getContext(), CustomListResource.CONTENT_URI, customListResourceContentValues);
                                                    if (countAdded >= 0) {
                                                        countAdded++;
                                                    }
                                                    Log.d(this.getClass().getSimpleName(), "Count: " + countAdded);
                                                }
                                                CursorUtils.close(customListResourceMappingCheckCursor);

                                            }

                                        }
                                    }
                                }
                                // The new LAST_UPDATED is committed only after the set was
                                // applied; if anything above threw, the stored value is unchanged
                                // and a retry processes the set again.
                                SharedPreferences.Editor editor = mPref.edit();
                                editor.putString("track_update", trackLastUpdated.toString()).commit();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (SyncUtils.ShouldRetry(extras)) {
                    SyncUtils.TriggerRefresh(account, authority, extras, false);
                }
            }
            // Runs even when the pull failed part way, using whatever counts were reached;
            // failures here only log.
            try {
                if (isNeedToNotify) {
                    String message = "";
                    // Example: 2 added, 1 deleted and a rename from A to B give "2 contact(s)
                    // added to list and 1 contact(s) deleted from list and name changed to B of
                    // list A". A rename alone gives "Name changed to B of list A".
                    if (countAdded > 0) {
                        message = countAdded + " contact(s) added to list ";
                    }
                    if (countDeleted > 0 && message.length() > 0) {
                        message = message + "and " + countDeleted + " contact(s) deleted from list ";
                    } else if (countDeleted > 0) {
                        message = countDeleted + " contact(s) deleted from list ";
                    }
                    if (isNameChanged && message.length() > 0) {
                        message = message + "and name changed to " + changedName + " of list ";
                    } else if (isNameChanged) {
                        message = message + "Name changed to " + changedName + " of list ";
                    }
                    if (message.length() > 0) {
                        message = message + oldListName;
                        // The notice opens the list's detail page by listId, which is set only
                        // when the pulled list already existed locally; a single newly inserted
                        // list leaves the message empty and gets no notice.
                        NotificationUtils.sendNotification(123, getContext(), message, NotificationUtils.getListDetailsPageIntent(getContext(), listId));
                        Log.d(this.getClass().getSimpleName(), "List visual notification operation succeed");
                    } else {
                        Log.d(this.getClass().getSimpleName(), "No change found for List visual notification");
                    }
                } else {
                    Log.d(this.getClass().getSimpleName(), "List visual notification not shown because List edited by me");
                }
            } catch (Exception e) {
                Log.d(this.getClass().getSimpleName(), "List visual notification operation failed");
            }
        }
    }


    /**
     * Only the push direction does work here, handing photo upload to SyncUtils.syncImages with
     * this provider and account; syncDirection must be present because equals is called on it.
     */
    public void handleContactPhotoSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (extras.getString("syncDirection").equals("syncDirectionPush")) {
            SyncUtils.syncImages(getContext(), provider, account);

        } else if (extras.getString("syncDirection").equals("syncDirectionPull")) {

        }
    }


    /**
     * Refreshes one user's profile by the server id in extras. A missing local row is created
     * first so the update after the request has a row to match; the response's names, first email
     * and phone, and images are written to the User row, and device contacts matching its emails
     * or phones are linked to the user.
     */
    public void handleUserSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {


        if (extras.containsKey("syncDirection") &&
                extras.getString("syncDirection").equals("syncDirectionPull")) {

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
                Date response_last_updated = new Date();
                AccountManager accountManager = AccountManager.get(getContext());
                String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);

                // getLong returns 0 when SOURCE_ID is absent, so the lookup and the request then
                // use 0.
                long userid = extras.getLong(User.SOURCE_ID);
                boolean lookupAndUpdate = true;

                if (extras.containsKey("force") && extras.getBoolean("force")) {

                    lookupAndUpdate = true;
                }

                Cursor userItemLookupCursor = provider.query(User.CONTENT_ITEM_URI, null, User.SOURCE_ID + "=?", new String[]{String.valueOf(userid)}, null);
                if (CursorUtils.hasValue(userItemLookupCursor)) {
                    User userItem = User.fromCursor(userItemLookupCursor);

                    if (userItem.isDirty()) {

                        lookupAndUpdate = true;
                    }
                } else {

                    // The placeholder row holds only SOURCE_ID, prepared by adaptForInsertion,
                    // until the profile response fills it.
                    ContentValues cv = SyncUtils.adaptForInsertion(new ContentValues());
                    cv.put(User.SOURCE_ID, userid);
                    User.insert(provider, User.CONTENT_URI, cv, true);
                    lookupAndUpdate = true;
                }
                CursorUtils.close(userItemLookupCursor);

                if (lookupAndUpdate) {

                    String pullUri = SyncSettings.ServiceApiDirectory.ProfileApi.PULL_URI.toString();
                    String userIdParam = "user_id=" + userid;
                    String consumerKeyParam = "oauth_consumer_key=" + authToken;

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet;
                    httpGet = new HttpGet(pullUri + "?format=json&" + userIdParam + "&" + consumerKeyParam);
                    httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);
                    httpGet.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                        Log.e(this.getClass().getSimpleName(), "Invalid Response Inside Connection Matching");
                        NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                        if (SyncUtils.ShouldRetry(extras)) {
                            // This handler resubmits through the Context overload of
                            // TriggerRefresh, without the account and authority the other handlers
                            // pass.
                            SyncUtils.TriggerRefresh(getContext(), extras);
                        }
                    } else {
                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject responseJson = new JSONObject(responseString);
                        Log.d(this.getClass().getSimpleName(), responseString);

                        // The User update is matched by the user_id the server returns, not the
                        // requested id; with no user_id in the response the filter value is -1.
                        long response_userid = -1;

                        if (responseJson != null) {

                            ContentValues cv = new ContentValues();

                            if (responseJson.has("user_id")) {
                                response_userid = responseJson.getLong("user_id");
                            }
                            if (responseJson.has("full_name")) {
                                String full_name = responseJson.getString("full_name");
                                cv.put("full_name", full_name);
                            }

                            if (responseJson.has("first_name")) {
                                String first_name = responseJson.getString("first_name");
                                cv.put("first_name", first_name);
                            }

                            if (responseJson.has("last_name")) {
                                String last_name = responseJson.getString("last_name");
                                cv.put("last_name", last_name);
                            }
                            if (responseJson.has("emails")) {
                                // Only the first email is stored on the user, but every email goes
                                // to updateContactTable to find a matching device contact; phones
                                // below are handled the same way.
                                JSONArray emailArray = responseJson.getJSONArray("emails");

                                if (emailArray.length() > 0) {
                                    String email = emailArray.getString(0);
                                    cv.put("email", email);

                                }
                                updateContactTable(emailArray, responseJson, provider);
                            }
                            if (responseJson.has("phones")) {
                                JSONArray phoneArray = responseJson.getJSONArray("phones");
                                if (phoneArray.length() > 0) {
                                    String phone = phoneArray.getString(0);
                                    cv.put("phone", phone);


                                }
                                updateContactTable(phoneArray, responseJson, provider);
                            }
                            if (responseJson.has("mugshot")) {
                                String mugshot = responseJson.getString("mugshot");
                                cv.put("mugshot", mugshot);

                            }
                            if (responseJson.has("image")) {
                                String image = responseJson.getString("image");
                                cv.put("image", image);

                            }
                            // The row is marked clean with a local timestamp, since these values
                            // came from the server.
                            cv.put(User.DIRTY, false);
                            cv.put(User.LAST_UPDATED, dateFormat.format(new Date()));
                            provider.update(User.CONTENT_URI, cv, User.SOURCE_ID + "=?", new String[]{String.valueOf(response_userid)});

                            //modify contact
                            ContentValues contactCv = new ContentValues();
                            // The contact whose SOURCE_ID equals the returned user id is linked to
                            // the requested user id.
                            contactCv.put("user_source_id", userid);
                            provider.update(Contact.CONTENT_URI, contactCv, Contact.SOURCE_ID + "=?", new String[]{String.valueOf(response_userid)});


                        }

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                if (SyncUtils.ShouldRetry(extras)) {
                    SyncUtils.TriggerRefresh(getContext(), extras);
                }
            }
        }
    }


    /**
     * Looks up a row in the app's Contact table by raw_contact_id and returns its server
     * SOURCE_ID; when that is 0 or less the negated uid is returned instead, and -1 when no row
     * matches. Example: SOURCE_ID 0 and uid 17 give -17.
     */
    public long getSourceIdByContactId(long contactId) {
        long sourceId;
        Cursor cursor = Contact.query(getContext(), Contact.CONTENT_URI, new String[]{Contact.SOURCE_ID, "uid"}, "raw_contact_id =?",
                new String[]{String.valueOf(contactId)}, null);

        if (CursorUtils.hasValue(cursor)) {
            cursor.moveToFirst();
            sourceId = cursor.getLong(0);
            if (sourceId <= 0) {
                sourceId = -cursor.getLong(1);
            }
            CursorUtils.close(cursor);
        } else {
            CursorUtils.close(cursor);
            sourceId = -1;
        }
        return sourceId;

    }

    /**
     * Points the UserContact row for a device contact at userId. The contact is first turned into
     * its id by getSourceIdByContactId; if no existing row is updated, a new one is inserted.
     * Returns the number of rows updated, which is 0 also when a row was inserted; a
     * RemoteException is printed and 0 returned.
     */
    public int updateMapping(long userId, long ContactId, ContentProviderClient provider) {

        int update = 0;
        ContentValues cv = new ContentValues();
        long sourceIdByContactId = getSourceIdByContactId(ContactId);

        cv.put("contact_id", sourceIdByContactId);
        cv.put("user_source_id", userId);
        try {
            update = provider.update(UserContact.CONTENT_URI, cv, "contact_id =?", new String[]{String.valueOf(sourceIdByContactId)});
            if (update < 1) {
                Uri insert = provider.insert(UserContact.CONTENT_URI, cv);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }


        return update;
    }

    /**
     * Links the first device contact found for any value in the array to the response's user_id. A
     * phone lookup pass runs first and stops at the first positive id; if it finds nothing or
     * fails, an email lookup pass tries each value. Returns true after the first Contact update,
     * false when nothing matched or user_id is missing or not positive. Exceptions in either pass
     * are swallowed, so the email pass still runs after a failure in the phone pass.
     */
    public boolean updateContactTable(JSONArray profilePhones, JSONObject responseJsonObject, ContentProviderClient provider) {

        long rawContactId = -1;
        try {
            for (int i = 0; i < profilePhones.length(); i++) {
                // Stops at the first positive id, so later values are not looked up.
                if (rawContactId < 1) {
                    rawContactId = getRowContactId(profilePhones.getString(i));
                } else
                    break;
            }

            if (rawContactId > 0 && responseJsonObject.has("user_id")) {
                Long userId = responseJsonObject.getLong("user_id");
                if (userId > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("user_source_id", userId);
                    provider.update(Contact.CONTENT_URI, cv, "raw_contact_id =? ", new String[]{String.valueOf(rawContactId)});
                    return true;

                }
            }
        } catch (Exception e) {

        }
        try {
            for (int i = 0; i < profilePhones.length(); i++) {


                rawContactId = getContactIdByEmail(profilePhones.getString(i));
                if (rawContactId > 0 && responseJsonObject.has("user_id")) {
                    Long userId = responseJsonObject.getLong("user_id");
                    if (userId > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("user_source_id", userId);
                        provider.update(Contact.CONTENT_URI, cv, "raw_contact_id =? ", new String[]{String.valueOf(rawContactId)});


                        return true;
                    }
                }


            }

        } catch (Exception e) {

        }

        return false;

    }


    /**
     * Resolves a phone number through the system PhoneLookup filter and returns the _ID of the
     * first match, or -1 when nothing matches or the query fails.
     */
    public long getRowContactId(String phoneNumber) {


        try {
            Uri uri1 = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.decode(phoneNumber));
            String[] projection1 = new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };
            // Queried through the app Context's resolver against the system contacts provider, not
            // through the sync's provider client.
            Cursor c = getContext().getContentResolver().query(uri1, projection1, null, null, null);
            if (CursorUtils.hasValue(c)) {
                JSONObject contactObject = new JSONObject();
                if (c.moveToFirst()) {

                    try {
                        Long rawContactId = c.getLong(0);
                        CursorUtils.close(c);
                        return rawContactId;
                    } catch (Exception e) {

                    }
                }
            }
            CursorUtils.close(c);
        } catch (Exception e) {

        }
        return -1;
    }


    /**
     * Resolves an email through the system Email filter and returns the first row's CONTACT_ID, or
     * -1 for a null or empty cursor; the cursor is closed in finally even if reading throws.
     */
    public Long getContactIdByEmail(String email) {
        Uri uriForSpecificEmailLook =
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                        Uri.encode(email));
        String[] projection =
                new String[]{ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME};
        long contactId = -1;
        Cursor constliteDbAccessCursor = getContext().getContentResolver()
                .query(uriForSpecificEmailLook, projection, null, null, null);
        if (constliteDbAccessCursor != null) {
            try {
                if (constliteDbAccessCursor.getCount() > 0) {

                    // moveToNext from the initial position selects the first row.
                    constliteDbAccessCursor.moveToNext();
                    contactId = constliteDbAccessCursor.getLong(
                            constliteDbAccessCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                }
            } finally {
                constliteDbAccessCursor.close();
            }
        }
        return contactId;
    }


    /**
     * Push uploads the profile photo file, if one exists, as a multipart request and writes the
     * ids and image URLs from the reply into account user data. Pull reads this account's profile
     * using the account name as email and copies phone, email, names and user id into account user
     * data.
     */
    public void handleProfileSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (extras.containsKey("syncDirection")) {
            if (extras.getString("syncDirection").equals("syncDirectionPush")) {
                try {

                    File profilePhotoFile = ProfileUtils.getProfilePhotoFile(getContext());
                    // Without a saved photo file the push does nothing and queues no retry.
                    if (profilePhotoFile.exists()) {
                        Date response_last_updated = new Date();
                        AccountManager accountManager = AccountManager.get(getContext());
                        String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HashMap<String, String> headerMaps = new HashMap<String, String>();
                        HashMap<String, String> textParameterMaps = new HashMap<String, String>();
                        // These headers and the empty text-parameter map are handed to
                        // MultipartRequest along with the file.
                        headerMaps.put("AUTHORIZATION", "OAUTH " + authToken);
                        headerMaps.put(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);

                        StringBuilder urlBuilder = new StringBuilder();
                        urlBuilder.append(SyncSettings.ServiceApiDirectory.ProfileApi.ProfilePhotoApi.PUSH_URI.buildUpon().appendPath("").toString());
                        urlBuilder.append("?");
                        urlBuilder.append("oauth_consumer_key").append("=").append(authToken);
                        // The request is queued and finishes asynchronously, possibly after this
                        // sync run has returned, so its results reach account user data later and
                        // upload errors are only printed rather than rescheduled as a sync.
                        MultipartRequest profilePhotoSyncRequest = new MultipartRequest(
                                urlBuilder.toString(),
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        volleyError.printStackTrace();
                                    }
                                },
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        // A null reply leaves account data unchanged; a reply that
                                        // is not JSON is printed and ignored.
                                        if (response != null) {
                                            try {
                                                JSONObject profilePhotoSyncJsonResponse = new JSONObject(response);
                                                if (profilePhotoSyncJsonResponse.has("source_id")) {
                                                    // The returned source_id is stored under both
                                                    // account_id and SOURCE_ID; SOURCE_ID is the value
                                                    // handleShareSyncOperation reads to skip this user's
                                                    // own shares.
                                                    accountManager.setUserData(account, "account_id", profilePhotoSyncJsonResponse.getString("source_id"));
                                                    accountManager.setUserData(account, AuthenticationUser.SOURCE_ID, profilePhotoSyncJsonResponse.getString("source_id"));
                                                }
                                                if (profilePhotoSyncJsonResponse.has("mugshot_url")) {
                                                    // Image URLs are stored only when present, so a
                                                    // reply without them keeps the old values.
                                                    accountManager.setUserData(account, "mugshot_url", profilePhotoSyncJsonResponse.getString("mugshot_url"));
                                                }
                                                if (profilePhotoSyncJsonResponse.has("image_url")) {
                                                    accountManager.setUserData(account, "image_url", profilePhotoSyncJsonResponse.getString("image_url"));
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }
                                },
                                headerMaps,
                                profilePhotoFile,
                                textParameterMaps
                        );


                        // Volley waits 120000 ms on the first attempt and retries twice; each
                        // retry adds twice the current timeout, so it grows to 360000 ms and then
                        // 1080000 ms.
                        profilePhotoSyncRequest.setRetryPolicy(
                                new DefaultRetryPolicy(
                                        120000,
                                        2,
                                        2.0F
                                )
                        );
                        // The request goes onto the shared queue from BigBangFactory, and adding
                        // it returns at once.
                        BigBangFactory.getInstance(getContext()).getRequestQueue().add(profilePhotoSyncRequest);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (extras.getString("syncDirection").equals("syncDirectionPull")) {
                try {
                    AccountManager accountManager = AccountManager.get(getContext());
                    // Pull fetches its own AccountManager and token and does not touch the
                    // accountManager field.
                    String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    StringBuilder apiUrlBuilder = new StringBuilder();
                    apiUrlBuilder.append(SyncSettings.ServiceApiDirectory.ProfileApi.PULL_URI.toString());
                    apiUrlBuilder.append("?");
                    apiUrlBuilder.append("format" + "=" + "json");
                    apiUrlBuilder.append("&");
                    // The account name is used as the email lookup key and is URI-encoded so
                    // characters such as + and @ survive in the query.
                    apiUrlBuilder.append("email").append("=").append(Uri.encode(account.name));
                    apiUrlBuilder.append("&");
                    apiUrlBuilder.append("oauth_consumer_key" + "=" + authToken);
                    HttpGet httpGet = new HttpGet(apiUrlBuilder.toString());
                    httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);
                    httpGet.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                        Log.e(this.getClass().getSimpleName(), "Error in Profile Pull Response");
                        NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                        if (SyncUtils.ShouldRetry(extras)) {
                            SyncUtils.TriggerRefresh(account, authority, extras, false);
                        }
                    } else {
                        String responseString = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject responseJsonObject = new JSONObject(responseString);
                        if (responseJsonObject != null) {
                            if (responseJsonObject.has("phones")) {
                                JSONArray profilePhones = responseJsonObject.getJSONArray("phones");
                                // Only the first phone and email are kept; empty arrays leave the
                                // stored values untouched.
                                if (profilePhones != null && profilePhones.length() > 0) {
                                    accountManager.setUserData(account, AuthenticationUser.PHONE, profilePhones.getString(0));
                                }
                            }
                            if (responseJsonObject.has("emails")) {
                                JSONArray emailJsonArray = responseJsonObject.getJSONArray("emails");
                                if (emailJsonArray != null && emailJsonArray.length() > 0) {
                                    accountManager.setUserData(account, AuthenticationUser.EMAIL, emailJsonArray.getString(0));
                                }
                            }

                            if (responseJsonObject.has(AuthenticationUser.FIRST_NAME)) {
                                String firstName = responseJsonObject.getString(AuthenticationUser.FIRST_NAME);
                                // Empty names are not written, so a blank server field does not
                                // erase a name already on the account.
                                if (!TextUtils.isEmpty(firstName)) {
                                    accountManager.setUserData(account, AuthenticationUser.FIRST_NAME, firstName);

                                }
                            }

                            if (responseJsonObject.has(AuthenticationUser.LAST_NAME)) {
                                String lastName = responseJsonObject.getString(AuthenticationUser.LAST_NAME);
                                if (!TextUtils.isEmpty(lastName)) {

                                    accountManager.setUserData(account, AuthenticationUser.LAST_NAME, lastName);
                                }
                            }

                            if (responseJsonObject.has(AuthenticationUser.FULL_NAME)) {
                                String fullName = responseJsonObject.getString(AuthenticationUser.FULL_NAME);
                                if (!TextUtils.isEmpty(fullName)) {

                                    accountManager.setUserData(account, AuthenticationUser.FULL_NAME, fullName);
                                }
                            }

                            if (responseJsonObject.has("user_id")) {
                                Long userId = responseJsonObject.getLong("user_id");
                                // A positive user_id becomes the account's SOURCE_ID, the id
                                // handleShareSyncOperation compares against senders.
                                if (userId > 0) {
                                    accountManager.setUserData(account, AuthenticationUser.SOURCE_ID, String.valueOf(userId));

                                }
                            }


                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (SyncUtils.ShouldRetry(extras)) {
                        // Retries through the overload without authority, while the push branch
                        // above only prints its errors.
                        SyncUtils.TriggerRefresh(account, extras, false);
                    }
                }
            }

        }
    }


    /**
     * Pushes locally changed resources, applies the server's reply, pings the connection endpoint,
     * and queues another push while dirty resources remain. The push runs whatever syncDirection
     * holds; any failure skips the ping and paging and may resubmit the same extras.
     */
    public void handleResourceSyncOperation(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            Date startDate = new Date();
            AccountManager accountManager = AccountManager.get(getContext());
            String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            SyncUtils.getMaxRevisionNumber(provider);
            // SyncUtils builds the change-set body from the provider's data; unlike the list push,
            // the request is sent without first checking whether change_sets is empty.
            JSONObject requestJsonObject = SyncUtils.prepareResourceSyncRequest(getContext(), provider, authToken);
            JSONObject changesetContainerJsonObject = requestJsonObject;

            String pushUri = SyncSettings.ServiceApiDirectory.SYNC_CHANGE_SET_PUSH_URI.toString();
            String consumerKeyParam = "oauth_consumer_key" + "=" + authToken;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The token travels as oauth_consumer_key in the URL and again in the OAUTH header.
            HttpPost httpPost = new HttpPost(pushUri + "?format=json&" + consumerKeyParam);
            httpPost.addHeader("AUTHORIZATION", "OAUTH " + authToken);
            httpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
            StringEntity changeSetJsonEntity = new StringEntity(changesetContainerJsonObject.toString(), "UTF-8");
            httpPost.setEntity(changeSetJsonEntity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // A bad status is reported, then thrown with the body as message so the catch decides
            // on a retry; response processing and the ping are skipped.
            String responseString = EntityUtils.toString(httpResponse.getEntity());
            if (!NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                Log.e(this.getClass().getSimpleName(), "Invalid Response Received : ");
                throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), responseString);
            }

            SyncUtils.processResponse(getContext(), provider, account, startDate, responseString);
            // The ping follows only a successful push and processing; its own failures are handled
            // inside pingForConnections and do not reach the catch here.
            pingForConnections(account, extras, authority, provider, syncResult);
            // A remaining page queues a fresh push bundle, so a large backlog is sent one page of
            // CHANGE_SET_ITEMS_PER_PAGE per run.
            Cursor dirtyResourceCursor = SyncUtils.getDirtyResources(provider, SyncSettings.Pagination.CHANGE_SET_ITEMS_PER_PAGE);
            if (CursorUtils.hasValue(dirtyResourceCursor)) {
                Bundle resourceSyncBundle = new Bundle();
                resourceSyncBundle.putString("syncOperation", "resourceSync");
                resourceSyncBundle.putString("syncDirection", "syncDirectionPush");
                SyncUtils.TriggerRefresh(getContext(), resourceSyncBundle);
            }
            CursorUtils.close(dirtyResourceCursor);
        } catch (Exception e) {
            e.printStackTrace();
            if (SyncUtils.ShouldRetry(extras)) {
                SyncUtils.TriggerRefresh(account, authority, extras, false);
            }
        }
        if (extras.getString("syncDirection").equalsIgnoreCase("syncDirectionPush")) {

        } else if (extras.getString("syncDirection").equalsIgnoreCase("syncDirectionPull")) {

        }
    }

    /**
     * Posts an empty ping to the connection endpoint. A status other than 200 or 201, or any
     * exception, becomes a new connectionSync request with syncDirectionPing built from the
     * current extras, which comes back here through handleConnectionSyncOperation until
     * ShouldRetry refuses. The token comes from the accountManager field, so proxyPerformSync must
     * have run.
     */
    public void pingForConnections(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            String pingUri = SyncSettings.ServiceApiDirectory.ConnectionApi.SYNC_CHANGE_SET_PING_URI.toString();
            String consumerKeyParam = "oauth_consumer_key" + "=" + authToken;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(pingUri + "?format=json&" + consumerKeyParam);
            httpPost.addHeader("AUTHORIZATION", "OAUTH " + authToken);
            httpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(httpResponse.getEntity());
            // Only 200 and 201 count as success here, a fixed check instead of the
            // NetworkUtils.isValidResponse test used by the other requests.
            if (!(httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 201)) {
                NetworkUtils.handleNetworkErrorResponse(getContext(), account, extras, authority, httpResponse);
                Log.e(this.getClass().getSimpleName(), "Invalid Response Received : ");
                Log.e(this.getClass().getSimpleName(), EntityUtils.toString(httpResponse.getEntity()));
                NotificationUtils.sendNotification(1000, getContext(), EntityUtils.toString(httpResponse.getEntity()));

                Bundle pingConnectionBundle = new Bundle();
                // The copy keeps the caller's extras, but a retryCount left by a resource sync is
                // dropped so ShouldRetry judges the ping without the resource sync's count; a ping
                // that already failed keeps its count and moves toward the limit.
                pingConnectionBundle.putAll(extras);
                if (pingConnectionBundle.containsKey("syncOperation") && pingConnectionBundle.getString("syncOperation").equals("resourceSync")) {
                    pingConnectionBundle.remove("retryCount");
                }


                // Re-routing through connectionSync and syncDirectionPing sends the retry to
                // handleConnectionSyncOperation, which calls back into this method.
                pingConnectionBundle.putString("syncOperation", "connectionSync");
                pingConnectionBundle.putString("syncDirection", "syncDirectionPing");

                if (SyncUtils.ShouldRetry(pingConnectionBundle)) {
                    SyncUtils.TriggerRefresh(account, authority, pingConnectionBundle, false);
                    // The user is notified only when a retry is actually queued.
                    NotificationUtils.sendNotification(1000, getContext(), "Ping request sent");

                }

            }
        } catch (Exception ex) {

            // Exceptions, including token and network failures, take the same path as a bad
            // status: copy the extras, drop a resource sync's retryCount and queue a ping retry,
            // with the exception message as the notice.
            Bundle pingConnectionBundle = new Bundle();
            pingConnectionBundle.putAll(extras);
            if (pingConnectionBundle.containsKey("syncOperation") && pingConnectionBundle.getString("syncOperation").equals("resourceSync")) {
                pingConnectionBundle.remove("retryCount");
            }

            pingConnectionBundle.putString("syncOperation", "connectionSync");
            pingConnectionBundle.putString("syncDirection", "syncDirectionPing");

            if (SyncUtils.ShouldRetry(pingConnectionBundle)) {
                SyncUtils.TriggerRefresh(account, authority, pingConnectionBundle, false);
                NotificationUtils.sendNotification(1000, getContext(), ex.getMessage());

            }
        }


    }


}
