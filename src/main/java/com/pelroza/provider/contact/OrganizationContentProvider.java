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
import com.pelroza.models.contact.Organization;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

/**
 * Serves the organization table through two routes: the whole collection, and one row picked by a
 * numeric id segment. Every method matches on getRoutedUri(uri, getDepth()) rather than on the
 * incoming URI.
 */
public class OrganizationContentProvider extends BaseAbstractContentProvider {
	NativeDatabaseHelper nativeDbHelper; 
	
	// Routing options
	public final int ROUTE_CONTENT = 1;
	/**
	 * Both route values are final ints with literal initializers, which makes them constant
	 * variables. The switch statements need that to use them as case labels.
	 */
	public final int ROUTE_CONTENT_ITEM = 2;	
	// Depth
	public static int depth = 2;
	
    private UriMatcher sUriMatcher;
    
    public OrganizationContentProvider(Context context, String readPermission, String writePermission,
            PathPermission[] pathPermissions) {
        super(context, readPermission, writePermission, pathPermissions);
    }
    
	/**
	 * Returns the projection with Organization.ID aliased as _id placed first. For example,
	 * {"name","type"} becomes {ID+" AS _id","name","type"}.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(String[] orig_projection) {
		String[] projection = null;
		
		if(orig_projection != null) {			
			projection = new String[orig_projection.length + 1];
			
			if(orig_projection.length > 0) {
				projection[0] = Organization.ID+" AS _id";
				
				for(int I = 1; I < projection.length; I++) {
					projection[I] = orig_projection[I - 1];
				}		
			}else{
				// An empty projection yields a one-entry array holding only the id alias.
				projection[0] = Organization.ID+" AS _ID";
			}

		}else{
			// With no projection, every table column is listed explicitly so the _id alias can be
			// added. The table is read again on each such call.
			SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
			// LIMIT 0 returns no rows but still exposes the column names.
			String select = "SELECT * FROM " + Organization.TABLE_NAME + " LIMIT 0";
	        Cursor c = db.rawQuery(select, null);
	        String[] cols = c.getColumnNames();	// Get the database column names
	        
	        // We have to insert one more column for the generic 
	        // identity column _id that is required by Cursor Adapters
			if((cols != null) && (cols.length > 0)) {
				// An empty column list leaves the result null.
				projection = new String[cols.length + 1];
				
				projection[0] = Organization.ID+" AS _id";
				
				for(int I = 1; I < projection.length; I++) {
					projection[I] = cols[I - 1];
				}
			}
			
			// CLose the cursor
			c.close();
		}
		
		return projection;
	}

    @Override
    public boolean onCreate() {
		// Use the NativeDatabaseHelper shared through the BigBangFactory
		nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
    	
        // Routing mechanisms
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path matches the bare authority (ROUTE_CONTENT). "#" matches exactly one
        // all-digit segment (ROUTE_CONTENT_ITEM). Anything else gets NO_MATCH, and the methods
        // throw.
        sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
        sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);        
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));		
		// The projection is rewritten before the route is checked. An unmatched URI with a null
		// projection therefore still reads the column list before failing.
		projection = standardizeProjectionWithGenericIdentityColumn(projection);	// Reset the projection for use in the query
		Cursor c = null;
		
		// Query execution vars
		SelectionBuilder builder;
		SQLiteDatabase db;
		
		// Determine the type of uri query
		switch(uri_route) {
			// Query everything in table
	        case ROUTE_CONTENT:
	        	builder = new SelectionBuilder();
				db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
				builder.table(Organization.TABLE_NAME);

				// Apply the selection criteria
				builder.where(selection, selectionArgs);
				
		        // Result query
		        c = builder.query(db, projection, sortOrder);
				
		        // THIS IS VERY VERY IMPORTANT INORDER FOR CURSOR LOADER TO AUTO UPDATE
		        c.setNotificationUri(getContext().getContentResolver(), uri);
			break;	
				
			// Item query via single table id
			case ROUTE_CONTENT_ITEM:
				builder = new SelectionBuilder();
				db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
				// Get the item id from the last path segment
				String table_id_object = uri.getLastPathSegment();
				
				builder.table(Organization.TABLE_NAME);
		        // The id comes from the last segment of the incoming uri. The caller's selection
		        // is applied after it.
		        builder.where(Organization._ID+"=?", table_id_object);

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
		
		return c;
    }

    @Override
    public String getType(Uri uri) {
		int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));	
		switch(uri_route) {			
	        case ROUTE_CONTENT:
	        	return "vnd.android.cursor.dir/vnd.com.lantas.provider.organizations";					
	        case ROUTE_CONTENT_ITEM:
	        	return "vnd.android.cursor.item/vnd.com.lantas.provider.organization";			
	        default:
	            throw new UnsupportedOperationException("Unknown uri: " + uri);			
		}
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
		int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));		
		switch(uri_route) {	
			// Insert something into the database			
	        case ROUTE_CONTENT:
				SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
				// insertOrThrow raises SQLException on failure instead of returning -1, so the
				// returned URI always carries a real row id.
				long id = db.insertOrThrow(Organization.TABLE_NAME, null, values);
				// The result is built from Organization.CONTENT_URI, not from the request uri.
				Uri singleUri = Organization.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
				getContext().getContentResolver().notifyChange(uri, null, false);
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
     * The writable database is opened before the route check. Observers are notified even when no
     * row was removed. The two-argument notifyChange requests a network sync, which insert and
     * update do not.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();	
		SelectionBuilder builder = new SelectionBuilder();
		int result = 0;
		
		//	Check the uri route to determine what type of query to perform
		int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch(uri_route) {
			// Delete everything from the table
			case ROUTE_CONTENT:
				result = builder.table(Organization.TABLE_NAME)
								.where(selection, selectionArgs)
								.delete(db);
			break;
			
			// Delete a single item from the table
			case ROUTE_CONTENT_ITEM:
				String table_id_object = uri.getLastPathSegment();		        
				// Do the delete
				result = builder.table(Organization.TABLE_NAME)
				.where(Organization._ID+"=?", table_id_object)
				.where(selection, selectionArgs)
				.delete(db);
			break;
				
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// Notify the acontent resolver that the URI provided has changed
    	getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Routes the same way as delete. The notification passes syncToNetwork false and fires even
     * when zero rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();	// Get the database
		SelectionBuilder builder = new SelectionBuilder();	// Get the selection builder
		int result = 0;
		
		//	Check the uri route to determine what type of query to perform
		int uri_route = sUriMatcher.match(getRoutedUri(uri, getDepth()));
		switch(uri_route) {
		// Update everything from the table
			case ROUTE_CONTENT:
				result = builder.table(Organization.TABLE_NAME)
							.where(selection, selectionArgs)
							.update(db, values);	
			break;
			
			// Update a single item from the table
			case ROUTE_CONTENT_ITEM:
				String table_id_object = uri.getLastPathSegment();
				result = builder.table(Organization.TABLE_NAME)
				.where(Organization._ID+"=?", table_id_object)
				.where(selection, selectionArgs)
				.update(db, values);	
			break;
				
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// Notify the content resolver that the URI provided has changed
    	getContext().getContentResolver().notifyChange(uri, null, false);		
        return result;
    }

	public static int getDepth() {
		return depth;
	}

	/**
	 * depth is static, so this changes routing for every instance of this provider at once.
	 */
	public static void setDepth(int ndepth) {
		depth = ndepth;
	}
}
