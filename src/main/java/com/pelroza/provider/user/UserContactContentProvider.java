/*
 * Serves the user_contact table through query, insert, update, delete and getType. Each call first
 * reduces the incoming URI with getRoutedUri and the depth from getDepth, then matches the result
 * as either the whole table (the authority alone) or one row (the authority plus a numeric id).
 * Reads and writes build their SQL through SelectionBuilder, and queries get an extra "id AS _id"
 * column from standardizeProjectionWithGenericIdentityColumn. Writes notify observers of the
 * caller's original URI, which is also the URI query cursors watch. onCreate must run before any
 * other call, since it sets both the matcher and the database helper.
 */
package com.pelroza.provider.user;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.user.UserContact;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class UserContactContentProvider extends BaseAbstractContentProvider {
	
	/**
	 * Set in onCreate; insert, update and delete use it, while query and the projection helper
	 * fetch the helper from BigBangFactory each time.
	 */
	NativeDatabaseHelper nativeDbHelper;
	private UriMatcher sUriMatcher;
	/**
	 * Static and public, so one value is shared by every instance and can be reassigned from
	 * outside; getDepth hands it to getRoutedUri before each match.
	 */
	public static int depth = 2;
	/**
	 * Match codes returned by sUriMatcher: 1 for the whole table, 2 for a single row.
	 */
	public final int ROUTE_CONTENT = 1;
	public final int ROUTE_CONTENT_ITEM = 2;

    public UserContactContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
        super(context, readPermission, writePermission, pathPermissions);
    }

    @Override
    public boolean onCreate() {
    	nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The null path matches the authority with no segments (the whole table); "#" matches
        // exactly one numeric segment, so a non-numeric id gets NO_MATCH and the callers throw.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
        
        return true;
    }
    
    /**
     * Returns the projection with "id AS _id" added as the last column, so cursor users that look
     * up _id find the id value. For {"name","phone"} the result is {"name","phone","id AS _id"};
     * an empty array yields {"id AS _id"}.
     */
    public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection){
		
		String[] nProjection = null; 
        
		if(projection != null){
			nProjection = new String[projection.length+1];
			if(projection.length > 0){
	        	nProjection[projection.length] = "id AS _id";
	        	for(int idx = 0; idx < projection.length; idx++){
		        	  nProjection[idx] = projection[idx];
	        	}
			} else {
				nProjection[0] = "id AS _id";
			}
        } else {
        	// A null projection means all columns: a LIMIT 0 query reads the column names without
        	// fetching rows, so columns id,name give {"id","name","id AS _id"}. If the table
        	// reports no columns, null is returned.
        	Cursor cursor = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase().rawQuery("SELECT * FROM user_contact LIMIT 0", null);
              
              String[] sProjection = cursor.getColumnNames();  
              
              if(sProjection != null){
                if(sProjection.length > 0){
					nProjection = new String[sProjection.length+1];
		            nProjection[sProjection.length] = "id AS _id";
		            for(int idx = 0; idx < sProjection.length; idx++){
                      nProjection[idx] = sProjection[idx];
		            }
                }
              } 
              cursor.close();
        }
        
		return nProjection;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	SelectionBuilder builder;
    	Cursor c = null;
    	SQLiteDatabase db; 
    	String id;
    	String[] nProjection;
        // The match uses the routed URI, but setNotificationUri below uses the original uri, so
        // cursors are tied to the address the caller used.
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        
        // This runs before the switch, so an unknown URI with a null projection still performs the
        // column query before the exception is thrown.
        nProjection = standardizeProjectionWithGenericIdentityColumn(projection); //For _id column reference to be available.
        
        switch (match) {
            case ROUTE_CONTENT:{
		          builder = new SelectionBuilder();
		          db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
		          
		          c = builder.table("user_contact")
		              .where(selection, selectionArgs)
		              .query(db, nProjection, sortOrder);
		              
                  // Registers the cursor for notifyChange calls on the caller's uri, such as those
                  // made by insert, update and delete here.
                  c.setNotificationUri(getContext().getContentResolver(), uri);
		          break;
            }
            case ROUTE_CONTENT_ITEM:{
		          builder = new SelectionBuilder();
		          db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
		          
			      // The last segment is the numeric id that matched "#"; the id filter and the
			      // caller's selection are both given to the builder, id first.
			      id = uri.getLastPathSegment();
			      
		          c = builder.table("user_contact")
		              .where("id=?", id)
		              .where(selection, selectionArgs)
		              .query(db, nProjection, sortOrder);
		          
                    c.setNotificationUri(getContext().getContentResolver(), uri);
		          break;
    	    }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Dir type for the table route, item type for the single-row route; any other URI throws
        // instead of returning null.
        final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
        switch (match) {
            case ROUTE_CONTENT:
                return "vnd.android.cursor.dir/vnd.com.lantas.provider.user_contacts";
            case ROUTE_CONTENT_ITEM:
            	return "vnd.android.cursor.item/vnd.com.lantas.provider.user_contact";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
	public Uri insert(Uri uri, ContentValues values){
		 
		 Uri returnUri = null;
		 long _id;
		 final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		 
		 switch(match){
			case ROUTE_CONTENT:{	
			    // insertOrThrow raises SQLException on failure instead of returning -1, so the
			    // built URI carries the new row id, e.g. row 42 gives UserContact.CONTENT_URI with
			    // /42 appended.
			    _id = nativeDbHelper.getWritableDatabase().insertOrThrow("user_contact", null, values);
                returnUri = UserContact.CONTENT_URI.buildUpon().appendPath(String.valueOf(_id)).build();
                // Observers of the incoming collection URI are told; false asks for no network
                // sync.
                this.getContext().getContentResolver().notifyChange(uri, null, false);
			    break;
			}
			case ROUTE_CONTENT_ITEM:{
			    // Inserting at a single-row address is refused; callers must insert on the table
			    // URI.
			    throw new UnsupportedOperationException("Insert not supported on URI: " + uri);	
			}
            default:{
			    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
		 }
		 
		return returnUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		
		// The writable database is opened before the URI is checked, so an unknown URI still opens
		// it before throwing.
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		String id;
		int result;
		final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		switch(match){
			case ROUTE_CONTENT:{
			    
			    result = builder.table("user_contact")
                  .where(selection, selectionArgs)
                  .delete(db);
			    
			    break;
			}
			case ROUTE_CONTENT_ITEM:{
			    id = uri.getLastPathSegment();
			    
			    result = builder.table("user_contact")
                  .where("id=?", id)
                  .where(selection, selectionArgs)
                  .delete(db);
			    
			    break;
			}
            default:{
			    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
		}
		
		// Notifies even when zero rows were removed; the two-argument notifyChange also requests a
		// network sync, unlike the false used by insert and update.
		this.getContext().getContentResolver().notifyChange(uri, null); //No Merge required for deletes
		 
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		String id;
		int result;
		final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		
		switch(match){
			case ROUTE_CONTENT:{
			    result = builder.table("user_contact")
                .where(selection, selectionArgs)
                .update(db, values);
			    break;
			}
			case ROUTE_CONTENT_ITEM:{
				
				id = uri.getLastPathSegment();
				
				result = builder.table("user_contact")
                .where("id=?", id)
                .where(selection, selectionArgs)
                .update(db, values);
			    break;
			}
            default:{
			    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
		}
		
		// Observers are told even when no row changed.
		this.getContext().getContentResolver().notifyChange(uri, null, false);
		 
		return result;
	}
	
	/**
	 * Static, so it reports the shared depth field, 2 unless it has been reassigned.
	 */
	public static int getDepth() {
		return depth;
	}
}
