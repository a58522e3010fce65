/*
 * Represents one row of the sync change-object table and converts it to and from Bundle,
 * ContentValues and Cursor form for the content provider at CONTENT_URI. Each conversion first
 * takes the parent SyncableModel's values and then adds this class's columns, so this class's keys
 * win when a name collides. Inserts go through prepareContentValuesForInsert, which drops the id
 * key. fromCursor reads only the columns the cursor actually has and then fills the parent's sync
 * metadata. isValide requires an operation and a models value.
 */
package com.pelroza.models.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;


public class SyncChangeObject extends SyncableModel {
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.sync.changeobjects";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.sync.changeobject";
	public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("sync").appendPath("changeobjects").build();
	/**
	 * Single items use the same URI as the collection; there is no separate item path.
	 */
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
	
	public static String TABLE_NAME = "sync_changeobjects";
	public static String _ID = "id";
	/**
	 * ID and _ID hold the same column name "id", so either key reads or writes the same column.
	 */
	public static String ID = _ID;
	public static String OPERATION = "operation";
	public static String MODELS = "models";
	public static String DATA = "data";
	public static String METADATA = "metadata";
	public static String OBJ_LOCAL_ID = "obj_local_id";
	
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
	
	/**
	 * Stays 0 for a row that was never read from a cursor or given an id with setId.
	 */
	long id = 0;
	String operation;
	String models;
	String data;
	String metadata;
	long obj_local_id;
	
	public String getOperation() {
		return operation;
	}


	public void setOperation(String operation) {
		this.operation = operation;
	}


	public String getModels() {
		return models;
	}


	public void setModels(String models) {
		this.models = models;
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


	public long getObj_local_id() {
		return obj_local_id;
	}


	public void setObj_local_id(long obj_local_id) {
		this.obj_local_id = obj_local_id;
	}

	@Override
	public Bundle getAsBundle() {
		Bundle bundle = new Bundle();
		// The parent's entries go in first, so the puts below overwrite any parent key with the
		// same name.
		bundle.putAll(super.getAsBundle());
		bundle.putLong(ID, getId());
		bundle.putString(OPERATION, getOperation());
		bundle.putString(MODELS, getModels());
		bundle.putString(DATA, getData());
		bundle.putString(METADATA, getMetadata());
		bundle.putLong(OBJ_LOCAL_ID, getObj_local_id());
		
		return bundle;
	}
	
	@Override
	public ContentValues getAsContentValues(){
		ContentValues cv = new ContentValues();
		// Parent values first for the same reason as in getAsBundle: the columns of this class
		// take precedence.
		cv.putAll(super.getAsContentValues());
		cv.put(ID, getId());
		cv.put(OPERATION, getOperation());
		cv.put(MODELS, getModels());
		cv.put(DATA, getData());
		cv.put(METADATA, getMetadata());
		cv.put(OBJ_LOCAL_ID, getObj_local_id());
		return cv;
	}
	
	@Override
	public ContentValues prepareContentValuesForInsert(ContentValues cv){
		// getAsContentValues always puts the id, even 0 for a new row, so it is removed here and
		// the insert does not write that value; the passed-in object itself is changed and
		// returned.
		cv.remove(_ID);
		return cv;
	}
    
    public static SyncChangeObject fromCursor(Cursor cursor){
    	SyncChangeObject item = new SyncChangeObject();
    	
    	// Each column is read only if the cursor has it, so a partial projection leaves the other
    	// fields at their defaults (0 or null). _ID and ID name the same column.
    	if(cursor.getColumnIndex(_ID) > -1){
    		item.setId(cursor.getInt(cursor.getColumnIndex(ID)));
    	}
    	
    	if(cursor.getColumnIndex(DATA) > -1){
    		item.setData(cursor.getString(cursor.getColumnIndex(DATA)));
    	}
    	
    	if(cursor.getColumnIndex(METADATA) > -1){
    		item.setMetadata(cursor.getString(cursor.getColumnIndex(METADATA)));
    	}
    	
    	if(cursor.getColumnIndex(MODELS) > -1){
    		item.setModels(cursor.getString(cursor.getColumnIndex(MODELS)));
    	}
    	
    	if(cursor.getColumnIndex(OBJ_LOCAL_ID) > -1){
    		item.setObj_local_id(cursor.getInt(cursor.getColumnIndex(OBJ_LOCAL_ID)));
    	}
    	
    	if(cursor.getColumnIndex(OPERATION) > -1){
    		item.setOperation(cursor.getString(cursor.getColumnIndex(OPERATION)));
    	}
    	
    	// The parent's sync fields are filled last, after the columns of this class.
    	SyncableAbstractModel.populateSyncMetaDataFromCursor(item, cursor);
    	
    	return item;
    }
    
    @Override
    public boolean isValide(){
    	
    	boolean isNotValide = false;
    	
    	// Only operation and models are required; data, metadata and obj_local_id may be null or
    	// 0.
    	if(getOperation() == null || getModels() == null)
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
		ContentValues cv;
		try{
			// Round-trips through fromCursor; any exception is logged and turns into an empty
			// ContentValues instead of reaching the caller.
			cv = SyncChangeObject.fromCursor(cursor).getAsContentValues();
		} catch (Exception ex) {
			cv = new ContentValues();
			Log.e(getClass().getSimpleName(), String.valueOf(ex.getMessage()), ex);
		}
		
		return cv;
	}
    
}
