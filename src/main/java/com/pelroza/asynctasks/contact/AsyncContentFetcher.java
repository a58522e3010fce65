/*
 * Imports the device's contacts into the app's own contact tables on a background thread, then
 * starts sync work. onPreExecute opens the device contacts cursor and creates the batch lists only
 * when it has rows. doInBackground walks that cursor and inserts each contact row at once to
 * obtain its uid. It then reads the contact's entity rows for phones and emails and queues phone,
 * email, raw-contact mapping and search rows, which it writes after the loop. onPostExecute clears
 * the import-needed preference and resets the static isRunning flag. It then queues sync requests
 * and a group push task.
 */
package com.pelroza.asynctasks.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.pelroza.activities.group.GroupPushTask;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.LocalResourceMapping;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.services.authentication.ContactFetchingService;
import com.pelroza.services.migration.UserDataMigrationService;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AsyncContentFetcher extends AsyncTask<String, Integer, String> {

    /**
     * Set true in onPreExecute and false in onPostExecute; being static, it is one flag for the
     * whole process, not one per task.
     */
    public static boolean isRunning = false;
    ContactFetchingService listener = null;
    Context context = null;
    /**
     * Created only in onPreExecute when the contacts cursor has rows; otherwise they stay null,
     * and doInBackground uses that null to skip its batch writes.
     */
    ArrayList<ContentValues> contactContentValues, resourcemappingContentValues, FTScontactContentValues,
            emailContentvalues, phoneContentValues, FtsphoneContentValues, orgContentValues, addressContentValues,
            photoContentValues;
    /**
     * Backs addBitmapToMemoryCache and getBitmapFromMemCache.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    SQLiteDatabase db;
    Cursor cursor = null;
    /**
     * Holds the start time in milliseconds until onPostExecute turns it into elapsed whole
     * seconds.
     */
    long time = 0;
    /**
     * Fixed once in the constructor, so every contact imported by one run is stamped with the same
     * last-updated time.
     */
    Date startDate;
    SimpleDateFormat dateFormat;
    String dateStr;

    public AsyncContentFetcher(ContactFetchingService listener, Context context, SQLiteDatabase db, LruCache<String, Bitmap> mMemoryCache) {
        this.context = context;
        this.listener = listener;
        this.mMemoryCache = mMemoryCache;
        //notice start date to time stamp it before moving on to other threads that are dependent on data
        startDate = new Date(System.currentTimeMillis());
        // In SimpleDateFormat, S counts milliseconds, so six S letters pad the millisecond value
        // to six digits: 45 ms prints as 000045.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

    }


    /**
     * Runs on the calling thread before doInBackground; the cursor opened here is consumed and
     * closed by doInBackground.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isRunning = true;
        uidcounter = 0;
        time = System.currentTimeMillis();
        cursor = LocalContactFactory.getContacts(context, true);

        // With no local contacts, the lists are not created.
        if (CursorUtils.hasValue(cursor)) {
            int total = cursor.getCount();
            contactContentValues = new ArrayList<>();
            resourcemappingContentValues = new ArrayList<>();
            FTScontactContentValues = new ArrayList<>();
            emailContentvalues = new ArrayList<>();
            phoneContentValues = new ArrayList<>();
            FtsphoneContentValues = new ArrayList<>();
            orgContentValues = new ArrayList<>();
            addressContentValues = new ArrayList<>();
            photoContentValues = new ArrayList<>();


            Log.d("Import started", "Corecontact total contacts " + total);
        }
    }

    /**
     * Runs on the main thread after doInBackground; the returned string is not used.
     */
    @Override
    protected void onPostExecute(String s) {
        Log.d("Import finished ", "Corecontact Done Loading local contacts");
        time = System.currentTimeMillis() - time;
        // Integer division keeps whole seconds: 7500 ms logs as 7.
        time = time / 1000;
        Log.d("Import time :", time + "");

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, false);
        // commit writes synchronously, so the flag is cleared before any sync below starts.
        edit.commit();
        isRunning = false;

        // The push sync of the imported contacts and the user data migration run only once sign-in
        // has completed.
        if(mPref.getBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, false)){
            //trigger sync now
            Bundle b = new Bundle();
            b.putBoolean("initialSync", true);
            b.putString("syncOperation", "resourceSync");                //Set sync operation
            b.putString("syncDirection", "syncDirectionPush");                //to push the imported contacts
            SyncUtils.TriggerRefresh(context, b);


            UserDataMigrationService.startActionUserDataMigration(context);
        }

           /*syncing User groups */
        Bundle b = new Bundle();
        b.putString("syncOperation", "shareSync");
        b.putString("syncDirection", "syncDirectionPull");
        b.putString("operation", "pull");
        SyncUtils.TriggerRefresh(context, b);

        syncGroup();

    }

    public void checkRefresh(SharedPreferences mPref) {

    }

    /**
     * Starts a GroupPushTask set to cover all groups on the thread-pool executor rather than
     * through plain execute.
     */
    public void syncGroup() {
        GroupPushTask groupPushAask = new GroupPushTask(context);
        groupPushAask.setGetAllgroupsData();
        groupPushAask.executeOnExecutor(GroupPushTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Counts insertName calls for the log; reset to zero in onPreExecute.
     */
    private int uidcounter;

    /**
     * Walks the contacts cursor, writes one contact row per named contact with a lookup key, then
     * bulk-writes the collected child rows.
     */
    @Override
    protected String doInBackground(String... params) {
        // The database is only needed for the search-table inserts after the loop.
        if (db == null) {
            db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
        }


        // A null or empty cursor skips the loop, and the null lists then skip the writes.
        if (CursorUtils.hasValue(cursor)) {
            Log.d("Background Status", "\n---------------------------\n----------------------------------------------\ntotal contacts " + cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                //Get contact id and contact name
                String contact_id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                String lookupKey = null;

                // getColumnIndex returns -1 when the cursor lacks the lookup-key column, leaving
                // lookupKey null and the contact skipped.
                if (cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) > -1) {
                    lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                }

                if (TextUtils.isEmpty(lookupKey) || name == null || name.length() == 0) {
                    //Skip contacts without a lookup key or a name
                    Log.d("ContactImportActivity", "------------------null name----------------------");
                    // The cursor must advance before continue, or the loop would read the same row
                    // forever.
                    cursor.moveToNext();
                    continue;
                }

                // The contact's _ID is what gets stored as raw_contact_id here and as local_contact_id
                // in the mapping rows.
                long raw_contact_id = Long.valueOf(contact_id);
                //Insert contact name (included as part of Resource)
                dateStr = dateFormat.format(startDate);
                ContactAccountInformation accinfo = new ContactAccountInformation();
                // The returned uid is the new contact row's id; it links this contact's phone,
                // email and search rows.
                long uid = insertName(name, raw_contact_id, lookupKey, dateStr, accinfo.getAccountName(), accinfo.getAccountType(), accinfo.getSource_id());
                Log.d("ContactImportActivity", name + " " + contact_id + " uID " + uid);
                ContentValues initialValues = new ContentValues();
                initialValues.put("fn", name);
                initialValues.put("uid", uid);
                FTScontactContentValues.add(initialValues);

                // Builds the contact's entities URI, which returns one row per data item across
                // all of its raw contacts, sorted here by raw contact.
                Uri mContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(contact_id)).build(), ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
                String sortorder = "raw_contact_id ASC";
                Cursor entityCursor = context.getContentResolver().query(mContactUri, null, null, null, sortorder);
                if (CursorUtils.hasValue(entityCursor)) {
                    Log.v("important debug", entityCursor.getCount() + " uid " + uid);
                    while (!entityCursor.isAfterLast()) {
                        // Only phone and email rows are kept; every other MIME type is passed
                        // over.
                        String MIME_TYPE = entityCursor.getString(entityCursor.getColumnIndex(Data.MIMETYPE));

                        if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(MIME_TYPE)) {
                            //get phone number
                            String phoneNumber = entityCursor.getString(entityCursor.getColumnIndex(Phone.NUMBER));
                            //get type
                            int phntype = entityCursor.getInt(entityCursor.getColumnIndex(Phone.TYPE));
                            long versionNum = entityCursor.getLong(entityCursor.getColumnIndex(Data.DATA_VERSION));
                            ContentValues phonecv = new ContentValues();

                            //for raw reference id
                            long raw_reference_id = entityCursor.getLong(entityCursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA_ID));
                            // Null or empty numbers produce no phone or search row.
                            if (phoneNumber != null && !phoneNumber.isEmpty()) {

                                // A number containing '+' has its region and dialing code derived
                                // from the number itself; otherwise the SIM's country is used when
                                // a SIM is present.
                                if (phoneNumber.indexOf('+') > -1) {
                                    String region_code = ContactResourceUtils.getCountryCode(phoneNumber);
                                    int country_dial_code = ContactResourceUtils.getCountryDialingCode(phoneNumber);
                                    if (!TextUtils.isEmpty(region_code)) {
                                        phonecv.put(Telephone.REGION_CODE, region_code);
                                    }
                                    if (country_dial_code > -1) {
                                        phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
                                    }
                                } else if (ContactResourceUtils.isSimCardAvailable(context)) {
                                    String region_code = ContactResourceUtils.getCountryCodeFromSim(context);
                                    // The SIM country is used only when it has at least two
                                    // characters, and is upper-cased before the dialing-code
                                    // lookup.
                                    if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                                        region_code = region_code.toUpperCase();
                                        phonecv.put(Telephone.REGION_CODE, region_code);
                                        int country_dial_code = ContactResourceUtils.getCountryDialingCodeFromCountryCode(region_code);
                                        if (country_dial_code > -1) {
                                            phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
                                        }
                                    }
                                }


                                // The original number and the form returned by modifyNumber are
                                // both stored.
                                String newModifiedNumber = ContactResourceUtils.modifyNumber(phoneNumber);

                                phonecv.put(Telephone.VALUE, phoneNumber);
                                phonecv.put(Telephone.MODIFIED_VALUE, newModifiedNumber);
                                // Android phone types 1, 2 and 3 map to Home, Mobile and Work; any
                                // other positive type, such as 4, stores an empty string, and 0
                                // stores no type.
                                if (phntype > 0) {
                                    String type = "";
                                    if (phntype == 1)
                                        type = "Home";
                                    else if (phntype == 2)
                                        type = "Mobile";
                                    else if (phntype == 3)
                                        type = "Work";
                                    phonecv.put(Telephone.TYPE, type);
                                }
                                phonecv.put(Telephone.RESOURCE_ID, uid);

                                phonecv.put("raw_reference_id", raw_reference_id);
                                phonecv.put("raw_reference_version", versionNum);

                                phoneContentValues.add(phonecv);
                                // Each stored phone also gets a search row keyed by the contact
                                // uid.
                                ContentValues initialValues1 = new ContentValues();
                                initialValues1.put("resourceid", uid);
                                initialValues1.put("value", phoneNumber);
                                FtsphoneContentValues.add(initialValues1);
                            }
                        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(MIME_TYPE)) {
                            //get email address
                            String emailAddress = entityCursor.getString(entityCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            // Android email types 1, 2 and 3 map to Home, Work and Other below;
                            // type 0 or types above 3 leave the type column out.
                            int emailtype = entityCursor.getInt(entityCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            long versionNum = entityCursor.getLong(entityCursor.getColumnIndex(Data.DATA_VERSION));

                            //for raw reference id
                            long raw_reference_id = entityCursor.getLong(entityCursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA_ID));

                            // Only a null address is skipped; an empty string is still stored.
                            if (emailAddress != null) {

                                ContentValues emailcv = new ContentValues();
                                emailcv.put(Email.DATA, emailAddress);
                                if (emailtype > 0) {
                                    if (emailtype == 1)
                                        emailcv.put(Email.TYPE, "Home");
                                    else if (emailtype == 2)
                                        emailcv.put(Email.TYPE, "Work");
                                    else if (emailtype == 3)
                                        emailcv.put(Email.TYPE, "Other");

                                }
                                emailcv.put(Email.RESOURCE_ID, uid);


                                emailcv.put("raw_reference_id", raw_reference_id);
                                emailcv.put("raw_reference_version", versionNum);
                                emailContentvalues.add(emailcv);

                            }
                        }
                        // Advances through every entity row, including the ones no branch uses.
                        entityCursor.moveToNext();
                    }
                }
                CursorUtils.close(entityCursor);


                //resourcemapping table entry, one for each raw contact of the contact

                for (long local_raw_contact_id : ContactResourceUtils.getRawContactIdsFromContactId(context, raw_contact_id)) {
                    // One mapping row per raw contact of this contact; each row carries the
                    // contact id and lookup key, with version 0.
                    ContentValues cv = new ContentValues();
                    cv.put("local_contact_id", raw_contact_id);
                    cv.put("local_lookup_key", lookupKey);
                    cv.put("local_raw_contact_id", local_raw_contact_id);
                    cv.put("local_raw_contact_version", 0);
                    resourcemappingContentValues.add(cv);
                }

                // Advances to the next contact once its child rows are queued.
                cursor.moveToNext();
            }

        }
        CursorUtils.close(cursor);

        // the lists are only created when there are local contacts
        if (resourcemappingContentValues != null) {
            // The inserts run only when the lists exist. Each may receive an empty array
            // when no contact had that kind of data.
            context.getContentResolver().bulkInsert(LocalResourceMapping.CONTENT_URI, resourcemappingContentValues.toArray(new ContentValues[resourcemappingContentValues.size()]));
            // These rows refer to uids of contact rows already inserted one by one inside the
            // loop, so those ids exist before the batches are written.
            context.getContentResolver().bulkInsert(Email.CONTENT_URI, emailContentvalues.toArray(new ContentValues[emailContentvalues.size()]));
            context.getContentResolver().bulkInsert(Telephone.CONTENT_URI, phoneContentValues.toArray(new ContentValues[phoneContentValues.size()]));
            // The search tables have no provider route; their rows go to the database itself.
            for (ContentValues fts : FTScontactContentValues) db.insert("FTSContact", null, fts);
            for (ContentValues fts : FtsphoneContentValues) db.insert("FTSTelephone", null, fts);
        }


        // The result is not used by onPostExecute.
        return "";
    }

    /**
     * Marks the imported contact visible.
     */
    private long insertName(String name, long rawid, String lookupKey, String date, String accname, String acctype, String sourceid) {
        return insertName(name, rawid, lookupKey, date, accname, acctype, sourceid, true);
    }

    /**
     * Queues the contact row in contactContentValues and also inserts it through the resolver
     * right away. The uid is parsed from the last path segment of the returned URI. A null result
     * would throw and end the task.
     */
    private long insertName(String name, long rawid, String lookupKey, String date, String accname, String acctype, String sourceid, boolean visible) {
        uidcounter++;
        //add to batch
        ContentValues contactCv = new ContentValues();
        contactCv.put("fn", name);
        contactCv.put("raw_contact_id", rawid);
        contactCv.put("local_lookup_key", lookupKey);
        contactCv.put(Contact.LAST_UPDATED, date);
        contactCv.put("account_name", accname);
        contactCv.put("account_type", acctype);
        contactCv.put("social_source_id", sourceid);
        contactCv.put("is_visible", visible);
        contactContentValues.add(contactCv);
        Uri result = context.getContentResolver().insert(Contact.CONTENT_URI, contactCv);
        Log.d("ContactImportActivity", name + " " + rawid + " UID " + uidcounter);
        return Long.valueOf(result.getLastPathSegment());
    }


    /**
     * Runs each CREATE INDEX statement in order on db, so db must already be open. Since the
     * statements lack IF NOT EXISTS, an index that already exists throws and stops the rest.
     */
    private void createIndexes() {

        String[] queries = {"CREATE INDEX contact_address_resourceid ON " + Address.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX contact_contact_fn ON contact_contact (fn)",
                "CREATE INDEX contact_email_data ON " + Email.TABLE_NAME + " (data)",
                "CREATE INDEX contact_email_resourceid ON " + Email.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX contact_org_name ON " + Organization.TABLE_NAME + " (name)",
                "CREATE INDEX contact_org_resourceid ON " + Organization.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX contact_photo_resourceid ON " + Photo.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX contact_tel_modified_value ON " + Telephone.TABLE_NAME + " (modified_value)",
                "CREATE INDEX contact_tel_resourceid ON " + Telephone.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX custom_list_name ON " + CustomList.TABLE_NAME + " (name)",
                "CREATE INDEX tagging_resources_resourceid ON " + TagResource.TABLE_NAME + " (resourceid ASC)",
                "CREATE INDEX tagging_resources_tagging_id ON " + TagResource.TABLE_NAME + " (tagging_id ASC)",
                "CREATE INDEX tagging_tagging_name ON " + Tags.TABLE_NAME + " (name)"

        };

        for (String s : queries) {
            db.execSQL(s);
        }
    }


    /**
     * An existing entry for the key is kept rather than replaced, and the lookup also marks it as
     * recently used.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

}
