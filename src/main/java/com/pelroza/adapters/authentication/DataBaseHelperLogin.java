/*
 * Keeps LoginDataBaseAdapter's four-argument constructor but forwards only the context, so every
 * instance opens the same database as NativeDatabaseHelper.
 */
package com.pelroza.adapters.authentication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelroza.db.NativeDatabaseHelper;

/**
 * LoginDataBaseAdapter's helper. phonebook.db is the app's one database, so this opens it through
 * NativeDatabaseHelper, with its name, version and schema: the name and version passed in are
 * not used, so an older version number can never downgrade the shared database.
 */
public class DataBaseHelperLogin extends NativeDatabaseHelper {

    public DataBaseHelperLogin(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The cursor factory is dropped as well, so no custom cursors are used.
        super(context);
    }
}
