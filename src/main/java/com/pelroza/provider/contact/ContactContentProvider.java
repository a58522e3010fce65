/*
 * Serves the contact_contact table of the native database as a content provider that is reached
 * through a router. Every entry point first reduces the incoming URI with getRoutedUri at the
 * class-wide depth. It then matches the remainder against a matcher that is built only in
 * onCreate, so onCreate must run before query, getType, insert, update or delete. Queries always
 * gain a uid column aliased as _id, and writes notify observers of the caller's original URI.
 * generateChangeObject reads a contact back through the resolver and saves it as a sync change
 * record.
 */
package com.pelroza.provider.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.sync.SyncChangeObject;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.generator.changeset.ChangeSetGenerator;
import com.pelroza.utils.SelectionBuilder;
import com.pelroza.utils.general.ContentProviderUtils;

import java.util.Date;

public class ContactContentProvider extends BaseAbstractContentProvider {
  
  NativeDatabaseHelper nativeDbHelper;
  /**
   * Matches URIs already reduced by getRoutedUri, so its patterns hold only the authority and at
   * most one numeric segment.
   */
  private UriMatcher sUriMatcher;
  /**
   * Static and public, so one value is shared by every instance and is handed to getRoutedUri on
   * each call.
   */
  public static int depth = 2;
  
  /**
   * These are final with constant initializers, so they can serve as the switch case labels below:
   * 1 is the whole table and 2 is a single row.
   */
  public final int ROUTE_CONTENT = 1;
  public final int ROUTE_CONTENT_ITEM = 2;
  
  public ContactContentProvider(Context context, String readPermission,
      String writePermission, PathPermission[] pathPermissions) {
    super(context, readPermission, writePermission, pathPermissions);
  }

  @Override
  public boolean onCreate() {
    nativeDbHelper = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();
    // A null path matches the bare authority and "#" matches one numeric segment, so a routed
    // authority/7 gives ROUTE_CONTENT_ITEM while authority/abc matches nothing.
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.pelroza.provider", null, ROUTE_CONTENT);
    sUriMatcher.addURI("com.pelroza.provider", "#", ROUTE_CONTENT_ITEM);
    return true;
  }

  /**
   * Returns the projection with an extra uid AS _id column so consumers that need _id can use the
   * cursor; {name, phone} becomes {name, phone, uid AS _id}, and an empty array becomes just {uid
   * AS _id}.
   */
  public String[] standardizeProjectionWithGenericIdentityColumn(String[] projection) {
    String[] nProjection = null;
    if (projection != null) {
      nProjection = new String[projection.length + 1];
      if (projection.length > 0) {
        nProjection[projection.length] = "uid AS _id";
        for (int i = 0; i < projection.length; i++) {
          nProjection[i] = projection[i];
        }
      } else {
        nProjection[0] = "uid AS _id";
      }
    } else {
      // With no projection, the column names come from a LIMIT 0 query, which reads no rows but
      // still reports every column of contact_contact, and the alias is appended after them; if no
      // columns are reported the result is null.
      SQLiteDatabase db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM contact_contact LIMIT 0", null);
      String[] columnNames = cursor.getColumnNames();
      if (columnNames != null && columnNames.length > 0) {
        nProjection = new String[columnNames.length + 1];
        nProjection[columnNames.length] = "uid AS _id";
        for (int i = 0; i < columnNames.length; i++) {
          nProjection[i] = columnNames[i];
        }
      }
      cursor.close();
    }
    return nProjection;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    int code = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    Cursor resultCursor = null;
    SQLiteDatabase db = null;
    projection = standardizeProjectionWithGenericIdentityColumn(projection);
    switch (code) {
      case ROUTE_CONTENT:
        SelectionBuilder query = new SelectionBuilder();
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
        resultCursor = query.table("contact_contact")
          .where(selection, selectionArgs).query(db, projection, sortOrder);
        // The cursor is registered on the caller's original URI, which is the same URI the write
        // methods notify, so those writes refresh this cursor's observers.
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        break;
      
      case ROUTE_CONTENT_ITEM:
        SelectionBuilder query2 = new SelectionBuilder();
        db = BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper()
          .getReadableDatabase();
        // The item route binds the last path segment as the uid argument, then adds any caller
        // selection through a second where call.
        String id = uri.getLastPathSegment();
        query2.table("contact_contact").where("uid=?",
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
        contentType = "vnd.android.cursor.dir/vnd.com.lantas.provider.contacts";
        break;
      case ROUTE_CONTENT_ITEM:
        contentType = "vnd.android.cursor.item/vnd.com.lantas.provider.contact";
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return contentType;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    
    // The notification setting is read from values before popUriNotificationSettings runs on the
    // same object, and both happen before values reach the database.
    boolean shouldDispatchNotification = ContentProviderUtils.getUriNotificationActiveSettings(values);
    ContentProviderUtils.popUriNotificationSettings(values);
    
    int match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    SQLiteDatabase db = null;
    Uri resultUri = null;
    switch (match) {
      case ROUTE_CONTENT:
        db = nativeDbHelper.getWritableDatabase();
        // insertOrThrow raises an SQLException on failure instead of returning -1, so no
        // notification follows a failed insert; a returned id of 42 yields Contact.CONTENT_URI/42.
        long id = db.insertOrThrow("contact_contact", null, values);
        resultUri = Contact.CONTENT_URI.buildUpon()
          .appendPath(String.valueOf(id)).build();
        
        if (shouldDispatchNotification)
          getContext().getContentResolver().notifyChange(uri, null, false);
        
        break;
      case ROUTE_CONTENT_ITEM:
        throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return resultUri;
  }
  
  /**
   * Reads the row named by uri back through the content resolver, so the request passes through
   * normal provider routing, and saves a new sync change record holding that row as JSON. The last
   * path segment must parse as a long, or Long.valueOf throws NumberFormatException before any
   * query runs. Returns null when the cursor is null or empty.
   */
  public SyncChangeObject generateChangeObject(Uri uri, String operation){
    SyncChangeObject result = null;
    ChangeSetGenerator changeSetGen;
    String id = uri.getLastPathSegment();
    long localId = Long.valueOf(id);
    Cursor cursor = getContext().getContentResolver().query(uri, null , null, null, null);
    if (cursor != null && cursor.getCount() > 0){
      Contact contactObj = Contact.fromCursor(cursor);
      changeSetGen = new ChangeSetGenerator();
      Gson ns = new Gson();
      result  = new SyncChangeObject();
      // Each record starts at version 1, dirty and not deleted, tagged with the table name, the
      // local row id and the caller's operation string.
      result.setLast_updated(new Date());
      result.setDirty(true);
      result.setVersion(1);
      result.setDeleted(false);
      result.setModels("contact_contact");
      result.setObj_local_id(localId);
      result.setOperation(operation);
      result.setData(ns.toJson(contactObj));
      result.save(getContext());
    }
    if (cursor != null) {
      cursor.close();
    }
    return result;
  }
  
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    SelectionBuilder selectBuilder = new SelectionBuilder();
    int result = 0, match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    switch(match){
      case ROUTE_CONTENT:
        
        result = selectBuilder
          .table("contact_contact")
          .where(selection, selectionArgs)
          .delete(db);
        break;
      case ROUTE_CONTENT_ITEM:
        String id = uri.getLastPathSegment();
        result = selectBuilder
          .table("contact_contact")
          .where("uid=?", id)
          .where(selection, selectionArgs)
          .delete(db);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    
    // Unlike insert and update, delete notifies observers every time, even when no row was
    // removed.
    getContext().getContentResolver().notifyChange(uri, null);
    
    return result;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    
    SQLiteDatabase db = nativeDbHelper.getWritableDatabase();
    SelectionBuilder selectBuilder = new SelectionBuilder();
    
    boolean shouldDispatchNotification = ContentProviderUtils.getUriNotificationActiveSettings(values);
    ContentProviderUtils.popUriNotificationSettings(values);
    
    int result = 0, match = sUriMatcher.match(this.getRoutedUri(uri, getDepth()));
    switch(match){
      case ROUTE_CONTENT:
        
        result = selectBuilder.table("contact_contact")
          .where(selection, selectionArgs)
          .update(db, values);
        
        break;
      case ROUTE_CONTENT_ITEM:
        String id = uri.getLastPathSegment();
        result = selectBuilder.table("contact_contact")
          .where("uid=?", id)
          .where(selection, selectionArgs)
          .update(db, values);
        break;
      default :
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    
    if (shouldDispatchNotification)
      getContext().getContentResolver().notifyChange(uri, null, false);
    
    return result;
  }
  
  public static int getDepth() {
    return depth;
  }
}
