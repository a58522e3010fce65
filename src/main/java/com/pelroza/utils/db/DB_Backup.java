/*
 * Folds the database's write-ahead log into the main file, copies that file byte for byte into the
 * app's external files folder, and reports the outcome in a Toast.
 */
package com.pelroza.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug tool: copies the app's database file to the app's folder on external storage, where it
 * can be pulled off the device.
 */
public class DB_Backup {

    private static final String TAG = "DB_Backup";

    public static void TO_SD_CARD(Context context) {
        // The database runs in write-ahead-log mode: move the log's pages into the file first.
        Cursor checkpoint = BigBangFactory.getInstance(context).getNativeDatabaseHelper()
                .getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        // rawQuery only prepares the statement; stepping the cursor is what runs the checkpoint,
        // so without moveToFirst the log's recent pages would be missing from the copy.
        checkpoint.moveToFirst();
        CursorUtils.close(checkpoint);
        File source = context.getDatabasePath(NativeDatabaseHelper.DATABASE_NAME);
        File target = new File(context.getExternalFilesDir(null), NativeDatabaseHelper.DATABASE_NAME);
        byte[] buffer = new byte[1024];
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try {
                // read returns -1 at the end of the file, which ends the loop; each pass writes
                // only the bytes actually read.
                for (int length; (length = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
            // Toast.makeText needs a thread with a Looper, such as the main thread; on other
            // threads it throws.
            Toast.makeText(context, "Database copied to " + target, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "Database backup failed", e);
            Toast.makeText(context, "Database backup failed", Toast.LENGTH_LONG).show();
        }
    }
}
