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
import com.pelroza.models.sync.SyncHistory;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.SelectionBuilder;

import java.text.SimpleDateFormat;

/**
 * Sync History content provider to manage the locally stored sync history of
 * the local device.
 */
public class SyncHistoryContentProvider extends BaseAbstractContentProvider {

	/**
	 * Assign the depth for this particular provider
	 */
	public static int depth = 2;

	/**
	 * Reference to the native database
	 */
	NativeDatabaseHelper nativeDbHelper;

	/**
	 * URI matcher for this provider
	 */
	private UriMatcher sUriMatcher;

	/**
	 * Id to identify URI matcher for all items
	 */
	public final int ROUTE_CONTENT 			= 1;

	/**
	 * Id to identify URI matcher for an individual item
	 */
	public final int ROUTE_CONTENT_ITEM 	= 2;

	/**
	 * Constructor for this instance, init with base content provider
	 * @param context The caller context
	 * @param readPermission The read permission setting
	 * @param writePermission The write permission setting
	 * @param pathPermissions The permission limited paths to access
	 */
	public SyncHistoryContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
		// The database helper and URI matcher stay null until onCreate runs; the constructor does
		// not call it, so onCreate must run before any query, insert, update, delete or getType.
		super(context, readPermission, writePermission, pathPermissions);
	}

	/**
	 * Helper to standardize the way projections are formatted as they pass in, in case there is a nead
	 * for a generic _ID column to be used to reference the table row in which data is stored. This is
	 * helpful to abrigate any issues that could arise from supporting applications referencing other attributes
	 * generically and collisions arising from that.
	 * @param projection The projection being evaluated to have a generic _ID column prepended.
	 */
	public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {

		String[] nProjection = null;

		// A null projection stays null so the query returns every column. Otherwise the _id alias
		// goes first: {"a", "b"} becomes {SyncHistory.ID + " AS _id", "a", "b"}, and an empty
		// array yields just the alias.
		if (projection != null) {

			nProjection = new String[projection.length + 1];

			if (projection.length > 0) {

				nProjection[0] = SyncHistory.ID + " AS _id";

				for (int i = 1; i < nProjection.length; i++) {
					nProjection[i] = projection[i - 1];
				}

			} else {
				nProjection[0] = SyncHistory.ID + " AS _id";
			}
		}

		return nProjection;
	}

	@Override
	public boolean onCreate() {

		nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add URI matches for routing
		sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
		// A null path matches the bare routed URI and "#" matches one numeric segment; anything
		// else, such as a non-numeric id, ends in UnsupportedOperationException.
		sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));

		// Enforce generic identity rules for ContentProvider framework
		projection = standardizeProjectionWithGenericIdentityColumn(projection);

		switch(match) {

			case ROUTE_CONTENT: {

				SelectionBuilder builder = new SelectionBuilder();
				SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();

				String table = SyncHistory.TABLE_NAME;
				builder.table(table);

				builder.where(selection, selectionArgs);

				cursor = builder.query(db, projection, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}

			case ROUTE_CONTENT_ITEM: {

				SelectionBuilder builder = new SelectionBuilder();
				SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();

				// The id is read from the last segment of the full incoming URI, not from the
				// routed one used for matching.
				String itemId = uri.getLastPathSegment();
				String table = SyncHistory.TABLE_NAME;

				builder.table(table);
				builder.where(SyncHistory._ID + "=?", itemId);
				builder.where(selection, selectionArgs);

				cursor = builder.query(db, projection, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {

		String contentType = null;

		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		switch(match) {

			case ROUTE_CONTENT: {

				contentType = "vnd.android.cursor.dir/vnd.com.lantas.provider.sync.histories";
				break;
			}

			case ROUTE_CONTENT_ITEM: {

				contentType = "vnd.android.cursor.item/vnd.com.lantas.provider.sync.history";
				break;
			}

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}


		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri inserted = null;

		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		
		// Defaults are filled only for missing keys, so caller values win; the caller's
		// ContentValues is changed in place, even when the URI is then rejected.
		if ( !values.containsKey(SyncableAbstractModel.DIRTY ) ) {
			values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
		}

		if ( !values.containsKey(SyncableAbstractModel.LAST_UPDATED) ) {
			try {
				values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString() );
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if ( !values.containsKey(SyncableAbstractModel.REVISION_NUMBER) ) {
			values.put(SyncableAbstractModel.REVISION_NUMBER, 0);
		}

		if ( !values.containsKey(SyncableAbstractModel.SYNC_STATUS) ) {

		}

		if ( !values.containsKey(SyncableAbstractModel.SOURCE_ID) ) {
			values.put(SyncableAbstractModel.SOURCE_ID, 0);
		}

		if ( !values.containsKey(SyncableAbstractModel.VERSION) ) {
			values.put(SyncableAbstractModel.VERSION, 1);
		}

		if ( !values.containsKey(SyncableAbstractModel.DELETED) ) {
			values.put(SyncableAbstractModel.DELETED, false);
		}

		switch(match) {

			case ROUTE_CONTENT: {

				SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
				// insertOrThrow raises SQLException on failure rather than returning -1, so a
				// failed row never yields a URI.
				long id = db.insertOrThrow(SyncHistory.TABLE_NAME, null, values);
				// The returned URI is built from SyncHistory.CONTENT_URI plus the new row id, e.g.
				// id 7 appends "/7", whatever URI the caller used.
				inserted = SyncHistory.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();

				// Update the content resolver of last known condition
				getContext().getContentResolver().notifyChange(uri, null, false);
				break;
			}

			case ROUTE_CONTENT_ITEM: {

				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		return inserted;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();

		SelectionBuilder builder = new SelectionBuilder();

		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		int result = 0;

		switch(match) {

			case ROUTE_CONTENT: {

				String table = SyncHistory.TABLE_NAME;

				result = builder.table(table)
						.where(selection, selectionArgs)
						.delete(db);
				break;
			}

			case ROUTE_CONTENT_ITEM: {

				String id = uri.getLastPathSegment();
				String table = SyncHistory.TABLE_NAME;

				result = builder.table(table)
						.where(SyncHistory._ID + "=?", id)
						.where(selection, selectionArgs)
						.delete(db);
				break;
			}

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		// Notifies even when no row was deleted; this two-argument overload also requests a
		// network sync, unlike insert and update which pass false.
		getContext().getContentResolver().notifyChange(uri, null);

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		SQLiteDatabase db = nativeDbHelper.getWritableDatabase();

		SelectionBuilder builder = new SelectionBuilder();

		int match = sUriMatcher.match(getRoutedUri(uri, this.getDepth()));
		int result = 0;
		
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

		// Only DIRTY, LAST_UPDATED and DELETED get defaults here; revision, source id and version
		// are left as the caller sent them.
		if ( !values.containsKey(SyncableAbstractModel.DIRTY) ) {
			values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
		}

		if ( !values.containsKey(SyncableAbstractModel.LAST_UPDATED) ) {
			// Unlike insert, a failure here is not caught and aborts the update before any row is
			// written.
			values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString() );
		}

		if ( !values.containsKey(SyncableAbstractModel.DELETED) ) {
			values.put(SyncableAbstractModel.DELETED, false);
		}

		switch(match) {

			case ROUTE_CONTENT: {

				String table = SyncHistory.TABLE_NAME;

				// Rows whose DELETED is 1 are excluded, so a soft-deleted row is never updated and
				// cannot be restored through this method.
				result = builder.table(table)
						.where(selection, selectionArgs) 
						.where(SyncableAbstractModel.DELETED + " != ? ", String.valueOf(1))
						.update(db, values);
				break;
			}

			case ROUTE_CONTENT_ITEM: {

				String id = uri.getLastPathSegment();
				String table = SyncHistory.TABLE_NAME;

				result = builder.table(table)
						.where(SyncHistory._ID + "=?", id)
						.where(selection, selectionArgs)
						.where(SyncableAbstractModel.DELETED + " != ? ", String.valueOf(1))
						.update(db, values);
				break;
			}

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		// Update the content resolver of last known condition
		getContext().getContentResolver().notifyChange(uri, null, false);

		return result;
	}

	/**
	 * Returns the depth at which this provider is routed
	 */
	public static int getDepth() {
		// Static, so every instance shares the value; assigning depth changes routing for all of
		// them.
		return depth;
	}
}
