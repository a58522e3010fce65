/*
 * Resolves a contacts-provider lookup key to the platform contact _ID, and writes a lookup key
 * into the app's own Contact table for the rows matched by raw_contact_id.
 */
package com.pelroza.utils.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelroza.models.contact.Contact;

public class AppNativeKeyUpdate {
    public static long getNativeContactId(Context context, String lookUpKey) {
        long contactId = 0;
        try {
            // Appending the key to CONTENT_LOOKUP_URI lets the provider resolve the contact by
            // lookup key; only _ID is projected, so column 0 is that id.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{ContactsContract.Contacts._ID},
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        contactId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception from the query is logged and swallowed, so callers get 0, the same as
            // for an unknown key.
            e.printStackTrace();
        }
        // 0 when the contact is not found
        return contactId;
    }

    public static void updateAppLookUpKeyByContactId(Context context, long contactId, String lookUpKey) {
        ContentValues cv = new ContentValues();
        cv.put("local_lookup_key", lookUpKey);
        // The contactId argument is matched against the raw_contact_id column, every matching row
        // gets the new key, and the updated-row count is discarded.
        context.getContentResolver().update(Contact.CONTENT_URI, cv, "raw_contact_id = ?", new String[]{String.valueOf(contactId)});
    }
}
