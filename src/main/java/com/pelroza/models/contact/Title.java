/*
 * Maps a contact title row between a Cursor and ContentValues, using the "id", "data" and
 * "resourceid" columns plus the sync metadata that SyncableModel adds. fromCursor fills only the
 * fields whose columns the cursor holds, getAsContentValues writes all of them back over the
 * parent's values, and cursorToContentValues chains the two, so a cursor row becomes ContentValues
 * in one call.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;

public class Title extends SyncableModel{

	long id;
	String data;	
	long resourceid;
	/**
	 * Built from the provider's base URI plus "contact/titles"; CONTENT_ITEM_URI points at the
	 * same object, so collection and item requests share one URI.
	 */
	public  static Uri CONTENT_URI =
		BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath("contact").appendPath("titles").build();
	public static Uri CONTENT_ITEM_URI = CONTENT_URI;
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.titles";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.title";
	public static String TABLE_NAME = "contact_title";
	public static String _ID = "id";
	public static String ID = "id";
	public static String DATA = "data";
	public static String RESOURCE_ID = "resourceid";
	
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
	
	public long getResourceId() {
		return resourceid;
	}
	public void setResourceId(long resource_id) {
		this.resourceid = resource_id;
	}	
	
	/**
	 * A field whose column getColumnIndex can't find (-1) keeps its default, 0 or null, so a
	 * narrow projection still yields a Title.
	 */
	public static Title fromCursor(Cursor cursor)
	{
		Title item = new Title();
		if(cursor.getColumnIndex(_ID)>-1)
		{
			item.setId( cursor.getLong(cursor.getColumnIndex(_ID)));
		}
		if(cursor.getColumnIndex(DATA)>-1)
		{
			item.setData(cursor.getString(cursor.getColumnIndex(DATA)));
		}
		if(cursor.getColumnIndex(RESOURCE_ID)>-1)
		{
			item.setResourceId(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
		}
		populateSyncMetaDataFromCursor(item, cursor);
		return item;
	}	
	
	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		// Parent values go in first so that the keys put below overwrite any of the same name.
		cv.putAll(super.getAsContentValues());
		cv.put(_ID, getId());
		cv.put(DATA, getData());
		cv.put(RESOURCE_ID, getResourceId());
		return cv;
	}

	@Override
	public boolean isValide() {
		// Either field is enough: resourceid 0 with data "x" passes, but resourceid 0 with null
		// data fails.
		return (getResourceId()>0 || getData()!=null);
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
		Title item = Title.fromCursor(cursor);
		return item.getAsContentValues();
	}
}
