/*
 * Exposes rows of the MergeClusterResource table through a ContentProvider that accepts a
 * collection URI and a numeric item URI, after getRoutedUri has reshaped them at the class-wide
 * depth. query looks up the helper through BigBangFactory on every call, while the write methods
 * use the helper field set in onCreate, so onCreate must come first. Each read aliases the table's
 * ID column as _id and watches the caller's URI, and each completed write notifies that same URI.
 * Unlike the other providers in this package, insert builds its result from the incoming URI
 * instead of a fixed content URI.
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
import com.pelroza.models.contact.Contact;
import com.pelroza.models.merge.MergeClusterResource;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class MergeClusterResourceContentProvider extends
		BaseAbstractContentProvider {

	/**
	 * These must remain compile-time constants, because the switch case labels depend on them.
	 */
	public final int	ROUTE_CONTENT = 0x01;
	public final int	ROUTE_CONTENT_ITEM = 0x02;
	/**
	 * This static value applies to all instances, and each routing call reads it through getDepth.
	 */
	public static int	depth = 2;
	/**
	 * The matcher is created per instance in onCreate. Any URI that fits neither registered
	 * pattern yields NO_MATCH and triggers an exception.
	 */
	private UriMatcher	sUriMatcher;
	NativeDatabaseHelper nativeDbHelper;

	public MergeClusterResourceContentProvider(Context context,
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

		// A non-null projection is copied behind the alias. For example, {"p","q"} becomes {ID AS
		// _id, "p", "q"}, and {} becomes {ID AS _id}.
		if (projection != null) {

			standardizedProjection = new String[projection.length + 1];
			if (projection.length > 0) {
				standardizedProjection[0] = (MergeClusterResource.ID 
						+ " AS _id");
				for (int index = 1; index < standardizedProjection.length; index++) {
					standardizedProjection[index] = projection[index - 1];
				}
			} else {
				standardizedProjection[0] = (MergeClusterResource.ID
						+ " AS _id");
			}

		} else {

			SQLiteDatabase db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();
			// LIMIT 0 gives an empty result whose cursor still lists every column, which is how
			// the full column set is found.
			String sqlQuery = "SELECT * FROM "
					+ MergeClusterResource.TABLE_NAME + " LIMIT 0";
			Cursor cursor = db.rawQuery(sqlQuery, null);
			String[] cols = cursor.getColumnNames();
			
			// If no columns are found, this method returns null.
			if (cols != null && cols.length > 0) {
				standardizedProjection = new String[cols.length + 1];
				standardizedProjection[0] = (MergeClusterResource.ID 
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
		// "#" accepts one segment made only of digits, so item routes always carry a numeric id
		// after routing.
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
		// This runs before the switch, so the schema lookup for a null projection happens even
		// when the URI turns out to be unsupported.
		String[] standardizedProjection = this.standardizeProjectionWithGenericIdentityColumn(projection);
		
		switch (match) {
		case ROUTE_CONTENT:
			builder = new SelectionBuilder();
			db = BigBangFactory.getInstance(
					this.getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			builder.table(MergeClusterResource.TABLE_NAME);
			builder.where(selection, selectionArgs);
			query = builder.query(db, standardizedProjection, sortOrder);
			// The unrouted caller URI is registered, which lets notifications from the write
			// methods below reach this cursor.
			query.setNotificationUri(getContext().getContentResolver(), uri);

			break;
		case ROUTE_CONTENT_ITEM:
			builder = new SelectionBuilder();

			db = BigBangFactory.getInstance(
					getContext()).getNativeDatabaseHelper()
					.getReadableDatabase();

			// The id is read from the original URI. For ".../9" the filter becomes _ID=? bound to
			// "9", and then the caller's selection is added.
			id = uri.getLastPathSegment();
			builder.table(MergeClusterResource.TABLE_NAME);
			builder.where(MergeClusterResource._ID + "=?", id);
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
			rType = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.cluster_resources";
			break;
		case ROUTE_CONTENT_ITEM:
			rType = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.cluster_resource";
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
			// With a null nullColumnHack, an empty ContentValues cannot be inserted, and
			// insertOrThrow signals any failure with SQLException.
			long id = db.insertOrThrow(MergeClusterResource.TABLE_NAME, null, values);
			// The new URI extends whatever URI the caller passed. For example, caller URI U and
			// new id 7 give U/7.
			outUri = uri.buildUpon()
					.appendPath(String.valueOf(id)).build();

			srcUri = uri;
			// The incoming URI is notified without requesting a network sync.
			getContext().getContentResolver().notifyChange(srcUri, null, false);
			break;
		
		case ROUTE_CONTENT_ITEM:
			// Only the collection URI accepts inserts, because the row id is generated by SQLite.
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
		
			result = builder.table(MergeClusterResource.TABLE_NAME).where(
					selection, selectionArgs).delete(db);
			break;
			
		case ROUTE_CONTENT_ITEM:
			
			id = uri.getLastPathSegment();
			result = builder.table(MergeClusterResource.TABLE_NAME).where(
					MergeClusterResource._ID + "=?", id).where(
					selection, selectionArgs).delete(db);
			break;
			
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		// This notification is sent whether or not any row was removed, and in this two-argument
		// form a network sync is requested.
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

			result = builder.table(MergeClusterResource.TABLE_NAME).where(
					selection, selectionArgs).update(db, values);
			break;

		case ROUTE_CONTENT_ITEM:

			id = uri.getLastPathSegment();
			// The result is the number of rows the builder updated, and it is 0 when the id or the
			// caller's selection matches nothing.
			result = builder.table(MergeClusterResource.TABLE_NAME).where(
					MergeClusterResource._ID + "=?", id).where(selection,
					selectionArgs).update(db, values);
			break;
		
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		Uri newUri = uri;
		// Cursors registered on this URI by query are told to reload, and no network sync is
		// requested.
		getContext().getContentResolver().notifyChange(newUri, null, false);

		return result;
	}
	
	public static int getDepth() {
		return depth;
	}

}
