/*
 * Maps a contact telephone number between a database row and an object: the raw value, a modified
 * value, country and region codes, a primary flag and the owning resourceid. fromCursor and
 * getAsContentValues convert in each direction, on top of the superclass and
 * RawResourceLocalSyncUtils metadata, and cursorToContentValues chains them. save runs the base
 * save. If the row then has an id, it rebuilds the FTSTelephone search rows for the whole owning
 * resourceid. onPostSave then signals the owning Contact.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.RawResourceBindable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.sync.RawResourceLocalSyncUtils;

/**
 * Satisfies RawResourceBindable through the raw_reference_id and raw_reference_version fields,
 * both starting at -1.
 */
public class Telephone extends SyncableModel implements RawResourceBindable {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.telephones";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.telephone";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("contact").appendPath("telephones").build();
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;

    public static String TABLE_NAME = "contact_tel";
    public static String _ID = "id";
    public static String ID = "id";
    public static String TYPE = "type";
    public static String PRIMARY = "_primary";
    public static String VALUE = "value";
    public static String RESOURCE_ID = "resourceid";
    public static String MODIFIED_VALUE = "modified_value";
    public static String COUNTRY_CODE = "country_code";
    public static String REGION_CODE = "region_code";

    long id;
    String type;
    boolean _primary;
    String value;
    long resourceid;

    /**
     * Package-private here, so other code reads and writes them through the RawResourceBindable
     * accessors below or from within the package.
     */
    long raw_reference_id = -1;
    long raw_reference_version = -1;
    String modified_value;
    /**
     * Stored as an int, so it stays 0 when never set or when the column is absent from a cursor.
     */
    int country_code;
    String region_code;
    
    public Telephone() {
        super();
    }

    /**
     * Sets the number, its type and its owner; id stays 0 and primary stays false until set.
     */
    public Telephone(String type, String value, long resource_id) {
        super();
        this.type = type;
        this.value = value;
        this.resourceid = resource_id;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getPrimary() {
        return _primary;
    }

    public void setPrimary(boolean _primary) {
        this._primary = _primary;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getResourceid() {
        return resourceid;
    }

    public void setResourceid(long resourceid) {
        this.resourceid = resourceid;
    }

    @Override
    public long getRawReferenceId() {
        return raw_reference_id;
    }

    @Override
    public void setRawReferenceId(long raw_reference_id) {
        this.raw_reference_id = raw_reference_id;
    }

    @Override
    public long getRawReferenceVersion() {
        return raw_reference_version;
    }

    @Override
    public void setRawReferenceVersion(long raw_reference_version) {
        this.raw_reference_version = raw_reference_version;
    }

    public static Telephone fromCursor(Cursor cursor) {
        Telephone item = new Telephone();
        // Each column is read only when getColumnIndex finds it; absent columns keep their
        // defaults.
        if(cursor.getColumnIndex(_ID)>-1)
            item.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        if(cursor.getColumnIndex(PRIMARY)>-1)
            item.setPrimary((cursor.getInt(cursor.getColumnIndex(PRIMARY))==1)? true : false);
        if(cursor.getColumnIndex(RESOURCE_ID)>-1)
            item.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
        if(cursor.getColumnIndex(TYPE)>-1)
            item.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
        if(cursor.getColumnIndex(VALUE)>-1)
            item.setValue(cursor.getString(cursor.getColumnIndex(VALUE)));
        if(cursor.getColumnIndex(MODIFIED_VALUE)>-1)
        	item.setModified_value(cursor.getString(cursor.getColumnIndex(MODIFIED_VALUE)));
        if(cursor.getColumnIndex(REGION_CODE)>-1)
        	item.setRegion_code(cursor.getString(cursor.getColumnIndex(REGION_CODE)));
        // Read with getInt to match the int field.
        if(cursor.getColumnIndex(COUNTRY_CODE)>-1)
        	item.setCountry_code(cursor.getInt(cursor.getColumnIndex(COUNTRY_CODE)));
        // The superclass metadata and the raw reference fields are filled from the same cursor
        // after the telephone's own columns.
        populateSyncMetaDataFromCursor(item, cursor);
        RawResourceLocalSyncUtils.populateRawResourceMetaData(item,cursor);
       
        return item;
    }




	public String getModified_value() {
		return modified_value;
	}


	public void setModified_value(String modified_value) {
		this.modified_value = modified_value;
	}


	public int getCountry_code() {
		return country_code;
	}


	public void setCountry_code(int country_code) {
		this.country_code = country_code;
	}


	public String getRegion_code() {
		return region_code;
	}


	public void setRegion_code(String region_code) {
		this.region_code = region_code;
	}

	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
        // Superclass values are copied first, so the telephone's columns below overwrite any
        // matching key.
        cv.putAll(super.getAsContentValues());
        cv.put(_ID, this.getId());
        // The Boolean is bound as 1 or 0, which fromCursor turns back into true only for 1.
        cv.put(PRIMARY, this.getPrimary());
        cv.put(RESOURCE_ID, this.getResourceid());
        cv.put(Telephone.TYPE, this.getType());
        cv.put(VALUE, this.getValue());
        cv.put(MODIFIED_VALUE, this.getModified_value());
        // A country code that was never set is written as 0.
        cv.put(COUNTRY_CODE, this.getCountry_code());
        cv.put(REGION_CODE, this.getRegion_code());
        // The raw reference id and version go in last.
        RawResourceLocalSyncUtils.populateContentValues(this, cv);
        return cv;
	}

    @Override
    public boolean isValide() {
        // A number with a value but no owner is valid, for example resourceid 0 with value
        // "5551234"; resourceid 0 with a null value is not.
        return getResourceid()>0 || getValue()!=null;
    }

    @Override
    public String getIdKey() {
        return ID;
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
        return TABLE_NAME;
    }

    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        // Copies a row by round-tripping it through an instance, so only the columns fromCursor
        // knows, plus the metadata, reach the result.
        Telephone item = Telephone.fromCursor(cursor);
        return item.getAsContentValues();
    }

	@Override
	public long save(Context context) {
		long inserted_id=0l;
		 this.save(true, context,true);
		// The search rows are rebuilt only when the id is positive after the base save; with an id
		// of 0 the method returns without touching FTSTelephone.
		if (this.getId() > 0) {
			// keep the full-text search table in step with the saved number
			SQLiteDatabase db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
			// The FTSTelephone rows of this resourceid are rebuilt from all of its saved numbers
			// that are not deleted.
			String[] args = new String[]{String.valueOf(this.getResourceid())};
			// The projection holds only VALUE, and the argument is the owner's resourceid as text;
			// for example, an owner with three numbers, one marked deleted, gives two rows here.
			Cursor cursor = db.query(TABLE_NAME, new String[]{VALUE}, RESOURCE_ID + "=? AND " + DELETED + "!=1", args, null, null, null);
			// A null cursor skips the rebuild, leaving the existing search rows as they were.
			if (cursor != null) {
				// The delete and the inserts commit together; if anything throws before
				// setTransactionSuccessful, endTransaction rolls back and the previous search rows
				// remain.
				db.beginTransaction();
				try {
					// The bound argument is text while resourceid is inserted below as a long, so
					// the CAST makes the comparison numeric and the owner's old rows match.
					db.delete("FTSTelephone", "resourceid=CAST(? AS INTEGER)", args);
					while (cursor.moveToNext()) {
						ContentValues cv = new ContentValues();
						// Index 0 is the only projected column, VALUE.
						cv.put("value", cursor.getString(0));
						// Every inserted row gets this telephone's resourceid, the same value used
						// for the delete above.
						cv.put("resourceid", this.getResourceid());
						db.insert("FTSTelephone", null, cv);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					// The cursor is closed in the finally block, so it is released whether the
					// transaction commits or rolls back.
					cursor.close();
				}
			}
		}
		
		return inserted_id;
	}

	@Override
    public void onPreSave(Context context) {
        super.onPreSave(context);
    }

    @Override
    public void onPostSave(Context context) {
        // The base hook runs before the owning contact is signalled, and the owner is found by
        // this number's resourceid.
        super.onPostSave(context);
        // signal the owning contact that its data has changed
        Contact.signalChildDataChange(context, this.getResourceid());
    }

    @Override
    public void onPreDelete(Context context) {
        super.onPreDelete(context);
    }

    /**
     * The pre-save hook and both delete hooks only call the base class; unlike onPostSave, they do
     * not signal the contact.
     */
    @Override
    public void onPostDelete(Context context) {
        super.onPostDelete(context);
    }
}
