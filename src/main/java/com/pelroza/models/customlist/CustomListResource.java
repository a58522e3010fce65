/*
 * Represents one membership row in custom_list_resources, linking a list id to a resource id, and
 * offers static helpers over those rows. insertListResource queries for the pair first, so a
 * repeated insert returns the existing id instead of adding a row, and deleteListResource deletes
 * every row that matches the pair. getCountofListByID and getNameofList summarise a list's
 * members; getNameofList does so by loading the matching Contact rows. After each save, and after
 * deleting a row whose id is positive, the hooks call CustomList.signalChildDataChange, so the
 * parent list is re-saved as dirty.
 */
package com.pelroza.models.customlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CustomListResource extends SyncableModel {
	long id;
	long list_id;
	long resourceid;
	
	
	public static final String ID												= "id";
	public static final String KEY_CUSTOM_LIST									= CustomList.TABLE_NAME;
	public static final String KEY_CONTACT										= "contact";
	public static Uri CONTENT_URI =
		BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
        .appendPath("list").appendPath("list_resources").build();
	public static Uri CONTENT_ITEM_URI = CONTENT_URI;
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.list.resources";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.list.resource";
	public static String TABLE_NAME = "custom_list_resources";
	public static final String _ID = "id";
	public static final String LIST_ID = "list_id";
	public static final String RESOURCE_ID = "resourceid";
	
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getModelName() {
		return TABLE_NAME;
	}

	public CustomListResource(long listid, long resourceid)
	{
		this.list_id = listid;
		this.resourceid = resourceid;

	}
	
	public CustomListResource()
	{
		
	}
	
	public long getList_id() {
		return list_id;
	}

	public void setList_id(long list_id) {
		this.list_id = list_id;
	}

	public long getResourceid() {
		return resourceid;
	}

	public void setResourceid(long resourceid) {
		this.resourceid = resourceid;
	}

	//Database Layer Methods
	public static long insertListResource(Context context, long listid, long resid, boolean triggerSync)
	{
		// Built before the lookup, but saved only when no row already holds the same list_id and
		// resourceid pair.
		CustomListResource tres = new CustomListResource(listid, resid);
		String selection = null;
		StringBuilder selectionBuilder = new StringBuilder();
		// Builds "list_id=? AND resourceid=?", with both ids bound as string arguments.
		selectionBuilder.append(LIST_ID).append("=").append("?");
		selectionBuilder.append(" AND ");
		selectionBuilder.append(RESOURCE_ID).append("=").append("?");

		selection=selectionBuilder.toString();

		String[] selectionArgs = new String[]{String.valueOf(listid), String.valueOf(resid)};
		List<CustomListResource> lists = new ArrayList<CustomListResource>();
		Cursor cursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, selection, selectionArgs, null);
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				lists.add(CustomListResource.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		if(lists.size() > 0)
		{
			// For an existing pair, returns its id without saving or triggering a sync.
			return lists.get(0).getId();
		}else
		{
			if(tres.save(context, triggerSync) > -1) {
				return tres.getId();
			}
			else {
				// After a failed save a push sync is still requested when triggerSync is set; -1
				// reports the failure.
				if (triggerSync) {
					SyncUtils.triggerCustomListResourceSync(context, "syncDirectionPush");
				}
				return -1;
			}
		}		
	}

    /**
     * Convenience form that always requests a sync.
     */
    public static long insertListResource(Context context, long listid, long resid)
    {
        return insertListResource(context, listid, resid, true);
    }
	
	/**
	 * Deletes every row matching the pair, passing triggerSync to each delete; returns the result
	 * of the last delete, or 0 when nothing matched.
	 */
	public static long deleteListResource(Context context, long listid, long resid, boolean triggerSync)
	{
		long isDeleted = 0;
		CustomListResource tres = new CustomListResource(listid, resid);
		List<CustomListResource> lists = new ArrayList<CustomListResource>(); 
		String selection = null;
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(LIST_ID).append("=").append("?");
		selectionBuilder.append(" AND ");
		selectionBuilder.append(RESOURCE_ID).append("=").append("?");

		selection=selectionBuilder.toString();

		String[] selectionArgs = new String[]{String.valueOf(listid), String.valueOf(resid)};
		Cursor cursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, selection,  selectionArgs, null);
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				lists.add(CustomListResource.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		for(CustomListResource clr: lists)
		{
            isDeleted=clr.delete(context, true, triggerSync);
		}
		return isDeleted;
	}
	
	public static long getCountofListByID(Context context, long listid)
	{
		String[] projection = {RESOURCE_ID};
		// Rows whose DELETED column is not 0 are left out, and the set counts each resource once,
		// so rows for resources 5, 5 and 9 give a count of 2.
		Cursor cursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, projection, LIST_ID+" =? AND "+DELETED+" =? ", new String[]{String.valueOf(listid), String.valueOf(0)}, null);
		HashSet<Long> idSet = new HashSet<Long>();
		if(CursorUtils.hasValue(cursor))
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				if(!idSet.contains(cursor.getLong(0)))
					idSet.add(cursor.getLong(0));
				
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		long count=0;
		try{
			count= idSet.size();
		}catch(Exception ex)
		{
			
		}
		return count;
	}
	
	/**
	 * Builds a short preview of a list's member names from the Contact rows whose uid matches the
	 * list's resource ids.
	 */
	public static String getNameofList(Context context, long listid, int limit)
	{		
		String selection = null;
		StringBuilder resourceSelectionBuilder = null;
		String list_contacts_name = "";
		Cursor cursor = CustomListResource.query(context, CustomListResource.CONTENT_URI,null,  LIST_ID+"=?", new String[]{String.valueOf(listid)}, null);
		ArrayList<String> resourceIds=new ArrayList<String>();
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				CustomListResource listResource=CustomListResource.fromCursor(cursor);
				resourceIds.add(String.valueOf(listResource.getResourceid()));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		resourceSelectionBuilder = new StringBuilder();
		if(resourceIds.size()>0) {
			// One placeholder per id: three ids give "uid IN  ( ?,?,? ) ".
			resourceSelectionBuilder.append("uid").append(" IN ").append(" ( ");
			for(int i=0; i<resourceIds.size(); i++)
			{
				resourceSelectionBuilder.append("?");
				if(i<resourceIds.size()-1)
			  resourceSelectionBuilder.append(",");
			}
			resourceSelectionBuilder.append(" ) ");
			selection = resourceSelectionBuilder.toString();
			String[] selectionArgs = resourceIds.toArray(new String[]{});
			// Contact.prepareSelectionForVisibility returns a Bundle whose "selection" and
			// "selectionArgs" replace the ones built here.
			Bundle preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection,selectionArgs);
			selection = preparedSelectionBundle.getString("selection");
			selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");
			// LIMIT 2 is appended to the sort clause, ordered case-insensitively by fn, which caps
			// the preview at two names when the provider carries the clause into its SQL.
			cursor = Contact.query(context, Contact.CONTENT_URI, null, selection, selectionArgs, "fn COLLATE NOCASE ASC " +
					" LIMIT 2 ");
			if(CursorUtils.hasValue(cursor))
			{
				int count = cursor.getCount();
				cursor.moveToFirst();
				int i=0;
				while(!cursor.isAfterLast())
				{
					Contact conItem=Contact.fromCursor(cursor);
					String name = conItem.getFn();
					// A name longer than 14 characters keeps its first 13 plus ".", so a
					// 20-character name becomes 14 characters.
					if(name.length() >14)
					{
						name = name.substring(0, 13);
						name = name +".";
					}
					list_contacts_name+=name;
					// The separator goes only between names: two names give "Ann, Bob".
					if(i<count-1)
					{
						list_contacts_name +=", ";
					}
					i++;
					cursor.moveToNext();
				}
			}
			CursorUtils.close(cursor);
		}
		// Empty when the list has no rows or no contact matches.
		return (list_contacts_name);
	}
	
	/**
	 * All membership rows that name this resource, that is, every list it belongs to.
	 */
	public static List<CustomListResource> getListResourceByResourceID(Context context, long resid)
	{
		List<CustomListResource> listRes = new ArrayList<CustomListResource>();
		Cursor cursor = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, RESOURCE_ID+"=?", new String[]{String.valueOf(resid)}, null);
		if(CursorUtils.hasValue(cursor))
		{
			while(!cursor.isAfterLast())
			{
				listRes.add(CustomListResource.fromCursor(cursor));
				cursor.moveToNext();
			}
		}
		CursorUtils.close(cursor);
		return listRes;
	}

	/**
	 * Inserts the cross product of the two id lists: list ids 1 and 2 with resources 5, 6 and 7
	 * make six inserts, none with its own sync; success becomes false if any insert returns -1.
	 */
	public static boolean insertMultipleListResource(Context context,
			List<Integer> list_ids, List<Integer> resourceIds) {
		boolean success = true;
		for(int listid: list_ids)
		{
			for(int resid: resourceIds)
			{
					long isInserted = CustomListResource.insertListResource(context, listid, resid, false);
					if(isInserted == -1)
					{
						success = false;
					} 
			}
		}
        //Defer sync trigger till all the list resource id pairs are inserted.
        SyncUtils.triggerCustomListResourceSync(context, "syncDirectionPush");
		return success;
	}

	/**
	 * Reads only the columns the cursor holds, leaving list_id or resourceid at 0 when absent, and
	 * isValide rejects the row if both are 0.
	 */
	public static CustomListResource fromCursor(Cursor cursor)
	{
		CustomListResource item = new CustomListResource();

		if(cursor.getColumnIndex(_ID)>-1)
		{
			item.setId( cursor.getLong(cursor.getColumnIndex(_ID)));
		}
		if(cursor.getColumnIndex(LIST_ID)>-1)
		{
			item.setList_id(cursor.getLong(cursor.getColumnIndex(LIST_ID)));
		}
		if(cursor.getColumnIndex(RESOURCE_ID)>-1)
		{
			item.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
		}
		populateSyncMetaDataFromCursor(item, cursor);
		return item;
	}

	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		// Parent sync values go in first; id, list_id and resourceid then overwrite any of the
		// same name.
		cv.putAll(super.getAsContentValues());
		cv.put(_ID, getId());
		cv.put(LIST_ID, getList_id());
		cv.put(RESOURCE_ID, getResourceid());

		return cv;
	}

	@Override
	public boolean isValide() {
		// Valid when either id is positive: list 0 with resource 3 passes, and both 0 fails.
		return (getResourceid() > 0 || getList_id() > 0);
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
		// A conversion failure yields an empty ContentValues.
		ContentValues cv;
		try {
			cv = CustomListResource.fromCursor(cursor).getAsContentValues();
		}catch(Exception ex)
		{
			cv =  new ContentValues();
			
		}
		return cv;
	}

	@Override
	public void onPostSave(Context context) {
		super.onPostSave(context);
        // Flags the parent list dirty after every save of a membership row.
        CustomList.signalChildDataChange(context, getList_id());
	}

	@Override
	public void onPreSave(Context context) {
		super.onPreSave(context);
	}

	@Override
	public void onPreDelete(Context context) {
		super.onPreDelete(context);
	}

	@Override
	public void onPostDelete(Context context) {
		super.onPostDelete(context);
        // Skipped for rows without a positive id.
        if(getId() > 0)
             CustomList.signalChildDataChange(context, getList_id());
	}
}
