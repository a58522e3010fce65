/*
 * Serves the MergeClusterList table to content resolvers, matching each request against a
 * collection URI and a single-row URI after getRoutedUri rewrites it at the class depth. Reads go
 * through SelectionBuilder with an _id alias added to the projection, and the returned cursor
 * watches the caller's URI. Inserts, updates and deletes write through the helper cached in
 * onCreate and then notify that URI, which reloads those cursors. A request whose routed URI fits
 * neither shape throws UnsupportedOperationException.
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
import com.pelroza.models.merge.MergeClusterList;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class MergeClusterListContentProvider extends BaseAbstractContentProvider {
	/**
	 * These are used as case labels, which Java allows only because they are final with constant
	 * values.
	 */
	public final int	ROUTE_CONTENT = 0x01;
	public final int	ROUTE_CONTENT_ITEM = 0x02;
	/**
	 * This is static, so getRoutedUri receives the same depth for every instance of this provider.
	 */
	public static int	depth = 2;
	private UriMatcher	sUriMatcher;
	/**
	 * The helper is only assigned in onCreate, and insert, delete and update call
	 * getWritableDatabase on it directly.
	 */
	NativeDatabaseHelper nativeDbHelper;

	public MergeClusterListContentProvider(Context context,
			String readPermission, String writePermission,
			PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}
	
	/**
	 * Prepends the ID column aliased as "_id" to the projection.
	 * A null projection is expanded to all the columns of the table.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(
			String[] projection) {
		String[] standardizedProjection = null;

		if (projection != null) {

			standardizedProjection = new String[projection.length + 1];
			// An empty projection still gets the alias, giving a one-element array. A projection
			// {"x"} gives {ID AS _id, "x"}.
			if (projection.length > 0) {
				standardizedProjection[0] = (MergeClusterList.ID 
						+ " AS _id");
				for (int index = 1; index < standardizedProjection.length; index++) {
					standardizedProjection[index] = projection[index - 1];
				}
			} else {
				standardizedProjection[0] = (MergeClusterList.ID
						+ " AS _id");
			}

		} else {

			SQLiteDatabase db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();
			// The query returns zero rows and exists only to read the column list that the cursor
			// reports.
			String sqlQuery = "SELECT * FROM "
					+ MergeClusterList.TABLE_NAME + " LIMIT 0";
			Cursor cursor = db.rawQuery(sqlQuery, null);
			String[] cols = cursor.getColumnNames();
			
			// No columns leaves the result null, and that null reaches the builder as the
			// projection.
			if (cols != null && cols.length > 0) {
				standardizedProjection = new String[cols.length + 1];
				standardizedProjection[0] = (MergeClusterList.ID 
						+ " AS _id");
				for (int index = 1; index < standardizedProjection.length; index++) {
					standardizedProjection[index] = cols[index - 1];
				}
			}

			cursor.close();
		}
		
		return standardizedProjection;
	}	

	@Override
	public boolean onCreate() {
		
		nativeDbHelper = BigBangFactory.getInstance(
				getContext()).getNativeDatabaseHelper();
		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// These patterns are matched against the routed URI, not the raw one. The authority alone
		// selects the table, and one digit-only segment selects a row.
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SelectionBuilder builder;
		SQLiteDatabase db;
		Cursor query = null;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		String id;
		// The projection is resolved before the URI is validated, so a null projection costs a
		// schema read even for an unknown URI.
		String[] standardizedProjection = this.standardizeProjectionWithGenericIdentityColumn(projection);
		
		switch (match) {
		case ROUTE_CONTENT:
			builder = new SelectionBuilder();
			db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			builder.table(MergeClusterList.TABLE_NAME);
			builder.where(selection, selectionArgs);
			query = builder.query(db, standardizedProjection, sortOrder);
			// Observers registered on this URI are notified by the writes below, which all notify
			// the caller's URI.
			query.setNotificationUri(getContext().getContentResolver(), uri);

			break;
		case ROUTE_CONTENT_ITEM:
			builder = new SelectionBuilder();

			db = BigBangFactory.getInstance(
					getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			// The row id is taken from the original URI's last segment and bound as a parameter,
			// and the caller's selection is added after it.
			id = uri.getLastPathSegment();
			builder.table(MergeClusterList.TABLE_NAME);
			builder.where(MergeClusterList._ID + "=?", id);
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
			rType = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.clusterlists";
			break;
		case ROUTE_CONTENT_ITEM:
			rType = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.clusterlist";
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
			// Passing MergeClusterList.ID as the nullColumnHack lets an empty ContentValues insert
			// a row with that column set to NULL, instead of failing with an SQL error. Any other
			// failure throws SQLException.
			long id = db.insertOrThrow(MergeClusterList.TABLE_NAME, 
					MergeClusterList.ID,
					values);
			// The new row's URI is always CONTENT_URI plus the id. For example, id 5 gives
			// CONTENT_URI/5.
			outUri = MergeClusterList.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id)).build();

			srcUri = uri;
			getContext().getContentResolver().notifyChange(srcUri, null, false);
			break;
		
		case ROUTE_CONTENT_ITEM:
			// Rows can only be inserted through the collection URI, because SQLite assigns the id.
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
		
			result = builder.table(MergeClusterList.TABLE_NAME).where(
					selection, selectionArgs).delete(db);
			break;
			
		case ROUTE_CONTENT_ITEM:
			
			id = uri.getLastPathSegment();
			result = builder.table(MergeClusterList.TABLE_NAME).where(
					MergeClusterList._ID + "=?", id).where(
					selection, selectionArgs).delete(db);
			break;
			
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		// The two-argument notifyChange requests a network sync, and it runs even if no rows
		// matched.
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

			result = builder.table(MergeClusterList.TABLE_NAME).where(
					selection, selectionArgs).update(db, values);
			break;

		case ROUTE_CONTENT_ITEM:

			id = uri.getLastPathSegment();
			result = builder.table(MergeClusterList.TABLE_NAME).where(
					MergeClusterList._ID + "=?", id).where(selection,
					selectionArgs).update(db, values);
			break;
		
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		// Here false is passed, so only local observers are told and no sync is requested.
		getContext().getContentResolver().notifyChange(newUri, null, false);

		return result;
	}

	public static int getDepth() {
		return depth;
	}

}
