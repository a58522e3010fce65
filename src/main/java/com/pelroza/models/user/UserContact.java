/*
 * Holds one row of the user_contact table, which pairs a user_source_id with a contact_id, and
 * converts it to and from database values. fromCursor reads whichever of the three columns the
 * cursor has, getAsContentValues writes all three, and cursorToContentValues chains the two. The
 * class carries no sync metadata.
 */
package com.pelroza.models.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;

public class UserContact {
	
	public static final String USER_SOURCE_ID = "user_source_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String TABLE_NAME = "user_contact";
	public static final String CONTENT_ITEM_TYPE =
	"vnd.android.cursor.item/vnd.com.lantas.provider.user_contact";
    public static final String CONTENT_TYPE =
    	"vnd.android.cursor.dir/vnd.com.lantas.provider.user_contacts";
    /**
     * Rows live under the user/user_contacts path of the provider's base URI, and single rows
     * share this URI.
     */
    public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("user").appendPath("user_contacts").build();
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
	public static final String _ID = "id";
	public static final String ID = "id";
	long id;
	long user_source_id;
	long contact_id;
	
	/**
	 * Columns missing from the cursor leave their fields at 0.
	 */
	public static UserContact fromCursor(Cursor cursor) {
        UserContact userContact = new UserContact();
        if (cursor.getColumnIndex(ID) > -1) {
       		userContact.setId(cursor.getLong(cursor.getColumnIndex(ID)));
        }
        if (cursor.getColumnIndex(USER_SOURCE_ID) > -1) {
       		userContact.setUser_source_id(cursor.getLong(cursor.getColumnIndex(USER_SOURCE_ID)));
        }
        if (cursor.getColumnIndex(CONTACT_ID) > -1) {
       		userContact.setContact_id(cursor.getLong(cursor.getColumnIndex(CONTACT_ID)));
        }
        return userContact;
	}

    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // The id is written even when it is 0, so a link built without an id carries id 0.
        cv.put(ID, getId());
        cv.put(USER_SOURCE_ID, getUser_source_id());
        cv.put(CONTACT_ID, getContact_id());
        return cv;
    }

    /**
     * Reads one row and returns it as values holding just these three columns; exceptions reach
     * the caller.
     */
    public ContentValues cursorToContentValues(Cursor cursor) {
        UserContact userContact = UserContact.fromCursor(cursor);
        ContentValues cv = userContact.getAsContentValues();
        return cv;
    }

    public long getUser_source_id() {
		return user_source_id;
	}

	public void setUser_source_id(long user_source_id) {
		this.user_source_id = user_source_id;
	}

	public long getContact_id() {
		return contact_id;
	}

	public void setContact_id(long contact_id) {
		this.contact_id = contact_id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
