/*
 * Stores user-named lists in the custom_list table and offers static lookups over them. Each
 * lookup runs the inherited query against CONTENT_URI, turns each cursor row into a CustomList
 * with fromCursor, closes the cursor and returns the first match, all matches, or -1 or null. Both
 * insert-by-name and lookup-by-name pass the name through toLowerCase, so "Work" and "work"
 * resolve to the same row. Dates travel as strings in one shared pattern, parsed in fromCursor and
 * formatted in getAsContentValues. CustomListResource calls signalChildDataChange when its rows
 * change, which marks the parent list dirty.
 */
package com.pelroza.models.customlist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.Shareable;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.TraceableShare;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomList extends SyncableModel implements Shareable, TraceableShare {
	long id;
	String name;
	Date date_created;
	/**
	 * Public, and also reachable through the Shareable and TraceableShare accessors at the end of
	 * the class.
	 */
	public boolean is_shared;
	public long added_by;
	public static Uri CONTENT_URI =
		BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath("list").appendPath("lists").build();
	
	public static Uri CONTENT_ITEM_URI = CONTENT_URI;
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.lists";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.list";
	public static String TABLE_NAME = "custom_list";
	
	public static String _ID = "id";
	public static String ID = "id";
	public static String DATE_CREATED = "date_created";
	public static String NAME = "name";
	
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getModelName() {
		return TABLE_NAME;
	}
	
	public Date getDate_created() {
		return date_created;
	}

	public void setDate_created(Date date_created) {
		this.date_created = date_created;
	}

	@Override
	public Date getLast_updated() {
		return last_updated;
	}

	@Override
	public void setLast_updated(Date last_updated) {
		this.last_updated = last_updated;
	}

	/**
	 * Stamps the creation date with the current clock; the no-argument constructor leaves it null,
	 * and getAsContentValues then leaves it out.
	 */
	public CustomList(String name)
	{
		this.date_created = new Date(System.currentTimeMillis());
		this.name = name;
	}
	
	public CustomList()
	{
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	//Custom List database layer methods
	
	public static long insertList(Context context, ContentValues cv, boolean raw)
	{
		// The new row's id is the last path segment of the returned Uri, so ".../list/lists/7"
		// gives 7; raw is passed to insert unchanged.
		Uri insertedListUri = CustomList.insert(context, CustomList.CONTENT_URI, cv, raw);
		long listid = ContentUris.parseId(insertedListUri);
		return listid;
	}

	public static long insertList(Context context,ContentValues cv)
	{
		return CustomList.insertList(context, cv, false);
	}
	
	/**
	 * Returns the id of an existing list with the lowercased name, and otherwise saves a new one;
	 * -1 comes back only when no match exists and save returns a negative value.
	 */
	public static long insertList(Context context, String listname)
	{
		CustomList list;
		List<CustomList> lists = new ArrayList<CustomList>(); 
		long id = -1;
		Cursor cursor = CustomList.query(context, CustomList.CONTENT_URI, null, CustomList.NAME+"=?",  new String[]{listname.toLowerCase()}, null);
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				lists.add(CustomList.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		if(lists.size() >0)
		{
			id = lists.get(0).getId();
		}else
		{
			list = new CustomList(listname.toLowerCase());
			long isInserted = list.save(context);
			if(isInserted >-1)
			{
				id = list.getId();
			}
		}
		return id;
	}
	
	/**
	 * Returns -1 when no list has the lowercased name.
	 */
	public static long getListIdByName(Context context, String listname)
	{
		//checking tables exists or not
		BigBangFactory.getInstance(context).getNativeDatabaseHelper();

		long id;
		List<CustomList> lists =  new ArrayList<CustomList>(); 
		// Only the id column is projected, so fromCursor fills in just the id here.
		Cursor cursor = CustomList.query(context, CustomList.CONTENT_URI, new String[]{CustomList.ID}, CustomList.NAME+"=?",  new String[]{listname.toLowerCase()}, null);
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				lists.add(CustomList.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		id =  (lists.size()>0) ? lists.get(0).getId() : -1;
		return id;
	}
	
	public static List<CustomList> getAllLists(Context context)
	{
		List<CustomList> lists = new ArrayList<CustomList>(); 
		//checking tables exists or not
		BigBangFactory.getInstance(context).getNativeDatabaseHelper();
		// COLLATE NOCASE sorts without regard to case, so "alpha" comes before "Beta".
		Cursor cursor = CustomList.query(context, CustomList.CONTENT_URI, null, null,  null,CustomList.NAME+" COLLATE NOCASE ASC ");
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				lists.add(CustomList.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);		
		return lists;
	}

	public static CustomList getListByID(Context context, long listID) {
			//checking tables exists or not
			BigBangFactory.getInstance(context).getNativeDatabaseHelper();

	       List<CustomList> lists = new ArrayList<CustomList>(); 
	       Cursor cursor = CustomList.query(context, CustomList.CONTENT_URI, null, 
	                    CustomList.ID+"=?",  new String[]{String.valueOf(listID)}, CustomList.NAME+" COLLATE NOCASE ASC ");
	       if(CursorUtils.hasValue(cursor))
	       {
	            while(!cursor.isAfterLast())
	            {
	                lists.add(CustomList.fromCursor(cursor));
	                cursor.moveToNext();
	            }
	       }
	       CursorUtils.close(cursor);
	       // Null when no row carries that id.
	       return lists.size() > 0 ? lists.get(0) : null;
	}

	public static CustomList fromCursor(Cursor cursor)
	{
		CustomList item = new CustomList();
		// In SimpleDateFormat S counts milliseconds, so 45 ms is written as 000045 and read back
		// as 45; getAsContentValues uses the same pattern.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		if(cursor.getColumnIndex(_ID)>-1)
		{
			item.setId( cursor.getLong(cursor.getColumnIndex(_ID)));
		}
		if(cursor.getColumnIndex(DATE_CREATED)>-1)
		{
			try{
				item.setDate_created(df.parse(cursor.getString(cursor.getColumnIndex(DATE_CREATED))));
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(cursor.getColumnIndex(SyncableModel.LAST_UPDATED)>-1) {
			try {
				item.setLast_updated(df.parse(cursor.getString(cursor.getColumnIndex(SyncableModel.LAST_UPDATED))));
			} catch (Exception e) {e.printStackTrace();}
		}

		if(cursor.getColumnIndex(NAME)>-1)
		{
			item.setName(cursor.getString(cursor.getColumnIndex(NAME)));
		}
		if (cursor.getColumnIndex("is_shared") > 0) {
            // The flag is stored as an integer, and only the value 1 reads as shared.
            item.setShared(cursor.getInt(cursor.getColumnIndex("is_shared")) == 1);
        }

        if (cursor.getColumnIndex("added_by") > 0) {
            item.setAddedBy(cursor.getLong(cursor.getColumnIndex("added_by")));
        }
		populateSyncMetaDataFromCursor(item, cursor);
		return item;
	}
	
	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		cv.putAll(super.getAsContentValues());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		cv.put(_ID, getId());
		cv.put(NAME, getName());
		try{
			// format throws on a null date; the catch then leaves DATE_CREATED out of the values.
			cv.put(DATE_CREATED, df.format(getDate_created()));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		cv.put("is_shared", isShared());
		cv.put("added_by", getAddedBy());
		return cv;
	}
	
	@Override
	public boolean isValide() {
		// Only the name is required, so a list built with the no-argument constructor is invalid
		// until setName is called.
		return getName() != null;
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
		ContentValues cv;
		try {
			cv = CustomList.fromCursor(cursor).getAsContentValues();
		}catch(Exception ex)
		{
			cv =  new ContentValues();
			ex.printStackTrace();
		}
		return cv;
	}

	/**
	 * Re-reads the list row, marks it dirty and saves it with save's second argument set to false,
	 * so a change to the list's members also flags the list itself; nothing happens when no row
	 * has that id.
	 */
	public static void signalChildDataChange(Context context, long listId) {
		Cursor parentListCursor = CustomList.query(context, CustomList.CONTENT_URI, null, ID + "=?",
				new String[]{String.valueOf(listId)}, null);

		if(CursorUtils.hasValue(parentListCursor)) {
			CustomList listItem = fromCursor(parentListCursor);
			listItem.setDirty(true);
			listItem.save(context, false);
		}
		CursorUtils.close(parentListCursor);
	}

    @Override
	public boolean isShared() {
		return this.is_shared;
	}

	@Override
	public void setShared(boolean isShared) {
		this.is_shared = isShared;
	}

	@Override
	public long getAddedBy() {
		return this.added_by;
	}

	@Override
	public void setAddedBy(long id) {
		this.added_by = id;
	}
}
