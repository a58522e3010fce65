/*
 * Exposes the FTSContact table of the native database through content-provider calls. Each URI is
 * first passed through getRoutedUri with the class-wide depth, and the result is matched against
 * two routes: the bare authority (a collection) or one numeric segment (a single row). onCreate
 * must run first, because it builds the matcher and caches the helper that insert, delete and
 * update use; query instead fetches a readable database from BigBangFactory on each call. Query
 * projections gain a leading "uid AS _id" column, item routes filter on uid taken from the last
 * path segment, and each write notifies observers of the request URI.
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
import com.pelroza.models.contact.FtsContact;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class FtsContentProvider extends BaseAbstractContentProvider {

	/**
	 * Set only in onCreate; insert, delete and update dereference it, so they need onCreate to
	 * have run.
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

	public FtsContentProvider(Context context,
			String readPermission, String writePermission,
			PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}

	/**
	 * Prepends "uid AS _id", so {"name","phone"} becomes {"uid AS _id","name","phone"}. A null
	 * projection expands to every FTSContact column plus the alias; an empty one yields only the
	 * alias.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(
			String[] projection) {
		String[] NProjection = null;
		if (projection != null) {
			NProjection = new String[projection.length + 1];
			if (projection.length > 0) {
				NProjection[0] = "uid AS _id";
				for (int I = 1; I < NProjection.length; I++) {
					NProjection[I] = projection[I - 1];
				}
			} else {
				NProjection[0] = "uid AS _ID";
			}
		} else {
			// no projection given: read the table's column names from an empty result
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			// LIMIT 0 returns no rows but still reports the column names; if none are reported,
			// the method returns null.
			Cursor cursor = db.rawQuery("SELECT * FROM FTSContact LIMIT 0", null);
			String[] names = cursor.getColumnNames();
			if (names != null && names.length > 0) {
				NProjection = new String[names.length + 1];
				NProjection[0] = "uid AS _id";
				for (int I = 1; I < NProjection.length; I++) {
					NProjection[I] = names[I - 1];
				}
			}
			cursor.close();
		}
		return NProjection;
	}

	@Override
	public boolean onCreate() {
		nativeDbHelper = BigBangFactory.getInstance(getContext())
				.getNativeDatabaseHelper();
		// -1 is UriMatcher.NO_MATCH, so any URI that fits neither route reaches the default branch
		// and throws UnsupportedOperationException.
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

		// The projection is built before the route is checked, so an unknown URI with a null
		// projection still runs the column lookup before throwing.
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);
		switch (match) {
		case ROUTE_CONTENT_ITEM:
			SelectionBuilder builder = new SelectionBuilder();
			SQLiteDatabase db = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			String _ID = uri.getLastPathSegment();
			builder.table("FTSContact");
			// The id arrives as text; the CAST makes SQLite compare it as an integer with uid, so
			// ".../7" matches uid 7. The caller's selection is then added as a further condition.
			builder.where("uid=CAST(? AS INTEGER)", _ID);
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, nProjection, sortOrder);
			// Registers the request URI so that later notifyChange calls on it prompt this
			// cursor's observers to reload.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ROUTE_CONTENT:
			SelectionBuilder builder1 = new SelectionBuilder();
			SQLiteDatabase db1 = BigBangFactory.getInstance(getContext())
					.getNativeDatabaseHelper().getReadableDatabase();
			builder1.table("FTSContact");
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
			type = "vnd.android.cursor.item/vnd.com.lantas.provider.ftscontacts";
			break;
		case ROUTE_CONTENT:
			type = "vnd.android.cursor.dir/vnd.com.lantas.provider.ftscontacts";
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
			// insertOrThrow throws on failure rather than returning -1. The new row id is appended
			// to FtsContact.CONTENT_URI, so id 42 gives CONTENT_URI/42.
			long id = db.insertOrThrow("FTSContact", null, values);
			ret = FtsContact.CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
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
			count = builder.table("FTSContact").where(selection, selectionArgs)
					.delete(db);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table("FTSContact").where("uid=CAST(? AS INTEGER)", _ID)
					.where(selection, selectionArgs).delete(db);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// The two-argument notifyChange asks for network sync, unlike insert and update, which
		// pass false. Observers are told even when count is 0.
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
			count = builder.table("FTSContact").where(selection, selectionArgs)
					.update(db, values);
			break;
		case ROUTE_CONTENT_ITEM:
			String _ID = uri.getLastPathSegment();
			count = builder.table("FTSContact").where("uid=CAST(? AS INTEGER)", _ID)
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

	/**
	 * depth is static, so changing it alters routing for every instance of this provider.
	 */
	public static void setDepth(int depth) {
		FtsContentProvider.depth = depth;
	}

}
