/*
 * Serves reads and writes on the group resource table through the content-provider interface, in
 * the same way as the group provider but with its own table, MIME types and static depth. Every
 * request method rewrites the URI with getRoutedUri at that depth. It then matches an empty path
 * to the whole table and a single numeric segment to one row. Queries have an _id alias prepended
 * to their projection. onCreate must be called first, because it creates the matcher and stores
 * the database helper the write methods use.
 */
package com.pelroza.provider.group;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class GroupResourceContentProvider extends BaseAbstractContentProvider {

    /**
     * Codes produced by sUriMatcher, where 1 means the whole table and 2 means a single row.
     */
    public final int ROUTE_CONTENT =1;
    public final int ROUTE_CONTENT_ITEM=2;

    /**
     * Shared by all instances of this class and separate from GroupContentProvider.depth. It
     * starts at 2 and is passed to getRoutedUri on every request.
     */
    public static int depth=2;

    /**
     * Remains null until onCreate, as does nativeDbHelper; calling a request method earlier throws
     * a NullPointerException.
     */
    private UriMatcher sUriMatcher;

    NativeDatabaseHelper nativeDbHelper;

    public GroupResourceContentProvider(Context context,String readPermission,String writePermission, PathPermission[] pathPermissions){
        super(context,readPermission,writePermission,pathPermissions);
    }

    @Override
    public boolean onCreate() {
        nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path matches only the bare authority after routing. "#" accepts a single
        // all-digit segment, so a routed path like "abc" falls to the default case and throws.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT );
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);

        return true;
    }


    /**
     * Prepends an _id alias and then copies the caller's columns. For example, {"url"} becomes
     * {"id AS _id", "url"}, and an empty array yields only the alias.
     */
    public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection){
        String[] nProjection=null;

        if(projection !=null){
            nProjection = new String[projection.length+1];

            if(projection.length>0){
                nProjection[0]="id AS _id";
                for(int I=1; I<nProjection.length; I++){
                    nProjection[I]=projection[I-1];
                }
            }else{
                nProjection[0]="id AS _id";
            }
        }else{
            // With no projection, reads the table's column names from a zero-row LIMIT 0 query and
            // lists them all after the alias. It returns null if no columns are reported.
            SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM "+GroupResource.TABLE_NAME+" LIMIT 0", null);
            String[] columnNames=cursor.getColumnNames();
            if(columnNames!=null && columnNames.length>0){
                nProjection = new String[columnNames.length+1];
                nProjection[0]=Group.ID+" AS _id";
                for(int I=1; I<nProjection.length; I++){
                    nProjection[I]=columnNames[I-1];
                }
            }
            // The probe cursor is closed here because only its metadata was used.
            cursor.close();
        }
        return nProjection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {


        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));

        Cursor cursor = null;
        // The projection is computed before matching, so an unknown URI still probes the table
        // when the projection is null.
        String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);

        switch (match) {
            case ROUTE_CONTENT: {
                final SelectionBuilder builder = new SelectionBuilder();
                final SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                builder.table(GroupResource.TABLE_NAME);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                // Uses the unrouted URI, so observers are told of changes when this provider's
                // writes notify that same URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ROUTE_CONTENT_ITEM: {
                final SelectionBuilder builder = new SelectionBuilder();
                final SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                final String id = uri.getLastPathSegment();
                builder.table(GroupResource.TABLE_NAME);
                // The last URI segment, for example "15", is bound to id as an argument; any
                // caller selection is added as another where clause on top.
                builder.where("id=?", id);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, nProjection, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }


        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        switch (match) {
            case ROUTE_CONTENT:
                // Returns the directory type for the whole-table route and the item type for a
                // single row.
                return "vnd.android.cursor.dir/vnd.com.lantas.provider.group.resources";
            case ROUTE_CONTENT_ITEM:
                return "vnd.android.cursor.item/vnd.com.lantas.provider.group.resource";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db;
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        switch (match) {
            case ROUTE_CONTENT: {
                db = nativeDbHelper.getWritableDatabase();
                // Throws an SQLException if the row cannot be inserted, so notification and the
                // result URI happen only after a successful insert.
                long id = db.insertOrThrow(GroupResource.TABLE_NAME, null, values);
                Uri resulturi = GroupResource.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                // Notifies the caller's URI with syncToNetwork false. The returned URI instead
                // appends the new id to GroupResource.CONTENT_URI, so id 7 gives that URI with 7
                // appended as a path segment.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return resulturi;
            }
            case ROUTE_CONTENT_ITEM: {
                // Inserting against a single-row URI is refused, because the id is assigned by the
                // database.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The writable database is obtained before the URI is matched, so an unsupported URI still
        // opens it.
        final SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        int count;
        switch (match) {
            case ROUTE_CONTENT: {
                count = builder.table(GroupResource.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            case ROUTE_CONTENT_ITEM: {
                final String id = uri.getLastPathSegment();
                count = builder.table(GroupResource.TABLE_NAME)
                        .where("id=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Sends the change even when nothing was deleted, using the two-argument form rather than
        // the false-sync form used by insert and update.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        int count;
        switch (match) {
            case ROUTE_CONTENT: {
                count = builder.table(GroupResource.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            }
            case ROUTE_CONTENT_ITEM: {
                // The id from the URI and the caller's selection both constrain the update; the
                // result is 0 when no row satisfies both.
                final String id = uri.getLastPathSegment();
                count = builder.table(GroupResource.TABLE_NAME)
                        .where("id=?", id)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Changing depth through this static setter affects every GroupResourceContentProvider
     * instance, but not GroupContentProvider.
     */
    public static int getDepth() { return depth; }
    public static void setDepth(int depth) { GroupResourceContentProvider.depth = depth; }
}
