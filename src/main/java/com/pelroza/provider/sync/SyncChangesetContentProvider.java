package com.pelroza.provider.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.sync.SyncChangeset;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.SelectionBuilder;

import java.text.SimpleDateFormat;

/**
 * Serves the SyncChangeset table, with the same routing and metadata defaults as
 * SyncChangeObjectContentProvider.
 */
public class SyncChangesetContentProvider extends
		BaseAbstractContentProvider {

	/**
	 * Static and public, so changing it shifts routing for every instance of this class.
	 */
	public static int depth = 2;

	// This allows matching of URIs
	private UriMatcher sUriMatcher;
	// Reference to the database helper
	NativeDatabaseHelper nativeDbHelper;
	
	public final int ROUTE_CONTENT               = 1;
	public final int ROUTE_CONTENT_ITEM          = 2;

	public SyncChangesetContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);

	}


	/**
	 * Add the identity column back in if it was not included in the 
	 * projection and necessary to get the last item added.
	 * @param projection
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection){
		// A null projection stays null, which selects all columns. Otherwise the ID column aliased
		// as _id is placed first, even if already present. For example, {"x"} becomes {ID AS _id,
		// "x"}, and {} becomes {ID AS _ID}.
		String[] nProjection = null;
		if(projection != null){
			nProjection = new String[projection.length+1];
			if(projection.length > 0){
				nProjection[0] = SyncChangeset.ID + " AS _id"; 
				for(int I = 1; I < nProjection.length; I++){
					nProjection[I] = projection[I-1]; 
				}
			}else{
				nProjection[0] = SyncChangeset.ID + " AS _ID";
			}
		}
		return nProjection;
	}


	@Override
	public boolean onCreate() {

		// Get access to the database helper
		this.nativeDbHelper = BigBangFactory.getInstance(this.getContext()).getNativeDatabaseHelper();
		// Create and initialize URI matcher

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A null path matches the bare authority, while "#" accepts only numeric ids. Other
		// methods rely on the matcher and nativeDbHelper assigned here.
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);

		
		return true;
	}



	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Build a query based on the URI, projection and selection 

		int match                   = 0;
		SelectionBuilder builder    = null;
		SQLiteDatabase db           = null;
		Cursor c                    = null;
		String id                   = null;
		String[] modifiedProjection = null;


		// URI match?
		match = sUriMatcher.match(this.getRoutedUri(uri, this.getDepth()) );

		modifiedProjection = this.standardizeProjectionWithGenericIdentityColumn(projection);
		
		switch(match){  
		case ROUTE_CONTENT:

			// Query all items that are not deleted
			// Use the selection builder
			builder = new SelectionBuilder();

			// Get a readable database
			db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();

			builder.table(SyncChangeset.TABLE_NAME);
			builder.where(selection, selectionArgs);
			// Soft-deleted changesets are always hidden, whatever selection the caller passes.
			builder.where(SyncableAbstractModel.DELETED + " != ? ",String.valueOf(1));

			// Query the database using the selection builder
			c = builder.query(db, modifiedProjection, sortOrder);

			// Set the notification URI
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;

		case ROUTE_CONTENT_ITEM:
			// Query one item by its ID
			// Use the selection builder
			builder = new SelectionBuilder();

			// Get a readable database
			db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();

			// Get the route URI, the last part is the ID
			id = uri.getLastPathSegment();

			builder.table(SyncChangeset.TABLE_NAME);
			// The id comes from the incoming URI's last segment, not the routed URI.
			builder.where(SyncChangeset._ID + "=?", id);
			builder.where(SyncableAbstractModel.DELETED + " != ? ",String.valueOf(1));
			builder.where(selection, selectionArgs);

			// Query the database using the selection builder
			c = builder.query(db, modifiedProjection, sortOrder);

			// Set the notification URI
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return c;
	}

	@Override
	public String getType(Uri uri) {
		// MIME type

		// Route URI
		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		// Variable for MIME type
		String mimeType;

		switch(match){
		case ROUTE_CONTENT:
			// This URI represents many items
			// vnd.android.cursor.dir 
			mimeType = "vnd.android.cursor.dir/vnd.com.lantas.provider.sync.changesets";
			break;

		case ROUTE_CONTENT_ITEM:
			// This URI represents one item
			// vnd.android.cursor.item
			mimeType = "vnd.android.cursor.item/vnd.com.lantas.provider.sync.changeset";
			break;

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return mimeType;
	}

	// SQL INSERT
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert new record using the content values

		// Route URI
		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()) );
		// Uri for the new item
		Uri itemUri = null;
		// Use NativeDatabaseHelper to get the writeable database
		SQLiteDatabase db;
		// Data format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

		// Defaults fill only absent keys, so caller values win. The caller's ContentValues object
		// is modified.
		if(!values.containsKey(SyncableAbstractModel.DIRTY)){
			values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
		}

		if(!values.containsKey(SyncableAbstractModel.LAST_UPDATED)){
			values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
		} 

		if(!values.containsKey(SyncableAbstractModel.REVISION_NUMBER)){
			values.put(SyncableAbstractModel.REVISION_NUMBER, 0);
		}

		if(!values.containsKey(SyncableAbstractModel.SYNC_STATUS)){
		}
		if(!values.containsKey(SyncableAbstractModel.SOURCE_ID)){
			values.put(SyncableAbstractModel.SOURCE_ID, 0);
		} 
		if(!values.containsKey(SyncableAbstractModel.VERSION)){
			values.put(SyncableAbstractModel.VERSION, 1);
		}

		// Default not deleted
		if(!values.containsKey(SyncableAbstractModel.DELETED)){
			// New rows start not deleted, so they stay visible to query and update.
			values.put(SyncableAbstractModel.DELETED, false);
		}

		switch(match){
		case ROUTE_CONTENT:
			// Request to insert the item into its table
			db = nativeDbHelper.getWritableDatabase();
			// Do the insert
			long id = db.insertOrThrow(SyncChangeset.TABLE_NAME, null, values);
			// Create URI for the inserted item
			itemUri = SyncChangeset.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
			// Notify resolver
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;

		case ROUTE_CONTENT_ITEM:
			// Insert is accepted only on the collection URI.
			throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return itemUri;
	}

	// SQL DELETE
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Use the NativeDatabaseHelper to get access to a writable database
		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		// Number of deleted items
		int result = 0;
		// Use a SelectionBuilder to build the selection
		SelectionBuilder builder = new SelectionBuilder();
		// Route URI
		int match = sUriMatcher.match(getRoutedUri(uri,this.getDepth()));
		// Placeholder for id
		String id;

		// Check incoming URI
		switch(match){
		// This deletes physically, with no DELETED filter, so soft-deleted rows are removed too.
		case ROUTE_CONTENT:
			// Delete items, selection will do the job, no need to add where clause

			// Do the delete
			result = builder.table(SyncChangeset.TABLE_NAME)
					.where(selection, selectionArgs)
					.delete(db);
			
			break;

		case ROUTE_CONTENT_ITEM:
			// Delete one item by its id

			// Get the id from the URI
			id = uri.getLastPathSegment();
			// Delete the item
			result = builder.table(SyncChangeset.TABLE_NAME)
					.where(SyncChangeset._ID + "=?", id)
					.where(selection, selectionArgs)
					.delete(db);
			
			break;

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}   

		// Notify resolver
		getContext().getContentResolver().notifyChange(uri, null);

		return result;
	}

	// SQLUPDATE
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
		SelectionBuilder builder = new SelectionBuilder();
		// Match an URI
		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		// Number of updated items
		int result = 0;
		// Id of the updated item
		String id;
		// Data format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

		// On update, REVISION_NUMBER, SOURCE_ID and VERSION are not defaulted, so stored values
		// remain unless given.
		if(!values.containsKey(SyncableAbstractModel.DIRTY)){
			values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
		}

		if(!values.containsKey(SyncableAbstractModel.LAST_UPDATED)){
			values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
		}

		// An update without DELETED writes false. Passing DELETED=1 soft-deletes matched rows, but
		// only rows not already deleted.
		if(!values.containsKey(SyncableAbstractModel.DELETED)){
			values.put(SyncableAbstractModel.DELETED, false);
		}

		switch(match){

		case ROUTE_CONTENT:
			// Update items, selection will do the job, no need to add where clause, 
			// since these are selection and selection args arguments already in the values of the method

			// Do the update
			result = builder.table(SyncChangeset.TABLE_NAME)
					.where(selection, selectionArgs)
					.where(SyncableAbstractModel.DELETED + " != ? ",String.valueOf(1))
					.update(db, values);
			break;

		case ROUTE_CONTENT_ITEM:
			// Update item by its id
			// Get the id from the URI
			id = uri.getLastPathSegment();
			// Update the item
			result = builder.table(SyncChangeset.TABLE_NAME)
					.where(SyncChangeset._ID + "=?", id)
					.where(selection, selectionArgs)
					.where(SyncableAbstractModel.DELETED + " != ? ",String.valueOf(1))
					.update(db, values);
			break;

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// Notify observers without triggering a sync
		getContext().getContentResolver().notifyChange(uri, null, false);

		return result;
	}

	/**
	 * Static, so every instance of this class shares one depth.
	 */
	public static int getDepth() {
		return depth;
	}




}
