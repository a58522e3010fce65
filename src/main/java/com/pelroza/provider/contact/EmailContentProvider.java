/*
 * Serves the table named by Email.TABLE_NAME as a content provider reached through a router. Each
 * call reduces the URI with getRoutedUri at a static depth, matches it against a matcher built in
 * onCreate, and runs the request through SelectionBuilder. It puts the _id alias first in every
 * projection and selects single rows by Email._ID. It exposes a static setDepth and notifies
 * observers after every successful insert, update and delete.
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
import com.pelroza.models.contact.Email;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.SelectionBuilder;

public class EmailContentProvider extends BaseAbstractContentProvider {
  
  NativeDatabaseHelper nativeDbHelper;
  /**
   * Built only in onCreate, so every routed call depends on onCreate having run first.
   */
  private UriMatcher sUriMatcher;
  /**
   * Shared by all instances; setDepth changes it for every EmailContentProvider at once.
   */
  public static int depth = 2;
  
  public final int ROUTE_CONTENT = 1;
  public final int ROUTE_CONTENT_ITEM = 2;
  
  public EmailContentProvider(Context context, String readPermission,
      String writePermission, PathPermission[] pathPermissions) {
    super(context, readPermission, writePermission, pathPermissions);
  }
  
  /**
   * Returns a new array with Email.ID aliased as _id in slot 0 and the caller's columns shifted
   * one place right; for example {address} becomes {Email.ID + " AS _id", address}.
   */
  public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
    String[] nProjection = null;
    if (projection != null) {
      nProjection = new String[projection.length + 1];
      if (projection.length > 0) {
        nProjection[0] = Email.ID + " AS _id";
        for (int i = 1; i < nProjection.length; i++) {
          nProjection[i] = projection[i - 1];
        }
      } else {
        nProjection[0] = Email.ID + " AS _ID";
      }
    } else {
      // With no projection, a LIMIT 0 query supplies the table's column names without reading
      // rows, and the alias goes ahead of them; if no columns come back the result is null.
      SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM " + Email.TABLE_NAME + " LIMIT 0", null);
      String[] columnNames = cursor.getColumnNames();
      if (columnNames != null && columnNames.length > 0) {
        nProjection = new String[columnNames.length + 1];
        nProjection[0] = Email.ID + " AS _id";
        for (int i = 1; i < nProjection.length; i++) {
          nProjection[i] = columnNames[i - 1];
        }
      }
      cursor.close();
    }
    return nProjection;
  }
  
  @Override
  public boolean onCreate() {
    nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Routed URIs must be either the bare authority (the table) or the authority plus one numeric
    // segment (a row); anything else throws in each entry point.
    sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
    sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    int code = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    Cursor resultCursor = null;
    SQLiteDatabase db = null;
    // The projection is built before the switch, so the column lookup still runs for a URI that
    // then throws.
    projection = standardizeProjectionWithGenericIdentityColumn(projection);
    switch (code) {
      case ROUTE_CONTENT:
        SelectionBuilder query = new SelectionBuilder();
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
        resultCursor = query.table(Email.TABLE_NAME)
          .where(selection, selectionArgs).query(db, projection, sortOrder);
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        break;
      
      case ROUTE_CONTENT_ITEM:
        SelectionBuilder query2 = new SelectionBuilder();
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
        // The row is picked by Email._ID bound to the last path segment, and any caller selection
        // is added by a second where call.
        String id = uri.getLastPathSegment();
        query2.table(Email.TABLE_NAME).where(Email._ID + "=?",
          id).where(selection, selectionArgs);
        resultCursor = query2.query(db, projection, sortOrder);
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return resultCursor;
  }
  
  @Override
  public String getType(Uri uri) {
    int code = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    String contentType = null;
    switch (code) {
      case ROUTE_CONTENT:
        contentType = "vnd.android.cursor.dir/vnd.com.lantas.provider.emails";
        break;
      case ROUTE_CONTENT_ITEM:
        contentType = "vnd.android.cursor.item/vnd.com.lantas.provider.email";
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return contentType;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    SQLiteDatabase db = null;
    Uri resultUri = null;
    switch (match) {
      case ROUTE_CONTENT:
        db = nativeDbHelper.getWritableDatabase();
        // insertOrThrow raises an SQLException on failure, so no notification goes out then; on
        // success the row id is appended, so 9 gives Email.CONTENT_URI/9.
        long id = db.insertOrThrow(Email.TABLE_NAME, null, values);
        resultUri = Email.CONTENT_URI.buildUpon()
          .appendPath(String.valueOf(id)).build();
        getContext().getContentResolver().notifyChange(uri, null, false);
        break;
      case ROUTE_CONTENT_ITEM:
        throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return resultUri;
  }
  
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    SelectionBuilder selectBuilder = new SelectionBuilder();
    int result = 0, match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    switch(match){
      case ROUTE_CONTENT:
        
        result = selectBuilder
          .table(Email.TABLE_NAME)
          .where(selection, selectionArgs)
          .delete(db);
        break;
      case ROUTE_CONTENT_ITEM:
        String id = uri.getLastPathSegment();
        result = selectBuilder
          .table(Email.TABLE_NAME)
          .where(Email._ID + "=?", id)
          .where(selection, selectionArgs)
          .delete(db);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    
    // Observers of the request URI are told of a change even when zero rows were deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    
    return result;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    SelectionBuilder selectBuilder = new SelectionBuilder();
    int result = 0, match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    switch(match){
      case ROUTE_CONTENT:
        
        result = selectBuilder.table(Email.TABLE_NAME)
          .where(selection, selectionArgs)
          .update(db, values);
        
        break;
      case ROUTE_CONTENT_ITEM:
        String id = uri.getLastPathSegment();
        result = selectBuilder.table(Email.TABLE_NAME)
          .where(Email._ID + "=?", id)
          .where(selection, selectionArgs)
          .update(db, values);
        break;
      default :
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    
    // The three-argument form passes false for syncToNetwork, so this change does not request a
    // network sync.
    getContext().getContentResolver().notifyChange(uri, null, false);
    
    return result;
  }
  
  public static int getDepth() {
    return depth;
  }

  /**
   * Static, so the new value applies to every EmailContentProvider from its next routed call on.
   */
  public static void setDepth(int depth) {
    EmailContentProvider.depth = depth;
  }
}
