package com.pelroza.provider.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Photo;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

/**
 * Serves the photo table through two routes: the whole collection, and one row picked by a numeric
 * id segment. Routing always runs on getRoutedUri(uri, getDepth()), not on the raw URI.
 */
public class PhotoContentProvider extends BaseAbstractContentProvider {
        NativeDatabaseHelper nativeDbHelper;

        // Routing options
        public final int ROUTE_CONTENT = 1;
        /**
         * These stay constant variables (final, literal initializer) so the switch statements can
         * use them as case labels.
         */
        public final int ROUTE_CONTENT_ITEM = 2;
        // Depth
        public static int depth = 2;

    private UriMatcher sUriMatcher;

    public PhotoContentProvider(Context context, String readPermission, String writePermission,
            PathPermission[] pathPermissions) {
        super(context, readPermission, writePermission, pathPermissions);
    }

        /**
         * Returns the projection with Photo.ID aliased as _id at index 0 and the caller's columns
         * shifted right by one. For example, {"uri","size"} becomes {ID+" AS _id","uri","size"}.
         */
        public String[] standardizeProjectionWithGenericIdentityColumn(String[] orig_projection) {
                String[] projection = null;

                if(orig_projection != null) {
                        projection = new String[orig_projection.length + 1];

                        if(orig_projection.length > 0) {
                                projection[0] = Photo.ID+" AS _id";

                                for(int I = 1; I < projection.length; I++) {
                                        projection[I] = orig_projection[I - 1];
                                }
                        }else{
                                // An empty projection gives a single-entry array containing only
                                // the id alias.
                                projection[0] = Photo.ID+" AS _ID";
                        }

                }else{
                        // This branch gets the helper from BigBangFactory directly instead of
                        // nativeDbHelper, so it does not depend on onCreate having run.
                        SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                        // LIMIT 0 fetches no rows, only the column names.
                        String select = "SELECT * FROM " + Photo.TABLE_NAME + " LIMIT 0";
                Cursor c = db.rawQuery(select, null);
                String[] cols = c.getColumnNames();     // Get the database column names

                // We have to insert one more column for the generic
                // identity column _id that is required by Cursor Adapters
                        if((cols != null) && (cols.length > 0)) {
                                // If the table reports no columns, the result stays null.
                                projection = new String[cols.length + 1];

                                projection[0] = Photo.ID+" AS _id";

                                for(int I = 1; I < projection.length; I++) {
                                        projection[I] = cols[I - 1];
                                }
                        }

                        // CLose the cursor
                        c.close();
                }

                return projection;
        }

    @Override
    public boolean onCreate() {
                // Use the NativeDatabaseHelper shared through the BigBangFactory
                nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();

        // Routing mechanisms
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path matches the bare authority. "#" matches one all-digit segment. Other shapes
        // return NO_MATCH.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
        return true;
    }

    /**
     * The cursor for each route is registered on the request uri. Later notifyChange calls on that
     * uri from insert, update or delete can then refresh it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
                // This runs before the route check, so even an unknown URI triggers the column
                // lookup when projection is null.
                projection = standardizeProjectionWithGenericIdentityColumn(projection);        // Reset the projection for use in the query
                Cursor c = null;

                // Query execution vars
                SelectionBuilder builder;
                SQLiteDatabase db;

                // Determine the type of uri query
                switch(uri_route) {
                        // Query everything in table
                case ROUTE_CONTENT:
                        builder = new SelectionBuilder();
                        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                        builder.table(Photo.TABLE_NAME);

                                // Apply the selection criteria
                                builder.where(selection, selectionArgs);

                // Result query
                c = builder.query(db, projection, sortOrder);

                // THIS IS VERY VERY IMPORTANT INORDER FOR CURSOR LOADER TO AUTO UPDATE
                c.setNotificationUri(getContext().getContentResolver(), uri);
                        break;

                        // Item query via single table id
                        case ROUTE_CONTENT_ITEM:
                                builder = new SelectionBuilder();
                                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                                // Get the item id from the last path segment
                                String table_id_object = uri.getLastPathSegment();

                                builder.table(Photo.TABLE_NAME);
                // The row id is the last path segment, and the caller's selection is applied on
                // top of it.
                builder.where(Photo._ID+"=?", table_id_object);

                // Apply the selection criteria
                                builder.where(selection, selectionArgs);

                // Result query
                c = builder.query(db, projection, sortOrder);

                // THIS IS VERY VERY IMPORTANT INORDER FOR CURSOR LOADER TO AUTO UPDATE
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

                // Invalid URI
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

                return c;
    }

    @Override
    public String getType(Uri uri) {
                int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
                switch(uri_route) {
                case ROUTE_CONTENT:
                        // Directory and item MIME types follow the vnd.android.cursor.dir /
                        // vnd.android.cursor.item convention for the two routes.
                        return "vnd.android.cursor.dir/vnd.com.lantas.provider.photos";
                case ROUTE_CONTENT_ITEM:
                        return "vnd.android.cursor.item/vnd.com.lantas.provider.photo";
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
                int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
                switch(uri_route) {
                        // Insert something into the database
                case ROUTE_CONTENT:
                                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                                // insertOrThrow throws SQLException instead of returning -1, so
                                // the built URI never ends in -1.
                                long id = db.insertOrThrow(Photo.TABLE_NAME, null, values);
                                Uri singleUri = Photo.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                                // Observers of the request uri are notified, not those of
                                // singleUri, and no network sync is requested.
                                getContext().getContentResolver().notifyChange(uri, null, false);
                                return singleUri;

                        // Inserts single items, not allowed in this instance
                case ROUTE_CONTENT_ITEM:
                    // Rows can only be added through the collection route.
                    throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

                // Invalid URI
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }
    }

    /**
     * The writable database is opened before routing, so unknown URIs also open it. Notification
     * happens whatever the delete count, and the two-argument form requests a network sync.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                SelectionBuilder builder = new SelectionBuilder();
                int result = 0;

                //      Check the uri route to determine what type of query to perform
                int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
                switch(uri_route) {
                        // Delete everything from the table
                        case ROUTE_CONTENT:
                                result = builder.table(Photo.TABLE_NAME)
                                                                                .where(selection, selectionArgs)
                                                                                .delete(db);
                        break;

                        // Delete a single item from the table
                        case ROUTE_CONTENT_ITEM:
                String table_id_object = uri.getLastPathSegment();
                                // Do the delete
                                result = builder.table(Photo.TABLE_NAME)
                                .where(Photo._ID+"=?", table_id_object)
                                .where(selection, selectionArgs)
                                .delete(db);
                        break;

                        default:
                                throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

                // Notify the acontent resolver that the URI provided has changed
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Notifies with syncToNetwork false, even when zero rows were updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();       // Get the database
                SelectionBuilder builder = new SelectionBuilder();      // Get the selection builder
                int result = 0;

                //      Check the uri route to determine what type of query to perform
                int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
                switch(uri_route) {
                // Update everything from the table
                        case ROUTE_CONTENT:
                                result = builder.table(Photo.TABLE_NAME)
                                                        .where(selection, selectionArgs)
                                                        .update(db, values);
                        break;

                        // Update a single item from the table
                        case ROUTE_CONTENT_ITEM:
                                String table_id_object = uri.getLastPathSegment();
                                result = builder.table(Photo.TABLE_NAME)
                                .where(Photo._ID+"=?", table_id_object)
                                .where(selection, selectionArgs)
                                .update(db, values);
                        break;

                        default:
                                throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

                // Notify the content resolver that the URI provided has changed
        getContext().getContentResolver().notifyChange(uri, null, false);
        return result;
    }

        public static int getDepth() {
                return depth;
        }

        /**
         * depth is static and shared by all instances, so this alters routing everywhere.
         */
        public static void setDepth(int ndepth) {
                depth = ndepth;
        }
}
