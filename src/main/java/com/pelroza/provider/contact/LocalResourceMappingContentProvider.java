/*
 * Gives content-provider access to the contact_local_resource_mapping table in the native
 * database. A URI is reduced by getRoutedUri with the static depth, then matched against the
 * authority alone (the whole table) or one numeric segment (a single row); anything else throws.
 * onCreate must be called before any other method, because it creates the matcher every method
 * relies on and caches the helper used by insert, delete and update; query gets its readable
 * database from BigBangFactory on each call. Unlike the sibling providers, the _id alias column is
 * appended after the requested columns rather than placed first, and the class offers no setter
 * for its depth.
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
import com.pelroza.models.contact.LocalResourceMapping;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class LocalResourceMappingContentProvider extends
		BaseAbstractContentProvider {

	/**
	 * Set in onCreate; the write methods use it without a null check, so they depend on onCreate
	 * having run.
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

	public LocalResourceMappingContentProvider(Context context,
			String readPermission, String writePermission,
			PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}

	@Override
	public boolean onCreate() {
		nativeDbHelper = BigBangFactory.getInstance(getContext())
				.getNativeDatabaseHelper();
		// -1 is the value match returns for an unknown URI, which then reaches the default case
		// and throws.
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI("com.pelroza.provider", null,
				ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#",
				ROUTE_CONTENT_ITEM);
		return true;
	}

	/**
	 * Appends "LocalResourceMapping._ID AS _id" after the caller's columns, so {"a","b"} becomes
	 * {"a","b",alias}. When the projection is null, every table column is listed and the alias is
	 * added last; an empty projection yields only the alias.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(
			String[] projection) {
		String[] NProjection = null;
		if (projection != null) {
			NProjection = new String[projection.length + 1];
			if (projection.length > 0) {
				NProjection[(NProjection.length - 1)] = LocalResourceMapping._ID
						+ " AS _id";
				for (int i = 0; i < projection.length; i++) {
					NProjection[i] = projection[i];
				}
			} else {
				NProjection[0] = LocalResourceMapping._ID + " AS _id";
			}
		} else {
			// no projection given: read the table's column names from an empty result
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			// LIMIT 0 returns no rows but exposes the column names. If the table reports none,
			// NProjection stays null and is returned as such.
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM contact_local_resource_mapping LIMIT 0",
							null);
			String[] names = cursor.getColumnNames();
			if (names != null && names.length > 0) {
				NProjection = new String[names.length + 1];
				NProjection[(NProjection.length - 1)] = LocalResourceMapping._ID
						+ " AS _id";
				for (int i = 0; i < names.length; i++) {
					NProjection[i] = names[i];
				}
			}
			cursor.close();
		}
		return NProjection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		// Standardized before the route check, so a null projection triggers the column lookup
		// even for a URI that will then be rejected.
		String[] NProjection = standardizeProjectionWithGenericIdentityColumn(projection);
		switch (match) {
		case ROUTE_CONTENT:
			SelectionBuilder builder = new SelectionBuilder();
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			// The collection route applies only the caller's selection; a null selection leaves
			// the query unfiltered.
			builder.table("contact_local_resource_mapping").where(selection,
					selectionArgs);
			cursor = builder.query(db, NProjection, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ROUTE_CONTENT_ITEM:
			SelectionBuilder builder1 = new SelectionBuilder();
			SQLiteDatabase db1 = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			String _ID = uri.getLastPathSegment();
			builder1.table("contact_local_resource_mapping");
			// The item id from the last path segment is bound as a parameter and joined with the
			// caller's selection, so a row must satisfy both.
			builder1.where(LocalResourceMapping._ID + "=?", _ID);
			builder1.where(selection, selectionArgs);
			cursor = builder1.query(db1, NProjection, sortOrder);
			// The cursor watches the request URI, so it is refreshed when a write notifies that
			// same URI.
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
		case ROUTE_CONTENT:
			type = "vnd.android.cursor.dir/vnd.com.lantas.provider.contact.local_resource_mappings";
			break;
		case ROUTE_CONTENT_ITEM:
			type = "vnd.android.cursor.item/vnd.com.lantas.provider.contact.local_resource_mapping";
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
		case ROUTE_CONTENT:
			SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
			// insertOrThrow raises an exception if the row cannot be inserted. Otherwise the new
			// row id is appended to LocalResourceMapping.CONTENT_URI, so id 3 gives CONTENT_URI/3.
			long id = db.insertOrThrow(
					"contact_local_resource_mapping", null, values);
			ret = LocalResourceMapping.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id)).build();
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		// A single-row URI cannot receive an insert, because the row id comes from the database.
		case ROUTE_CONTENT_ITEM:
			throw new UnsupportedOperationException(
					"Insert not supported on URI: " + uri);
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
			count = builder.table("contact_local_resource_mapping")
					.where(selection, selectionArgs).delete(db);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table("contact_local_resource_mapping")
					.where(LocalResourceMapping._ID + "=?", _ID)
					.where(selection, selectionArgs).delete(db);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// The two-argument notifyChange requests network sync, whereas insert and update pass
		// false. Observers are notified even when count is 0.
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
			count = builder.table("contact_local_resource_mapping")
					.where(selection, selectionArgs).update(db, values);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table("contact_local_resource_mapping")
					.where(LocalResourceMapping._ID + "=?", _ID)
					.where(selection, selectionArgs).update(db, values);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Notifies with sync off, like insert; this runs after the update whether or not any row
		// changed.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}

	/**
	 * Returns the static depth shared by all instances; this class has no setter, so it stays at
	 * its initial 2 unless assigned directly.
	 */
	public static int getDepth() {
		return depth;
	}

}
