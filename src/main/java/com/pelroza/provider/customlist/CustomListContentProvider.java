/*
 * Serves the custom list table as a ContentProvider. Each call first reduces its URI with
 * getRoutedUri at the shared static depth, then matches the result as either the whole table or
 * one numeric row. Queries get a projection led by an _id alias from
 * standardizeProjectionWithGenericIdentityColumn. They then run through SelectionBuilder on the
 * native database helper, and writes notify observers of the URI the caller passed. onCreate must
 * run before any other call, because it creates the matcher and the helper that the other methods
 * use.
 */
package com.pelroza.provider.customlist;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class CustomListContentProvider extends BaseAbstractContentProvider {

    public final int ROUTE_CONTENT = 1;
    public final int ROUTE_CONTENT_ITEM = 2;
    /**
     * Set in onCreate and used by insert, delete and update; query and the projection helper fetch
     * the helper from the factory again instead.
     */
    NativeDatabaseHelper nativeDbHelper;
    private UriMatcher sUriMatcher;

    public CustomListContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
        super(context, readPermission, writePermission, pathPermissions);
    }

    /**
     * Static, so every instance of this provider shares one depth, and setDepth changes routing
     * for all of them.
     */
    public static int depth = 2;

    @Override
    public boolean onCreate() {
        nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The null path matches a routed URI with no segments, meaning the whole table; "#"
        // matches exactly one all-digit segment, meaning a single row, so a non-numeric last
        // segment matches neither route and the calling method throws.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
        return true;
    }

    /**
     * Prepends the ID column aliased as _id, because Android cursor adapters look for a column of
     * that name. For example, {"name","color"} becomes {ID AS _id, "name", "color"}, and an empty
     * array yields only the alias column.
     */
    public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
        String[] nProjection = null;
        if (projection != null) {
            nProjection = new String[projection.length + 1];
            if (projection.length > 0) {
                nProjection[0] = CustomList.ID + " AS _id";
                for (int I = 1; I < nProjection.length; I++) {
                    nProjection[I] = projection[I - 1];
                }
            } else {
                nProjection[0] = CustomList.ID + " AS _id";
            }
        } else {
            // A null projection means all columns. The LIMIT 0 query reads the table's column
            // names without fetching any rows, so a table with 4 columns gives 5 entries. If no
            // column names come back, null is returned.
            SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + CustomList.TABLE_NAME + " LIMIT 0", null);
            String[] columnNames = cursor.getColumnNames();
            if (columnNames != null && columnNames.length > 0) {
                nProjection = new String[columnNames.length + 1];
                nProjection[0] = CustomList.ID + " AS _id";
                for (int I = 1; I < nProjection.length; I++) {
                    nProjection[I] = columnNames[I - 1];
                }
            }
            cursor.close();
        }
        return nProjection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Matching uses the routed form of the URI, while the row id and the notification URI
        // below come from the original uri.
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);
        SQLiteDatabase db;
        SelectionBuilder builder;
        String id;
        switch (match) {
            case ROUTE_CONTENT_ITEM:
                builder = new SelectionBuilder();
                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                id = uri.getLastPathSegment();
                builder.table(CustomList.TABLE_NAME);
                // The row id is bound as a parameter, and the caller's selection is then added, so
                // only rows meeting both conditions are returned.
                builder.where(CustomList._ID + "=?", id);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                // Registers the cursor on the caller's URI so that it is told to reload when
                // insert, update or delete notify that URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ROUTE_CONTENT:
                builder = new SelectionBuilder();
                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                builder.table(CustomList.TABLE_NAME);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        switch (match) {
            case ROUTE_CONTENT_ITEM:
                contentType = "vnd.android.cursor.item/vnd.com.lantas.provider.list";
                break;
            case ROUTE_CONTENT:
                contentType = "vnd.android.cursor.dir/vnd.com.lantas.provider.lists";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        Uri itemUri;
        switch (match) {
            case ROUTE_CONTENT_ITEM:
                //not supported
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case ROUTE_CONTENT:
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                // insertOrThrow raises SQLException on failure instead of returning -1, so the
                // built URI always carries a real row id; for example, id 12 gives CONTENT_URI/12.
                long id = db.insertOrThrow(CustomList.TABLE_NAME, null, values);
                itemUri = CustomList.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                // Notifies the table URI the caller used, with syncToNetwork false.
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
        int result;
        SelectionBuilder builder = new SelectionBuilder();
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        String id;
        switch (match) {
            case ROUTE_CONTENT_ITEM:
                id = uri.getLastPathSegment();
                // The id condition and the caller's selection go into one builder, so only rows
                // with that id that also meet the selection are removed.
                result = builder.table(CustomList.TABLE_NAME).where(CustomList._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            case ROUTE_CONTENT:
                result = builder.table(CustomList.TABLE_NAME).where(selection, selectionArgs).delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Runs even when no row was deleted; this two-argument form of notifyChange requests a
        // network sync.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
        int result;
        SelectionBuilder builder = new SelectionBuilder();
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        String id;
        switch (match) {
            case ROUTE_CONTENT_ITEM:
                id = uri.getLastPathSegment();
                // Uses the same id-plus-selection filter as delete; result is the number of rows
                // changed.
                result = builder.table(CustomList.TABLE_NAME).where(CustomList._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            case ROUTE_CONTENT:
                result = builder.table(CustomList.TABLE_NAME).where(selection, selectionArgs).update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    public static int getDepth() {
        return depth;
    }

    public static void setDepth(int depth) {
        CustomListContentProvider.depth = depth;
    }
}
