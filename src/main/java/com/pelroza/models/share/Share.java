/*
 * Maps rows of share_share, each recording an actor, a resource, a recipient and an action, to and
 * from Android cursors and ContentValues as a SyncableModel. fromCursor reads only the columns
 * present in the cursor. getAsContentValues writes the fields back, and dates travel as text in
 * one fixed pattern. The two static checks query the provider for shares of one resource where the
 * actor or the recipient is the id -1.
 */
package com.pelroza.models.share;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Share extends SyncableModel {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.shares";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.share";
	public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
			.appendPath("contact").appendPath("shares").build();
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;

	public static final String TABLE_NAME = "share_share";
	public static final String _ID = "id";
	public static final String ID = "id";
	public static final String ACTOR_CONTENT_TYPE = "actor_content_type";
	public static final String ACTOR_OBJECT_ID = "actor_object_id";
	public static final String RESOURCE_ID = "resource_id";
	public static final String RESOURCE_TYPE = "resource_type";
	public static final String RECIPIENT_CONTENT_TYPE = "recipient_content_type";
	public static final String RECIPIENT_OBJECT_ID = "recipient_object_id";
	public static final String ACTION_ID = "action_id";
	public static final String ACTION_TYPE = "action_type";
	public static final String DATE_CREATED = "date_created";
	public static final String LAST_UPDATED = "last_updated";
	public static final String IS_BOOLEAN = "is_boolean";

	 long id;
	 String actor_content_type;
	 long actor_object_id;
	 long resource_id;
	 String resource_type;
	String recipient_content_type;
	 long recipient_object_id;
	 long action_id;
	 String action_type;
	 boolean is_boolean;

	 Date date_created;
	 Date last_updated;
	/**
	 * Builds a Share from the cursor's current row, so the caller must have moved the cursor to a
	 * row first.
	 */
	public static Share fromCursor(Cursor cursor) {
		Share _item = new Share();
		 // The formatter is built per call, so no SimpleDateFormat instance is shared between
		 // threads. In this pattern S counts milliseconds, so a stored fraction "000123" parses as
		 // 123 ms.
		 SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",
					DateSettings.LOCALE);
		 
		// getColumnIndex returns -1 for a column absent from the projection, and that field then
		// keeps its default: 0, null or false.
		if(cursor.getColumnIndex(ACTION_ID) > -1){
			_item.setAction_id(cursor.getLong(cursor.getColumnIndex(ACTION_ID)));
		}
		
		if(cursor.getColumnIndex(ACTION_TYPE) > -1){
			_item.setAction_type(cursor.getString(cursor.getColumnIndex(ACTION_TYPE)));
		}
		
		if(cursor.getColumnIndex(ID) > -1){
			_item.setId(cursor.getLong(cursor.getColumnIndex(ID)));
		}
		
		
		if(cursor.getColumnIndex(IS_BOOLEAN) > -1){
			int isBoolVal = cursor.getInt(cursor.getColumnIndex(IS_BOOLEAN));
			
			// Only the integer 1 gives true; 0, 2 or any other value gives false.
			_item.setIs_boolean( (isBoolVal == 1) ? true : false);
		}
		
		if(cursor.getColumnIndex(RESOURCE_ID) > -1){
			_item.setResource_id(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
		}
		
		if(cursor.getColumnIndex(RESOURCE_TYPE) > -1){
			_item.setResource_type(cursor.getString(cursor.getColumnIndex(RESOURCE_TYPE)));
		}
		
		if(cursor.getColumnIndex(DATE_CREATED) > -1){
			// A parse failure is printed and swallowed, which leaves date_created null. That
			// happens for text in another pattern, and for a null string, which makes parse throw.
			try {
				_item.setDate_created(displayDateFormat.parse(cursor.getString(cursor.getColumnIndex(DATE_CREATED))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(cursor.getColumnIndex(LAST_UPDATED) > -1){
			try {
				_item.setLast_updated(displayDateFormat.parse(cursor.getString(cursor.getColumnIndex(LAST_UPDATED))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(cursor.getColumnIndex(ACTOR_OBJECT_ID) > -1){
			_item.setActor_object_id(cursor.getLong(cursor.getColumnIndex(ACTOR_OBJECT_ID)));
		}
		
		if(cursor.getColumnIndex(ACTOR_CONTENT_TYPE) > -1){
			_item.setActor_content_type(cursor.getString(cursor.getColumnIndex(ACTOR_CONTENT_TYPE)));
		}
		
		if(cursor.getColumnIndex(RECIPIENT_CONTENT_TYPE) > -1){
			_item.setRecipient_content_type(cursor.getString(cursor.getColumnIndex(RECIPIENT_CONTENT_TYPE)));
		}
		
		if(cursor.getColumnIndex(RECIPIENT_OBJECT_ID) > -1){
			_item.setRecipient_object_id(cursor.getLong(cursor.getColumnIndex(RECIPIENT_OBJECT_ID)));
		}
		
		// Passes the item and the same cursor to the inherited populateSyncMetaDataFromCursor to
		// fill the sync-related fields.
		populateSyncMetaDataFromCursor(_item, cursor);

		return _item;
	}
	
	@Override
	public ContentValues getAsContentValues() {
		return getAsContentValues(this);
	}

	/**
	 * The parent's values are copied first, so any Share column put afterwards replaces a value
	 * the parent put under the same key.
	 */
	public ContentValues getAsContentValues(Share item) {
		ContentValues values = new ContentValues();
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",
				DateSettings.LOCALE);
		values.putAll(super.getAsContentValues());
		values.put(ID, getId());
		values.put(ACTOR_CONTENT_TYPE, getActor_content_type());
		values.put(ACTOR_OBJECT_ID, getActor_object_id());
		values.put(RESOURCE_ID, getResource_id());
		values.put(RESOURCE_TYPE, getResource_type());
		values.put(RECIPIENT_CONTENT_TYPE, getRecipient_content_type());
		values.put(RECIPIENT_OBJECT_ID, getRecipient_object_id());
		values.put(ACTION_ID, getAction_id());
		values.put(ACTION_TYPE, getAction_type());
		try {
			// format throws on a null date; the catch then leaves the key out of the values
			// entirely instead of storing null.
			values.put(DATE_CREATED, displayDateFormat.format(getDate_created()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			values.put(LAST_UPDATED, displayDateFormat.format(getLast_updated()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored as a Boolean, which fromCursor reads back as an int and treats as true only when
		// it equals 1.
		values.put(IS_BOOLEAN, isIs_boolean());
		return values;
	}
	public long getAction_id() {
		return action_id;
	}

	public void setAction_id(long action_id) {
		this.action_id = action_id;
	}

	public String getAction_type() {
		return action_type;
	}

	public void setAction_type(String action_type) {
		this.action_type = action_type;
	}

	public boolean isIs_boolean() {
		return is_boolean;
	}

	public void setIs_boolean(boolean is_boolean) {
		this.is_boolean = is_boolean;
	}

	public long getResource_id() {
		return resource_id;
	}

	public void setResource_id(long resource_id) {
		this.resource_id = resource_id;
	}

	public String getResource_type() {
		return resource_type;
	}

	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}

	public Date getDate_created() {
		return date_created;
	}

	public void setDate_created(Date date_created) {
		this.date_created = date_created;
	}

	@Override
	public Date getLast_updated() {
		return last_updated;
	}

	/**
	 * Overrides the parent's accessor, so SyncableModel code reading or writing last_updated uses
	 * this field.
	 */
	@Override
	public void setLast_updated(Date last_updated) {
		this.last_updated = last_updated;
	}

	public long getActor_object_id() {
		return actor_object_id;
	}

	public void setActor_object_id(long actor_object_id) {
		this.actor_object_id = actor_object_id;
	}

	public String getActor_content_type() {
		return actor_content_type;
	}

	public void setActor_content_type(String actor_content_type) {
		this.actor_content_type = actor_content_type;
	}

	public String getRecipient_content_type() {
		return recipient_content_type;
	}

	public void setRecipient_content_type(String recipient_content_type) {
		this.recipient_content_type = recipient_content_type;
	}

	public long getRecipient_object_id() {
		return recipient_object_id;
	}

	public void setRecipient_object_id(long recipient_object_id) {
		this.recipient_object_id = recipient_object_id;
	}

	/**
	 * Override SyncableModel abstract methods
	 */
	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getIdKey() {
		return ID;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getModelName() {
		return TABLE_NAME;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}
	
	@Override
	public ContentValues cursorToContentValues(Cursor mCursor) {
		Share model = Share.fromCursor(mCursor);
		return model.getAsContentValues();
	}

	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Returns true if at least one share row matches the resource id, the resource type and
	 * actor_object_id -1. For resourceid 42 the arguments are "42", the type and "-1". The cursor
	 * is closed before returning, whatever the result.
	 */
	public static boolean isSharedByCurrentUser(Context context,
			String resourcetype, long resourceid) {
		boolean _isSharedByThisUser = false;

		String selection = RESOURCE_ID + "=? AND " + RESOURCE_TYPE + "=? AND "
				+ ACTOR_OBJECT_ID + "=?";

		// -1 stands for the current user
		String selectionArgs[] = { String.valueOf(resourceid), resourcetype,
				String.valueOf(-1) };

		// query is the inherited static helper; a null projection and a null sort order ask for
		// all columns in the default order.
		Cursor shareCursor = query(context, CONTENT_URI, null, selection,
				selectionArgs, null);

		if (CursorUtils.hasValue(shareCursor)) {
			_isSharedByThisUser = true;
		}
		CursorUtils.close(shareCursor);

		return _isSharedByThisUser;
	}

	/**
	 * Mirrors isSharedByCurrentUser, but matches recipient_object_id against -1 instead of the
	 * actor. It returns true when any matching row exists and closes the cursor before returning.
	 */
	public static boolean isSharedWithCurrentUser(Context context,
			String resourcetype, long resourceid) {
		boolean _isSharedWithThisUser = false;

		String selection = RESOURCE_ID + "=? AND " + RESOURCE_TYPE + "=? AND "
				+ RECIPIENT_OBJECT_ID + "=?";

		String selectionArgs[] = { String.valueOf(resourceid), resourcetype,
				String.valueOf(-1) };

		Cursor shareCursor = query(context, CONTENT_URI, null, selection,
				selectionArgs, null);

		if (CursorUtils.hasValue(shareCursor)) {
			_isSharedWithThisUser = true;
		}
		CursorUtils.close(shareCursor);

		return _isSharedWithThisUser;
	}
}
