/*
 * Models a named group row in the group_list table and supplies static helpers that read and write
 * it through the content provider at CONTENT_URI. Each helper runs a query, turns every row into a
 * Group with fromCursor, closes the cursor and then picks a result, while writes go through the
 * inherited save and getAsContentValues. Names are lowercased before they are looked up or stored,
 * so lookups and inserts agree on one spelling. Dates travel as text in one shared pattern, parsed
 * in fromCursor and formatted in getAsContentValues.
 */
package com.pelroza.models.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Group extends SyncableModel {
    /**
     * Public path
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.groups";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.group";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("group").appendPath("groups").build();
    /**
     * Items and the collection share one URI; getGroupByID picks a single group by a selection on
     * the id column, not by an appended path segment.
     */
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;
    public static String TABLE_NAME = "group_list";
    /**
     * Columns
     */
    public static String _ID = "id";
    /**
     * _ID and ID name the same column, so fromCursor and the id-based queries read and match one
     * field.
     */
    public static String ID = "id";
    public static String DATE_CREATED = "date_created";

    public static String NAME = "name";

    long id;
    Date date_created;
    String name;

    public Group() {
    }

    public Group(String name) {
        // Stamps the creation time now; the no-argument constructor leaves date_created null, and
        // getAsContentValues then omits that column.
        this.date_created = new Date(System.currentTimeMillis());
        this.name = name;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    public Date getDate_created() {
        return date_created;
    }

    public void setDate_created(Date date_created) {
        this.date_created = date_created;
    }

    /**
     * last_updated is inherited from the superclass, and fromCursor fills it from the LAST_UPDATED
     * column.
     */
    public Date getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(Date last_updated) {
        this.last_updated = last_updated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Insert Group Details
     *
     * @param context
     * @param groupname
     * @return Long resGroupId
     */
    public static long insertGroup(Context context, String groupname) {
        BigBangFactory.getInstance(context)
                .getNativeDatabaseHelper();
        List<Group> groups = new ArrayList<Group>();
        // Matches the lowercased name exactly, so "Friends" and "friends" find the same row; a
        // newly created group is stored lowercased too.
        Cursor cursor = query(context, CONTENT_URI, null, (NAME + "=?"),
                new String[]{groupname.toLowerCase()}, null);
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups.add(Group.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        long id;
        // An existing match wins, so calling twice with "Work" returns one id; otherwise a new
        // group is saved and its id read back, or -1 when save returns a negative value.
        if (groups.size() > 0)
            id = groups.get(0).getId();
        else {
            Group group = new Group(groupname.toLowerCase());
            id = group.save(context) > -1 ? group.getId() : -1;
        }
        return id;
    }

    /**
     * Same lookup-or-create flow as the overload above, but passes the sync flag on to save.
     */
    public static long insertGroup(Context context, String groupname,boolean sync) {
        BigBangFactory.getInstance(context)
                .getNativeDatabaseHelper();
        List<Group> groups = new ArrayList<Group>();
        Cursor cursor = query(context, CONTENT_URI, null, (NAME + "=?"),
                new String[]{groupname.toLowerCase()}, null);
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups.add(Group.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        long id;
        if (groups.size() > 0)
            id = groups.get(0).getId();
        else {
            Group group = new Group(groupname.toLowerCase());
            id = group.save(context,sync) > -1 ? group.getId() : -1;
        }
        return id;
    }

    /**
     * Get Group Id By Group Name
     *
     * @param context
     * @param groupname
     * @return Long resGroupId
     */
    public static long getGroupIdByName(Context context, String groupname) {
        BigBangFactory.getInstance(context)
                .getNativeDatabaseHelper();
        List<Group> groups = new ArrayList<Group>();
        // Only the id column is projected, so fromCursor fills only the id and leaves the other
        // fields unset; -1 is returned when no row has the lowercased name.
        Cursor cursor = query(context, CONTENT_URI, new String[]{ID}, (NAME + "=?"),
                new String[]{groupname.toLowerCase()}, null);
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups.add(Group.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        long id;
        if (groups.size() > 0)
            id = groups.get(0).getId();
        else
            id = -1;
        return id;
    }

    /**
     * Get All Groups
     *
     * @param context
     * @return LIST resGroups
     */
    public static List<Group> getAllGroups(Context context) {
        BigBangFactory.getInstance(context)
                .getNativeDatabaseHelper();
        List<Group> groups = new ArrayList<Group>();
        // With no selection every row comes back, ordered by name without regard to case, so
        // "alpha" sorts before "Beta".
        Cursor cursor = query(context, CONTENT_URI, null, null,
                null, (NAME + " COLLATE NOCASE ASC "));
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups.add(Group.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        return groups;

    }

    /**
     * @param context
     * @param groupid
     * @return specific group
     */
    public static Group getGroupByID(Context context, long groupid) {
        BigBangFactory.getInstance(context)
                .getNativeDatabaseHelper();
        List<Group> groups = new ArrayList<Group>();
        Cursor cursor = query(context, CONTENT_URI, null, (ID + "=?"),
                new String[]{String.valueOf(groupid)}, (NAME + " COLLATE NOCASE ASC "));
        if (CursorUtils.hasValue(cursor)) {
            while (!cursor.isAfterLast()) {
                groups.add(Group.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        // Returns the first matching row, or null when no row has that id.
        return groups.size() > 0 ? groups.get(0) : null;
    }

    public static Group fromCursor(Cursor cursor) {
        Group item = new Group();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        // Each column is read only if the projection includes it, which lets partial queries such
        // as getGroupIdByName reuse this method.
        if (cursor.getColumnIndex(_ID) > -1)
            item.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        if (cursor.getColumnIndex(DATE_CREATED) > -1)
            try {
                item.setDate_created(simpleDateFormat.parse(cursor.getString(cursor
                        .getColumnIndex(DATE_CREATED))));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        if (cursor.getColumnIndex(LAST_UPDATED) > -1)
            try {
                item.setLast_updated(simpleDateFormat
                        .parse(cursor.getString(cursor
                                .getColumnIndex(LAST_UPDATED))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (cursor.getColumnIndex(NAME) > -1)
            item.setName(cursor.getString(cursor
                    .getColumnIndex(NAME)));
        // Sync metadata columns are copied by the shared superclass helper after the model's own
        // fields.
        populateSyncMetaDataFromCursor(item, cursor);
        return item;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Superclass values go in first so the model's own columns below replace any entry with
        // the same key.
        cv.putAll(super.getAsContentValues());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

        cv.put(_ID, getId());
        cv.put(NAME, getName());
        // A null date_created makes format throw; the exception is logged and DATE_CREATED is left
        // out of the values.
        try {
            cv.put(DATE_CREATED, simpleDateFormat.format(getDate_created()));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(),
                    ex.getMessage());
        }
        return cv;
    }


    @Override
    public boolean isValide() {
        // Only the name is required; the id and dates may be unset.
        return getName() != null;
    }

    public String getIdKey() {
        return ID;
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
            // Round-trips the row through fromCursor so the result holds the same keys
            // getAsContentValues writes; any failure yields an empty ContentValues and a logged
            // error.
            cv = Group.fromCursor(cursor).getAsContentValues();
        } catch (Exception ex) {
            cv = new ContentValues();
            Log.e(getClass().getSimpleName(), String.valueOf(ex.getMessage()), ex);
        }
        return cv;
    }


}
