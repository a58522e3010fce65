/*
 * Holds one changeset row (data, metadata and the old revision number) for the sync changeset
 * table, with its provider URI and table name. getAsContentValues layers these columns over the
 * parent SyncableModel's values. A changeset counts as valid only when data is set.
 * cursorToContentValues ignores the cursor and returns empty values.
 */
package com.pelroza.models.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;


public class SyncChangeset extends SyncableModel {
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.sync.changesets";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.sync.changeset";
	public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("sync").appendPath("changeset").build();
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;	
	public static String TABLE_NAME = "sync_changeset";
	/**
	 * ID and _ID are the same column name, so getIdKey and getAsContentValues address one column.
	 */
	public static String ID = "id";
	public static String _ID = "id";
	public static String DATA = "data";
	public static String METADATA = "metadata";
	public static String OLD_REVISION = "old_revision";
	
	/**
	 * The fields are public and also have accessors; both routes change the same state.
	 */
	public long id;
	public String data;
	public String metadata;
	public int old_revision;

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
    public String getTableName() {
        return TABLE_NAME;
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


	public String getMetadata() {
		return metadata;
	}


	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}


	public int getOld_revision() {
		return old_revision;
	}


	public void setOld_revision(int old_revision) {
		this.old_revision = old_revision;
	}


	@Override
	public ContentValues getAsContentValues(){
		ContentValues cv = new ContentValues();
		// Parent values are copied first, so the four puts below replace any parent entry with the
		// same key.
		cv.putAll(super.getAsContentValues());
		cv.put(_ID, getId());
		cv.put(DATA, getData());
		cv.put(METADATA, getMetadata());
		cv.put(OLD_REVISION, getOld_revision());
		return cv;
	}
	
	@Override
    public boolean isValide(){
    	
    	boolean isNotValide = false;
    	
    	// data is the only required field; metadata may be null and old_revision defaults to 0.
    	if(getData() == null)
    		isNotValide = true;
    	
    	if(isNotValide)
    		return false;
    	
    	return true;
    }
	
    @Override
    public String getIdKey(){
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
	public ContentValues cursorToContentValues(Cursor cursor) {
		
		// The cursor is never read, so every call yields an empty ContentValues whatever the row
		// holds.
		ContentValues cv = new ContentValues();
		return cv;
	}
	
}
