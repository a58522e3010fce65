/*
 * Stand-in for the device's call log provider (authority call_log, CallLog.Calls), which
 * Robolectric does not have: the calls written to it are kept in an in-memory SQLite database and
 * queries are answered from there. Tests and the start register it with
 * Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY).
 */
package standin.phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

public class CallLogStandIn extends ContentProvider {

    private static final int CALLS = 1, CALL = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so insert throws here when given any other call log column a
        // device keeps, such as the country code.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER,"
                + " numberlabel TEXT, subscription_id TEXT)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == CALL ? Calls.CONTENT_ITEM_TYPE : Calls.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG, null);
        Cursor cursor = db.query("calls", projection, where(uri, selection), args(uri, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALL_LOG, null);
        if (MATCHER.match(uri) != CALLS) throw new UnsupportedOperationException("Cannot insert into " + uri);
        long id = db.insertOrThrow("calls", null, values);
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALL_LOG, null);
        int count = db.update("calls", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALL_LOG, null);
        int count = db.delete("calls", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        return count;
    }

    /** calls/<id> narrows the caller's selection to that row. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == CALLS) return selection;
        if (match != CALL) throw new IllegalArgumentException("Unknown URI " + uri);
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CALL) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }
}
