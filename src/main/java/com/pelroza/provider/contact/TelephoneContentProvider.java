/*
 * Serves reads and writes of the telephone table through the Android content provider interface.
 * Each operation passes the incoming URI through getRoutedUri with the static depth and matches
 * the result against two routes: the whole table, or one numeric id. It then narrows a
 * SelectionBuilder to the table. onCreate must run first, because it sets the matcher and database
 * helper that the other methods use. Writes notify observers on the caller's URI, which is the
 * same URI that query cursors register on.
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
import com.pelroza.models.contact.Telephone;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class TelephoneContentProvider extends BaseAbstractContentProvider{

	/**
	 * ROUTE_CONTENT for all the telephone records
	 * ROUTE_CONTENT_ITEM for specific telephone record
	 */
	public final int ROUTE_CONTENT = 1;
	public final int ROUTE_CONTENT_ITEM = 2;
	
	/**
	 * Null until onCreate runs, so any URI matching before that fails.
	 */
	private UriMatcher sUriMatcher;
	
	/**
	 * Used by insert, delete and update; query and the projection helper fetch the helper from the
	 * factory on each call instead.
	 */
	NativeDatabaseHelper nativeDbHelper;
	
	/**
	 * TelephoneContentProvider constructor
	 * invoke the inherited class constructor
	 * @param context the context of the content provider
	 * @param readPermission the read permission of the content provider
	 * @param writePermission the write permission of the content provider
	 * @param pathPermissions the path permissions of the content provider
	 */
	public TelephoneContentProvider(Context context, String readPermission, String writePermission,
            PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}
	
	@Override
	public boolean onCreate() {
		// init the native db Helper
		nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
		
		// init the uri matcher
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A null path matches the bare authority, so the routed URI must be reduced to the
		// authority alone to reach the table route.
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		// "#" accepts exactly one all-digit segment; a non-numeric id falls through to NO_MATCH
		// and the unknown-uri exception.
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
		
		return true;
	}
	
	/**
	 * Prepends the telephone id column aliased as _id to the projection;
	 * a null projection is expanded to all columns of the table.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection){

		// Stays null when the table reports no columns, which leaves the caller's query with a
		// null projection.
		String[] nProjection = null;
		
		if(projection != null){
			nProjection = new String[projection.length + 1];
			if(projection.length > 0){
				nProjection[0] = Telephone.ID + " AS _id";
				// Shifts each requested column one slot right behind the alias, e.g.
				// ["number","type"] becomes [ID AS _id, "number", "type"].
				for(int i=1;i<nProjection.length;i++){
					nProjection[i] = projection[i-1];
				}
			}
			else{
				// An empty projection yields a one-element array holding only the id alias,
				// written here as _ID.
				nProjection[0] = Telephone.ID + " AS _ID";	
			}
		}
		else{
			SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
			// LIMIT 0 returns no rows, but the cursor still reports the table's column names, so
			// the schema is read without fetching data.
			Cursor cursor = db.rawQuery("SELECT * FROM " + Telephone.TABLE_NAME + " LIMIT 0", null);
			String[] columnNames = cursor.getColumnNames();
			if(columnNames != null && columnNames.length > 0){
				nProjection = new String[columnNames.length + 1];
				nProjection[0] = Telephone.ID + " AS _id";
				for(int i=1;i<nProjection.length;i++){
					nProjection[i] = columnNames[i-1];
				}
			}
			cursor.close();
		}
		return nProjection;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SelectionBuilder builder = null;
		SQLiteDatabase db = null;
		
		Cursor cursor = null;
		
		// Matching runs before the projection is built, but an unknown URI only throws after that
		// projection work has been done.
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		String[] standardProjection = standardizeProjectionWithGenericIdentityColumn(projection);
		
		switch(match){
		case ROUTE_CONTENT:
			builder = new SelectionBuilder();
			db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
			
			builder.table(Telephone.TABLE_NAME);
			
			builder.where(selection, selectionArgs);
			
			cursor = builder.query(db, standardProjection, sortOrder);
			// Registering on the caller's URI lets the notifyChange calls in insert, delete and
			// update on the same URI refresh this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ROUTE_CONTENT_ITEM:
			builder = new SelectionBuilder();
			db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
			
			// The id comes from the original URI, not the routed one, so it is the final segment
			// as the client sent it.
			String id = uri.getLastPathSegment();
			
			builder.table(Telephone.TABLE_NAME);
			
			// The id clause is added first, and the caller's selection is then given to the same
			// builder.
			builder.where(Telephone._ID + "=?", id);
			
			builder.where(selection, selectionArgs);
			
			cursor = builder.query(db, standardProjection, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		
		String type = null;
		
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		switch(match){
		case ROUTE_CONTENT:
			type = "vnd.android.cursor.dir/vnd.com.lantas.provider.telephones";
			break;
		case ROUTE_CONTENT_ITEM:
			type = "vnd.android.cursor.item/vnd.com.lantas.provider.telephone";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Context context = getContext();
		
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		Uri resultUri = null;
		
		switch(match){
		case ROUTE_CONTENT:
			SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
			
			// insertOrThrow raises SQLException on failure instead of returning -1, so the URI
			// below is only built from a real row id.
			long id = db.insertOrThrow(Telephone.TABLE_NAME, null, values);
			
			// Built on the model's CONTENT_URI rather than on the incoming URI, so the routing
			// prefix of the request is not kept.
			resultUri = Telephone.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
			
			// notify the content changes
			context.getContentResolver().notifyChange(uri, null, false);
			break;
		case ROUTE_CONTENT_ITEM:
			// A row cannot be inserted at an existing id.
			throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		
		}
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		
		SelectionBuilder builder = new SelectionBuilder();
		
		// Every matched route assigns a count and every other route throws, so -1 is never
		// returned.
		int result = -1;
		
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		String id = "";
		
		switch(match){
		case ROUTE_CONTENT:
			/* build the query to delete list of items */
			builder.table(Telephone.TABLE_NAME);
				
			builder.where(selection, selectionArgs);
				
			// This returns the number of rows removed. The change is notified after the switch.
			result = builder.delete(db);
			break;
		case ROUTE_CONTENT_ITEM:
			/* build the query to delete a specific item */
			id = uri.getLastPathSegment();
				
			builder.table(Telephone.TABLE_NAME);
			
			builder.where(Telephone._ID + "=?", id);
			
			builder.where(selection, selectionArgs);
				
			result = builder.delete(db);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// notify the content changes
		getContext().getContentResolver().notifyChange(uri, null, false);
		
		// Observers were notified above even when zero rows matched.
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		
		SelectionBuilder builder = new SelectionBuilder();
		
		int result = -1;
		
		int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		String id = "";
		
		switch(match){
		case ROUTE_CONTENT:
			/* build the query to update list of items */
			builder.table(Telephone.TABLE_NAME);
				
			builder.where(selection, selectionArgs);
				
			// Returns the number of rows the builder changed, which may be zero; observers are
			// still notified below.
			result = builder.update(db, values);
			break;
		case ROUTE_CONTENT_ITEM:
			/* build the query to update a specific item */
			id = uri.getLastPathSegment();
				
			builder.table(Telephone.TABLE_NAME);
			
			builder.where(Telephone._ID + "=?", id);
			
			builder.where(selection, selectionArgs);
				
			result = builder.update(db, values);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// notify the content changes
		getContext().getContentResolver().notifyChange(uri, null, false);
		
		return result;
	}
	
	/**
	 * Static, so setDepth changes URI routing for every instance of this provider at once.
	 */
	public static int depth = 2;

	public static int getDepth() {
		return depth;
	}

	public static void setDepth(int depth) {
		TelephoneContentProvider.depth = depth;
	}
	
}
