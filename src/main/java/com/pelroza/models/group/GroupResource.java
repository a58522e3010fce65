/*
 * Models a link row in group_resources that ties a group id to a resource id, carrying the sync
 * metadata of its superclass. Static helpers query the provider at CONTENT_URI by group, by
 * resource or by the pair, turn rows into objects with fromCursor and close each cursor before
 * acting. Inserts first check whether the pair already exists so one pair maps to one row, and
 * they fill the source id from the Contact row whose uid equals the resource id.
 * insertMultipleGroupResource builds on the single insert for every group and resource
 * combination.
 */
package com.pelroza.models.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupResource extends SyncableModel {
    /**
     * Public path
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.group.resources";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.group.resource";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("group").appendPath("group_resources").build();
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;
    public static String TABLE_NAME = "group_resources";
    /**
     * Columns
     */
    public static final String _ID = "id";
    public static final String GROUP_ID = "group_id";
    public static final String RESOURCE_ID = "resourceid";
    /**
     * Same column name as _ID; both refer to the row id.
     */
    public static final String ID = "id";


    long id;
    long group_id;
    long resourceid;

    public GroupResource() {
    }

    /**
     * Sets the inherited source_id, which insertGroupResource fills with the resource's creator
     * from the Contact table.
     */
    public GroupResource(long groupid, long resourceid, int sourceid) {
        this.group_id = groupid;
        this.resourceid = resourceid;
        this.source_id = sourceid;
    }

    public GroupResource(long groupid, long resourceid) {
        this.group_id = groupid;
        this.resourceid = resourceid;
    }


    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    public long getResourceid() {
        return resourceid;
    }

    public void setResourceid(long resourceid) {
        this.resourceid = resourceid;
    }


    /**
     * @param context
     * @param groupid
     * @param resid
     * @return resGroupResID
     */

    public static long insertGroupResource(Context context, long groupid, long resid) {

        // The source id is looked up before checking for an existing row, so the Contact query
        // runs even when no insert follows.
        GroupResource tres = new GroupResource(groupid, resid, getUserByGroupResourceId(context, resid));

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(GroupResource.GROUP_ID).append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append(GroupResource.RESOURCE_ID).append("=").append("?");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = new String[]{String.valueOf(groupid), String.valueOf(resid)};
        List<GroupResource> groups_res = new ArrayList<GroupResource>();
        Cursor cursor = query(context, CONTENT_URI, null,
                selection,
                selectionArgs, null);


        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups_res.add(GroupResource.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        // An existing pair returns its id; otherwise the new link is saved and its id returned, or
        // -1 when save returns a negative value. For group 3 and resource 7, a second call returns
        // the first call's id.
        return groups_res.size() > 0 ? groups_res.get(0).getId() : (tres.save(context) > -1 ? tres.getId() : -1);

    }

    public static long insertGroupResource(Context context, long groupid, long resid, boolean sync) {

        // Unlike the overload above, this one builds the row by hand and inserts it through the
        // ContentResolver instead of save.
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(GroupResource.GROUP_ID).append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append(GroupResource.RESOURCE_ID).append("=").append("?");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = new String[]{String.valueOf(groupid), String.valueOf(resid)};
        List<GroupResource> groups_res = new ArrayList<GroupResource>();
        Cursor cursor = query(context, CONTENT_URI, null,
                selection,
                selectionArgs, null);

        long result = -1;
        // When the pair already exists the method returns -1, not the existing row's id.
        if (CursorUtils.hasValue(cursor)) {
            Log.d("Contact Found", "" + cursor.getCount());
            CursorUtils.close(cursor);
        } else {
            CursorUtils.close(cursor);
            ContentValues cv = new ContentValues();
            cv.put(GroupResource.GROUP_ID, groupid);
            cv.put(GroupResource.RESOURCE_ID, resid);
            // New rows are marked dirty, pending and not deleted, and LAST_UPDATED is stored as
            // Date.toString text rather than the pattern Group uses.
            cv.put(DIRTY, 1);
            cv.put(SYNC_STATUS, "pending");
            cv.put(DELETED, 0);
            cv.put(SOURCE_ID, getUserByGroupResourceId(context, resid));
            cv.put(LAST_UPDATED, String.valueOf(new Date(System.currentTimeMillis())));

            Uri uri = context.getContentResolver().insert(
                    GroupResource.CONTENT_URI, cv);
            try {
                // The new id is the last segment of the returned URI; a null URI or non-numeric
                // segment is caught and leaves the result at -1.
                result = Long.valueOf(uri.getLastPathSegment());
            } catch (Exception ex) {

            }
        }
        return result;
    }

    public static long deleteGroupResource(Context context, long groupid, long resid) {

        GroupResource tres = new GroupResource(groupid, resid);
        List<GroupResource> groups_res = new ArrayList<GroupResource>();
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(GroupResource.GROUP_ID).append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append(GroupResource.RESOURCE_ID).append("=").append("?");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = new String[]{String.valueOf(groupid), String.valueOf(resid)};
        Cursor cursor = query(context, CONTENT_URI, null,
                selection,
                selectionArgs, null);
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups_res.add(GroupResource.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        long isDeleted = 0;
        // Every matching row is deleted; the return value is the result of the last delete, or 0
        // when nothing matched.
        for (GroupResource clr : groups_res) {
            isDeleted = clr.delete(context);
        }
        return isDeleted;
    }


    public static long getCountofGroupByID(Context context, long groupid) {
        long cnt = -1;
        Cursor cursor = query(context, CONTENT_URI, null, (GROUP_ID + "=?"),
                new String[]{String.valueOf(groupid)}, null);
        // Returns -1, not 0, when hasValue is false, otherwise the row count; all columns are
        // fetched though only the count is used.
        if (CursorUtils.hasValue(cursor)) {
            cnt = cursor.getCount();
        }
        CursorUtils.close(cursor);
        return cnt;
    }

    public static List<GroupResource> getGroupResourceByResourceID(Context context, long resid) {
        List<GroupResource> listRes = new ArrayList<GroupResource>();
        // Lists every link for one resource, or an empty list when none exist.
        Cursor cursor = query(context, CONTENT_URI, null, (RESOURCE_ID + "=?"),
                new String[]{String.valueOf(resid)}, null);
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                listRes.add(GroupResource.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        return listRes;
    }

    /**
     * Get resource creator by resource id
     * @param context
     * @param resid
     * @return int resourceByUserId
     */
    public static int getUserByGroupResourceId(Context context, long resid) {
        int sourceId = 0;
        // Finds the Contact whose uid equals the resource id and reads user_source_id from the
        // cursor's current row; 0 when nothing matches.
        Cursor cursor = Contact.query(context, Contact.CONTENT_URI, null, "uid=?",
                new String[]{String.valueOf(resid)}, null);
        if (CursorUtils.hasValue(cursor)) {
            sourceId = cursor.getInt(cursor.getColumnIndex("user_source_id"));

        }
        CursorUtils.close(cursor);
        Log.d("resource id to group Id", "res id:" + resid + " userId" + sourceId);

        return sourceId;
    }

    public static boolean insertMultipleGroupResource(Context context, List<Integer> groupids, List<Integer> resids) {

        long contactId, groupId;
        boolean success = true;
        // Tries every group against every resource, e.g. 2 groups and 3 resources give 6 insert
        // calls; a -1 from any call clears success but the loops keep going, and existing pairs
        // count as success because they return their id.
        for (int id : groupids) {
            groupId = id;
            for (int rid : resids) {
                contactId = rid;
                long resGroupResID = insertGroupResource(context, groupId, contactId);
                if (resGroupResID == -1) {
                    success = false;
                }

            }
        }

        return success;
    }

    public static GroupResource fromCursor(Cursor cursor) {
        GroupResource item = new GroupResource();
        // Columns are read only when present in the projection, so partial queries still build an
        // object.
        if (cursor.getColumnIndex(_ID) > -1)
            item.setId(cursor.getLong(cursor
                    .getColumnIndex(_ID)));
        if (cursor.getColumnIndex(GROUP_ID) > -1)
            item.setGroup_id(cursor.getLong(cursor
                    .getColumnIndex(GROUP_ID)));
        if (cursor.getColumnIndex(RESOURCE_ID) > -1)
            item.setResourceid(cursor.getLong(cursor
                    .getColumnIndex(RESOURCE_ID)));
        populateSyncMetaDataFromCursor(item, cursor);
        return item;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Superclass sync values go first so the columns below take precedence for matching keys.
        cv.putAll(super.getAsContentValues());
        cv.put(_ID, getId());
        cv.put(GROUP_ID, getGroup_id());
        cv.put(RESOURCE_ID, getResourceid());
        return cv;
    }

    /**
     * Is Valid ?
     *
     * @return boolean
     */
    @Override
    public boolean isValide() {
        // Valid if either id is positive, e.g. group 5 with resource 0 passes, while both zero
        // fails.
        return getResourceid() > 0 || getGroup_id() > 0;
    }

    public String getIdKey() {
        return _ID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues cv = null;
        try {
            // Any failure reading the row yields an empty ContentValues and a logged error instead
            // of an exception.
            cv = GroupResource.fromCursor(cursor).getAsContentValues();
        } catch (Exception ex) {
            cv = new ContentValues();
            Log.e(getClass().getSimpleName(), String.valueOf(ex.getMessage()), ex);
        }
        return cv;
    }


}
