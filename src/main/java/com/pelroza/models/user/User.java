/*
 * Maps rows of the user_user table to User objects and back, using the user/users content URI.
 * fromCursor copies whichever known columns the cursor holds. getAsContentValues writes them out
 * on top of the inherited sync values, and cursorToContentValues chains the two. The static query
 * overloads run a query through either a Context's content resolver or a ContentProviderClient,
 * and return null instead of throwing when the query fails.
 */
package com.pelroza.models.user;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;

public class User extends SyncableModel {
	
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
    public static final String FULL_NAME = "full_name";
    public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String USER_SOURCE_ID = "user_source_id";
	public static final String MUGSHOT = "mugshot";
    public static final String IMAGE = "image";
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.lantas.provider.user";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.lantas.provider.users";
    /**
     * Built from the provider's base URI plus the user/users path; getContentUri returns this
     * value.
     */
    public static final Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("user").appendPath("users").build();
	public static final String TABLE_NAME = "user_user";
	/**
	 * Single users share the collection URI, so rows are chosen by selection.
	 */
	public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
	/**
	 * _ID and ID both name the id column.
	 */
	public static final String _ID = "id";
	public static final String ID = "id";
    String first_name;
    String last_name;
    String full_name;
    String email;
	String phone;
	/**
	 * Numeric identifier stored apart from the local id; UserContact uses the same column name.
	 */
	long user_source_id;
    String mugshot;
    String image;
	long id;
	
	
	/**
	 * Each column is read only if the cursor has it, so a narrow projection gives a User whose
	 * other fields stay null or 0. The inherited helper fills the sync metadata last.
	 */
	public static User fromCursor(Cursor cursor) {
        User userItem = new User();
        if (cursor.getColumnIndex(USER_SOURCE_ID) > -1) {
       		userItem.setUser_source_id(cursor.getLong(cursor.getColumnIndex(USER_SOURCE_ID)));
        }
        if (cursor.getColumnIndex(EMAIL) > -1) {
       		userItem.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
        }
		if (cursor.getColumnIndex(PHONE) > -1) {
       		userItem.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
        }
		if (cursor.getColumnIndex(ID) > -1) {
       		userItem.setId(cursor.getLong(cursor.getColumnIndex(ID)));
        }
		if (cursor.getColumnIndex(FIRST_NAME) > -1) {
       		userItem.setFirst_name(cursor.getString(cursor.getColumnIndex(FIRST_NAME)));
        }
		if (cursor.getColumnIndex(LAST_NAME) > -1) {
       		userItem.setLast_name(cursor.getString(cursor.getColumnIndex(LAST_NAME)));
        }
        if (cursor.getColumnIndex(FULL_NAME) > -1) {
            userItem.setFull_name(cursor.getString(cursor.getColumnIndex(FULL_NAME)));
        }
        if (cursor.getColumnIndex(MUGSHOT) > -1) {
            userItem.setMugshot(cursor.getString(cursor.getColumnIndex(MUGSHOT)));
        }
		if (cursor.getColumnIndex(IMAGE) > -1) {
       		userItem.setImage(cursor.getString(cursor.getColumnIndex(IMAGE)));
        }
        populateSyncMetaDataFromCursor(userItem, cursor);
        return userItem;
	}

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Inherited sync values go in first, so the user's own keys below win on a name clash.
        cv.putAll(super.getAsContentValues());
		cv.put(USER_SOURCE_ID, getUser_source_id());
        cv.put(EMAIL, getEmail());
        cv.put(PHONE, getPhone());
		// Included unconditionally, so a User built without an id writes 0.
		cv.put(ID, getId());
        cv.put(FIRST_NAME, getFirst_name());
        cv.put(LAST_NAME, getLast_name());
        cv.put(FULL_NAME, getFull_name());
        cv.put(IMAGE, getImage());
        cv.put(MUGSHOT, getMugshot());
        return cv;
    }

    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        User userItem = User.fromCursor(cursor);
        ContentValues cv = userItem.getAsContentValues();
        return cv;
    }

    /**
     * Context overload without a raw flag; delegates with raw set to false.
     */
    public static Cursor query(Context mContext, Uri uri,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        return query(mContext, uri, projection, selection, selectionArgs, sortOrder, false);
    }

    /**
     * Provider-client counterpart of the overload above; it also passes raw as false.
     */
    public static Cursor query(ContentProviderClient contentProviderClient, Uri uri,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        return query(contentProviderClient, uri, projection, selection, selectionArgs, sortOrder, false);
    }
    /**
     * Queries through the given client. Both branches make the same call, so raw does not change
     * the result. Any exception, including a RemoteException from the client, is printed and null
     * is returned, so callers must check for null before reading.
     */
    public static Cursor query(ContentProviderClient contentProviderClient, Uri uri,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, boolean raw) {
        Cursor cursor = null;

        try {
            if (raw) {
                cursor = contentProviderClient.query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            } else {
                cursor = contentProviderClient.query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same as the client version but goes through the context's ContentResolver, which finds the
     * provider from the URI's authority. A failure is printed and gives null.
     */
    public static Cursor query(Context mContext, Uri uri,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, boolean raw) {
        Cursor cursor = null;

        try {
            if (raw) {
                cursor = mContext.getContentResolver().query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            } else {
                cursor = mContext.getContentResolver().query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public long getUser_source_id() {
		return user_source_id;
	}

	public void setUser_source_id(long user_source_id) {
		this.user_source_id = user_source_id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getMugshot() {
		return mugshot;
	}

	public void setMugshot(String mugshot) {
		this.mugshot = mugshot;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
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
	public String getTableName() {
		return TABLE_NAME;
	}
}
