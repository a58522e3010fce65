package com.pelroza.activities.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

/**
 * Considering the columns which are shown on the screen
 * This defines the query for contacts details
 * like name, lookup, photo, id.
 */

public interface ContactsQuery {

	/**
	 * These columns are string constants compiled into the app, so lint's InlinedApi warning is
	 * suppressed.
	 */
	@SuppressLint("InlinedApi")
	final static String[] PROJECTION = {
	        Contacts._ID,
	        Contacts.LOOKUP_KEY,
	        Contacts.DISPLAY_NAME_PRIMARY,
	        Contacts.PHOTO_THUMBNAIL_URI,
	        Contacts.SORT_KEY_PRIMARY
	};
	
	/**
	 * Base URI for unfiltered contact queries using PROJECTION.
	 */
	final static Uri CONTENT_URI = Contacts.CONTENT_URI;
	
	/**
	 * Defines a content URI for the query, so contacts
	 * can be filtered through the content provider.
	 */
	final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
 
    // Returns only records that contain names
    @SuppressLint("InlinedApi")
	final static String SELECTION =
    Contacts.DISPLAY_NAME_PRIMARY + "<>''" + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";
    
    @SuppressLint("InlinedApi")
	public final static String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;
    // The query column numbers which map to each value in the projection
    final static int ID = 0;
    final static int LOOKUP_KEY = 1;
    final static int DISPLAY_NAME = 2;
    final static int PHOTO_THUMBNAIL_DATA = 3;
    final static int SORT_KEY = 4;
    // The query parameters for the ListView
    final static int QUERY_ID = 2300;
    
    /**
     * ID value that identifies the custom list resource loader
     */
    public final static int CUSTOM_LIST_RESOURCE_LOADER_ID = 305;

    /**
     * ID value that identifies the contacts loader
     */
    public final static int CONTACTS_LOADER_ID = 2300;
    
}
