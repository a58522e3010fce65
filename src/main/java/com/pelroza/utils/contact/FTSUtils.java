/*
 * Writes search text into full-text search tables chosen by name, through the app's native
 * database helper. Only "FTSTelephone" actually gets a row, "FTSContact" routes to an empty
 * method, and any other name is ignored.
 */
package com.pelroza.utils.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelroza.factories.BigBangFactory;

public class FTSUtils {

    /**
     * Inserts the search text into the search table with the given name.
     */
    public static void addToSearchTable(Context context, String searchTableName, String searchText, long id) {
        // Names are compared exactly with equals, so the case must match, and a null table name
        // throws here.
        if (searchTableName.equals("FTSContact")) {
            addToContactSearchTable(context, searchText, id);
        } else if (searchTableName.equals("FTSTelephone")) {
            addToTelephoneSearchTable(context, searchText, id);
        }
    }

    /*
     * Currently does nothing.
     */
    public static void addToContactSearchTable(Context context, String searchText, long id) {
    }

    public static void addToTelephoneSearchTable(Context context, String searchText, long id) {
        SQLiteDatabase writeDB = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put("resourceid", id);
        initialValues.put("value", searchText);
        // Each call inserts a new row keyed by resourceid; the row id that insert returns is
        // ignored, so callers never see a failed insert.
        writeDB.insert("FTSTelephone", null, initialValues);
    }
}
