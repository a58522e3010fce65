/*
 * Records one sync run: its type, account, start and end time, status and metadata, stored in the
 * sync history table behind CONTENT_URI. getAsContentValues merges the parent SyncableModel's
 * values with these columns and turns the two dates into text with one fixed pattern. isValide
 * requires a start date, which getAsContentValues formats without a null check.
 * cursorToContentValues returns empty values and does not read the cursor.
 */
package com.pelroza.models.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;

import java.text.SimpleDateFormat;
import java.util.Date;


public class SyncHistory extends SyncableModel {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.sync.histories";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.sync.history";
	public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("sync").appendPath("histories").build();
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;

	public static String TABLE_NAME = "sync_history";
	public static String _ID = "id";
	/**
	 * ID is an alias of _ID; both resolve to the column "id".
	 */
	public static String ID = _ID;
	public static String TYPE = "type";
	public static String ACCOUNT_TYPE = "account_type";
	public static String ACCOUNT_NAME = "account_name";
	public static String START_DATE = "start_date";
	public static String END_DATE = "end_date";
	public static String STATUS = "status";
	public static String METADATA = "metadata";
	
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
    public String getTableName() {
        return TABLE_NAME;
    }
	
	@Override
	public String getModelName() {
		return TABLE_NAME;
	}

	/**
	 * The public fields and the getters and setters below reach the same state.
	 */
	public long id;
	public String type;
	public String account_type;
	public String account_name;
	public Date start_date;
	public Date end_date;
	public String status;
	public String metadata;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAccount_type() {
		return account_type;
	}

	public void setAccount_type(String account_type) {
		this.account_type = account_type;
	}

	public String getAccount_name() {
		return account_name;
	}

	public void setAccount_name(String account_name) {
		this.account_name = account_name;
	}

	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		cv.putAll(super.getAsContentValues());
		// Date holds only milliseconds, and SimpleDateFormat pads the S field to the six letters
		// given, so 123 ms formats as "000123" rather than as microseconds. The locale comes from
		// DateSettings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		
		// Written after the parent's values, so this id replaces any "id" the parent put.
		cv.put(_ID, getId());
		cv.put(TYPE, getType());
		cv.put(ACCOUNT_TYPE, getAccount_type());
		cv.put(ACCOUNT_NAME, getAccount_name());
		// start_date must be non-null before this is called; isValide checks it. end_date may
		// still be null while a sync is in progress, and is then stored as null.
		cv.put(START_DATE, sdf.format(getStart_date()));
		cv.put(END_DATE, getEnd_date() != null ? sdf.format(getEnd_date()) : null);
		cv.put(STATUS, getStatus());
		cv.put(METADATA, getMetadata());
		return cv;
	}

	@Override
	public boolean isValide() {

		boolean isNotValide = false;

		
		// A run needs only a start date to be valid; type, account, status and end date may all be
		// null.
		if (getStart_date() == null)
			isNotValide = true;

		if (isNotValide)
			return false;

		return true;
	}

	@Override
	public String getIdKey() {
		return ID;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public ContentValues cursorToContentValues(Cursor cursor) {
		// Empty for every cursor; no history column is copied.
		return new ContentValues();
	}
}
