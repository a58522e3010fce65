/*
 * Sits between the local content provider and the sync server. Local writes pass through
 * adaptForInsertion or adaptForUpdate, which flag rows dirty. prepareRequest pages those rows out
 * of the RESOURCE_MODELS or LIST_MODELS tables into one change set, and processResponse writes the
 * server's ids and versions back and logs the revision reached. Received contacts go the other way
 * through getReceivedValues, which strips device-only columns and stores rows clean. MODEL_URIS
 * maps every table name these messages use to its provider uri.
 */
package com.pelroza.utils.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.volley.toolbox.RequestFuture;
import com.pelroza.contracts.syncadapters.SyncTransportContract;
import com.pelroza.contracts.syncadapters.SyncTransportContract.SyncChangeSet;
import com.pelroza.contracts.syncadapters.SyncTransportContract.SyncChangeSet.SyncChangeSetModelItem;
import com.pelroza.contracts.syncadapters.SyncTransportContract.SyncChangeSet.SyncChangeSetModelItem.SyncModelAttributes;
import com.pelroza.contracts.syncadapters.share.ContactShareSyncContract;
import com.pelroza.contracts.syncadapters.share.PhotoSyncContract;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Geolocation;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.contact.Title;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.share.Share;
import com.pelroza.models.sync.SyncHistory;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.models.user.User;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.syncadapters.MultipartRequest;
import com.pelroza.utils.authentication.AccountUtils;
import com.pelroza.utils.db.CursorUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks local changes for the sync adapter and asks the system for syncs. A request is a Bundle
 * whose "syncOperation" and "syncDirection" tell SyncAdapter what to do; it goes to
 * ContentResolver.requestSync for the provider's authority.
 * <p>
 * It also builds the sync server's requests and applies its answers. Every message carries its
 * rows the same way: "change_sets", each with "models", which maps a model name (its table) to
 * a model item {"create": [ids], "update": [ids], "delete": [ids], "attributes": {"id": {column:
 * value, ...}}}. In a push the ids are the device's row ids (also sent as "local_id"), and the
 * server answers each pushed row with its "source_id", "version" and "revision_number", and the
 * whole answer with "max_revision". A contact the server hands on (a share, a list's member) is
 * one object holding a model item per table: "contact_contact" creates the contact under its
 * source id, the others its rows, with the sender's "sender_id", "sender_type" and "sender_name".
 */
public class SyncUtils {

    private static final String AUTHORITY = BaseAbstractContentProvider.AUTHORITY;

    /**
     * Counts one more try in the extras under SyncSettings.KEY_RETRY_COUNT. True while the count
     * stays within SyncSettings.MAX_RETRY_LIMIT, so the caller may request the same extras again.
     */
    public static boolean ShouldRetry(Bundle extras) {
        // Example with a limit of 3: calls on the same Bundle give counts 1, 2 and 3 (true), then
        // 4 (false). The count is written back into the Bundle, so the caller must pass on this
        // same Bundle for the count to grow.
        int retryCount = extras.getInt(SyncSettings.KEY_RETRY_COUNT, 0) + 1;
        extras.putInt(SyncSettings.KEY_RETRY_COUNT, retryCount);
        return retryCount <= SyncSettings.MAX_RETRY_LIMIT;
    }

    /**
     * Requests a sync of the provider for the account with a copy of the extras. It is manual
     * (runs even when auto-sync is off) when SyncSettings.ENABLE_FORCE_SYNC is set, and expedited
     * when asked or when SyncSettings.ENABLE_IMMEDIATE_SYNC_MODE is set.
     */
    public static void TriggerRefresh(Account account, String authority, Bundle extras, boolean expedited) {
        // With sync switched off in SyncSettings, nothing is requested at all.
        if (!SyncSettings.ENABLE_SYNC) {
            return;
        }
        // A copy, so the manual and expedited flags don't end up in the caller's Bundle, which may
        // be reused for later requests.
        Bundle b = new Bundle(extras);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, SyncSettings.ENABLE_FORCE_SYNC);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited || SyncSettings.ENABLE_IMMEDIATE_SYNC_MODE);
        ContentResolver.requestSync(account, authority, b);
    }

    public static void TriggerRefresh(Account account, Bundle extras, boolean expedited) {
        TriggerRefresh(account, AUTHORITY, extras, expedited);
    }

    /**
     * Requests the sync for every account of the app.
     */
    public static void TriggerRefresh(Context context, Bundle extras, boolean expedited) {
        // One request per account that AccountUtils returns; with no account nothing is requested.
        for (Account account : AccountUtils.getAccount(context)) {
            TriggerRefresh(account, AUTHORITY, extras, expedited);
        }
    }

    public static void TriggerRefresh(Context context, Bundle extras) {
        TriggerRefresh(context, extras, false);
    }

    /**
     * Fills the sync columns a new row needs and the caller left out: dirty, version 1 (also in
     * place of 0, the version of an unsaved model), revision 0, source id 0, pending, not deleted
     * and the time of now. Values the caller set, such as dirty false for a row that came from
     * the server, stay. The values are changed in place and returned.
     */
    public static ContentValues adaptForInsertion(ContentValues cv) {
        // This check uses containsKey, not a null test: a key set to null on purpose stays null
        // here, while the status and time below are filled also when given as null.
        if (!cv.containsKey(SyncableAbstractModel.DIRTY)) {
            cv.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
        }
        Integer version = cv.getAsInteger(SyncableAbstractModel.VERSION);
        // A missing or smaller version is raised to the default: 0 becomes 1, while 3 from the
        // server stays 3.
        if (version == null || version < SyncableAbstractModel.DefaultMetaValues.VERSION) {
            cv.put(SyncableAbstractModel.VERSION, SyncableAbstractModel.DefaultMetaValues.VERSION);
        }
        if (!cv.containsKey(SyncableAbstractModel.REVISION_NUMBER)) {
            cv.put(SyncableAbstractModel.REVISION_NUMBER, SyncableAbstractModel.DefaultMetaValues.NOT_REVISED_YET);
        }
        if (!cv.containsKey(SyncableAbstractModel.SOURCE_ID)) {
            cv.put(SyncableAbstractModel.SOURCE_ID, 0);
        }
        if (cv.getAsString(SyncableAbstractModel.SYNC_STATUS) == null) {
            cv.put(SyncableAbstractModel.SYNC_STATUS, SyncableAbstractModel.SYNC_STATUS_PENDING);
        }
        if (!cv.containsKey(SyncableAbstractModel.DELETED)) {
            cv.put(SyncableAbstractModel.DELETED, false);
        }
        if (cv.getAsString(SyncableAbstractModel.LAST_UPDATED) == null) {
            cv.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
        }
        return cv;
    }

    /**
     * Marks a local change: dirty, pending and updated now. The version stays as given (the
     * server sets versions), so running this twice on the same values, as SyncableModel.save
     * does, changes nothing more. The values are changed in place and returned.
     */
    public static ContentValues adaptForUpdate(ContentValues cv) {
        // Dirty is set unconditionally, so rows received from the server must not pass through
        // here, or the next push would send them back.
        cv.put(SyncableAbstractModel.DIRTY, true);
        cv.put(SyncableAbstractModel.SYNC_STATUS, SyncableAbstractModel.SYNC_STATUS_PENDING);
        cv.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
        return cv;
    }

    /**
     * Lets the system sync the account's data with the provider, also on its own.
     */
    public static void makeAutoSyncable(Context context, Account account) {
        // Both flags come from SyncSettings; the first lets the sync framework run the adapter for
        // this account, the second lets it sync on its own when data changes.
        ContentResolver.setIsSyncable(account, AUTHORITY, SyncSettings.ACCOUNT_IS_SYNCABLE);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, SyncSettings.ACCOUNT_IS_AUTOMATIC_SYNCABLE);
    }

    /**
     * Requests a contact resource sync in the direction, e.g. "syncDirectionPush".
     */
    public static void triggerResourceSync(Context context, String direction) {
        TriggerRefresh(context, request("resourceSync", direction));
    }

    public static void triggerCustomListResourceSync(Context context, String direction) {
        TriggerRefresh(context, request("customlistSync", direction));
    }

    /**
     * Requests the profile of the user with this source id.
     */
    public static void triggerUserSync(Context context, String direction, long userSourceId) {
        // The source id rides in the extras under User.SOURCE_ID, so the adapter knows whose
        // profile to pull.
        Bundle b = request("userSync", direction);
        b.putLong(User.SOURCE_ID, userSourceId);
        TriggerRefresh(context, b);
    }

    private static Bundle request(String operation, String direction) {
        Bundle b = new Bundle();
        // Both keys are present even when direction is null, since Bundle.putString accepts null.
        b.putString("syncOperation", operation);
        b.putString("syncDirection", direction);
        return b;
    }

    /**
     * The models a resource push carries: contacts first, then their rows, then the tags.
     */
    private static final String[] RESOURCE_MODELS = {Contact.TABLE_NAME, Telephone.TABLE_NAME, Email.TABLE_NAME,
            Organization.TABLE_NAME, Address.TABLE_NAME, Photo.TABLE_NAME, Title.TABLE_NAME, Geolocation.TABLE_NAME,
            Tags.TABLE_NAME, TagResource.TABLE_NAME};

    private static final String[] LIST_MODELS = {CustomList.TABLE_NAME, CustomListResource.TABLE_NAME};

    /**
     * The rows of a contact, each tied to it by "resourceid".
     */
    private static final List<String> CONTACT_ROW_MODELS = Arrays.asList(RESOURCE_MODELS).subList(1, 8);

    /**
     * Columns that only mean something on the device that pushed a row; a received row leaves
     * them out.
     */
    private static final List<String> DEVICE_COLUMNS = Arrays.asList(SyncModelAttributes.LOCAL_ID,
            Contact.RAW_CONTACT_ID, Contact.RAW_LOCAL_VERSION, Contact.LOCAL_LOOKUP_KEY, Contact.ACCOUNT_NAME,
            Contact.ACCOUNT_TYPE, "raw_reference_id", "raw_reference_version", "resourceid", Photo.LINK_THUMB,
            Photo.LINK_DISPLAY, Photo.DOWNLOADER_ENQUEUE_ID, SyncableAbstractModel.LAST_UPDATED);

    /**
     * Insertion-ordered map from table name to provider uri. processResponse skips any model the
     * server names that isn't a key here, and the received-contact code finds each row table's uri
     * here.
     */
    private static final Map<String, Uri> MODEL_URIS = new LinkedHashMap<String, Uri>();

    static {
        // These uris pair with RESOURCE_MODELS by position, so both arrays must keep the same
        // order and length: Address, at index 4 among the names, gets the uri at index 4.
        Uri[] uris = {Contact.CONTENT_URI, Telephone.CONTENT_URI, Email.CONTENT_URI, Organization.CONTENT_URI,
                Address.CONTENT_URI, Photo.CONTENT_URI, Title.CONTENT_URI, Geolocation.CONTENT_URI, Tags.CONTENT_URI,
                TagResource.CONTENT_URI};
        for (int i = 0; i < RESOURCE_MODELS.length; i++) {
            MODEL_URIS.put(RESOURCE_MODELS[i], uris[i]);
        }
        MODEL_URIS.put(CustomList.TABLE_NAME, CustomList.CONTENT_URI);
        MODEL_URIS.put(CustomListResource.TABLE_NAME, CustomListResource.CONTENT_URI);
    }

    private static String idColumn(String model) {
        // Contacts are keyed by Contact.UID and every other table by a column named id. The same
        // column yields the local id in a push and is matched against LOCAL_ID in the answer.
        return model.equals(Contact.TABLE_NAME) ? Contact.UID : "id";
    }

    /**
     * The dirty rows of one model, deleted ones included, at most limit of them.
     */
    private static Cursor getDirtyRows(ContentProviderClient provider, String model, int limit) throws RemoteException {
        // The limit rides in the sort order: the provider receives the id column followed by LIMIT
        // n, e.g. a limit of 30 gives the id column then LIMIT 30. Soft-deleted rows are still
        // dirty, so they come out here too.
        return provider.query(MODEL_URIS.get(model), null, SyncableAbstractModel.DIRTY + "=?", new String[]{"1"},
                idColumn(model) + " LIMIT " + limit);
    }

    private static Cursor getDirtyRows(ContentProviderClient provider, String[] models, int limit) throws RemoteException {
        // Each table is queried with the full limit, so the merged cursor can hold up to limit
        // rows per table, in table order.
        Cursor[] cursors = new Cursor[models.length];
        for (int i = 0; i < models.length; i++) {
            cursors[i] = getDirtyRows(provider, models[i], limit);
        }
        return new MergeCursor(cursors);
    }

    /**
     * The contacts, their rows and the tags that wait for a push, up to limit rows of each table.
     */
    public static Cursor getDirtyResources(ContentProviderClient provider, int limit) throws RemoteException {
        return getDirtyRows(provider, RESOURCE_MODELS, limit);
    }

    public static Cursor getCustomListDirtyResources(ContentProviderClient provider, int limit) throws RemoteException {
        return getDirtyRows(provider, LIST_MODELS, limit);
    }

    /**
     * The revision of the server's data that this device last received (0 before the first
     * sync), as the sync history keeps it.
     */
    public static long getMaxRevisionNumber(ContentProviderClient provider) throws RemoteException {
        // 0 stays when the history is empty or the query yields no cursor.
        long revision = 0;
        // Sorting by revision descending with LIMIT 1 picks the highest revision ever recorded,
        // not the newest row.
        Cursor cursor = provider.query(SyncHistory.CONTENT_URI, new String[]{SyncHistory.REVISION_NUMBER}, null, null,
                SyncHistory.REVISION_NUMBER + " DESC LIMIT 1");
        if (CursorUtils.hasValue(cursor)) {
            revision = cursor.getLong(cursor.getColumnIndex(SyncHistory.REVISION_NUMBER));
        }
        CursorUtils.close(cursor);
        return revision;
    }

    /**
     * One page of the dirty contacts, their rows and tags: soft deleted rows are sent as
     * deletes, rows the server knows (source id above 0) as updates, the rest as creates.
     */
    public static JSONObject prepareResourceSyncRequest(Context context, ContentProviderClient provider, String authToken)
            throws RemoteException, JSONException {
        return prepareRequest(provider, RESOURCE_MODELS);
    }

    public static JSONObject prepareListResourceSyncRequest(Context context, ContentProviderClient provider, String authToken)
            throws RemoteException, JSONException {
        return prepareRequest(provider, LIST_MODELS);
    }

    private static JSONObject prepareRequest(ContentProviderClient provider, String[] models) throws RemoteException, JSONException {
        JSONObject modelsJson = new JSONObject();
        // room is one budget for the whole page, spent by the tables in order. With a page size of
        // 100 and 70 dirty contacts, the next table is asked for at most 30 rows, and once room
        // reaches 0 the remaining tables wait for a later page.
        int room = SyncSettings.Pagination.CHANGE_SET_ITEMS_PER_PAGE;
        for (int m = 0; m < models.length && room > 0; m++) {
            JSONArray create = new JSONArray(), update = new JSONArray(), delete = new JSONArray();
            JSONObject attributes = new JSONObject();
            // Passing room as the limit keeps this table within the budget, so room never drops
            // below 0.
            Cursor cursor = getDirtyRows(provider, models[m], room);
            while (cursor != null && cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                long localId = 0;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    // The id column becomes the local id instead of an attribute, and the
                    // provider's _id column is left out.
                    if (column.equals(idColumn(models[m]))) {
                        localId = cursor.getLong(i);
                    } else if (!column.equals("_id")) {
                        // Each value keeps its SQLite storage type; blobs and nulls both go out as
                        // JSON null.
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(column, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(column, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(column, cursor.getString(i));
                                break;
                            default:
                                row.put(column, JSONObject.NULL);
                        }
                    }
                }
                row.put(SyncModelAttributes.LOCAL_ID, localId);
                attributes.put(String.valueOf(localId), row);
                // Booleans are stored as integers, so a soft-deleted row reads 1, and a missing
                // column reads 0 through optLong. Example: deleted 0 with source id 17 is an
                // update, deleted 1 is a delete whatever its source id, and a row with neither is
                // a create.
                if (row.optLong(SyncableAbstractModel.DELETED) == 1) {
                    delete.put(localId);
                } else if (row.optLong(SyncableAbstractModel.SOURCE_ID) > 0) {
                    update.put(localId);
                } else {
                    create.put(localId);
                }
                // Every row counts against the budget, deletes included, which keeps the page
                // within CHANGE_SET_ITEMS_PER_PAGE.
                room--;
            }
            CursorUtils.close(cursor);
            // A table without dirty rows is left out of models rather than sent with empty arrays.
            if (attributes.length() > 0) {
                modelsJson.put(models[m], new JSONObject().put(SyncChangeSetModelItem.CREATE, create)
                        .put(SyncChangeSetModelItem.UPDATE, update).put(SyncChangeSetModelItem.DELETE, delete)
                        .put(SyncChangeSetModelItem.ATTRIBUTES, attributes));
            }
        }
        JSONArray changeSets = new JSONArray();
        // With nothing dirty the request still goes out, with an empty change_sets array and the
        // current max_revision.
        if (modelsJson.length() > 0) {
            changeSets.put(new JSONObject().put(SyncChangeSet.MODELS, modelsJson));
        }
        return new JSONObject().put(SyncTransportContract.MAX_REVISION, getMaxRevisionNumber(provider))
                .put(SyncTransportContract.CHANGE_SETS, changeSets);
    }

    /**
     * Writes back what the server gave each pushed row (source id, version, revision), marks
     * the rows clean, and records the sync with the server's revision in the sync history.
     */
    public static void processResponse(Context context, ContentProviderClient provider, Account account, Date startDate,
                                       String responseString) throws RemoteException, JSONException {
        JSONObject response = new JSONObject(responseString);
        JSONArray changeSets = response.getJSONArray(SyncTransportContract.CHANGE_SETS);
        for (int c = 0; c < changeSets.length(); c++) {
            JSONObject models = changeSets.getJSONObject(c).getJSONObject(SyncChangeSet.MODELS);
            Iterator<String> names = models.keys();
            while (names.hasNext()) {
                String model = names.next();
                JSONObject attributes = models.getJSONObject(model).getJSONObject(SyncChangeSetModelItem.ATTRIBUTES);
                Iterator<String> ids = attributes.keys();
                // The map test sits in the loop condition, so a model name without a known uri has
                // all its rows skipped.
                while (MODEL_URIS.containsKey(model) && ids.hasNext()) {
                    JSONObject row = attributes.getJSONObject(ids.next());
                    ContentValues cv = new ContentValues();
                    // getLong throws JSONException when one of these keys is missing or not a
                    // number; rows updated before that stay updated, and the history row below is
                    // not written.
                    cv.put(SyncableAbstractModel.SOURCE_ID, row.getLong(SyncModelAttributes.SOURCE_ID));
                    cv.put(SyncableAbstractModel.VERSION, row.getLong(SyncModelAttributes.VERSION));
                    cv.put(SyncableAbstractModel.REVISION_NUMBER, row.getLong(SyncModelAttributes.REVISION_NUMBER));
                    // Clean and complete, so the next prepareRequest no longer picks these rows
                    // up.
                    cv.put(SyncableAbstractModel.DIRTY, false);
                    cv.put(SyncableAbstractModel.SYNC_STATUS, SyncableAbstractModel.SYNC_STATUS_COMPLETE);
                    // Each answered row carries the pushed local id, matched against the table's
                    // id column; a local id unknown here updates nothing.
                    provider.update(MODEL_URIS.get(model), cv, idColumn(model) + "=?",
                            new String[]{row.getString(SyncModelAttributes.LOCAL_ID)});
                }
            }
        }
        ContentValues history = new ContentValues();
        // An answer without change sets is logged as a ping, any other as a push.
        history.put(SyncHistory.TYPE, changeSets.length() > 0 ? "push" : "ping");
        history.put(SyncHistory.ACCOUNT_TYPE, account.type);
        history.put(SyncHistory.ACCOUNT_NAME, account.name);
        history.put(SyncHistory.START_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE).format(startDate));
        history.put(SyncHistory.END_DATE, SyncableAbstractModel.DefaultMetaValues.getDateString());
        history.put(SyncHistory.STATUS, SyncableAbstractModel.SYNC_STATUS_COMPLETE);
        // This is the revision getMaxRevisionNumber returns on the next sync, provided it is the
        // highest in the history.
        history.put(SyncHistory.REVISION_NUMBER, response.getLong(SyncTransportContract.MAX_REVISION));
        history.put(SyncHistory.DIRTY, false);
        // adaptForInsertion only fills what is missing, so the dirty false set above stays, while
        // version, revision, source id and deleted take their defaults.
        provider.insert(SyncHistory.CONTENT_URI, adaptForInsertion(history));
    }

    public static void processListSyncResponse(Context context, ContentProviderClient provider, Account account, Date startDate,
                                               String responseString) throws RemoteException, JSONException {
        processResponse(context, provider, account, startDate, responseString);
    }

    /**
     * Stores a contact that another user shared, with its rows, as a received contact
     * (is_shared, shared_by_* of its sender), unless a contact with its source id is here
     * already. Returns the contact's uri.
     */
    public static Uri processReceivedShareResponse(Context context, ContentProviderClient provider, JSONObject resource,
                                                   Bundle extras) throws RemoteException, JSONException {
        JSONObject contactItem = resource.getJSONObject(Contact.TABLE_NAME);
        // The first id in the contact item's create array is the contact's source id and also its
        // key under attributes; an empty array throws JSONException.
        long sourceId = contactItem.getJSONArray(SyncChangeSetModelItem.CREATE).getLong(0);
        Cursor cursor = provider.query(Contact.CONTENT_URI, new String[]{Contact.UID}, Contact.SOURCE_ID + "=?",
                new String[]{String.valueOf(sourceId)}, null);
        // A contact already stored under this source id is not inserted again and its rows are
        // left alone. It is only logged as received when item_type asks for it.
        if (CursorUtils.hasValue(cursor)) {
            Uri contactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, cursor.getLong(0));
            CursorUtils.close(cursor);
            return trackReceivedContact(provider, contactUri, resource, extras);
        }
        CursorUtils.close(cursor);
        ContentValues cv = getReceivedValues(contactItem, sourceId);
        // Example: a contact with source id 42 from sender 5 gets is_shared true and shared_by_id
        // 5. A missing sender id becomes 0, and a missing type or name an empty string, through
        // optLong and optString.
        cv.put("is_shared", true);
        cv.put(Contact.SHARED_BY_ID, resource.optLong(ContactShareSyncContract.ResponseContract.KEY_SENDER_ID));
        cv.put(Contact.SHARED_BY_TYPE, resource.optString(ContactShareSyncContract.ResponseContract.KEY_SENDER_TYPE));
        cv.put(Contact.SHARED_BY_NAME, resource.optString(ContactShareSyncContract.ResponseContract.KEY_SENDER_NAME));
        // The returned uri ends in the new contact's local id, which every row below takes as its
        // resourceid.
        Uri contactUri = provider.insert(Contact.CONTENT_URI, cv);
        for (String model : CONTACT_ROW_MODELS) {
            // Only the row tables in CONTACT_ROW_MODELS are read: a table missing from the
            // resource adds no rows, and tags in the resource are not stored.
            JSONArray ids = resource.has(model) ? resource.getJSONObject(model).getJSONArray(SyncChangeSetModelItem.CREATE) : new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                ContentValues row = getReceivedValues(resource.getJSONObject(model), ids.getLong(i));
                // resourceid was stripped with the other device columns because the sender's value
                // points at a contact on the sender's device; here it is set to this device's
                // contact.
                row.put("resourceid", ContentUris.parseId(contactUri));
                provider.insert(MODEL_URIS.get(model), row);
            }
        }
        return trackReceivedContact(provider, contactUri, resource, extras);
    }

    /**
     * A contact shared by itself (item_type contact_contact, not as a list's or a tag's member)
     * is logged in share_share as received from its sender, as pulled lists and tags are.
     */
    private static Uri trackReceivedContact(ContentProviderClient provider, Uri contactUri, JSONObject resource,
                                            Bundle extras) throws RemoteException {
        // For any other item_type, such as a list's member, only the contact is stored and no
        // share is logged.
        if (Contact.TABLE_NAME.equals(extras.getString("item_type"))) {
            Bundle b = new Bundle();
            b.putString(Share.RESOURCE_TYPE, Contact.TABLE_NAME);
            b.putLong(Share.RESOURCE_ID, ContentUris.parseId(contactUri));
            b.putString(Share.ACTOR_CONTENT_TYPE, User.TABLE_NAME);
            b.putLong(Share.ACTOR_OBJECT_ID, resource.optLong(ContactShareSyncContract.ResponseContract.KEY_SENDER_ID));
            b.putString(Share.RECIPIENT_CONTENT_TYPE, User.TABLE_NAME);
            b.putLong(Share.RECIPIENT_OBJECT_ID, -1);
            trackSharedItem(provider, b);
        }
        return contactUri;
    }

    /**
     * A member of a pulled list: stored as processReceivedShareResponse stores a shared contact.
     */
    public static Uri processContactSubscriptionResponse(Context context, ContentProviderClient provider, JSONObject resource,
                                                         Bundle extras) throws RemoteException, JSONException {
        // Members go through the same source-id check, so a contact that is in several lists is
        // stored once.
        return processReceivedShareResponse(context, provider, resource, extras);
    }

    /**
     * The values of one received row: its attributes without the sender's device columns, kept
     * under the server's source id, clean.
     */
    private static ContentValues getReceivedValues(JSONObject modelItem, long sourceId) throws JSONException {
        // A source id without an entry under attributes throws JSONException, so every id in a
        // create array needs its attributes.
        JSONObject attributes = modelItem.getJSONObject(SyncChangeSetModelItem.ATTRIBUTES).getJSONObject(String.valueOf(sourceId));
        ContentValues cv = new ContentValues();
        Iterator<String> columns = attributes.keys();
        while (columns.hasNext()) {
            String column = columns.next();
            // org.json parses whole numbers as Integer or Long and fractions as Double, so 3 is
            // stored as a long and 2.5 as a double; any other value, nested objects included, goes
            // in as its string form.
            Object value = attributes.get(column);
            // Skipping LAST_UPDATED lets adaptForInsertion stamp the time of arrival, and skipping
            // the photo links and enqueue id leaves the row to the download step of syncImages.
            if (DEVICE_COLUMNS.contains(column)) {
                continue;
            } else if (value == JSONObject.NULL) {
                cv.putNull(column);
            } else if (value instanceof Integer || value instanceof Long) {
                cv.put(column, ((Number) value).longValue());
            } else if (value instanceof Number) {
                cv.put(column, ((Number) value).doubleValue());
            } else {
                cv.put(column, String.valueOf(value));
            }
        }
        // These are set after the loop so they override the server's own values: the row lands
        // clean and not deleted, so it isn't pushed back.
        cv.put(SyncableAbstractModel.SOURCE_ID, sourceId);
        cv.put(SyncableAbstractModel.DIRTY, false);
        cv.put(SyncableAbstractModel.DELETED, false);
        cv.put(SyncableAbstractModel.SYNC_STATUS, SyncableAbstractModel.SYNC_STATUS_COMPLETE);
        return adaptForInsertion(cv);
    }

    /**
     * Logs a share in share_share from the bundle's resource_type, resource_id,
     * actor_content_type, actor_object_id, recipient_content_type and recipient_object_id.
     */
    public static Uri trackSharedItem(ContentProviderClient provider, Bundle bundle) throws RemoteException {
        ContentValues cv = new ContentValues();
        // A key missing from the bundle gives null for the three type columns and 0 for the three
        // ids.
        for (String key : new String[]{Share.RESOURCE_TYPE, Share.ACTOR_CONTENT_TYPE, Share.RECIPIENT_CONTENT_TYPE}) {
            cv.put(key, bundle.getString(key));
        }
        for (String key : new String[]{Share.RESOURCE_ID, Share.ACTOR_OBJECT_ID, Share.RECIPIENT_OBJECT_ID}) {
            cv.put(key, bundle.getLong(key));
        }
        cv.put(Share.DATE_CREATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
        cv.put(Share.ACTION_TYPE, Share.TABLE_NAME);
        cv.put(Share.ACTION_ID, 0);
        cv.put(Share.DIRTY, false);
        return Share.insert(provider, Share.CONTENT_URI, cv);
    }

    /**
     * Uploads the picture of each contact photo the server doesn't hold yet (dirty, or without a
     * server url) once the photo and its contact have source ids, and keeps the url the server
     * gives. Photos of received contacts, which only have the server's url, are handed to the
     * DownloadManager; SharedImageDownloadReceiver stores them when they arrive.
     */
    public static void syncImages(Context context, ContentProviderClient provider, Account account) {
        try {
            // blockingGetAuthToken blocks until it has an answer, so this method must run off the
            // main thread; with notifyAuthFailure true, the system posts a notification when no
            // token can be had.
            String authToken = AccountManager.get(context).blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("AUTHORIZATION", "OAUTH " + authToken);
            // Selects live photos that are dirty or lack a server url; the three arguments fill
            // the placeholders in order: deleted 0, dirty 1, empty url.
            Cursor photos = provider.query(Photo.CONTENT_URI, null, Photo.DELETED + "=? AND (" + Photo.DIRTY + "=? OR "
                    + Photo.SERVER_URL + " IS NULL OR " + Photo.SERVER_URL + "=?)", new String[]{"0", "1", ""}, null);
            while (photos != null && photos.moveToNext()) {
                Photo photo = Photo.fromCursor(photos);
                String path = photos.getString(photos.getColumnIndex(Photo.LINK_DISPLAY));
                Cursor contact = provider.query(ContentUris.withAppendedId(Contact.CONTENT_URI, photo.getResourceid()),
                        new String[]{Contact.SOURCE_ID}, null, null, null);
                // The contact is looked up by the photo's resourceid, its local contact id; a
                // missing contact counts as source id 0.
                long contactSourceId = CursorUtils.hasValue(contact) ? contact.getLong(0) : 0;
                CursorUtils.close(contact);
                // A photo is uploaded only when its local file exists and both it and its contact
                // are known to the server; otherwise the query above selects it again on a later
                // run.
                if (path == null || !new File(path).exists() || photo.getSource_id() <= 0 || contactSourceId <= 0) {
                    continue;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(PhotoSyncContract.RequestContract.KEY_SOURCE_ID, String.valueOf(photo.getSource_id()));
                params.put(PhotoSyncContract.RequestContract.KEY_RESOURCE_ID, String.valueOf(contactSourceId));
                params.put(PhotoSyncContract.RequestContract.KEY_LOCAL_ID, String.valueOf(photo.getId()));
                params.put(PhotoSyncContract.RequestContract.KEY_DELETED, "0");
                // The future serves as both listener and error listener of the request, so get
                // returns the response body or throws the request's error.
                RequestFuture<String> future = RequestFuture.newFuture();
                BigBangFactory.getInstance(context).getRequestQueue().add(new MultipartRequest(
                        SyncSettings.ServiceApiDirectory.MultiMediaApi.ContactPhotoApi.PUSH_URI + "?oauth_consumer_key=" + authToken,
                        future, future, headers, new File(path), params));
                // get waits at most two minutes; a timeout or error throws, ends the loop through
                // the outer catch, and skips the download step for this run.
                JSONObject response = new JSONObject(future.get(2, TimeUnit.MINUTES));
                ContentValues cv = new ContentValues();
                // Only the url and the dirty flag are written, so the row keeps its version and
                // sync status.
                cv.put(Photo.SERVER_URL, response.getString(PhotoSyncContract.ResponseContract.KEY_FILE));
                cv.put(Photo.DIRTY, false);
                provider.update(Photo.CONTENT_URI, cv, Photo.ID + "=?", new String[]{String.valueOf(photo.getId())});
            }
            CursorUtils.close(photos);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Received photos are those with an http url, no local file link and no download
            // queued yet; the stored enqueue id keeps a photo from being queued twice.
            Cursor received = provider.query(Photo.CONTENT_URI, null, Photo.SERVER_URL + " LIKE ? AND " + Photo.LINK_DISPLAY
                    + " IS NULL AND " + Photo.DOWNLOADER_ENQUEUE_ID + " IS NULL", new String[]{"http%"}, null);
            while (received != null && received.moveToNext()) {
                Photo photo = Photo.fromCursor(received);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                        received.getString(received.getColumnIndex(Photo.SERVER_URL))));
                request.addRequestHeader("AUTHORIZATION", "OAUTH " + authToken);
                // Files are named by the photo's source id inside the app's external files folder,
                // e.g. photo_17 for source id 17.
                request.setDestinationInExternalFilesDir(context, null, "photo_" + photo.getSource_id());
                ContentValues cv = new ContentValues();
                // enqueue returns the id that SharedImageDownloadReceiver later gets in its
                // broadcast and matches against this column.
                cv.put(Photo.DOWNLOADER_ENQUEUE_ID, downloadManager.enqueue(request));
                provider.update(Photo.CONTENT_URI, cv, Photo.ID + "=?", new String[]{String.valueOf(photo.getId())});
            }
            CursorUtils.close(received);
        } catch (Exception e) {
            // Any failure, including a missing token or a timed-out upload, is only printed;
            // nothing is retried here, and rows already updated keep their changes.
            e.printStackTrace();
        }
    }
}
