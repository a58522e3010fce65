/*
 * Queries custom lists and their list-to-resource mapping rows through the model classes'
 * content-provider query helpers, and either returns the cursor to the caller or reads one value
 * and closes it. getResourcesForCustomList walks the mapping cursor for one list, gathers the
 * distinct resource ids, closes that cursor, then hands the ids to ContactUtils to fetch the
 * matching contacts. Single-row readers depend on CursorUtils.hasValue to place the cursor on a
 * row before fromCursor reads it.
 */
package com.pelroza.utils.customlist;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.contact.ContactUtils;
import com.pelroza.utils.db.CursorUtils;

import java.util.HashSet;

public class CustomListUtils {

  public static Cursor getResourceMappingForCustomList(Context context,
      long customListLocalId) {
    // Mapping rows are ordered by CustomList.LAST_UPDATED, newest first and case-insensitive; the
    // caller owns the returned cursor and must close it.
    Cursor customListResourceCursor = CustomListResource.query(context,
        CustomListResource.CONTENT_URI, null, "list_id=?",
        new String[] {String.valueOf(customListLocalId)},
        CustomList.LAST_UPDATED + " COLLATE NOCASE DESC ");
    return customListResourceCursor;
  }
  
  
  public static Cursor getResourcesForCustomList(Context context,long customListLocalId)
  {
    // A set keeps each resource id once even when the same contact is mapped to the list more than
    // once.
    HashSet<Long> resourceSet=new HashSet<Long>();
    Cursor customListResourceCursor = getResourceMappingForCustomList(context,customListLocalId);
    CustomListResource customListResource;
    
    // hasValue moves a fresh cursor onto its first row, so the loop starts on real data; a null or
    // empty cursor skips the loop and an empty id set is passed on.
    if(CursorUtils.hasValue(customListResourceCursor))
    {
      while(!customListResourceCursor.isAfterLast())
      {
        customListResource =   CustomListResource.fromCursor(customListResourceCursor) ;
        resourceSet.add(customListResource.getResourceid());
        customListResourceCursor.moveToNext();
      }
    }
    // Only the ids are needed, so the mapping cursor is closed before the contact query opens a
    // new one.
    CursorUtils.close(customListResourceCursor);
     
    Cursor resourceCursor=ContactUtils.getContactsByIds(context,resourceSet);
    return resourceCursor;
  }

  public static Cursor getCustomListFromLocalId(Context context,
      long customListLocalId) {
    Cursor customListCursor = CustomList.query(context,
        CustomList.CONTENT_URI, null, CustomList.ID + "=?", new String[] {
          String.valueOf(customListLocalId)
        }, CustomList.NAME);
    return customListCursor;
  }

  public static Cursor getCustomListFromSourceId(Context context,
      long customListSourceId) {
    Cursor customListCursor = CustomList.query(context,
        CustomList.CONTENT_URI, null, CustomList.SOURCE_ID + "=?",
        new String[] {
          String.valueOf(customListSourceId)
        }, CustomList.NAME);
    return customListCursor;
  }

  public static long getCustomListSourceId(Context context,
      long customListLocalId) {
    // Stays 0 when no list has this local id.
    long customListSourceId = 0L;
    Cursor customListCursor = getCustomListFromLocalId(context,
        customListLocalId);
    if (CursorUtils.hasValue(customListCursor)) {
      CustomList customListItem = CustomList.fromCursor(customListCursor);
      customListSourceId = customListItem.getSource_id();
    }
    CursorUtils.close(customListCursor);
    return customListSourceId;
  }

  public static long deleteCustomListResource(Context context,
      long customListLocalId, long LocalContactId, boolean isSoftDelete,
      boolean fireUIEvent) {
    long numberOfDeletedRows = 0;
    // Only the first matching mapping row is deleted, so the result is 0 or 1 even if several rows
    // match.
    Cursor customListCursor = CustomListResource.query(context,
        CustomListResource.CONTENT_URI, null,
        "list_id=? AND resourceid=?", new String[] {
            String.valueOf(customListLocalId),
            String.valueOf(LocalContactId)
        }, null);
    CustomListResource customListResourceItem;
    if (CursorUtils.hasValue(customListCursor)) {
      customListResourceItem = CustomListResource.fromCursor(customListCursor);
      customListResourceItem.delete(context, isSoftDelete, fireUIEvent);
      numberOfDeletedRows++;
    }
    CursorUtils.close(customListCursor);
    return numberOfDeletedRows;
  }
  
  
}
