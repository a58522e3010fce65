package com.pelroza.utils.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.user.User;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.authentication.AccountUtils;

/**
 * Marks local changes for the sync adapter and asks the system for syncs. A request is a Bundle
 * whose "syncOperation" and "syncDirection" tell SyncAdapter what to do; it goes to
 * ContentResolver.requestSync for the provider's authority.
 */
public class SyncUtils {

    private static final String AUTHORITY = BaseAbstractContentProvider.AUTHORITY;

    /**
     * Counts one more try in the extras under SyncSettings.KEY_RETRY_COUNT. True while the count
     * stays within SyncSettings.MAX_RETRY_LIMIT, so the caller may request the same extras again.
     */
    public static boolean ShouldRetry(Bundle extras) {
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
        if (!SyncSettings.ENABLE_SYNC) {
            return;
        }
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
        if (!cv.containsKey(SyncableAbstractModel.DIRTY)) {
            cv.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
        }
        Integer version = cv.getAsInteger(SyncableAbstractModel.VERSION);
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
        cv.put(SyncableAbstractModel.DIRTY, true);
        cv.put(SyncableAbstractModel.SYNC_STATUS, SyncableAbstractModel.SYNC_STATUS_PENDING);
        cv.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
        return cv;
    }

    /**
     * Lets the system sync the account's data with the provider, also on its own.
     */
    public static void makeAutoSyncable(Context context, Account account) {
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
        Bundle b = request("userSync", direction);
        b.putLong(User.SOURCE_ID, userSourceId);
        TriggerRefresh(context, b);
    }

    private static Bundle request(String operation, String direction) {
        Bundle b = new Bundle();
        b.putString("syncOperation", operation);
        b.putString("syncDirection", direction);
        return b;
    }
}
