/*
 * Content provider for address rows in the native SQLite database, reached with URIs whose first
 * two path segments are removed before matching by default. Each call trims the URI with the
 * shared static depth and matches what remains against a whole-table route and a numeric-id route.
 * Reads, updates and deletes build their SQL with SelectionBuilder. Reads and updates skip rows
 * whose deleted flag is 1, while delete removes rows outright. Insert and update fill in missing
 * sync metadata before writing, and each successful write notifies observers of the caller's URI.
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
import com.pelroza.models.SyncableAbstractModel;
import com.pelroza.models.contact.Address;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.SelectionBuilder;

import java.text.SimpleDateFormat;

public class AddressContentProvider extends BaseAbstractContentProvider {
  
  /**
   * Static, so one trim depth applies to every instance. A value of 2 drops a two-segment prefix
   * such as contact/address, leaving either an empty path or an id.
   */
  public static int depth = 2;
  
  /**
   * Match codes: 1 for the whole table, 2 for a single row by numeric id.
   */
  public final int ROUTE_CONTENT = 1;
  public final int ROUTE_CONTENT_ITEM = 2;
  
  /**
   * Built in onCreate, which attachInfo runs from the constructor; every operation matches the
   * trimmed URI against it.
   */
  private UriMatcher sUriMatcher;
  
  NativeDatabaseHelper nativeDbHelper;
  
  public AddressContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
    super(context, readPermission, writePermission, pathPermissions);
  }
  
  /**
   * Prepends an "_id" alias of the address id to the given projection; when the projection is null,
   * all columns of the address table are used.
   */
  public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
    String standardProjection[] = null;
    if (projection != null) {
      standardProjection = new String[projection.length + 1];
      // Example: {street, city} becomes {Address.ID AS _id, street, city}. An empty array yields
      // only the alias, spelled _ID in that case.
      if (projection.length > 0) {
        standardProjection[0] = Address.ID + " AS _id";
        for (int i = 1; i < standardProjection.length; i++) {
          standardProjection[i] = projection[i - 1];
        }
      } else {
        standardProjection[0] = Address.ID + " AS _ID";
      }
    } else {
      // With no projection, a zero-row query reads the table's column list so that the alias can
      // still go first; the cursor is closed afterwards.
      SQLiteDatabase dbConn = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
      Cursor cursor = dbConn.rawQuery("SELECT * FROM " + Address.TABLE_NAME + " LIMIT 0", null);
      String[] cList = cursor.getColumnNames();
      if (cList != null && cList.length > 0) {
        standardProjection = new String[cList.length + 1];
        standardProjection[0] = Address.ID + " AS _id";
        for (int i = 1; i < standardProjection.length; i++) {
          standardProjection[i] = cList[i - 1];
        }
      }
      cursor.close();
    }
    return standardProjection;
  }
  
  @Override
  public boolean onCreate() {
    nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI(AUTHORITY, null, ROUTE_CONTENT);
    sUriMatcher.addURI(AUTHORITY, "#", ROUTE_CONTENT_ITEM);
    return true;
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final SelectionBuilder builder = new SelectionBuilder();
    SQLiteDatabase db;
    // Matching uses the trimmed URI, but the row id and the notification URI come from the
    // caller's full URI.
    final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
    Cursor returnableCursor;
    String standardProjection[] = standardizeProjectionWithGenericIdentityColumn(projection);
    
    switch (match) {
      case ROUTE_CONTENT:
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
        
        builder.table(Address.TABLE_NAME);
        builder.where(selection, selectionArgs);
        // exclude rows marked as deleted
        builder.where(Address.DELETED + " !=? ", String.valueOf(1));
        returnableCursor = builder.query(db, standardProjection, sortOrder);
        // Registering the caller's URI lets the cursor refresh when insert, update or delete
        // notify a matching URI.
        returnableCursor.setNotificationUri(getContext().getContentResolver(), uri);
        break;
      case ROUTE_CONTENT_ITEM:
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper().getReadableDatabase();
        // Example: .../contact/address/5 gives id 5; this route matches only when the trimmed
        // remainder is a single number.
        String addressId = uri.getLastPathSegment();
        builder.table(Address.TABLE_NAME);
        builder.where(Address._ID + "=?", addressId);
        // exclude rows marked as deleted
        builder.where(Address.DELETED + " !=? ", String.valueOf(1));
        builder.where(selection, selectionArgs);
        returnableCursor = builder.query(db, standardProjection, sortOrder);
        returnableCursor.setNotificationUri(getContext().getContentResolver(), uri);
        break;
      default:
        // Any remainder other than an empty path or one numeric segment ends up here, for example
        // .../contact/address/abc.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return returnableCursor;
    
  }
  
  @Override
  public String getType(Uri uri) {
    final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
    final String mimeType;
    
    switch (match) {
      case ROUTE_CONTENT:
        mimeType = "vnd.android.cursor.dir/vnd.com.lantas.provider.addresses";
        break;
      case ROUTE_CONTENT_ITEM:
        mimeType = "vnd.android.cursor.item/vnd.com.lantas.provider.address";
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return mimeType;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri returnableUri = null;
    final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
    
    // set defaults for sync metadata the caller did not specify
    
    if (!values.containsKey(SyncableAbstractModel.DIRTY)) values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
    if (!values.containsKey(SyncableAbstractModel.LAST_UPDATED)) values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
    // These defaults are written into the caller's ContentValues before matching, so they stay in
    // that object even when the URI is then rejected.
    if (!values.containsKey(SyncableAbstractModel.REVISION_NUMBER)) values.put(SyncableAbstractModel.REVISION_NUMBER, 0);
    if (!values.containsKey(SyncableAbstractModel.SYNC_STATUS)) {}
    if (!values.containsKey(SyncableAbstractModel.SOURCE_ID)) values.put(SyncableAbstractModel.SOURCE_ID, 0);
    if (!values.containsKey(SyncableAbstractModel.VERSION)) values.put(SyncableAbstractModel.VERSION, 1);
    // ContentValues stores the Boolean false as 0, which the != 1 filter in query and update
    // treats as a live row.
    if (!values.containsKey(SyncableAbstractModel.DELETED)) values.put(SyncableAbstractModel.DELETED, false);
    SQLiteDatabase db;
    
    switch (match) {
      case ROUTE_CONTENT:
        db = nativeDbHelper.getWritableDatabase();
        // insertOrThrow throws SQLException on failure instead of returning -1, so id here is the
        // new row id.
        long id = db.insertOrThrow(Address.TABLE_NAME, null, values);
        // The returned URI is built from Address.CONTENT_URI plus the new id, not from the
        // caller's URI.
        Uri insertUri = Address.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        returnableUri = insertUri;
        // Passing false means no network sync is requested; observers of the caller's URI are
        // notified.
        getContext().getContentResolver().notifyChange(uri, null, false);
        break;
      case ROUTE_CONTENT_ITEM:
        // Inserting at an id URI is rejected, because new rows get their id from the database.
        throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
        
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return returnableUri;
  }
  
  /**
   * Deletes the rows selected by the provided URI and selection.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    final SelectionBuilder builder = new SelectionBuilder();
    final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
    
    int affectedRowCount = 0;
    
    switch (match) {
      case ROUTE_CONTENT:
        // There is no deleted filter here, so rows are removed physically, including rows already
        // marked deleted.
        affectedRowCount = builder.table(Address.TABLE_NAME).where(selection, selectionArgs).delete(db);
        break;
      case ROUTE_CONTENT_ITEM:
        String addressId = uri.getLastPathSegment();
        affectedRowCount = builder.table(Address.TABLE_NAME).where(Address._ID + "=?", addressId).where(selection, selectionArgs).delete(db);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // The two-argument notifyChange requests a network sync, unlike insert and update, which pass
    // false.
    getContext().getContentResolver().notifyChange(uri, null);
    return affectedRowCount;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int affectedRowCount = 0;
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    final SelectionBuilder builder = new SelectionBuilder();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
    
    // default dirty, last_updated and deleted when not specified
    if (!values.containsKey(SyncableAbstractModel.DIRTY)) values.put(SyncableAbstractModel.DIRTY, SyncableAbstractModel.DefaultMetaValues.DIRTY);
    if (!values.containsKey(SyncableAbstractModel.LAST_UPDATED)) values.put(SyncableAbstractModel.LAST_UPDATED, SyncableAbstractModel.DefaultMetaValues.getDateString());
    // Unless the caller supplies them, every update writes the default dirty value and a fresh
    // last_updated. Omitting DELETED writes false; since rows with deleted 1 are filtered out,
    // passing DELETED true is how a row is soft-deleted.
    if (!values.containsKey(SyncableAbstractModel.DELETED)) values.put(SyncableAbstractModel.DELETED, false);
    
    // Matching happens after the defaults are added, so a rejected URI still leaves them in
    // values.
    final int match = sUriMatcher.match(getRoutedUri(uri, getDepth()));
    switch (match) {
      case ROUTE_CONTENT:
        // Rows already marked deleted are excluded, so an update aimed only at them returns 0.
        affectedRowCount = builder.table(Address.TABLE_NAME).where(selection, selectionArgs).where(SyncableAbstractModel.DELETED + " !=? ", String.valueOf(1)).update(db, values);
        break;
      case ROUTE_CONTENT_ITEM:
        String addressId = uri.getLastPathSegment();
        affectedRowCount = builder.table(Address.TABLE_NAME).where(Address._ID + "=?", addressId).where(selection, selectionArgs).where(SyncableAbstractModel.DELETED + " !=? ", String.valueOf(1)).update(db, values);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null, false);
    return affectedRowCount;
  }
  
  /**
   * Static accessors for the shared depth; setDepth changes trimming for every
   * AddressContentProvider at once.
   */
  public static int getDepth() {
    return depth;
  }
  
  public static void setDepth(int depth) {
    AddressContentProvider.depth = depth;
  }
  
}
