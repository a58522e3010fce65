/*
 * Names the columns of the group_contents table and wraps a Cursor so the getters read fields of
 * its current row. The cursor is supplied with setCursor after construction, and each getter looks
 * its column up by name on every call, so the cursor must be positioned on a row and its
 * projection must contain that column.
 */
package com.pelroza.models.group;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupContent {

    static public String TABLE_NAME = "group_contents";

    static public String ID = "id";

    static public String CONTENT_SOURCE_ID = "source_id";
    static public String CONTENT_LOCAL_ID = "local_id";

    static public String GROUP_ID = "group_id";
    static public String ITEM_TYPE = "item_type";
    static public String LAST_UPDATED = "last_updated";
    static public String ADDED_BY = "added_by";
    static public String DIRTY = "dirty";
    static public String DELETED = "deleted";
    /**
     * Set from outside and never closed by this class; it stays null until setCursor is called, so
     * no getter may run before that.
     */
    Cursor cursor;
    Context context;

    public GroupContent(Context context) {
        this.context = context;
    }

    /**
     * Replacing the cursor switches every getter to the new cursor's current row at once.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public long getGroupId() {
        return cursor.getLong(cursor.getColumnIndex(GROUP_ID));
    }

    public long getId() {
        return cursor.getLong(cursor.getColumnIndex(ID));
    }
    public long getLocalId() {
        return cursor.getLong(cursor.getColumnIndex(CONTENT_LOCAL_ID));
    }
    public long getSourceId() {
        return cursor.getLong(cursor.getColumnIndex(CONTENT_SOURCE_ID));
    }

    public int getDirty() {
        return cursor.getInt(cursor.getColumnIndex(DIRTY));
    }

    public long getAddedByUserId() {
        return cursor.getLong(cursor.getColumnIndex(ADDED_BY));
    }

    public String getItemType() {
        return cursor.getString(cursor.getColumnIndex(ITEM_TYPE));
    }

    public void processContactInfo(long groupId,JSONArray contactInfoArray,String itemType) {
        String selection = GROUP_ID + " = ? AND " + ITEM_TYPE + " =? ";
        String args[] = {String.valueOf(GROUP_ID) ,ITEM_TYPE};
        JSONObject jsonGroupConetwnt = new JSONObject();
    }

}
