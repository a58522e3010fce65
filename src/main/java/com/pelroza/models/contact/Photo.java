/*
 * Maps a contact photo record between a database row and an object: inline data, thumbnail and
 * display links, a server URL, a file id and identifier, and a download enqueue id. fromCursor
 * reads only the columns present in the cursor, plus the superclass's metadata. getAsContentValues
 * writes every field over the superclass's values, and cursorToContentValues chains the two to
 * copy a row. Unlike Organization and Telephone, it carries no raw reference fields and no date
 * columns.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;

/**
 * Extends SyncableModel alone, so neither fromCursor nor getAsContentValues touches raw reference
 * metadata.
 */
public class Photo extends SyncableModel{

    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.photos";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.photo";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("contact").appendPath("photos").build();
    /**
     * As with the other contact models, the item URI is the collection URI itself.
     */
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;


    public static String TABLE_NAME = "contact_photo";
    /**
     * _ID and ID name the same column, so code that mixes the two still reads and writes one id
     * column.
     */
    public static String _ID = "id";
    public static String ID = "id";
    public static String DATA = "data";
    public static String LINK_THUMB = "link_thumb";
    public static String TYPE = "type";
    public static String RESOURCE_ID = "resourceid";
    public static String PHOTO_FILE_ID = "photo_file_id";
    public static String PHOTO_IDENTIFIER = "photo_identifier";
    public static String LINK_DISPLAY = "link_display";
    public static String SERVER_URL = "server_url";
    /**
     * Column for the enqueue id that is kept in downloader_enqueue_id.
     */
    public static String DOWNLOADER_ENQUEUE_ID = "downloader_enqueue_id";

    /**
     * Unset long fields stay 0 and strings stay null; getAsContentValues writes them as they are.
     */
    long id;
    long resourceid;
    String data;
    String link_thumb;
    String type;
    String photo_identifier;
    long photo_file_id;
    String link_display;
    String server_url;
    long downloader_enqueue_id;

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Reads the link_thumb field; the accessor name differs from the column constant LINK_THUMB.
     */
    public String getThumbLink() {
        return link_thumb;
    }

    public void setThumbLink(String link) {
        this.link_thumb = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getResourceid() {
        return resourceid;
    }

    public void setResourceid(long resourceid) {
        this.resourceid = resourceid;
    }

    /**
     * getPhotoFileId/setPhotoFileId and getPhoto_file_id/setPhoto_file_id use the same field, so
     * either pair reads and writes the photo_file_id column.
     */
    public long getPhotoFileId() {
        return photo_file_id;
    }

    public void setPhotoFileId(long photoFileId) {
        this.photo_file_id = photoFileId;
    }
    
    
    public long getPhoto_file_id() {
        return photo_file_id;
    }

    public void setPhoto_file_id(long photo_file_id) {
        this.photo_file_id = photo_file_id;
    }

    public String getPhoto_identifier() {
        return photo_identifier;
    }

    public void setPhoto_identifier(String photo_identifier) {
        this.photo_identifier = photo_identifier;
    }

    public String getLink_display() {
        return link_display;
    }

    public void setLink_display(String link_display) {
        this.link_display = link_display;
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }



    public long getDownloader_enqueue_id() {
        return downloader_enqueue_id;
    }

    public void setDownloader_enqueue_id(long downloader_enqueue_id) {
        this.downloader_enqueue_id = downloader_enqueue_id;
    }

    public static Photo fromCursor(Cursor cursor) {
        Photo item = new Photo();
        // The presence test uses _ID and the read uses ID; both hold "id", so they refer to the
        // same column.
        if(cursor.getColumnIndex(_ID)>-1)
            item.setId(cursor.getLong(cursor.getColumnIndex(ID)));
        if(cursor.getColumnIndex(DATA)>-1)
            item.setData(cursor.getString(cursor.getColumnIndex(DATA)));
        if(cursor.getColumnIndex(LINK_DISPLAY)>-1)
            item.setLink_display(cursor.getString(cursor.getColumnIndex(LINK_DISPLAY)));
        if(cursor.getColumnIndex(LINK_THUMB)>-1)
            item.setThumbLink(cursor.getString(cursor.getColumnIndex(LINK_THUMB)));
        // A cursor without this column leaves the file id at 0.
        if(cursor.getColumnIndex(PHOTO_FILE_ID)>-1)
            item.setPhoto_file_id(cursor.getLong(cursor.getColumnIndex(PHOTO_FILE_ID)));
        if(cursor.getColumnIndex(PHOTO_IDENTIFIER)>-1)
            item.setPhoto_identifier(cursor.getString(cursor.getColumnIndex(PHOTO_IDENTIFIER)));
        if(cursor.getColumnIndex(RESOURCE_ID)>-1)
            item.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
        if(cursor.getColumnIndex(TYPE)>-1)
            item.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
        if(cursor.getColumnIndex(SERVER_URL)>-1)
            item.setServer_url(cursor.getString(cursor.getColumnIndex(SERVER_URL)));
        // The enqueue id is read only when the column is projected; otherwise it stays 0.
        if(cursor.getColumnIndex(DOWNLOADER_ENQUEUE_ID)>-1)
            item.setDownloader_enqueue_id(cursor.getLong(cursor.getColumnIndex(DOWNLOADER_ENQUEUE_ID)));
        // Only the superclass metadata is filled here; no raw reference metadata is read for
        // photos.
        populateSyncMetaDataFromCursor(item, cursor);
        return item;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Superclass values go in first, so the photo's own columns overwrite any matching keys.
        cv.putAll(super.getAsContentValues());
        cv.put(Photo._ID, this.getId());
        cv.put(Photo.TYPE, this.getType());
        cv.put(Photo.DATA, this.getData());
        // The file id is written as 0 when it was never set.
        cv.put(Photo.PHOTO_FILE_ID, this.getPhoto_file_id());
        cv.put(Photo.PHOTO_IDENTIFIER, this.getPhoto_identifier());
        cv.put(Photo.LINK_THUMB, this.getThumbLink());
        cv.put(Photo.LINK_DISPLAY, this.getLink_display());
        cv.put(Photo.RESOURCE_ID, this.getResourceid());
        cv.put(Photo.SERVER_URL, this.getServer_url());
        // The enqueue id is always written, including 0 for an instance that never had one.
        cv.put(Photo.DOWNLOADER_ENQUEUE_ID,this.getDownloader_enqueue_id());
        return cv;
    }

    @Override
    public boolean isValide() {
        // Either an owner or inline data makes a photo valid: resourceid 3 with null data passes,
        // as does resourceid 0 with non-null data; resourceid 0 with null data fails.
        return getResourceid()>0 || getData()!=null;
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
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        // Copies a row by going through an instance, so only the columns fromCursor recognises,
        // plus the superclass metadata, reach the result.
        Photo item = Photo.fromCursor(cursor);
        return item.getAsContentValues();
    }
    
    
    
}
