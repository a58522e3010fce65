/*
 * Serves the custom list resource table as a ContentProvider. Every call reduces its URI with
 * getRoutedUri at the shared static depth and matches the result as the whole table or one numeric
 * row. Queries receive a projection that begins with "id AS _id" and run through SelectionBuilder
 * on the native database helper. Insert, update and delete notify observers of the caller's URI.
 * onCreate must run before the other methods, since it creates the matcher and the helper they
 * depend on.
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
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class CustomListResourceContentProvider extends BaseAbstractContentProvider {

    /**
     * Set in onCreate and used by the write methods, while query and the projection helper get the
     * helper from the factory on each call.
     */
    NativeDatabaseHelper nativeDbHelper;
    public final int ROUTE_CONTENT = 1;
    // Content item route_id
    public final int ROUTE_CONTENT_ITEM = 2;
    private UriMatcher sUriMatcher;

    public CustomListResourceContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
        super(context, readPermission, writePermission, pathPermissions);
    }

    /**
     * Static and shared by every instance; setDepth changes how each instance strips incoming
     * URIs.
     */
    public static int depth = 2;

    @Override
    public boolean onCreate() {
        nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A routed URI with no path segments means the whole table, and one all-digit segment
        // means a single row; anything else, such as "abc", falls to the default branch and
        // throws.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
        return true;
    }

    /**
     * Puts "id AS _id" ahead of the requested columns so that Android cursor adapters find an _id
     * column. For example, {"url"} becomes {"id AS _id", "url"}, and an empty array yields only
     * the alias.
     */
    public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
        String[] nProjection = null;
        if (projection != null) {
            nProjection = new String[projection.length + 1];
            if (projection.length > 0) {
                nProjection[0] = "id AS _id";
                for (int I = 1; I < nProjection.length; I++) {
                    nProjection[I] = projection[I - 1];
                }
            } else {
                nProjection[0] = "id AS _id";
            }
        } else {
            // A null projection is expanded to every table column, read by a LIMIT 0 query that
            // returns names but no rows. Three columns give four entries, and a table reporting no
            // columns gives null.
            SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + CustomListResource.TABLE_NAME + " LIMIT 0", null);
            String[] columnNames = cursor.getColumnNames();
            if (columnNames != null && columnNames.length > 0) {
                nProjection = new String[columnNames.length + 1];
                nProjection[0] = "id AS _id";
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
        // The routed URI is used only for matching; the id segment and the notification URI below
        // are taken from the original uri.
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);
        SQLiteDatabase db;
        SelectionBuilder builder;
        String id;
        switch (match) {
            case ROUTE_CONTENT:
                builder = new SelectionBuilder();
                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                builder.table(CustomListResource.TABLE_NAME);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ROUTE_CONTENT_ITEM:
                builder = new SelectionBuilder();
                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                id = uri.getLastPathSegment();
                builder.table(CustomListResource.TABLE_NAME);
                // The row id from the URI is bound as a parameter, and the caller's selection can
                // narrow the result further.
                builder.where("id=?", id);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                // Ties the cursor to the caller's URI so that notifyChange from the write methods
                // makes it reload.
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
                // One row gets the item MIME type and the whole table the dir type, following
                // Android's cursor type convention.
                contentType = "vnd.android.cursor.item/vnd.com.lantas.provider.list.resource";
                break;
            case ROUTE_CONTENT:
                contentType = "vnd.android.cursor.dir/vnd.com.lantas.provider.list.resources";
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
            case ROUTE_CONTENT:
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                // insertOrThrow throws on failure rather than returning -1, so the new URI always
                // holds a real id; for example, id 7 gives CONTENT_URI/7.
                long id = db.insertOrThrow(CustomListResource.TABLE_NAME, null, values);
                itemUri = CustomListResource.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                // Notifies the table URI the caller used, without requesting a network sync.
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            case ROUTE_CONTENT_ITEM:
                //not supported
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return itemUri;
    }

    @Override
    public int delete(Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
        int result;
        SelectionBuilder builder = new SelectionBuilder();
        int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        String id;
        switch (match) {
            case ROUTE_CONTENT:
                result = builder.table(CustomListResource.TABLE_NAME).where(selection, selectionArgs).delete(db);
                break;
            case ROUTE_CONTENT_ITEM:
                id = uri.getLastPathSegment();
                // The row id and the caller's selection are combined, so only rows with that id
                // that also match the selection are removed.
                result = builder.table(CustomListResource.TABLE_NAME).where("id=?", id).where(selection, selectionArgs).delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Runs even when zero rows were deleted; the two-argument notifyChange requests a network
        // sync.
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
            case ROUTE_CONTENT:
                result = builder.table(CustomListResource.TABLE_NAME).where(selection, selectionArgs).update(db, values);
                break;
            case ROUTE_CONTENT_ITEM:
                id = uri.getLastPathSegment();
                // Uses the same combined id and selection filter as delete; the returned count is
                // the number of rows the values were written to.
                result = builder.table(CustomListResource.TABLE_NAME).where("id=?", id).where(selection, selectionArgs).update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notify registered ContentObservers of the change.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

    public static int getDepth() {
        return depth;
    }

    public static void setDepth(int depth) {
        CustomListResourceContentProvider.depth = depth;
    }
}
