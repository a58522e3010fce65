/*
 * Keeps the app's mapping between device contacts and its own contact records in step with edits
 * in the system contacts provider. onCreate starts a background HandlerThread and registers a
 * ContentObserver on the contacts tree whose callbacks run there, each calling makeChanges.
 * makeChanges walks dirty raw contacts, compares each with its LocalResourceMapping row, calls
 * LocalResyncUtils update or insert helpers, rewrites the mapping and triggers a resource push
 * sync. onStartCommand loads the shared bitmap cache and writable database that the cache and name
 * helpers need; onDestroy unregisters the observer and stops the looper.
 */
package com.pelroza.services.localresync;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.LocalResourceMapping;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.contact.LocalResyncUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * ************************** LOCAL CONTACTS RESYNC SERVICE **************************************
 */

public class LocalResyncService extends Service {
    /**
     * Looper of the background thread created in onCreate; it is quit in onDestroy to end that
     * thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Writable database from BigBangFactory, set in onStartCommand; insertName writes through it,
     * so it is null until the service has been started.
     */
    SQLiteDatabase writeDB;
    private ContactChangeObserver contactChangeObserver;
    /**
     * Shared bitmap cache from BigBangFactory, keyed by the color argument; it is null until
     * onStartCommand runs, so the cache methods need the service started first.
     */
    private LruCache<String, Bitmap> mMemoryCache;


    @Override
    public void onCreate() {
        // Background priority keeps contact scans from competing with the UI thread; the thread
        // must be started before getLooper can return its looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // On a fresh instance the observer is built on the background handler, so its onChange
        // runs on that thread rather than the main one; an existing observer is unregistered first
        // so registerObserver does not add it twice.
        if (contactChangeObserver == null) {
            contactChangeObserver = new ContactChangeObserver(mServiceHandler);
        } else {
            unregisterObserver();
        }
        registerObserver();
    }

    public void unregisterObserver() {
            if (contactChangeObserver != null) {
                this.getApplicationContext().getContentResolver().unregisterContentObserver(contactChangeObserver);
            }
        }

    public void registerObserver() {
        if (contactChangeObserver != null) {
            // notifyForDescendants is true, so a change under any contacts URI, not just the root,
            // fires the observer.
            this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactChangeObserver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LocalResyncService", "Service Started");
        // Fetched on every start command, so repeated startService calls reassign both fields from
        // the factory.
        mMemoryCache = BigBangFactory.getInstance(getApplicationContext()).getLru();
        writeDB = BigBangFactory.getInstance(
                getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so re-registers the observer.
        return START_STICKY;
    }

    /** A client is binding to the service with bindService() */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    /** Called when The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LocalResyncService", "Service killed");
        unregisterObserver();
        if (mServiceHandler != null) {
            // quit discards any pending observer callbacks and lets the HandlerThread finish; the
            // observer was unregistered above, so no new callbacks arrive.
            mServiceLooper.quit();
        }
    }
    /**
     * Handler on the background looper, handed to the observer so that contact change callbacks
     * are delivered off the main thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            msg.getCallback().run();
        }
    }
    private class ContactChangeObserver extends ContentObserver {
        public ContactChangeObserver() {
            super(null);
        }

        public ContactChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Log.d("ContactChangeObserver","Observer called by the service");
            makeChanges();
        }
        @Override
        public boolean deliverSelfNotifications() {
            Log.d("ContactChange","deliverSelfNotification");
            return true;
        }
    }
    /**
     * Removes parentheses, hyphens and spaces, then keeps the last ten characters, but only for
     * numbers starting with '+'. Example: "+1 (555) 123-4567" joins to "+15551234567" (12
     * characters) and becomes "5551234567"; "555-1234" has no '+' and returns "5551234"; "+12345"
     * has ten or fewer characters and keeps its '+'.
     */
    private String modifyNumber(final String phn) {
        final StringTokenizer tok = new StringTokenizer(phn, "()- ");
        String nums = "";
        while (tok.hasMoreTokens()) {
            nums += tok.nextToken();
        }

        String localonly;
        int codelength;
        if (nums.length() > 0 && nums.charAt(0) == '+') {
            localonly = getLast10Digits(nums);
            codelength = Math.max(0, nums.length() - 10);
            nums.substring(0, codelength);
            nums = localonly;
        }
        return nums;
    }

    /**
     * Keeps the final ten characters, whatever they are, and returns strings of ten or fewer
     * unchanged; for length 12 the substring starts at index 2.
     */
    private String getLast10Digits(final String inputString) {
        final int length = inputString.length();
        if (length > 10) {
            final int startIndex = length - 10;
            return inputString.substring(startIndex);
        } else {
            return inputString;
        }
    }

    /**
     * Inserts a Contact row through Contact.insert, takes the new row id from the returned URI,
     * and writes that id and the name into the FTSContact table through writeDB, which
     * onStartCommand must already have set.
     */
    private long insertName(final String name, final long rawid,
                            final String strdate, final long default_raw_version) {
        final ContentValues contactCv = new ContentValues();
        contactCv.put("fn", name);
        contactCv.put("raw_contact_id", rawid);
        contactCv.put(Contact.LAST_UPDATED, strdate);
        contactCv.put("raw_local_version", default_raw_version);

        final Uri insertedContactUri = Contact.insert(getApplicationContext(), Contact.CONTENT_URI, contactCv);
        final long uid = ContentUris.parseId(insertedContactUri);
        final ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("fn", name);
        writeDB.insert("FTSContact", null, cv);
        return uid;
    }

    /**
     * Keeps the first bitmap stored for a key: a later bitmap for the same key is ignored rather
     * than replacing it.
     */
    public void addBitmapToMemoryCache(String color, Bitmap bitmap) {
        if (getBitmapFromMemCache(color) == null) {
            mMemoryCache.put(color, bitmap);
        }
    }

    /**
     * Removes a name from FTSContact only when it is not shared: if the query reports more than
     * one row with that fn, nothing is deleted and false is returned. Otherwise the delete runs,
     * and the result is true only when exactly one row was removed, so a name absent from the
     * table also gives false.
     */
    private boolean deleteFromFts(String oldname) {
        String tableName = "FTSContact";
        String columns[] = null;
        String selection = "fn=?";
        String selectionArgs[] = {
                oldname
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        boolean ret = true;

        // Fetches the writable database itself rather than reading writeDB, so it does not depend
        // on onStartCommand having run.
        SQLiteDatabase db = BigBangFactory.getInstance(
                getApplicationContext())
                .getNativeDatabaseHelper()
                .getWritableDatabase();
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having,
                orderBy);

        if (CursorUtils.hasValue(cursor) && cursor.getCount() > 1) {
            CursorUtils.close(cursor);
            ret = false;
        } else {
            CursorUtils.close(cursor);
            int res = db.delete("FTSContact", "fn=?", new String[]{
                    oldname
            });
            if (res == 1) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;

    }

    public Bitmap getBitmapFromMemCache(String color) {
        return mMemoryCache.get(color);
    }

    /** Updates the local resource mappings from dirty local raw contacts and triggers a resource push sync */
    private void makeChanges() {
        final Uri uri = android.provider.ContactsContract.RawContacts.CONTENT_URI;
        final Date d = new Date();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        final String strdate = sdf.format(d);

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final long fromLast = mPrefs.getLong("last_observed_time", 0L);
        // record the time of this observation in preferences
        final long current = System.currentTimeMillis();
        // commit writes synchronously before the scan starts; this runs on the observer's
        // background thread.
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putLong("last_observed_time", current);
        edit.commit();
        // all raw contacts which are marked dirty
        final Cursor change = this.getApplicationContext().getContentResolver().query(uri,
                null,
                "dirty=?",
                new String[]{
                        String.valueOf(1)
                }, ContactsContract.Contacts.DISPLAY_NAME);
        // Loop rule: every path must reach moveToNext, as the missing-version branch does before
        // its continue, or the cursor never passes the last row and the loop does not end.
        if (CursorUtils.hasValue(change)) {
            while (!change.isAfterLast()) {
                // The same contact_id column is read twice, as text for the aggregate contact
                // query and as a long for comparisons with the mapping.
                final String contact_id = change.getString(change.getColumnIndex("contact_id"));
                final String name = change.getString(change.getColumnIndex(Contacts.DISPLAY_NAME));
                final long local_raw_contact_id = change.getLong(change.getColumnIndex("_id"));
                final long local_contact_id = change.getLong(change.getColumnIndex("contact_id"));
                final long default_raw_version;
                String lookupKey = null;

                boolean deleted = false;
                if (change.getColumnIndex("deleted") > -1 && change.getInt(change
                        .getColumnIndex("deleted")) == 1) {
                    deleted = true;
                }

                // Raw contacts with no display name or no aggregate contact id are skipped without
                // touching the mapping.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(contact_id)) {

                    final String[] contactselection = {
                            Contacts._ID,
                            Contacts.IN_VISIBLE_GROUP,
                            Contacts.LOOKUP_KEY
                    };
                    // Matches the aggregate contact only while it is in a visible group; a hidden
                    // contact returns no row and falls to the else branch, which just closes the
                    // cursor.
                    final String contactselectionargs = Contacts._ID + "=?" + " AND " + Contacts.IN_VISIBLE_GROUP + "=?";
                    final Uri contactUri = Contacts.CONTENT_URI;
                    final Cursor cCursor = this.getApplicationContext().getContentResolver()
                            .query(contactUri, contactselection, contactselectionargs, new String[]{
                                    contact_id,
                                    String.valueOf(1)
                            }, ContactsContract.Contacts.DISPLAY_NAME
                            );
                    if (CursorUtils.hasValue(cCursor)) {
                        boolean visible = false;
                        if (cCursor.getColumnIndex(Contacts.IN_VISIBLE_GROUP) > -1 && cCursor.getInt(cCursor
                                .getColumnIndex(Contacts.IN_VISIBLE_GROUP)) == 1) {
                            visible = true;
                        }
                        if (cCursor.getColumnIndex(Contacts.LOOKUP_KEY) > -1) {
                            lookupKey = cCursor.getString(cCursor.getColumnIndex(Contacts.LOOKUP_KEY));
                        }
                        CursorUtils.close(cCursor);
                        String default_raw_version_string = null;
                        // VERSION is the value the mapping stores to detect edits; a row without
                        // one is skipped before any mapping lookup.
                        if (change.getColumnIndex(ContactsContract.RawContacts.VERSION) > -1) {
                            default_raw_version_string = change.getString(change.getColumnIndex(ContactsContract.RawContacts.VERSION));
                        }
                        if (TextUtils.isEmpty(default_raw_version_string)) {
                            change.moveToNext();
                            continue;
                        }
                        default_raw_version = Long.valueOf(default_raw_version_string);
                        final long contact_id_long = Long.valueOf(contact_id);
                        // Finds the mapping row for this raw contact by its raw contact id.
                        final Cursor localResourceMappingCursor = this.getApplicationContext().getContentResolver()
                                .query(LocalResourceMapping.CONTENT_URI,
                                        null,
                                        "local_raw_contact_id=?",
                                        new String[]{
                                                String.valueOf(local_raw_contact_id)
                                        }, null);
                        if (CursorUtils.hasValue(localResourceMappingCursor)) {
                            final LocalResourceMapping localResourceMappingItem = LocalResourceMapping.fromCursor(localResourceMappingCursor);
                            boolean isChangeMeaningful = false;
                            // Builds lookup URIs for the stored contact id and key and for the
                            // current ones; lookupContact resolves each to the contact's present
                            // content URI, or null when it cannot be found.
                            final Uri expectedLocalContactLookupUri = Contacts.getLookupUri(localResourceMappingItem.getLocal_contact_id(), localResourceMappingItem.getLocal_lookup_key());
                            final Uri actualLocalContactLookupUri = Contacts.getLookupUri(local_contact_id, lookupKey);
                            final Uri expectedLocalContactActiveUri = Contacts.lookupContact(this.getApplicationContext().getContentResolver(), expectedLocalContactLookupUri);
                            final Uri actualLocalContactActiveUri = Contacts.lookupContact(this.getApplicationContext().getContentResolver(), actualLocalContactLookupUri);
                            // A changed lookup key marks the change and calls
                            // convertToNewLookupAndLocalContactId with the stored key, the current
                            // key and the current contact id.
                            if (!lookupKey.equals(localResourceMappingItem.getLocal_lookup_key())) {
                                isChangeMeaningful = true;
                                LocalResyncUtils.convertToNewLookupAndLocalContactId(getApplicationContext(),
                                        localResourceMappingItem.getLocal_lookup_key(),
                                        lookupKey,
                                        local_contact_id
                                );
                            }
                            // A changed contact id alone only marks the change; the new id is
                            // saved by the mapping update below.
                            if (local_contact_id != localResourceMappingItem.getLocal_contact_id()) {
                                isChangeMeaningful = true;
                            }
                            // When both pairs resolve to the same live contact, only a higher raw
                            // version counts as an edit. Example: stored version 3 and current 5
                            // call updateExistingFromLocalContact and trigger a push; stored 5 and
                            // current 5 do nothing here.
                            if (expectedLocalContactActiveUri != null && expectedLocalContactActiveUri.equals(actualLocalContactActiveUri)) {
                                if (default_raw_version > localResourceMappingItem.getLocal_raw_contact_version()) {
                                    isChangeMeaningful = true;
                                    LocalResyncUtils.updateExistingFromLocalContact(getApplicationContext(), lookupKey);
                                    SyncUtils.triggerResourceSync(getApplicationContext(), "syncDirectionPush");
                                }
                            } else {
                                // The stored pair no longer resolves to the current contact. If
                                // any mapping row already has the current key or contact id,
                                // convertToNewLookupAndLocalContactId runs keyed first by the key
                                // and then by the contact id, followed by
                                // updateExistingFromLocalContact; otherwise
                                // insertNewFromLocalContact runs. Either way the change counts and
                                // a push is triggered.
                                final Cursor lookupKeyCheckingCursor = this.getApplicationContext().getContentResolver()
                                        .query(LocalResourceMapping.CONTENT_URI,
                                                null,
                                                "local_lookup_key=?" + " OR " + "local_contact_id=?",
                                                new String[]{
                                                        lookupKey,
                                                        String.valueOf(local_contact_id)
                                                }, null);
                                if (CursorUtils.hasValue(lookupKeyCheckingCursor)) {
                                    LocalResyncUtils.convertToNewLookupAndLocalContactId(getApplicationContext(),
                                            lookupKey, lookupKey,
                                            local_contact_id);
                                    LocalResyncUtils.convertToNewLookupAndLocalContactId(getApplicationContext(),
                                            local_contact_id, lookupKey,
                                            local_contact_id);
                                    LocalResyncUtils.updateExistingFromLocalContact(getApplicationContext(), lookupKey);
                                } else {
                                    LocalResyncUtils.insertNewFromLocalContact(getApplicationContext(), lookupKey);
                                }
                                CursorUtils.close(lookupKeyCheckingCursor);
                                isChangeMeaningful = true;
                                SyncUtils.triggerResourceSync(getApplicationContext(), "syncDirectionPush");

                            }

                            // Saves the current key, contact id and version on this raw contact's
                            // mapping, so the next scan of an unchanged row compares equal and
                            // does nothing in the same-contact branch.
                            if (isChangeMeaningful) {
                                final StringBuilder localResourceMappingUpdateSelectionBuilder = new StringBuilder();
                                localResourceMappingUpdateSelectionBuilder.append("local_raw_contact_id")
                                        .append("=")
                                        .append("?");
                                final String localResourceMappingSelection = localResourceMappingUpdateSelectionBuilder.toString();
                                final String[] localResourceMappingSelectionArgs = new String[]{
                                        String.valueOf(local_raw_contact_id)
                                };
                                final ContentValues localResourceMappingUpdateContentValues = new ContentValues();
                                localResourceMappingUpdateContentValues.put("local_lookup_key", lookupKey);
                                localResourceMappingUpdateContentValues.put("local_contact_id", local_contact_id);
                                localResourceMappingUpdateContentValues.put("local_raw_contact_version", default_raw_version);
                                this.getApplicationContext().getContentResolver()
                                        .update(LocalResourceMapping.CONTENT_URI, localResourceMappingUpdateContentValues, localResourceMappingSelection, localResourceMappingSelectionArgs);
                            }
                        } else {
                            // No mapping exists for this raw contact yet: the same key-or-id check
                            // as above chooses between the convert-and-update calls and an insert,
                            // then a mapping row is created and a push is triggered.
                            final Cursor lookupKeyCheckingCursor = this.getApplicationContext().getContentResolver()
                                    .query(LocalResourceMapping.CONTENT_URI,
                                            null,
                                            "local_lookup_key=?" + " OR " + "local_contact_id=?",
                                            new String[]{
                                                    lookupKey,
                                                    String.valueOf(local_contact_id)
                                            }, null);
                            if (CursorUtils.hasValue(lookupKeyCheckingCursor)) {
                                LocalResyncUtils.convertToNewLookupAndLocalContactId(getApplicationContext(),
                                        lookupKey, lookupKey,
                                        local_contact_id);
                                LocalResyncUtils.convertToNewLookupAndLocalContactId(getApplicationContext(),
                                        local_contact_id, lookupKey,
                                        local_contact_id);
                                LocalResyncUtils.updateExistingFromLocalContact(getApplicationContext(), lookupKey);
                            } else {
                                LocalResyncUtils.insertNewFromLocalContact(getApplicationContext(), lookupKey);
                            }
                            CursorUtils.close(lookupKeyCheckingCursor);
                            // The new mapping also records the raw contact id, which later scans
                            // use to find it.
                            final ContentValues localResourceMappingContentValues = new ContentValues();
                            localResourceMappingContentValues.put("local_contact_id", local_contact_id);
                            localResourceMappingContentValues.put("local_lookup_key", lookupKey);
                            localResourceMappingContentValues.put("local_raw_contact_id", local_raw_contact_id);
                            localResourceMappingContentValues.put("local_raw_contact_version", default_raw_version);
                            this.getApplicationContext().getContentResolver()
                                    .insert(LocalResourceMapping.CONTENT_URI, localResourceMappingContentValues);
                            SyncUtils.triggerResourceSync(getApplicationContext(), "syncDirectionPush");
                        }
                        CursorUtils.close(localResourceMappingCursor);
                    } else {
                        CursorUtils.close(cCursor);
                    }
                }

                change.moveToNext();
            }
        }
        CursorUtils.close(change);
    }

}
