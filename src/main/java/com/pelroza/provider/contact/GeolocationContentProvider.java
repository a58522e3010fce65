/*
 * Serves rows of the Geolocation table in the native database through content-provider query,
 * insert, update and delete. Each request URI is reduced with getRoutedUri using the static depth,
 * then matched against a collection route (the authority alone) or an item route (one numeric
 * segment); any other URI throws. onCreate must run before writes, because it creates the matcher
 * and caches the helper used by insert, delete and update, while query obtains its readable
 * database from BigBangFactory each time. Query results always start with a Geolocation.ID column
 * aliased to _id, item routes filter on Geolocation._ID from the last path segment, and writes
 * notify observers of the URI they were given.
 */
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
import com.pelroza.models.contact.Geolocation;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class GeolocationContentProvider extends BaseAbstractContentProvider {

	/**
	 * Assigned in onCreate and used by every write method, so it is null until onCreate has run.
	 */
	NativeDatabaseHelper nativeDbHelper;

	private UriMatcher sUriMatcher;

	public final int ROUTE_CONTENT = 1;
	public final int ROUTE_CONTENT_ITEM = 2;

	/**
	 * <p>
	 * Default content URI route depth
	 * </p>
	 */
	public static int depth = 2;

	public GeolocationContentProvider(Context context,
			String readPermission, String writePermission,
			PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}

	/**
	 * Puts "Geolocation.ID AS _id" first and shifts the caller's columns one place right, so
	 * {"lat","lng"} becomes {alias,"lat","lng"}. A null projection is replaced by all table
	 * columns behind the alias, and an empty one gives the alias alone.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(
			String[] projection) {
		String[] NProjection = null;
		if (projection != null) {
			NProjection = new String[projection.length + 1];
			if (projection.length > 0) {
				NProjection[0] = Geolocation.ID + " AS _id";
				for (int I = 1; I < NProjection.length; I++) {
					NProjection[I] = projection[I - 1];
				}
			} else {
				NProjection[0] = Geolocation.ID + " AS _ID";
			}
		} else {
			// no projection given: read the table's column names from an empty result
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			// A LIMIT 0 query yields no rows but still reports the column names; when there are
			// none, null is returned.
			Cursor cursor = db.rawQuery("SELECT * FROM " + Geolocation.TABLE_NAME
					+ " LIMIT 0", null);
			String[] names = cursor.getColumnNames();
			if (names != null && names.length > 0) {
				NProjection = new String[names.length + 1];
				NProjection[0] = Geolocation.ID + " AS _id";
				for (int I = 1; I < NProjection.length; I++) {
					NProjection[I] = names[I - 1];
				}
			}
			// Closed here because the cursor is needed only for its column names.
			cursor.close();
		}
		return NProjection;
	}

	@Override
	public boolean onCreate() {
		nativeDbHelper = BigBangFactory.getInstance(getContext())
				.getNativeDatabaseHelper();
		// With -1 as the no-match code, unknown URIs fall through to the default case of each
		// switch.
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI("com.pelroza.provider", null,
				ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#",
				ROUTE_CONTENT_ITEM);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;

		// The projection is standardized before the switch, so even an unmatched URI with a null
		// projection queries the table for its columns first.
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);
		switch (match) {
		case ROUTE_CONTENT_ITEM:
			SelectionBuilder builder = new SelectionBuilder();
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			String _ID = uri.getLastPathSegment();
			builder.table(Geolocation.TABLE_NAME);
			// The id from the last path segment is bound as a parameter, and any caller selection
			// is added as a further condition, so a row must satisfy both.
			builder.where(Geolocation._ID + "=?", _ID);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, nProjection, sortOrder);
			// Ties the cursor to the request URI so that notifyChange on that URI tells its
			// observers to reload.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ROUTE_CONTENT:
			SelectionBuilder builder1 = new SelectionBuilder();
			SQLiteDatabase db1 = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			builder1.table(Geolocation.TABLE_NAME);
			builder1.where(selection, selectionArgs);
			cursor = builder1.query(db1, nProjection, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT_ITEM:
			type = "vnd.android.cursor.item/vnd.com.lantas.provider.geo";
			break;
		case ROUTE_CONTENT:
			// The item and collection types differ in their last word, geo versus geos.
			type = "vnd.android.cursor.dir/vnd.com.lantas.provider.geos";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT_ITEM:
			throw new UnsupportedOperationException(
					"Insert not supported on URI: " + uri);
		case ROUTE_CONTENT:
			SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
			// insertOrThrow raises an exception on failure; on success the row id is appended to
			// Geolocation.CONTENT_URI, so id 5 yields CONTENT_URI/5.
			long id = db.insertOrThrow(Geolocation.TABLE_NAME, null, values);
			ret = Geolocation.CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
					.build();
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return ret;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT:
			count = builder.table(Geolocation.TABLE_NAME).where(selection, selectionArgs)
					.delete(db);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table(Geolocation.TABLE_NAME).where(Geolocation._ID + "=?", _ID)
					.where(selection, selectionArgs).delete(db);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Unlike insert and update, this uses the two-argument notifyChange, which requests
		// network sync. It runs even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch (match) {
		case ROUTE_CONTENT:
			count = builder.table(Geolocation.TABLE_NAME).where(selection, selectionArgs)
					.update(db, values);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table(Geolocation.TABLE_NAME).where(Geolocation._ID + "=?", _ID)
					.where(selection, selectionArgs).update(db, values);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}
	
	public static int getDepth() {
		return depth;
	}

	public static void setDepth(int depth) {
		// Static, so it changes the route depth for all instances of this provider.
		GeolocationContentProvider.depth = depth;
	}

}
