/*
 * Holds one row of contact_local_resource_mapping, which links an entry to local contact
 * identifiers: a contact id, a lookup key, a raw contact id and its version. fromCursor builds an
 * instance from whichever of these columns a cursor holds. The static getAsContentValues turns an
 * instance back into ContentValues but writes only values that are set. It is a plain holder with
 * no base class; the provider URI and MIME types are exposed as constants for callers.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelroza.provider.BaseAbstractContentProvider;

public class LocalResourceMapping {

    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.contact.local_resource_mappings";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.contact.local_resource_mapping";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("contact").appendPath("local_resource_mappings").build();
    /**
     * Same Uri as CONTENT_URI; there is no separate item path.
     */
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;

    public static final String TABLE_NAME = "contact_local_resource_mapping";
    public static final String LOCAL_CONTACT_ID = "local_contact_id";
    public static final String LOCAL_LOOKUP_KEY = "local_lookup_key";
    public static final String LOCAL_RAW_CONTACT_ID = "local_raw_contact_id";
    public static final String LOCAL_RAW_CONTACT_VERSION = "local_raw_contact_version";
    /**
     * This column is "_id", not the "id" used by Email and Geolocation, and it is not one of the
     * columns fromCursor reads.
     */
    public static String _ID = "_id";

    long   _id;
    long   local_contact_id;
    long   local_raw_contact_id;
    long   local_raw_contact_version;
    String local_lookup_key;

    /**
     * @return the local_contact_id
     */
    public long getLocal_contact_id() {
        return local_contact_id;
    }

    /**
     * @param local_contact_id the local_contact_id to set
     */
    public void setLocal_contact_id(long local_contact_id) {
        this.local_contact_id = local_contact_id;
    }

    /**
     * @return the local_lookup_key
     */
    public String getLocal_lookup_key() {
        return local_lookup_key;
    }

    /**
     * @param local_lookup_key the local_lookup_key to set
     */
    public void setLocal_lookup_key(String local_lookup_key) {
        this.local_lookup_key = local_lookup_key;
    }

    /**
     * @return the local_raw_contact_id
     */
    public long getLocal_raw_contact_id() {
        return local_raw_contact_id;
    }

    /**
     * @param local_raw_contact_id the local_raw_contact_id to set
     */
    public void setLocal_raw_contact_id(long local_raw_contact_id) {
        this.local_raw_contact_id = local_raw_contact_id;
    }

    /**
     * @return the local_raw_contact_version
     */
    public long getLocal_raw_contact_version() {
        return local_raw_contact_version;
    }

    /**
     * @param local_raw_contact_version the local_raw_contact_version to set
     */
    public void setLocal_raw_contact_version(long local_raw_contact_version) {
        this.local_raw_contact_version = local_raw_contact_version;
    }

    /**
     * Reads the current row without moving the cursor. A missing column leaves its field at 0, or
     * null for the lookup key.
     */
    public static LocalResourceMapping fromCursor(Cursor cursor) {
        LocalResourceMapping mappingItem = new LocalResourceMapping();

        if (cursor.getColumnIndex(LOCAL_CONTACT_ID) > -1) {
            mappingItem.setLocal_contact_id(cursor.getLong(cursor.getColumnIndex(LOCAL_CONTACT_ID)));
        }

        if (cursor.getColumnIndex(LOCAL_LOOKUP_KEY) > -1) {
            mappingItem.setLocal_lookup_key(cursor.getString(cursor.getColumnIndex(LOCAL_LOOKUP_KEY)));
        }

        if (cursor.getColumnIndex(LOCAL_RAW_CONTACT_ID) > -1) {
            mappingItem.setLocal_raw_contact_id(cursor.getLong(cursor.getColumnIndex(LOCAL_RAW_CONTACT_ID)));
        }

        if (cursor.getColumnIndex(LOCAL_RAW_CONTACT_VERSION) > -1) {
            mappingItem.setLocal_raw_contact_version(cursor.getLong(cursor.getColumnIndex(LOCAL_RAW_CONTACT_VERSION)));
        }

        return mappingItem;
    }

    /**
     * Puts a key only for a meaningful value: ids and version must be positive and the lookup key
     * non-empty. For example, contact id 12, raw id 0 and version 3 with a null key give just
     * local_contact_id=12 and local_raw_contact_version=3. An instance with nothing set gives
     * empty values. These values can therefore never write 0 or an empty key into a column.
     */
    public static ContentValues getAsContentValues(LocalResourceMapping mappingItem ) {
        ContentValues cv = new ContentValues();

        if (mappingItem.getLocal_contact_id() > 0) {
            cv.put(LOCAL_CONTACT_ID, mappingItem.getLocal_contact_id());
        }

        // TextUtils.isEmpty is true for both null and "", so either one leaves the key out.
        if (!TextUtils.isEmpty(mappingItem.getLocal_lookup_key())) {
            cv.put(LOCAL_LOOKUP_KEY, mappingItem.getLocal_lookup_key());
        }

        if (mappingItem.getLocal_raw_contact_id() > 0) {
            cv.put(LOCAL_RAW_CONTACT_ID, mappingItem.getLocal_raw_contact_id());
        }

        if (mappingItem.getLocal_raw_contact_version() > 0) {
            cv.put(LOCAL_RAW_CONTACT_VERSION, mappingItem.getLocal_raw_contact_version());
        }

        return cv;
    }

}
