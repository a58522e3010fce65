/*
 * Base for models kept in sync with a content provider. It holds the sync metadata (dirty,
 * last_updated, revision, source id, version, sync status, deleted) with their column keys, and
 * declares the table, id key, content URI and save and delete hooks that subclasses supply.
 * populateSyncMetaDataFromCursor fills the metadata from whichever of those columns a cursor row
 * has, and getAsContentValues and getAsBundle export six of the fields back out.
 * deltaContentValues cuts a new set of values down to what differs from an old set while keeping
 * the sync columns, and prepareContentValuesForInsert drops the id key; SyncableModel.save uses
 * both when writing.
 */
package com.pelroza.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelroza.models.sync.SyncChangeObject;
import com.pelroza.settings.general.DateSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SyncableAbstractModel {
	
	/**
	 * Operation and conflict labels; nothing in this class reads them.
	 */
	public static final String DELETE_OPERATION           = 	"delete";
	public static final String INSERT_OPERATION  	      = 	"insert";
	public static final String UPDATE_OPERATION   		  = 	"update";
	public static final String RESOURCE_CONFLICT   		  = 	"conflict";
	
	
	/**
	 * Values meant for the sync_status field, which is stored and exported as a plain string, so
	 * any text passes through unchecked.
	 */
	public static final String SYNC_STATUS_PENDING  	  = 	"pending";
	public static final String SYNC_STATUS_COMPLETE  	  = 	"complete";
	public static final String SYNC_STATUS_START  	  	  = 	"start";
	
	
	/**
	 * Column and bundle keys for the sync metadata; populateSyncMetaDataFromCursor,
	 * getAsContentValues, getAsBundle and deltaContentValues look fields up by these names.
	 */
	public static String LAST_UPDATED 	= 	"last_updated";
	public static String DIRTY 			= 	"dirty";
	public static String REVISION_NUMBER 				= 	"revision_number";
	public static String VERSION 		= 	"version";
	public static String SOURCE_ID 		= 	"source_id";
	public static String SYNC_STATUS 	= 	"sync_status";
	public static String DELETED 		= 	"deleted";
	
	/**
	 * Starts true, so a freshly built model counts as changed until a cursor or caller sets it;
	 * the other fields start at Java defaults (null, 0, false).
	 */
	public boolean dirty=true;
	public Date  last_updated;
	public int revision_number;
	public int source_id;
	public int version;
	public String sync_status;
	public boolean deleted;
	
	/**
	 * Integer flag encodings and defaults. populateSyncMetaDataFromCursor treats only 1 as true,
	 * and SyncableModel.prepareSelection binds DELETED_FLAG_TRUE_VALUE to leave soft deleted rows
	 * out.
	 */
	public static class DefaultMetaValues {
		
		public static final int DIRTY_FLAG_TRUE_VALUE 				= 1;
		public static final int DIRTY_FLAG_FALSE_VALUE 				= 0;
		
		
		public static final int DELETED_FLAG_TRUE_VALUE 				= 1;
		public static final int DELETED_FLAG_FALSE_VALUE 				= 0;
		
		public static final int VISIBLE_FLAG_TRUE_VALUE 				= 1;
		public static final int VISIBLE_FLAG_FALSE_VALUE 				= 0;
		
		public static boolean DIRTY = true;
		public static final int REVISION_NUMBER =0;
		public static final int VERSION =1;
		public static final int NOT_REVISED_YET =0;
		/**
		 * Formats the current time with the same pattern and DateSettings.LOCALE that
		 * populateSyncMetaDataFromCursor parses last_updated with. A new SimpleDateFormat is built
		 * per call because instances are not thread-safe to share.
		 */
		public static String getDateString(){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
			return sdf.format(getDate());
		}
		
		public static Date getDate()
		{
			Date dt = new Date();
			return dt;
		}		
	}

	
	/**
	 * Hooks that SyncableModel.save and delete call around each write; SyncableModel supplies
	 * empty defaults.
	 */
	public abstract void onPreSave(Context mContext); 
	
	public abstract void onPostSave(Context mContext);
	
	public abstract void onPreDelete(Context mContext);
	
	public abstract void onPostDelete(Context mContext);
	
	/**
	 * Must turn the cursor's current row into values comparable with getAsContentValues, since
	 * SyncableModel.save decides whether to write by comparing the two with equals.
	 */
	public abstract  ContentValues cursorToContentValues(Cursor cursor);
	
	public abstract String getTableName(); 
	
	/**
	 * Key of the id column; prepareContentValuesForInsert removes it before values are written.
	 */
	public abstract String getIdKey(); 
	
	public abstract long getId();
	public abstract void  setId(long id);
	
	public abstract Uri getContentUri();
	
	public Date getLast_updated() {
		return last_updated;
	}
	public void setLast_updated(Date last_updated) {
		this.last_updated = last_updated;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty_flag) {
		this.dirty = dirty_flag;
	}
	public int getRevision_number() {
		return revision_number;
	}
	public void setRevision_number(int revision_number) {
		this.revision_number = revision_number;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getSource_id() {
		return source_id;
	}
	public void setSource_id(int source_id) {
		this.source_id = source_id;
	}
	public String getSync_status() {
		return sync_status;
	}
	public void setSync_status(String sync_status) {
		this.sync_status = sync_status;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	
	/**
	 * tells if the object should be saved
	 * Can be treated as validation rules
	 * @return
	 */
	public boolean isValide() {
		// The base rule accepts every object; SyncableModel.save writes nothing when an override
		// returns false.
		boolean state = true;
		
		return state;
	};
	
	/**
	 * 
	 * return the name for debuging and exceptions
	 * @return the name of modelfor identification
	 */
	public  abstract  String getModelName();
	
	
	/** 
	 * can be used to change the content values well before insertion
	 * 
	 * @param contentValues
	 * @return
	 */
	public ContentValues prepareContentValuesForInsert(ContentValues contentValues){
		//to be overwritten
		// default is to remove the id
		contentValues.remove(getIdKey());
		// The same instance is changed and returned. SyncableModel.save also passes update deltas
		// through here, so the id key is dropped from updates too.
		return contentValues;
	};
	
	/**
	 * Returns the delta in content values for update purposes
	 * @param oldValues
	 * @param newValues
	 * @return
	 */
	public static ContentValues deltaContentValues(ContentValues oldValues, ContentValues newValues) {
		// An entry counts as common only when key and value both match in old and new. Example:
		// old {name=a, version=1, x=2} and new {name=a, version=1, x=3} give common {name=a,
		// version=1}; name is removed and version kept, so the delta is {version=1, x=3}. Keys
		// present only in oldValues never appear, because the delta is copied from newValues.
		ContentValues dContentValues =  new ContentValues();
		
		Set<Map.Entry<String, Object>> commonFields = new HashSet<Map.Entry<String, Object>>();
		
		// sync meta columns that are always kept in the delta
		Set<String> columnsToKeep = new HashSet<String>();
		columnsToKeep.add(VERSION);
		columnsToKeep.add(REVISION_NUMBER);
		columnsToKeep.add(SOURCE_ID);
		columnsToKeep.add(SYNC_STATUS);
		columnsToKeep.add(DIRTY);
		columnsToKeep.add(DELETED);
		
		commonFields.addAll(newValues.valueSet());
		
		//return the common fields
		commonFields.retainAll(oldValues.valueSet());
		
		// Start from every new value, then strip the unchanged ones in the loop below.
		dContentValues.putAll(newValues);

		for (Map.Entry<String, Object> pairs : commonFields) {
			// Unchanged sync columns that newValues carries stay in the delta; every other
			// unchanged field is removed.
			if(!columnsToKeep.contains(pairs.getKey())){
				dContentValues.remove(pairs.getKey());	
			}
		}	
		
		return dContentValues;
	}
	
	/**
	 * Builds a change object when both containers differ
	 * @param newObjectContainer
	 * @param deletedObjectContainer
	 * @return
	 */
	public  SyncChangeObject generateChangeObject(ContentValues newObjectContainer, ContentValues deletedObjectContainer) {
		
		// Stays null when the two containers are equal, so callers must check for null.
		SyncChangeObject syncChangeObject=null;
		
		// check if both are different fire update
		if(!newObjectContainer.equals(deletedObjectContainer)){
			syncChangeObject=new SyncChangeObject();
			Set<String> allkeys = newObjectContainer.keySet();
			// Removes from the caller's deletedObjectContainer every key the new container has,
			// changing that argument in place; the returned SyncChangeObject is given no values
			// here.
			for(String key:allkeys){
				// drop the keys of the new object from the deleted container
				deletedObjectContainer.remove(key);
			}
			
			
		}
		return syncChangeObject;
	}
	
	/**
	 * fills the sync meta data of the item from the cursor columns that are present
	 * @param item
	 * @param cursor
	 * @return
	 */
	public static SyncableAbstractModel populateSyncMetaDataFromCursor(SyncableAbstractModel item, Cursor cursor){
    	boolean isTrue=true;
    	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
    	
		// Each column is read only when the cursor has it (getColumnIndex gives -1 otherwise), so
		// a partial projection leaves the other fields as they were. The cursor must already be
		// positioned on the row to read.
		if(cursor.getColumnIndex(SyncableAbstractModel.DIRTY) > -1){
			// Only the integer 1 counts as dirty; 0 or any other value gives false.
			item.setDirty(((cursor.getInt(cursor.getColumnIndex(SyncableAbstractModel.DIRTY))==1) ? isTrue:false));
		}		
		
		if(cursor.getColumnIndex(LAST_UPDATED) >-1){
			try {
				// A null timestamp leaves last_updated unchanged; text that fails to parse is
				// printed and also leaves it unchanged.
				if(cursor.getString(cursor.getColumnIndex(LAST_UPDATED))!=null) {
					item.setLast_updated(dateFormat.parse(cursor.getString(cursor.getColumnIndex(LAST_UPDATED))));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		if(cursor.getColumnIndex(SyncableAbstractModel.REVISION_NUMBER) > -1){
			item.setRevision_number(cursor.getInt(cursor.getColumnIndex(SyncableAbstractModel.REVISION_NUMBER)));
		}
		
		if(cursor.getColumnIndex(SyncableAbstractModel.VERSION) > -1){
			item.setVersion(cursor.getInt(cursor.getColumnIndex(SyncableAbstractModel.VERSION)));
		}
		
		if(cursor.getColumnIndex(SyncableAbstractModel.SOURCE_ID) > -1){
			item.setSource_id(cursor.getInt(cursor.getColumnIndex(SyncableAbstractModel.SOURCE_ID)));
		}
		
		if(cursor.getColumnIndex(SyncableAbstractModel.SYNC_STATUS) > -1){
			item.setSync_status(cursor.getString(cursor.getColumnIndex(SyncableAbstractModel.SYNC_STATUS)));
		}
		
		if(cursor.getColumnIndex(SyncableAbstractModel.DELETED) > -1){
			item.setDeleted(((cursor.getInt(cursor.getColumnIndex(SyncableAbstractModel.DELETED)) == 1)? isTrue: false));
		}				
		
		// The _id column, when present, also sets the id through the subclass's setId.
		if (cursor.getColumnIndex("_id") > -1) {
			item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		}

    	
    	// Returns the same object that was passed in.
    	return item;
    }
	
	/**
	 * gets the contents of this object as a bundle
	 * @return
	 */
	public  Bundle  getAsBundle(){
		Bundle bundle=new Bundle();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		// Six metadata fields are put; last_updated and the id are not included.
		bundle.putBoolean(DIRTY, isDirty());			
		bundle.putInt(REVISION_NUMBER, getRevision_number());
		bundle.putInt(VERSION, getVersion());
		bundle.putInt(SOURCE_ID, getSource_id());
		bundle.putString(SYNC_STATUS, getSync_status());
		bundle.putBoolean(DELETED, isDeleted());		
		return bundle;
	}
	
	/**
	 * gets the sync meta data of this object as content values
	 * @return
	 */
	public  ContentValues  getAsContentValues(){
		ContentValues cv=new ContentValues();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		// dirty and deleted go in as Booleans, while the cursor reader expects the integers 1 and
		// 0. SyncableModel.save compares this container with cursorToContentValues to detect
		// changes.
		cv.put(DIRTY, Boolean.valueOf(isDirty()));
		cv.put(REVISION_NUMBER, Integer.valueOf(getRevision_number()));
		cv.put(VERSION, Integer.valueOf(getVersion()));
		cv.put(SOURCE_ID, Integer.valueOf(getSource_id()));
		cv.put(SYNC_STATUS, getSync_status());
		cv.put(DELETED, Boolean.valueOf(isDeleted()));
		return cv;
	}
	
	
}
