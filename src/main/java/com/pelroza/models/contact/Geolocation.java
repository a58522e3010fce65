/*
 * Maps one row of the contact_geo table to a Geolocation model and back. fromCursor reads
 * whichever columns the cursor holds, plus sync metadata. getAsContentValues writes the superclass
 * values followed by this model's columns, and cursorToContentValues chains the two. Latitude and
 * longitude are kept as strings, exactly as read, with no parsing or range check.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;

public class Geolocation  extends SyncableModel {
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.geos";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.geo";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("contact").appendPath("geolocations").build();
    /**
     * Item URI is the same Uri as the collection URI.
     */
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;

    public static String TABLE_NAME = "contact_geo";
    public static String DATA = "data";
    public static String LATITUDE = "latitude";
    public static String LONGITUDE = "longitude";
    public static String PRIMARY = "_primary";
    public static String _ID = "id";
    public static String ID = "id";
    public static String RESOURCE_ID = "resourceid";

    long id;
    String data;
    String latitude;
    String longitude;
    boolean _primary;
    long resourceid;

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public boolean isPrimary() {
        return _primary;
    }

    public boolean getPrimary() {
        return _primary;
    }

    public void setPrimary(boolean _primary) {
        this._primary = _primary;
    }

    public long getResourceid() {
        return resourceid;
    }

    public void setResourceid(long contactid) {
        this.resourceid = contactid;
    }


    /**
     * Reads only the cursor's current row. Columns that are absent keep their defaults: id and
     * resourceid 0, _primary false, and data, latitude and longitude null.
     */
    public static Geolocation fromCursor(Cursor cursor) {
        Geolocation Geolocation = new Geolocation();

        if (cursor.getColumnIndex(_ID) > 	-1) {
            Geolocation.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
        }
        if (cursor.getColumnIndex(DATA) > 	-1) {
            Geolocation.setData(cursor.getString(cursor.getColumnIndex(DATA)));
        }

        if (cursor.getColumnIndex(LATITUDE) > 	-1) {
            Geolocation.setLatitude(cursor.getString(cursor.getColumnIndex(LATITUDE)));
        }

        if (cursor.getColumnIndex(LONGITUDE) > 	-1) {
            Geolocation.setLongitude(cursor.getString(cursor.getColumnIndex(LONGITUDE)));
        }
        if (cursor.getColumnIndex(PRIMARY) > -1) {
            // Only a stored integer of exactly 1 becomes true.
            Geolocation.setPrimary((cursor.getInt(cursor.getColumnIndex(PRIMARY)) == 1) ? true: false);
        }
        if (cursor.getColumnIndex(RESOURCE_ID) > 	-1) {
            Geolocation.setResourceid(cursor.getInt(cursor.getColumnIndex(RESOURCE_ID)));
        }

        // Only sync metadata is added here; unlike Email, there is no raw resource step.
        populateSyncMetaDataFromCursor(Geolocation, cursor);
        return Geolocation;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();

        // Superclass values go first, so keys put below replace any the superclass also set.
        cv.putAll(super.getAsContentValues());
        cv.put(_ID, 		  getId());
        cv.put(PRIMARY, 	  isPrimary());
        cv.put(LATITUDE,      getLatitude());
        cv.put(LONGITUDE,     getLongitude());
        cv.put(DATA, 		  getData());
        cv.put(RESOURCE_ID,   getResourceid());

        return cv;
    }

    @Override
    public boolean isValide() {
        // Valid when resourceid is positive or data is non-null; latitude and longitude are not
        // checked, so a row with coordinates but resourceid 0 and null data fails.
        return (getResourceid() > 0) || (getData() != null);
    }


    @Override
    public String getIdKey() {
        return Geolocation.ID;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getTableName() {
        return Geolocation.TABLE_NAME;
    }

    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        // Round-trips through fromCursor, so columns that fromCursor does not read are dropped
        // from the result.
        Geolocation item = Geolocation.fromCursor(cursor);
        return  item.getAsContentValues();
    }
}
