/*
 * Moves the raw reference id and version between a RawResourceBindable and database rows. One
 * method reads them from a Cursor, the other writes them into ContentValues. Both return the same
 * model object.
 */
package com.pelroza.utils.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelroza.models.RawResourceBindable;

public class RawResourceLocalSyncUtils {

    public static RawResourceBindable populateRawResourceMetaData(RawResourceBindable rawRes, Cursor cursor){
        // getColumnIndex returns -1 for an absent column, so a projection without these columns
        // leaves the model's values untouched.
        if(cursor.getColumnIndex("raw_reference_id") > -1){
            rawRes.setRawReferenceId(cursor.getLong(cursor.getColumnIndex("raw_reference_id")));
        }
        if(cursor.getColumnIndex("raw_reference_version") > -1){
            rawRes.setRawReferenceVersion(cursor.getLong(cursor.getColumnIndex("raw_reference_version")));
        }
        return rawRes;
    }

    public static RawResourceBindable populateContentValues(RawResourceBindable rawRes, ContentValues cv){
        // Existing keys win, so values the caller already put in cv are never overwritten by the
        // model's.
        if (!cv.containsKey("raw_reference_id")) {
            cv.put("raw_reference_id", rawRes.getRawReferenceId());
        }

        if (!cv.containsKey("raw_reference_version")) {
            cv.put("raw_reference_version", rawRes.getRawReferenceVersion());
        }
        return rawRes;
    }

}
