/*
 * Opens the SQLite database "phonebook.db" at schema version 38, with write-ahead logging turned
 * on. On first creation it runs the raw resource initial_create, split into statements at each
 * ';'. On upgrade it steps one version at a time and runs the raw script for each step. Some steps
 * then migrate data in Java, rewriting shares, users, contacts and telephones. Other steps only
 * set boolean flags in the "migration_preferences" shared preferences, which this code writes but
 * never reads. The stored Context supplies the resources, the package name and the preferences, so
 * it must be non-null before onCreate or onUpgrade runs.
 */
package com.pelroza.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.user.User;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.FileOperationUtils;
import com.pelroza.yello.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file that SQLiteOpenHelper opens or creates.
     */
    public static String DATABASE_NAME = "phonebook.db";
    /**
     * Raising this value makes onUpgrade run one more step. Each step N→N+1 needs a raw resource
     * named from_N_to_N+1. If that resource is missing, getIdentifier returns 0 and
     * openRawResource throws.
     */
    public static int DATABASE_VERSION = 38;
    /**
     * Used by getContext() for resources, the package name and shared preferences. setContext can
     * replace it.
     */
    private Context mContext;

    public NativeDatabaseHelper(Context context) {
        // Passing a null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this each time a connection is configured, before onCreate or
     * onUpgrade. So WAL is active for the schema scripts as well.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // enable write ahead logging
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The whole initial schema comes from res/raw/initial_create rather than from SQL written
        // in Java.
        InputStream sqlInputStream = getContext().getResources().openRawResource(R.raw.initial_create);
        InputStreamReader sqlInputReader = new InputStreamReader(sqlInputStream);
        BufferedReader sqlBufferedReader = new BufferedReader(sqlInputReader);

        try {
            StringBuilder commandBuilder = new StringBuilder();

            // Reads one character at a time and sends the text gathered so far to execSQL at each
            // ';'. Any text after the final ';' is never run.
            for (int x; (x = sqlBufferedReader.read()) != -1; ) {
                if (String.valueOf((char) x).equals(";")) {
                    db.execSQL(commandBuilder.toString());
                    commandBuilder = new StringBuilder();
                } else {
                    commandBuilder.append((char) x);
                }
            }
        } catch (IOException ex) {
            // On a read error the trace is printed and onCreate returns normally. The statements
            // that already ran stay in place.
            ex.printStackTrace();
        } finally {
            //Ensure that the reader is closed.
            FileOperationUtils.close(sqlBufferedReader);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs every step from oldVersion up to newVersion - 1 in order. For example, old 35 and
        // new 38 runs steps 35→36, 36→37 and 37→38. Within each step the SQL script runs first,
        // then any Java migration for that step.
        for (int version = oldVersion; version < newVersion; version++) {
            //Execute the script for the upgrade.
            int VERSION_MIGRATION_RESOURCE_ID;
            // For example, version 27 gives "from_27_to_28", which is looked up as a raw resource
            // of this package.
            String VERSION_MIGRATION_NAME = "from_" + version + "_to_" + (version + 1);
            BufferedReader resourceBufferedReader;
            InputStreamReader resourceInputStreamReader;
            InputStream resourceInputStream;

            //Open up the reader for the resource.
            VERSION_MIGRATION_RESOURCE_ID = getContext().getResources().getIdentifier(VERSION_MIGRATION_NAME, "raw", getContext().getPackageName());
            // Throws if the lookup above returned 0 because no resource has that name.
            resourceInputStream = getContext().getResources().openRawResource(VERSION_MIGRATION_RESOURCE_ID);
            resourceInputStreamReader = new InputStreamReader(resourceInputStream);
            resourceBufferedReader = new BufferedReader(resourceInputStreamReader);

            try {
                StringBuilder commandBuilder = new StringBuilder();

                for (int x; (x = resourceBufferedReader.read()) != -1; ) {
                    if (String.valueOf((char) x).equals(";")) {
                        // Two ';' in a row leave the builder empty. That empty text is skipped
                        // instead of being passed to execSQL.
                        if (!TextUtils.isEmpty(commandBuilder.toString()))
                            db.execSQL(commandBuilder.toString());
                        commandBuilder = new StringBuilder();

                    } else {
                        commandBuilder.append((char) x);
                    }
                }
            } catch (IOException e) {
                // A read error is printed and the loop goes on to the next step. The Java
                // migration for this step still runs.
                e.printStackTrace();
            } finally {
                //Ensure that the reader is closed.
                FileOperationUtils.close(resourceBufferedReader);
            }

            // this is for 19
            if (version == 18 && version + 1 == 19) {
                // Step 18→19 selects contacts whose shared_by_id is above 0. For each one lacking
                // a share_share row with the same resource_id and actor_object_id, it inserts a
                // share row with that user as the actor.
                long deviceUserSourceId = 0;
                Cursor contactCursor = db.query(false, "contact_contact", null, "shared_by_id > ?", new String[]{String.valueOf(deviceUserSourceId)}, null, null, null, null);
                // The while loop walks from the cursor's current position until isAfterLast,
                // moving one row per pass.
                if (CursorUtils.hasValue(contactCursor)) {
                    while (!contactCursor.isAfterLast()) {

                        // Dates are written with this pattern and the DateSettings locale. The
                        // formatter is built anew for each contact row.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",
                                DateSettings.LOCALE);
                        //parse every contact
                        //check the existence of the user id in the share object

                        Contact item = Contact.fromCursor(contactCursor);
                        //Create the selection string for where clause
                        StringBuilder selectionBuilder = new StringBuilder();
                        // Builds the selection "resource_id=? AND actor_object_id=?" to find an
                        // existing share of this contact by its sharer.
                        selectionBuilder.append("resource_id").append("=").append("?");
                        selectionBuilder.append(" AND ");

                        selectionBuilder.append("actor_object_id").append("=").append("?");
                        //Create the selection arguments string
                        String selection = selectionBuilder.toString();
                        // The bound values are the contact's id and the id of the user who shared
                        // it, in the same order as the placeholders.
                        String[] selectionArgs = {String.valueOf(item.getId()), String.valueOf(item.getShared_by_id())};
                        boolean isPresent = false;

                        // This lookup only checks whether a matching share exists; its rows are
                        // not read.
                        Cursor checkShareCursor = db.query(false, "share_share", null, selection, selectionArgs, null, null, null, null);
                        if (CursorUtils.hasValue(checkShareCursor)) {
                            isPresent = true;
                        }

                        // The check cursor is closed before any insert, whichever way the check
                        // turned out.
                        CursorUtils.close(checkShareCursor);
                        if (!isPresent) {
                            // The new share has a user as actor and as recipient. The recipient id
                            // is -1, the resource type is contact_contact, and the action is
                            // share_share with action id 0.
                            ContentValues cv = new ContentValues();
                            cv.put("actor_content_type", "user_user");
                            cv.put("actor_object_id", item.getShared_by_id());
                            cv.put("resource_id", item.getId());
                            cv.put("resource_type", "contact_contact");
                            cv.put("recipient_content_type", "user_user");
                            cv.put("recipient_object_id", -1L);
                            // If formatting either date throws, the trace is printed. The row is
                            // still inserted, but without date_created and last_updated.
                            try {
                                cv.put("date_created", dateFormat.format(item.getLast_updated()));
                                cv.put("last_updated", dateFormat.format(new Date()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cv.put("action_type", "share_share");
                            cv.put("action_id", 0);
                            db.insert("share_share", null, cv);
                        }
                        // The cursor moves forward only here, so each contact is handled once.
                        contactCursor.moveToNext();
                    }
                }
                // Runs whether or not any contact matched.
                CursorUtils.close(contactCursor);
            }

            //this is for 17
            if (version == 16 && version + 1 == 17) {
                // Step 16→17 visits every user_user row. For each, it copies user_source_id into
                // the column named by User.SOURCE_ID, matching the row by user_source_id.
                Cursor userCursor = db.query(false, "user_user", null, null, null, null, null, null, null);

                if (CursorUtils.hasValue(userCursor)) {
                    while (!userCursor.isAfterLast()) {
                        User userItem = User.fromCursor(userCursor);

                        ContentValues cv = new ContentValues();
                        cv.put(User.SOURCE_ID, userItem.getUser_source_id());
                        db.update("user_user", cv, "user_source_id=?", new String[]{String.valueOf(userItem.getUser_source_id())});

                        userCursor.moveToNext();
                        // Sits inside the loop, so the flag is committed once per user row, always
                        // with the value true. The flag is not set when the table has no rows.
                        if (getContext() != null) {
                            // MODE_MULTI_PROCESS is combined with MODE_PRIVATE for all these
                            // migration flags. commit() writes to disk before it returns.
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("migration_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                            editor.putBoolean("pref_users_profile_sync_new", true);
                            editor.commit();
                        }
                    }

                }
                CursorUtils.close(userCursor);
            }

            if (version == 15 && version + 1 == 16) {
                //This is for 16
                //Get the user id and the contact id like a cursor
                StringBuilder sbq = new StringBuilder();
                // Step 15→16 builds SELECT DISTINCT user_source_id, uid FROM contact_contact WHERE
                // user_source_id != ?. This yields each contact linked to a user, listed once per
                // user–contact pair.
                sbq.append("SELECT DISTINCT ").append("user_source_id").append(",").append("uid");
                sbq.append(" FROM ").append("contact_contact").append(" WHERE ").append("user_source_id").append("!=?");

                // Binds "0", so contacts with no linked user are left out.
                Cursor userCursor = db.rawQuery(sbq.toString(), new String[]{String.valueOf(0)});

                if (CursorUtils.hasValue(userCursor)) {
                    while (!userCursor.isAfterLast()) {
                        long user_source_id = userCursor.getLong(userCursor.getColumnIndex("user_source_id"));
                        long contact_id = userCursor.getLong(userCursor.getColumnIndex("uid"));

                        // Inserts a bare user_user row holding only user_source_id when no row has
                        // that id yet. Repeated ids therefore add no extra users.
                        Cursor userItemCursor = db.query(true, "user_user", null, "user_source_id=?", new String[]{String.valueOf(user_source_id)}, null, null, null, null);
                        ContentValues cv = new ContentValues();
                        if (!CursorUtils.hasValue(userItemCursor)) {
                            cv.put("user_source_id", user_source_id);
                            db.insert("user_user", null, cv);
                        }
                        CursorUtils.close(userItemCursor);
                        // Clears the same ContentValues so the user_contact insert carries no
                        // user_user values.
                        cv.clear();
                        // Adds the user_contact link only if that exact user_id and contact_id
                        // pair is not already there.
                        Cursor userContactCursor = db.query(false, "user_contact", null, "user_source_id=? AND contact_id=?", new String[]{String.valueOf(user_source_id), String.valueOf(contact_id)}, null, null, null, null);
                        if (!CursorUtils.hasValue(userContactCursor)) {
                            cv.put("user_source_id", user_source_id);
                            cv.put("contact_id", contact_id);
                            db.insert("user_contact", null, cv);
                        }
                        CursorUtils.close(userContactCursor);

                        userCursor.moveToNext();
                    }

                }
                CursorUtils.close(userCursor);
            }

            //this is for 28
            if (version == 27 && version + 1 == 28) {
                // Step 27→28 first reads one telephone row to see whether COUNTRY_CODE and
                // REGION_CODE exist. If the probe reports no value, isTableReady stays false and
                // no telephone or contact is changed.
                boolean isTableReady = false;
                String sql = "SELECT * FROM " + Telephone.TABLE_NAME + " LIMIT 0,1";
                Cursor checkColumnCursor = db.rawQuery(sql, null);
                if (CursorUtils.hasValue(checkColumnCursor)) {
                    int countryCodeIndex = checkColumnCursor.getColumnIndex(Telephone.COUNTRY_CODE);
                    int regionCodeIndex = checkColumnCursor.getColumnIndex(Telephone.REGION_CODE);

                    // getColumnIndex returns -1 for a missing column, so both columns must be
                    // present.
                    if (countryCodeIndex > -1 && regionCodeIndex > -1) {
                        isTableReady = true;
                    }
                }
                CursorUtils.close(checkColumnCursor);
                if (isTableReady) {
                    sql = "SELECT  *  FROM " + Telephone.TABLE_NAME;
                    Cursor phoneCursor = db.rawQuery(sql, null);
                    if (CursorUtils.hasValue(phoneCursor)) {
                        while (!phoneCursor.isAfterLast()) {
                            Telephone telItem = Telephone.fromCursor(phoneCursor);
                            // The raw number, which decides below how the region and dial code are
                            // found.
                            String value = phoneCursor.getString(phoneCursor.getColumnIndex(Telephone.VALUE));
                            long tid = phoneCursor.getLong(phoneCursor.getColumnIndex(Telephone._ID));
                            // An empty value leaves the phone unchanged, yet its contact is still
                            // marked dirty further down.
                            if (value.length() > 0) {
                                // A '+' anywhere in the value selects this branch. The region
                                // code, dial code and normalized number are then taken from the
                                // number itself through ContactResourceUtils.
                                if ((value.charAt(0) == '+') || value.indexOf('+') > -1) {

                                    String newModifiedNumber = ContactResourceUtils.modifyNumber(value);
                                    String region_code = ContactResourceUtils.getCountryCode(value);
                                    int country_dial_code = ContactResourceUtils.getCountryDialingCode(value);
                                    ContentValues cv = new ContentValues();
                                    cv.put(Telephone.REGION_CODE, region_code);
                                    cv.put(Telephone.COUNTRY_CODE, country_dial_code);
                                    cv.put(Telephone.MODIFIED_VALUE, newModifiedNumber);
                                    cv.put(Telephone.DIRTY, true);
                                    // Setting DIRTY and raising the version by one, for example 4
                                    // to 5, marks the phone row as changed.
                                    cv.put(Telephone.VERSION, telItem.getVersion() + 1);
                                    db.update(Telephone.TABLE_NAME, cv, Telephone._ID + "=?", new String[]{String.valueOf(tid)});
                                } else {
                                    // Numbers without '+' fall back to the SIM's country. When no
                                    // SIM is available the phone is left unchanged.
                                    if (ContactResourceUtils.isSimCardAvailable(getContext())) {
                                        String region_code = ContactResourceUtils.getCountryCodeFromSim(getContext());

                                        // Needs at least two characters. The code is upper-cased,
                                        // so "in" becomes "IN", before the dial code is looked up.
                                        // This branch does not set MODIFIED_VALUE.
                                        if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                                            region_code = region_code.toUpperCase();

                                            int country_dial_code = ContactResourceUtils.getCountryDialingCodeFromCountryCode(region_code);

                                            ContentValues cv = new ContentValues();
                                            cv.put(Telephone.REGION_CODE, region_code);
                                            cv.put(Telephone.COUNTRY_CODE, country_dial_code);
                                            cv.put(Telephone.DIRTY, true);
                                            cv.put(Telephone.VERSION, telItem.getVersion() + 1);
                                            db.update(Telephone.TABLE_NAME, cv, Telephone._ID + "=?", new String[]{String.valueOf(tid)});

                                        }
                                    }
                                }
                            }


                            //Now we update the version of contact.
                            Cursor contactCursor = db.query(true, "contact_contact", null, "uid=?", new String[]{String.valueOf(telItem.getResourceid())}, null, null, null, null);
                            // This runs once for every phone row, so a contact with three phones
                            // ends with its version raised by 3 and DIRTY set.
                            if (CursorUtils.hasValue(contactCursor)) {

                                Contact contactItem = Contact.fromCursor(contactCursor);
                                ContentValues dirtyContentValues = new ContentValues();
                                dirtyContentValues.put(SyncableAbstractModel.DIRTY, true);
                                dirtyContentValues.put(SyncableAbstractModel.VERSION, contactItem.getVersion() + 1);
                                db.update("contact_contact", dirtyContentValues, "uid=?", new String[]{String.valueOf(contactItem.getId())});
                            }
                            CursorUtils.close(contactCursor);

                            // Moves to the next phone only after its contact has been updated.
                            phoneCursor.moveToNext();
                        }
                    }
                    CursorUtils.close(phoneCursor);
                }

            }

            //this is for 29
            if (version == 28 && version + 1 == 29) {
                // Steps 28→29 and later change no data here. Each one only commits a boolean flag
                // to "migration_preferences".
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_migration_28_29_need_account_sync", true);
                editor.commit();
            }

            //this is for 30
            if (version == 29 && version + 1 == 30) {
                // Step 29→30 sets the general account-sync flag.
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_need_account_sync", true);
                editor.commit();
            }

            //this is for 32
            if (version == 31 && version + 1 == 32) {
                // Step 31→32 asks for a contact photo sync.
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_migration_31_32_need_contact_photo_sync", true);
                editor.commit();
            }

            //this is for 33
            if (version == 32 && version + 1 == 33) {
                // Step 32→33 commits two flags whose keys name 31_32 at once.
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_migration_31_32_need_duplicate_resolve", true);
                editor.putBoolean("pref_migration_31_32_need_telephone_country_code", true);
                editor.commit();
            }


            if (version == 33 && version + 1 == 34) {
                // Steps 33→34 and 34→35 both set this same key, so either path through them leaves
                // it true.
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_migration_32_33_need_contact_related_info_local_reference", true);
                editor.commit();
            }

            if (version == 34 && version + 1 == 35) {
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("pref_migration_32_33_need_contact_related_info_local_reference", true);
                editor.commit();
            }

            if (version == 35 && version + 1 == 36) {
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                // Step 35→36 asks for local resource mapping.
                editor.putBoolean("pref_migration_35_36_need_local_resource_mapping", true);
                editor.commit();
            }

            if (version == 36 && version + 1 == 37) {
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                // Step 36→37 asks for a fix to the list-sync share history.
                editor.putBoolean("pref_migration_36_37_need_list_sync_share_history_fix", true);
                editor.commit();
            }


            if (version == 37 && version + 1 == 38) {
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences("migration_preferences",
                                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                // Step 37→38 is the last step for DATABASE_VERSION 38. It asks for user
                // information to be pulled.
                editor.putBoolean("pref_migration_37_38_need_pull_user_information", true);
                editor.commit();
            }
        }
    }

    /**
     * Every resource and preference access in onCreate and onUpgrade goes through this getter. A
     * context set by setContext is used from then on.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Replaces the context used by later onCreate and onUpgrade calls. It does not affect the
     * context passed to the superclass constructor.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }
}
