/*
 * Exposes the MergeCluster SQLite table through the ContentProvider calls query, getType, insert,
 * update and delete. Each of these calls first passes the incoming URI through the base class's
 * getRoutedUri at the class-wide depth. It then matches the result against two shapes: the bare
 * authority for the whole table, and one numeric segment for a single row. Queries put an _id
 * alias first in the projection and register the caller's URI for change notification, and each
 * write that completes notifies that same URI so those cursors reload. onCreate must run before
 * any other call, because it builds the matcher and caches the helper that the write methods use.
 */
package com.pelroza.provider.merge;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.merge.MergeCluster;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class MergeClusterContentProvider extends BaseAbstractContentProvider {
	/**
	 * These must stay final with constant initialisers, because the switch statements below use
	 * them as case labels, which Java accepts only for constant expressions.
	 */
	public final int	ROUTE_CONTENT = 0x01;
	public final int	ROUTE_CONTENT_ITEM = 0x02;
	/**
	 * One value is shared by every instance of this class, and getDepth hands it to getRoutedUri
	 * before each match, so changing it changes how all URIs are routed.
	 */
	public static int	depth = 2;
	private UriMatcher	sUriMatcher;
	/**
	 * This is set in onCreate and read by insert, delete and update, so those calls depend on
	 * onCreate having run first.
	 */
	NativeDatabaseHelper nativeDbHelper;

	public MergeClusterContentProvider(Context context, String readPermission,
			String writePermission, PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}

	@Override
	public boolean onCreate() {
		nativeDbHelper = BigBangFactory.getInstance(
				getContext()).getNativeDatabaseHelper();
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A null path matches the authority with no segments, and "#" matches exactly one
		// all-digit segment. Anything else, such as "abc" or two segments, gives NO_MATCH and
		// reaches the default branches, which throw.
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
		return true;
	}
	
	/**
	 * Prepends the ID column aliased as "_id" to the projection.
	 * A null projection is expanded to all the columns of the table.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn (String[] projection) {
		String[] standardizedProjection = null;
		
		if (projection != null) {
			
			standardizedProjection = new String[projection.length + 1];			
			// Both branches put the alias in slot 0. For example, {} becomes {ID AS _id}, and
			// {"a","b"} becomes {ID AS _id, "a", "b"}.
			if (projection.length > 0) {
				standardizedProjection[0] = (MergeCluster.ID + " AS _id");
				for (int index = 1; index < standardizedProjection.length; index++) {
					standardizedProjection[index] = projection[index - 1];
				}							
			} else {
				standardizedProjection[0] = (MergeCluster.ID + " AS _id");
			}
			
		} else {
			
			SQLiteDatabase db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();
			// LIMIT 0 fetches no rows but the cursor still reports the column names, so the
			// table's schema is read without loading data.
			String sqlQuery = "SELECT * FROM "
					+ MergeCluster.TABLE_NAME + " LIMIT 0";
			Cursor cursor = db.rawQuery(sqlQuery, null);
			String[] cols = cursor.getColumnNames();
			
			// If the table reports no columns, null is returned, and query then passes that null
			// on to the builder as the projection.
			if (cols != null && cols.length > 0) {
				standardizedProjection = new String[cols.length + 1];
				standardizedProjection[0] = (MergeCluster.ID + " AS _id");
				for (int index = 1; index < standardizedProjection.length; index++) {
					standardizedProjection[index] = cols[index - 1];
				}
			}
			
			cursor.close();
		}
		
		return standardizedProjection;
	}
	  

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SelectionBuilder builder;
		SQLiteDatabase db;
		Cursor query = null;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		// This runs before the route is checked, so a null projection reads the table's columns
		// even for a URI that then makes the switch throw.
		String[] standardizedProjection = this.standardizeProjectionWithGenericIdentityColumn(projection);
		String id;
		switch (match) {
		case ROUTE_CONTENT:
			builder = new SelectionBuilder();
			db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			builder.table(MergeCluster.TABLE_NAME);
			builder.where(selection, selectionArgs);
			query = builder.query(db, standardizedProjection, sortOrder);
			// The caller's original URI is registered, not the routed one, so a notifyChange on
			// that same URI from a write reaches this cursor's observers.
			query.setNotificationUri(getContext().getContentResolver(), uri);

			break;
		case ROUTE_CONTENT_ITEM:
			builder = new SelectionBuilder();

			db = BigBangFactory.getInstance(
					getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			// The id is the last segment of the original URI. For ".../17" the builder gets _ID=?
			// with "17", and then the caller's selection is added to the same builder.
			id = uri.getLastPathSegment();
			builder.table(MergeCluster.TABLE_NAME);
			builder.where(MergeCluster._ID + "=?", id);
			builder.where(selection, selectionArgs);
						
			query = builder.query(db, standardizedProjection,
					sortOrder);
			query.setNotificationUri(
					getContext().getContentResolver(), uri);

			break;
		

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return query;
	}

	@Override
	public String getType(Uri uri) {		
		String rType;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT:
			rType = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.clusters";
			break;
		case ROUTE_CONTENT_ITEM:
			rType = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.cluster";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}		
		return rType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri outUri, srcUri;
		SQLiteDatabase db;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT:
		
			db = nativeDbHelper.getWritableDatabase();
			// insertOrThrow throws SQLException instead of returning -1. With a null
			// nullColumnHack, an empty ContentValues produces invalid SQL and fails.
			long id = db.insertOrThrow(MergeCluster.TABLE_NAME, null, values);
			// The result is always based on CONTENT_URI, whatever URI the caller used. For
			// example, row id 42 gives CONTENT_URI/42.
			outUri = MergeCluster.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id)).build();

			srcUri = uri;
			// The incoming URI is notified rather than the new item URI, and false means no sync
			// to the network is requested.
			getContext().getContentResolver().notifyChange(srcUri, null, false);
			break;
		case ROUTE_CONTENT_ITEM:
			throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return outUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		int result = 0;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		String id;
	
		switch (match) {
		case ROUTE_CONTENT:			
		
			result = builder.table(MergeCluster.TABLE_NAME).where(
					selection, selectionArgs).delete(db);
			break;
			
		case ROUTE_CONTENT_ITEM:
			
			id = uri.getLastPathSegment();
			result = builder.table(MergeCluster.TABLE_NAME).where(
					MergeCluster._ID + "=?", id).where(
					selection, selectionArgs).delete(db);
			break;
			
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		// The notification goes out even when zero rows were deleted. This two-argument form also
		// requests a network sync, unlike the false passed by insert and update.
		getContext().getContentResolver().notifyChange(newUri, null);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		int result = 0;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		String id;
		switch (match) {
		case ROUTE_CONTENT:

			result = builder.table(MergeCluster.TABLE_NAME).where(
					selection, selectionArgs).update(db, values);
			break;

		case ROUTE_CONTENT_ITEM:

			id = uri.getLastPathSegment();
			// The count comes from the builder. On the item route it is 0 when no row has that id
			// or the caller's selection excludes it.
			result = builder.table(MergeCluster.TABLE_NAME).where(
					MergeCluster._ID + "=?", id).where(selection,
					selectionArgs).update(db, values);
			break;
		
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		getContext().getContentResolver().notifyChange(newUri, null, false);

		return result;
	}		
	
	public static int getDepth() {
		return depth;
	}

}
