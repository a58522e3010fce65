/*
 * Serves the share_share table through routed content URIs: a collection URI reaches the whole
 * table and a numeric last segment reaches one row by its id column. onCreate must run first,
 * because it sets the shared NativeDatabaseHelper and the UriMatcher that every other method uses.
 * query, update and delete build their SQL through SelectionBuilder, while insert calls
 * SQLiteDatabase directly. insert and update first read and pop a notification flag from the
 * ContentValues, and they notify observers only when that flag is set. generateChangeObject
 * queries an inserted row back through the ContentResolver and saves it as a SyncChangeObject with
 * a JSON payload.
 */
package com.pelroza.provider.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.share.Share;
import com.pelroza.models.sync.SyncChangeObject;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.generator.changeset.ChangeSetGenerator;
import com.pelroza.utils.SelectionBuilder;
import com.pelroza.utils.general.ContentProviderUtils;

import java.util.Date;

public class ShareContentProvider extends BaseAbstractContentProvider {
        /**
         * Assigned in onCreate and used for every write; query and the projection helper get their
         * readable database from the factory instead.
         */
        NativeDatabaseHelper nativeDbHelper;

        // Routing options
        public final int ROUTE_CONTENT = 1;
        /**
         * Both routes are constant variables, which is what lets them serve as switch case labels.
         */
        public final int ROUTE_CONTENT_ITEM = 2;
        // Depth
        public static int depth = 2;

    /**
     * Built in onCreate, so any call made before onCreate would hit a null matcher.
     */
    private UriMatcher sUriMatcher;

    public ShareContentProvider(Context context, String readPermission, String writePermission,
            PathPermission[] pathPermissions) {
        // Depth is not passed here; every method reads it from the static getDepth.
        super(context, readPermission, writePermission, pathPermissions);
    }

    @Override
    public boolean onCreate() {
                // Use the NativeDatabaseHelper shared through the BigBangFactory
                nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();

        // Routing mechanisms
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A URI with no path after the authority maps to the whole-table route.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        // The # wildcard matches one all-digit segment, so a routed URI such as the authority
        // followed by 42 selects the single-row route.
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
        return true;
    }

        /**
         * Appends an "id AS _id" alias so that cursor adapters find the _id column they require.
         * For example, ["name", "owner"] becomes ["name", "owner", "id AS _id"], and an empty
         * array becomes ["id AS _id"]. A null projection is expanded to every table column plus
         * the alias. If the table reports no columns, the method returns null.
         */
        public String[] standardizeProjectionWithGenericIdentityColumn(String[] orig_projection) {
                String[] projection = null;

                if(orig_projection != null) {
                        projection = new String[orig_projection.length + 1];

                        if(orig_projection.length > 0) {
                                // The alias goes in the last slot, so the caller's columns keep
                                // their original indexes.
                                projection[projection.length - 1] = "id AS _id";

                                for(int I = 0; I < orig_projection.length; I++) {
                        projection[I] = orig_projection[I];
                                }
                        }else{
                                projection[0] = "id AS _id";
                        }

                }else{
                        SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                        // LIMIT 0 returns no rows, but the cursor still carries the table's column
                        // names.
                        String select = "SELECT * FROM share_share LIMIT 0";
                Cursor c = db.rawQuery(select, null);
                String[] cols = c.getColumnNames();     // Get the database column names

                // We have to insert one more column for the generic
                // identity column _id that is required by Cursor Adapters
                        if((cols != null) && (cols.length > 0)) {
                                // Example: columns id and x give ["id", "x", "id AS _id"], so the
                                // id value appears twice under different names.
                                projection = new String[cols.length + 1];

                                projection[projection.length - 1] = "id AS _id";

                                for(int I = 0; I < cols.length; I++) {
                                        projection[I] = cols[I];
                                }
                        }

                        // CLose the cursor
                        c.close();
                }

                return projection;
        }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                int uri_route = sUriMatcher.match(getRoutedUri(uri, ShareContentProvider.getDepth()));
                // This runs before the route is checked, so an unknown URI with a null projection
                // still opens the database before the default case throws.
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
                        // A fresh builder and database handle are taken for each route; the
                        // builder is not reused across calls.
                        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();

                        // Apply the selection criteria
                        c = builder.table("share_share").where(selection, selectionArgs).query(db, projection, sortOrder);

                // THIS IS VERY VERY IMPORTANT INORDER FOR CURSOR LOADER TO AUTO UPDATE
                c.setNotificationUri(getContext().getContentResolver(), uri);
                        // Observers of uri are told to requery when delete, update or a flagged
                        // insert calls notifyChange on a matching URI.
                        break;

                        // Item query via single table id
                        case ROUTE_CONTENT_ITEM:
                                builder = new SelectionBuilder();
                                db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
                                // Get the item id from the last path segment
                                String table_id_object = uri.getLastPathSegment();

                                builder.table("share_share");
                // The id clause comes from the URI path, and the caller's selection is added as a
                // further where call after it.
                builder.where("id=?", table_id_object);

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

                // Stays null only on paths that throw, so a returned cursor is never null.
                return c;
    }

    @Override
    public String getType(Uri uri) {
                int uri_route = sUriMatcher.match(getRoutedUri(uri, ShareContentProvider.getDepth()));
                switch(uri_route) {
                case ROUTE_CONTENT:
                        // MIME types follow the Android dir and item convention, matching the two
                        // routes.
                        return "vnd.android.cursor.dir/vnd.com.lantas.provider.shares";
                case ROUTE_CONTENT_ITEM:
                        return "vnd.android.cursor.item/vnd.com.lantas.provider.share";
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
                // The flag is read before the route check, so even a URI that later throws has
                // already had its values changed by the pop.
                boolean notifyContentResolver = ContentProviderUtils.getUriNotificationActiveSettings(values);
        // The pop runs before insertOrThrow, so whatever it takes out of values is not written to
        // the table.
        ContentProviderUtils.popUriNotificationSettings(values);
        int uri_route = sUriMatcher.match(getRoutedUri(uri, ShareContentProvider.getDepth()));
                switch(uri_route) {
                        // Insert something into the database
                case ROUTE_CONTENT:
                                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                                // insertOrThrow raises an SQLException on a failed insert instead
                                // of returning -1.
                                long id = db.insertOrThrow("share_share", null, values);
                                // The returned item URI is built from Share.CONTENT_URI, not from
                                // the incoming URI. For example, a new row id 42 gives
                                // CONTENT_URI/42.
                                Uri singleUri = Share.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();

                if (notifyContentResolver) {
                          // The change is announced on the incoming collection uri rather than on
                          // singleUri, and the false argument asks for no network sync.
                          getContext().getContentResolver().notifyChange(uri, null, false);
                }

                                return singleUri;

                        // Inserts single items, not allowed in this instance
                case ROUTE_CONTENT_ITEM:
                    throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

                // Invalid URI
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }
    }

        /**
         * newUri must end in a numeric id, since Long.valueOf throws NumberFormatException
         * otherwise. The row is read back through the ContentResolver, so this provider's query,
         * with its null projection expanded to all columns, produces the data. Returns null when
         * the query finds no rows.
         */
        public SyncChangeObject generateChangeObject(Uri newUri, String OPERATION) {
                // Get the insert share
                SyncChangeObject scObj = null;
                long insert_id = Long.valueOf(newUri.getLastPathSegment());
                Cursor c = getContext().getContentResolver().query(newUri, null, null, null, null);
                // Check for some results
                if((c != null) && c.getCount() > 0) {
                        Share obj = Share.fromCursor(c);
                        new ChangeSetGenerator();
                        Gson gson = new Gson();

                        // Add change object here
                        scObj = new SyncChangeObject();
                        // A new change record starts at version 1, marked dirty and not deleted,
                        // and is tagged with the table name and the local row id.
                        scObj.setLast_updated(new Date());
                        scObj.setDirty(true);
                        scObj.setVersion(1);
                        scObj.setDeleted(false);
                        scObj.setModels("share_share");
                        scObj.setObj_local_id(insert_id);
                        scObj.setOperation(OPERATION);

                        // Bundle up the share to JSON payload for Database storage
                        String payload = gson.toJson(obj);
                        scObj.setData(payload);
                        // The record is saved here before it is returned, so callers do not need
                        // to save it again.
                        scObj.save(getContext());
                }

                // The cursor is closed on both paths, whether or not rows were found.
                if(c != null) {
                        c.close();
                }

                return scObj;
        }

        @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
                // delete takes no ContentValues, so it has no notification flag and always
                // notifies.
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
                SelectionBuilder builder = new SelectionBuilder();
                int result = 0;

                //      Check the uri route to determine what type of query to perform
                int uri_route = sUriMatcher.match(getRoutedUri(uri, ShareContentProvider.getDepth()));
                switch(uri_route) {
                        // Delete everything from the table
                        case ROUTE_CONTENT:
                                // A null selection here passes no filter through the builder,
                                // which would match every row.
                                result = builder.table("share_share").where(selection, selectionArgs).delete(db);
                        break;

                        // Delete a single item from the table
                        case ROUTE_CONTENT_ITEM:
                String table_id_object = uri.getLastPathSegment();
                                // Do the delete
                                result = builder.table("share_share")
                                .where("id=?", table_id_object)
                                .where(selection, selectionArgs)
                                .delete(db);
                        break;

                        default:
                                // Throws before notifyChange, so an unknown URI triggers no
                                // notification.
                                throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

                // Notify the acontent resolver that the URI provided has changed
        getContext().getContentResolver().notifyChange(uri, null);
        // The number of rows removed; it can be 0 when the id or selection matches nothing.
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                SQLiteDatabase db = nativeDbHelper.getWritableDatabase();       // Get the database
                SelectionBuilder builder = new SelectionBuilder();      // Get the selection builder
                // Set by the matched route; the default case throws before the value is used.
                int result = 0;

                // Handled as in insert: the flag is removed so it is not written as a column
                // value.
                boolean notifyContentResolver = ContentProviderUtils.getUriNotificationActiveSettings(values);
        ContentProviderUtils.popUriNotificationSettings(values);

                //      Check the uri route to determine what type of query to perform
                int uri_route = sUriMatcher.match(getRoutedUri(uri, ShareContentProvider.getDepth()));
                switch(uri_route) {
                // Update everything from the table
                        case ROUTE_CONTENT:
                                // Returns the count of updated rows, which can be 0.
                                result = builder.table("share_share").where(selection, selectionArgs).update(db, values);
                        break;

                        // Update a single item from the table
                        case ROUTE_CONTENT_ITEM:
                                String table_id_object = uri.getLastPathSegment();
                                result = builder.table("share_share")
                                .where("id=?", table_id_object)
                                .where(selection, selectionArgs)
                                .update(db, values);
                        // The single-row update combines the id from the path with any caller
                        // selection.
                        break;

                        default:
                                throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

                // Notify the content resolver that the URI provided has changed
                if (notifyContentResolver) {
                  // Unlike delete, this passes false for syncToNetwork.
                  getContext().getContentResolver().notifyChange(uri, null, false);
                }

        return result;
    }

        public static int getDepth() {
                // Static, so the same depth applies to every instance when URIs are routed.
                return depth;
        }
}
