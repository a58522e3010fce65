/*
 * Maps one row of the contact_email table to an Email model and back. fromCursor fills the fields
 * from whichever columns a cursor holds and then adds sync and raw resource metadata from the same
 * row. getAsContentValues does the reverse: it starts from the superclass values, adds this
 * model's columns and the raw resource values, and cursorToContentValues chains the two.
 * getEmailByID queries the provider at CONTENT_URI by resourceid and returns a single address
 * string. After a save, onPostSave signals the owning Contact through the resourceid.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.RawResourceBindable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.RawResourceLocalSyncUtils;

import java.util.ArrayList;

public class Email extends SyncableModel implements RawResourceBindable {

    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.emails";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.email";
    /**
     * Built from the provider's base URI plus the contact and emails path segments;
     * CONTENT_ITEM_URI below reuses this same Uri rather than a separate item path.
     */
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath("contact").appendPath("emails").build();
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;
    public static String TABLE_NAME = "contact_email";
    /**
     * _ID and ID both hold "id", so getIdKey, fromCursor and getAsContentValues all refer to the
     * same column.
     */
    public static String _ID = "id";
    public static String ID = "id";
    public static String RESOURCE_ID = "resourceid";
    public static String TYPE = "type";
    public static String DATA = "data";
    public static String PRIMARY = "_primary";

    long    id;
    long    resourceid;
    String  type;
    String  data;
    boolean _primary;

    /**
     * Both raw reference fields default to -1 until a RawResourceBindable setter replaces them.
     */
    long raw_reference_id = -1l;
    long raw_reference_version = -1l;

    public Email() {}

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public long getResourceid() {
        return resourceid;
    }

    public void setResourceid(long contactid) {
        this.resourceid = contactid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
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

    /**
     * @return the raw_reference_id
     */
    @Override
    public long getRawReferenceId() {
        return raw_reference_id;
    }

    /**
     * @param raw_reference_id the raw_reference_id to set
     */
    @Override
    public void setRawReferenceId(long raw_reference_id) {
        this.raw_reference_id = raw_reference_id;
    }

    /**
     * @return the raw_reference_version
     */
    @Override
    public long getRawReferenceVersion() {
        return raw_reference_version;
    }

    /**
     * @param raw_reference_version the raw_reference_version to set
     */
    @Override
    public void setRawReferenceVersion(long raw_reference_version) {
        this.raw_reference_version = raw_reference_version;
    }

    /**
     * Queries the emails URI for rows whose resourceid equals resid and returns the data column of
     * the row the cursor is positioned on. When CursorUtils.hasValue reports no value, it returns
     * an empty string and only closes the cursor.
     */
    public static String getEmailByID(Context context, Long resid) {

        BigBangFactory     fact           = BigBangFactory.getInstance(context);
        fact.getNativeDatabaseHelper();
        ArrayList<Email> emails         = new ArrayList<Email>();
        Cursor             cursor         = null;
        String             where          = null;
        StringBuilder sb_where = new StringBuilder();
        String[] args;
        // resid is bound through args, so the where clause reads resourceid=? and the value never
        // becomes part of the SQL text.
        sb_where.append(Email.RESOURCE_ID).append("=").append("?");
        where = sb_where.toString();
        args  = new String[] {String.valueOf(resid)};
        cursor = Email.query(context, Email.CONTENT_URI,
                               null, where, args, null);
        String value = "";
        if (CursorUtils.hasValue(cursor)) {

            if (!cursor.isAfterLast()) {

                    emails.add(Email.fromCursor(cursor));

            }
            // The row has already been copied into an Email by fromCursor, so its data can still
            // be read after the cursor is closed.
            CursorUtils.close(cursor);
            value = emails.get(0).getData();

        } else {

            CursorUtils.close(cursor);

        }

        return value;
    }

    /**
     * Reads the current row only and never moves the cursor. Each column is optional: a missing
     * one leaves its default, so id stays 0, _primary stays false and type and data stay null.
     */
    public static Email fromCursor(Cursor cursor) {
        Email Email = new Email();

        if (cursor.getColumnIndex(_ID) > 	-1) {
            Email.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        }
        if (cursor.getColumnIndex(DATA) > 	-1) {
            Email.setData(cursor.getString(cursor.getColumnIndex(DATA)));
        }
        if (cursor.getColumnIndex(PRIMARY) > -1) {
            // Only an integer exactly 1 maps to true; 0, 2 or any other value gives false.
            Email.setPrimary((cursor.getInt(cursor.getColumnIndex(PRIMARY)) == 1) ? true: false);
        }
        if (cursor.getColumnIndex(RESOURCE_ID) > 	-1) {
            Email.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
        }
        if (cursor.getColumnIndex(TYPE) > -1) {
            Email.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
        }

        // Sync and raw resource metadata come from the same cursor row, after the email's own
        // columns.
        populateSyncMetaDataFromCursor(Email, cursor);

        RawResourceLocalSyncUtils.populateRawResourceMetaData(Email, cursor);

        return Email;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();

        // Superclass values go in first, so if the superclass supplies a key that is also put
        // below, the value from this class wins.
        cv.putAll(super.getAsContentValues());
        cv.put(_ID, 		  getId());
        cv.put(PRIMARY, 	  isPrimary());
        cv.put(TYPE,          getType());
        cv.put(DATA, 		  getData());
        cv.put(RESOURCE_ID,   getResourceid());

        RawResourceLocalSyncUtils.populateContentValues(this, cv);

        return cv;
    }

    @Override
    public boolean isValide() {
        // Passes when either field is set: resourceid 0 with data "" is valid because data is
        // non-null, and resourceid 5 with null data is valid too.
        return (getResourceid() > 0) || (getData() != null);
    }

    /**
     * 1 gives Home, 2 gives Work and 3 gives Other; 0, negatives and any other number return null.
     */
    public static String decodeEmailType(int emailtype) {
    	String emailTypeDecoded = null;
    	if (emailtype > 0) {
    		switch (emailtype){
    			case 1:
    				emailTypeDecoded = "Home";
    				break;
    			case 2:
    				emailTypeDecoded = "Work";
    				break;
    			case 3:
    				emailTypeDecoded = "Other";
    				break;
    		}

    	}

    	return emailTypeDecoded;
    }

    @Override
    public String getIdKey() {
        return Email.ID;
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
        return Email.TABLE_NAME;
    }

    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        // Round-trips through fromCursor, so the result holds only the columns and metadata that
        // fromCursor reads and getAsContentValues writes.
        Email item = Email.fromCursor(cursor);
        return  item.getAsContentValues();
    }

    @Override
    public void onPreSave(Context context) {
        super.onPreSave(context);
    }

    @Override
    public void onPostSave(Context context) {
        super.onPostSave(context);

        // Notify the owning contact that its child data changed
        Contact.signalChildDataChange(context, this.getResourceid());


    }

    @Override
    public void onPreDelete(Context context) {
        super.onPreDelete(context);
    }

    @Override
    public void onPostDelete(Context context) {
        super.onPostDelete(context);
    }
}
