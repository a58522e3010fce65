/*
 * Maintains rows in the LocalResourceMapping content table that tie a platform contact id, lookup
 * key, raw contact id and raw contact version together. Lookups match on the three values contact
 * id, lookup key and raw contact id. getExistingRowId returns the matching row's _id, which
 * updateMapping uses to address that single row by appending it to the content URI. insertMapping
 * adds a new row and returns the id parsed from the URI the provider hands back. isExistingRow
 * runs the same query as getExistingRowId but only reports whether any row came back.
 */
package com.pelroza.utils.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.contact.LocalResourceMapping;
import com.pelroza.utils.db.CursorUtils;

public class ContactLocalResourceMappingUtils {
    public static int updateMapping(Context context,long _id,ContentValues cv){
        // The _id is appended to CONTENT_URI so the update targets one item with no selection; the
        // provider's count is returned, 0 when no row has that id.
        int updatedRows=context.getContentResolver().update(LocalResourceMapping.CONTENT_URI.buildUpon().appendPath(String.valueOf(_id)).build(), cv, null, null);
        return updatedRows;
    }
    public static long insertMapping(Context context, long local_contact_id, String local_lookup_key, long local_raw_contact_id, long local_raw_contact_version){
        ContentValues cv = new ContentValues();
        cv.put("local_contact_id", local_contact_id);
        cv.put("local_lookup_key", local_lookup_key);
        cv.put("local_raw_contact_id", local_raw_contact_id);
        cv.put("local_raw_contact_version", local_raw_contact_version);
        Uri itemUri=context.getContentResolver().insert(LocalResourceMapping.CONTENT_URI, cv);
        // parseId takes the numeric last path segment of the returned item URI, so a URI ending in
        // /42 gives 42.
        return  ContentUris.parseId(itemUri);
    }
    public static long getExistingRowId(Context context,long local_contact_id, String local_lookup_key, long local_raw_contact_id ){
        long _id=0;
        StringBuilder localMappingSelectionBuilder=new StringBuilder();
        // Together these lines build "local_contact_id=? AND local_lookup_key=? AND
        // local_raw_contact_id=?", and the arguments below are bound in that same order.
        localMappingSelectionBuilder.append("local_contact_id").append("=").append("?");
        localMappingSelectionBuilder.append(" AND ");
        localMappingSelectionBuilder.append("local_lookup_key").append("=").append("?");
        localMappingSelectionBuilder.append(" AND ");
        localMappingSelectionBuilder.append("local_raw_contact_id").append("=").append("?");
        String[] localResourceMappingSelectionArgs = new String[]{
                String.valueOf(local_contact_id),
                local_lookup_key,
                String.valueOf(local_raw_contact_id)};
        String localResourceMappingSelection = localMappingSelectionBuilder.toString();
        Cursor existenceCheckerCursor = context.getContentResolver().query(LocalResourceMapping.CONTENT_URI, null, localResourceMappingSelection, localResourceMappingSelectionArgs, null);
        // The column check guards against a cursor without _ID. With several matches, only the row
        // the cursor is on after hasValue is read, and 0 is returned when nothing matches.
        if(CursorUtils.hasValue(existenceCheckerCursor)&&existenceCheckerCursor.getColumnIndex(LocalResourceMapping._ID)>-1) {
            _id = existenceCheckerCursor.getLong(existenceCheckerCursor.getColumnIndex(LocalResourceMapping._ID));
        }
        CursorUtils.close(existenceCheckerCursor);
        return _id;
    }
    public static boolean isExistingRow(Context context,long local_contact_id, String local_lookup_key, long local_raw_contact_id ){
        boolean isExisting=false;
        StringBuilder localMappingSelectionBuilder=new StringBuilder();
        localMappingSelectionBuilder.append("local_contact_id").append("=").append("?");
        localMappingSelectionBuilder.append(" AND ");
        localMappingSelectionBuilder.append("local_lookup_key").append("=").append("?");
        localMappingSelectionBuilder.append(" AND ");
        localMappingSelectionBuilder.append("local_raw_contact_id").append("=").append("?");
        String[] localResourceMappingSelectionArgs = new String[]{
                String.valueOf(local_contact_id),
                local_lookup_key,
                String.valueOf(local_raw_contact_id)};
        String localResourceMappingSelection = localMappingSelectionBuilder.toString();
        Cursor existenceCheckerCursor = context.getContentResolver().query(LocalResourceMapping.CONTENT_URI, null, localResourceMappingSelection, localResourceMappingSelectionArgs, null);
        // Any returned row counts as existing, so duplicate mappings still give true.
        if( CursorUtils.hasValue(existenceCheckerCursor)){
            isExisting=true;
        }
        CursorUtils.close(existenceCheckerCursor);
        return isExisting;
    }
}
