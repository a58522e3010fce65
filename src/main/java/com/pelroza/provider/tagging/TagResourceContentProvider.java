/*
 * Serves the tag-resource table through content-provider calls. Each of query, getType, insert,
 * delete and update first reduces the incoming URI with getRoutedUri at the class-wide depth. It
 * then matches the result against two routes: the whole table, or one row addressed by a numeric
 * id. Reads and writes go through SelectionBuilder against the database helper from
 * BigBangFactory, and every completed write notifies observers of the caller's URI. onCreate must
 * run before any other call, because it sets the matcher and helper that the other methods
 * dereference.
 */
package com.pelroza.provider.tagging;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class TagResourceContentProvider extends BaseAbstractContentProvider {
	private UriMatcher sUriMatcher;
	NativeDatabaseHelper nativeDbHelper;
	/**
	 * Static, so setDepth changes the routing depth for every instance of this class at once; the
	 * value is 2 until setDepth is called.
	 */
	public static  int depth = 2;
	public final int ROUTE_CONTENT =1;
	public final int ROUTE_CONTENT_ITEM =2;
	
	public TagResourceContentProvider(
			Context context, 
			String readPermission,
			String writePermission,
			PathPermission[] pathPermissions) {
		super(context,
				readPermission,
				writePermission,
				pathPermissions);
		
	}


	/*
	 * Prepends the generic "_id" column to the projection; a null projection
	 * expands to all columns of the table.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
		// Stays null when the projection is null and the table reports no columns, and the caller
		// then receives null. Example: ["name","uri"] becomes ["id AS _id","name","uri"], which
		// moves each caller column one index to the right.
		String[] nProjection = null;
		if (projection != null) {
			nProjection = new String[projection.length+1];
			if (projection.length > 0) {
				nProjection[0] = "id AS _id";

				for (int I =1; I < nProjection.length; I++) {
					nProjection[I] = projection[I-1];
				}
			}
			else {
				// An empty projection yields a one-element array holding only the id alias.
				nProjection[0] = "id AS _id";	
			}
			
		}
		else {
			SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
			// LIMIT 0 returns no rows but still exposes the column names, so the schema is read
			// without fetching data; the cursor is closed once the names are copied.
			Cursor cursor = db.rawQuery("SELECT * FROM " + TagResource.TABLE_NAME  + " LIMIT 0", null);
			String[] columnNames = cursor.getColumnNames();
			if(columnNames !=null && columnNames.length > 0){
				nProjection = new String[columnNames.length+1];
				nProjection[0] = "id AS _id";	

				for (int I =1; I < nProjection.length; I++) {
					nProjection[I] = columnNames[I-1];
				}
			}
			cursor.close();
		}
		return nProjection;
	}

	
	
	
	
	@Override
	public boolean onCreate() {
		// Cached for insert, delete and update; query fetches its own readable database from the
		// factory instead.
		nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
	
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A null path matches a routed URI with no path segments, which is the whole table; "#"
		// matches one numeric segment, so a non-numeric id such as "abc" gives NO_MATCH and the
		// call throws.
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
		return true;
	}
	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The matcher sees the routed URI, but the item id and the notification URI below come
		// from the original uri. The projection is standardized before the match is checked, so a
		// null projection triggers a schema read even for a URI that then throws.
		final int match = sUriMatcher.match(getRoutedUri(uri,getDepth())); //we set depth level
			String[] nProjection = standardizeProjectionWithGenericIdentityColumn(projection);
			Cursor cursor = null;
			switch (match) {
			case ROUTE_CONTENT:
				{
					final SelectionBuilder builder = new SelectionBuilder();
					SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
					builder.table(TagResource.TABLE_NAME);
					builder.where(selection, selectionArgs);									
					cursor = builder.query(db, nProjection, sortOrder);
					// Registering the caller's own URI lets a later notifyChange on that URI
					// refresh this cursor.
					cursor.setNotificationUri(getContext()
							.getContentResolver(), uri);
				}
				break;
			case ROUTE_CONTENT_ITEM:
				final SelectionBuilder builder = new SelectionBuilder();
				SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
				// For a URI ending in /7 this yields "7"; the id condition is added first, then
				// any caller selection.
				String id = uri.getLastPathSegment();
				builder.table(TagResource.TABLE_NAME);
				builder.where("id=?", id);
				builder.where(selection, selectionArgs);
				cursor = builder.query(db, nProjection, sortOrder);
				cursor.setNotificationUri(getContext()
						.getContentResolver(), uri);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}

			return cursor;
	}

	
	@Override
	public String getType(Uri uri) {
		// Unmatched URIs throw here instead of returning null.
		final int match = sUriMatcher.match(getRoutedUri(uri,getDepth())); //we set depth level
		switch (match) {
		case ROUTE_CONTENT:
			return "vnd.android.cursor.dir/vnd.com.lantas.provider.tagging.resources";
		case ROUTE_CONTENT_ITEM:
			return "vnd.android.cursor.item/vnd.com.lantas.provider.tagging.resource";
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = sUriMatcher.match(getRoutedUri(uri,getDepth())); //we set depth level
		switch (match) {
		case ROUTE_CONTENT: {
			final SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
			 // insertOrThrow raises SQLException instead of returning -1, so a failed insert never
			 // reaches the notification. Example: row id 42 produces CONTENT_URI with the segment
			 // "42" appended.
			 long id = db.insertOrThrow(TagResource.TABLE_NAME, null, values);
			 Uri returnUri =  TagResource.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();				
			 // Observers of the caller's URI are notified with sync-to-network off.
			 getContext().getContentResolver().notifyChange(uri, null, false);
			 return returnUri;
		}
		// Rows can only be added through the table route; an insert aimed at an addressed row is
		// refused.
		case ROUTE_CONTENT_ITEM: {
			// Insert on a single item is not allowed
			throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
		}
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The writable database is opened before the match, so an unknown URI still opens it
		// before throwing.
		final SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		int returnValue = 0;
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(getRoutedUri(uri,getDepth())); //we set depth level
		String id = null;
		switch (match) {
		case ROUTE_CONTENT:
			returnValue = builder
							.table(TagResource.TABLE_NAME)
							.where(selection, selectionArgs)
							.delete(db);
			break;
		case ROUTE_CONTENT_ITEM:
			// Delete a single record
			id = uri.getLastPathSegment();
			returnValue = builder
							.table(TagResource.TABLE_NAME)
							.where("id=?", id)
							.where(selection, selectionArgs)
							.delete(db);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Sent even when no rows were deleted; this two-argument form leaves sync-to-network at
		// its default of on, unlike the calls in insert and update.
		getContext().getContentResolver().notifyChange(uri, null);
		return returnValue;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		int returnValue = 0;
		final SelectionBuilder builder = new SelectionBuilder();
		// Uses the same two routes as delete; the result is the row count that SelectionBuilder
		// reports for the update.
		final int match = sUriMatcher.match(getRoutedUri(uri,getDepth())); //we set depth level
		String id = null;
		switch (match) {
		case ROUTE_CONTENT:
			returnValue = builder
						.table(TagResource.TABLE_NAME)
						.where(selection, selectionArgs)
						.update(db, values);
			break;
		case ROUTE_CONTENT_ITEM:
			// Update a single record
			id = uri.getLastPathSegment();
			returnValue = builder
							.table(TagResource.TABLE_NAME)
							.where("id=?", id)
							.where(selection, selectionArgs)
							.update(db, values);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Sent even when the update changed no rows.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return returnValue;
	}




	public static int getDepth() {
		return depth;
	}




	/**
	 * Writes the shared static field, so it also affects instances that already exist.
	 */
	public static void setDepth(int depth) {
		TagResourceContentProvider.depth = depth;
	}


}
