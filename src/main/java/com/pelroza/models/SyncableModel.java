/*
 * Wraps ContentResolver and ContentProviderClient insert, update, delete and query calls. Unless
 * raw is requested, written values pass through SyncUtils adaptation and queries leave out soft
 * deleted rows via prepareSelection. The instance save builds on these: it calls onPreSave, then
 * either updates the existing row with only the fields that differ (deltaContentValues) or inserts
 * a new row and stores its id, and after a successful write calls onPostSave and asks
 * SyncUtils.TriggerRefresh for a push sync. delete marks rows deleted and dirty by default or
 * removes them outright, with the delete hooks around it. Further helpers build selection and sort
 * bundles keyed "selection", "selectionArgs" and "sortOrder".
 */
package com.pelroza.models;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.SimpleDateFormat;

public  abstract class SyncableModel extends SyncableAbstractModel {

    /**
     * When raw is false, the values first pass through SyncUtils.adaptForInsertion, and its result
     * is what gets inserted; raw sends cv as given. Returns the provider's URI for the new row.
     */
    public static Uri insert(Context mContext, Uri uri,
                             ContentValues cv, boolean raw) {
        Uri result;
        if (raw) {
            result = mContext.getContentResolver().insert(uri, cv);
        } else {
            cv = SyncUtils.adaptForInsertion(cv);
            result = mContext.getContentResolver().insert(uri, cv);
        }
        return result;
    }

    /**
     * Non-raw shortcut, so the values are always adapted.
     */
    public static Uri insert(Context mContext, Uri uri, ContentValues cv) {
        return insert(mContext, uri, cv, false);
    }

    /**
     * Same as the Context overload but goes through a ContentProviderClient; its RemoteException
     * is passed on to the caller.
     */
    public static Uri insert(ContentProviderClient provider,
                             Uri uri, ContentValues cv, boolean raw)
            throws RemoteException {
        Uri result;
        if (raw) {
            result = provider.insert(uri, cv);
        } else {
            SyncUtils.adaptForInsertion(cv);
            result = provider.insert(uri, cv);
        }
        return result;
    }

    public static Uri insert(ContentProviderClient provider,
                             Uri uri, ContentValues cv) throws RemoteException {
        return insert(provider, uri, cv, false);
    }

    /**
     * With raw false, SyncUtils.adaptForUpdate rewrites the values before the update. Returns the
     * row count reported by the resolver.
     */
    public static int update(Context mContext, Uri uri,
                             ContentValues cv, String select, String[] selectArgs, boolean raw) {
        int updated;
        if (raw) {
            updated = mContext.getContentResolver().update(uri, cv,
                    select, selectArgs);
        } else {
            cv = SyncUtils.adaptForUpdate(cv);
            updated = mContext.getContentResolver().update(uri, cv,
                    select, selectArgs);
        }
        return updated;
    }

    /**
     * Shortcut that always adapts the values.
     */
    public static int update(Context mContext, Uri uri, ContentValues cv,
                             String select, String[] selectArgs) {
        return update(mContext, uri, cv, select, selectArgs, false);
    }

    /**
     * Provider shortcut that always adapts the values; RemoteException propagates.
     */
    public static int update(ContentProviderClient provider, Uri uri,
                             ContentValues cv, String select, String[] selectArgs)
            throws RemoteException {
        return update(provider, uri, cv, select, selectArgs, false);
    }

    public static int update(ContentProviderClient provider, Uri uri,
                             ContentValues cv, String select, String[] selectArgs, boolean raw)
            throws RemoteException {
        int updated;
        if (raw) {
            updated = provider.update(uri, cv, select, selectArgs);
        } else {
            cv = SyncUtils.adaptForUpdate(cv);
            updated = provider.update(uri, cv, select, selectArgs);
        }
        return updated;
    }

    public static int markSyncState(ContentProviderClient provider,
                                    SyncableModel object, String state) throws RemoteException {

        int updated = 0;
        return updated;

    }

    /**
     * Convenience overloads: each fills the missing commit or triggerSync argument with true.
     */
    public long save(Context context) {
        return save(true, context, true);
    }

    public long save(Context context, boolean triggerSync) {
        return save(true, context, triggerSync);
    }

    public long save(boolean commit, Context context) {
        return save(commit, context, true);
    }

    /**
     * saves the object as long as it is valide
     *
     * @return
     */
    public long save(boolean commit, Context mContext, boolean triggerSync) {

        // onPreSave runs even when commit is false; with commit false nothing is read or written
        // and the method returns -1.
        onPreSave(mContext);
        if (commit) {
            // A positive id means the row should already exist, so this branch updates; an id of 0
            // or below takes the insert branch.
            if (getId() > 0) {

                // The row URI is the content URI with the id appended, e.g. ".../42" for id 42.
                Uri currentObjectURI = getContentUri().buildUpon()
                        .appendPath(String.valueOf(getId())).build();

                Cursor cursor = mContext.getContentResolver().query(currentObjectURI, null, null, null, null);

                // If no row is stored under the id, -1 is returned without inserting, so a stale
                // id never creates a row.
                if (!CursorUtils.hasValue(cursor)) {
                    // nothing stored under this id
                    CursorUtils.close(cursor);
                    return -1;
                }
                // When isValide fails, the cursor is closed below and -1 is returned.
                if (isValide()) {
                    // update if the object has changed
                    ContentValues theOldObject = cursorToContentValues(cursor);
                    ContentValues theCurrentObject = getAsContentValues();

                    // ContentValues.equals compares every key and value, so the stored row and
                    // getAsContentValues must use the same keys and value types for an unchanged
                    // object to compare equal.
                    boolean hasChanged = !theOldObject.equals(theCurrentObject);

                    if (hasChanged) {
                        // Only the differing fields plus the sync columns are sent;
                        // prepareContentValuesForInsert then removes the id key from the delta.
                        ContentValues theDelta = deltaContentValues(theOldObject, theCurrentObject);
                        theDelta = prepareContentValuesForInsert(theDelta);

                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss.SSSSSS",
                                DateSettings.LOCALE);

                        theDelta = SyncUtils.adaptForUpdate(theDelta);
                        // onPostSave and the sync request follow only an update that reported at
                        // least one row.
                        if (update(mContext, currentObjectURI,
                                theDelta, null, null) > 0) {
                            onPostSave(mContext);
                            if (triggerSync) {
                                Bundle b = new Bundle();
                                // CustomList rows request a customlistSync push; every other table
                                // requests resourceSync.
                                if (getTableName().equalsIgnoreCase(CustomList.TABLE_NAME)) {
                                    b.putString("syncOperation", "customlistSync");
                                } else {
                                    b.putString("syncOperation", "resourceSync");
                                }
                                b.putString("syncDirection", "syncDirectionPush");

                                SyncUtils.TriggerRefresh(mContext, b, false);
                            }
                        }

                    } else {
                        // Nothing differs, so there is no write, no hook and no sync; the existing
                        // id is returned.
                        CursorUtils.close(cursor);
                        return getId();
                    }
                }
                CursorUtils.close(cursor);
            } else {
                // no id
                // check if the object has valide attributes like a  unique identifier
                if (isValide()) {
                    // The id key is removed so that the provider assigns the id.
                    ContentValues cv = prepareContentValuesForInsert(getAsContentValues());

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss.SSSSSS",
                            DateSettings.LOCALE);
                    cv = SyncUtils.adaptForInsertion(cv);
                    Uri result = mContext.getContentResolver().insert(getContentUri(), cv);
                    if (result != null) {
                        // The provider must return a URI ending in the numeric row id, or
                        // Long.valueOf throws NumberFormatException. Storing the id makes the next
                        // save take the update branch.
                        long id = Long.valueOf(result.getLastPathSegment());
                        setId(id);
                        onPostSave(mContext);
                        if (triggerSync) {
                            Bundle b = new Bundle();
                            // CustomListResource rows get no syncOperation entry, yet the push is
                            // still requested with only syncDirection set.
                            if (getTableName().equalsIgnoreCase(CustomList.TABLE_NAME)) {
                                b.putString("syncOperation", "customlistSync");
                            } else if (!getTableName().equalsIgnoreCase(CustomListResource.TABLE_NAME)) {
                                b.putString("syncOperation", "resourceSync");
                            }
                            b.putString("syncDirection", "syncDirectionPush");
                            SyncUtils.TriggerRefresh(mContext, b, false);
                        }
                        return id;
                    }
                }
            }
        }

        // Reached when commit is false, when isValide fails, or when the insert returns null.
        return -1;
    }

    public static int delete(Context mContext, Uri uri,
                             String select, String[] selectArgs, boolean isSoftDelete, boolean triggerSync) {
        int count = 0;
        // A soft delete only sets deleted and dirty to true, so the row stays for the next push to
        // report. Non-raw query then hides it via prepareSelection.
        if (isSoftDelete) {
            ContentValues cv = new ContentValues();
            cv.put(DELETED, Boolean.valueOf(true));
            cv.put(DIRTY, Boolean.valueOf(true));
            count = mContext.getContentResolver().update(uri, cv, select,
                    selectArgs);
            if (count > 0 && triggerSync) {
                // The push is labelled customlistSync whatever table the uri points at, and fires
                // only when at least one row was marked.
                Bundle b = new Bundle();
                b.putString("syncOperation", "customlistSync");
                b.putString("syncDirection", "syncDirectionPush");
                SyncUtils.TriggerRefresh(mContext, b, false);
            }
        } else {
            // A hard delete removes the rows outright and requests no sync.
            count = mContext.getContentResolver().delete(uri, select,
                    selectArgs);
        }
        return count;
    }

    /**
     * The permanent flag is passed on as isSoftDelete, so true marks rows deleted rather than
     * removing them; triggerSync is always true here.
     */
    public static int delete(Context mContext, Uri uri, String select,
                             String[] selectArgs, boolean permanent) {
        return delete(mContext, uri, select, selectArgs, permanent, true);
    }

    /**
     * Deletes an item from the dataabase
     *
     * @param mContext
     * @return
     */
    public long delete(Context mContext) {
        // Defaults to a soft delete followed by a sync push.
        return delete(mContext, true, true);
    }

    public long delete(Context mContext, boolean isSoftDelete,
                       boolean triggerSync) {
        Uri contentUri = getContentUri();
        // Targets only this object's row through the id appended to the content URI, so select and
        // selectArgs stay null.
        Uri deleteUri = contentUri.buildUpon()
                .appendPath(String.valueOf(getId())).build();
        String select = null;
        String[] selectArgs = null;
        // The hooks run around the delete whatever count it returns, including 0.
        onPreDelete(mContext);
        long deleted = delete(mContext, deleteUri, select, selectArgs,
                isSoftDelete, triggerSync);
        if (!isSoftDelete) {
            // After a hard delete the id is reset to 0, so a later save inserts a fresh row
            // instead of failing on the missing row with -1. A soft delete keeps the id because
            // the row still exists.
            setId(0);
        }
        onPostDelete(mContext);

        return deleted;
    }

    public static Bundle prepareSortOrder(String sortOrder) {
        Bundle bundle = new Bundle();
        // A null sort order falls back to case-insensitive ascending order on the fn column.
        if (sortOrder == null) {
            bundle.putString("sortOrder", "fn COLLATE NOCASE ASC ");
        } else {
            bundle.putString("sortOrder", sortOrder);
        }
        return bundle;
    }

    /**
     * Adds is_visible=? bound to "1". Example: "name=?" with ["x"] gives "name=? AND is_visible=?"
     * with ["x", "1"]; a null selection gives just "is_visible=?" with ["1"].
     */
    public static Bundle prepareSelectionForVisibility(String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        if (selection != null) {
            // The caller's selection is not wrapped in parentheses, so one containing OR needs its
            // own, since AND binds tighter in SQL.
            sb.append(selection);
            sb.append(" AND ");
        } else {
            sb.append("");
        }
        sb.append("is_visible=?");
        String[] nSelectionArgs;
        // Copies the caller's args and leaves the last slot for the flag; null or empty args give
        // a one-slot array.
        if (selectionArgs != null && selectionArgs.length > 0) {
            nSelectionArgs = new String[selectionArgs.length + 1];
            for (int i = 0; i < selectionArgs.length; i++) {
                nSelectionArgs[i] = selectionArgs[i];
            }
        } else {
            nSelectionArgs = new String[1];
        }
        String nSelection = sb.toString();
        nSelectionArgs[nSelectionArgs.length - 1] = String
                .valueOf(SyncableAbstractModel.DefaultMetaValues.VISIBLE_FLAG_TRUE_VALUE);
        Bundle b = new Bundle();
        b.putString("selection", nSelection);
        b.putStringArray("selectionArgs", nSelectionArgs);
        return b;
    }

    /**
     * Widens the selection so that rows with user_source_id above 0 match whatever the caller's
     * selection says. Example: "a=?" with ["x"] gives "a=? OR user_source_id > ?" with ["x", "0"].
     */
    public static Bundle prepareSelectionForUserBackedContact(String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        if (selection != null) {
            sb.append(selection);
            sb.append(" OR ");
        } else {
            sb.append("");
        }
        sb.append("user_source_id > ?");
        String[] nSelectionArgs;
        if (selectionArgs != null && selectionArgs.length > 0) {
            nSelectionArgs = new String[selectionArgs.length + 1];
            for (int i = 0; i < selectionArgs.length; i++) {
                nSelectionArgs[i] = selectionArgs[i];
            }
        } else {
            nSelectionArgs = new String[1];
        }
        String nSelection = sb.toString();
        nSelectionArgs[nSelectionArgs.length - 1] = String.valueOf(0);
        Bundle b = new Bundle();
        b.putString("selection", nSelection);
        b.putStringArray("selectionArgs", nSelectionArgs);
        return b;
    }

    public static Bundle prepareSelection(String selection, String[] selectionArgs) {
        // Adds deleted!=? with "1" as the last argument, so soft deleted rows are left out.
        // Example: "a=?" with ["x"] becomes "(a=?) AND deleted!=?" with ["x", "1"].
        StringBuilder sb = new StringBuilder();
        // A null selection gives just "deleted!=?" with ["1"].
        if (selection != null) {
            sb.append("(").append(selection).append(")");
            sb.append(" AND ");
        } else {
            sb.append("");
        }
        sb.append(SyncableModel.DELETED + "!=?");
        String[] nSelectionArgs;
        if (selectionArgs != null && selectionArgs.length > 0) {
            nSelectionArgs = new String[selectionArgs.length + 1];
            for (int i = 0; i < selectionArgs.length; i++) {
                nSelectionArgs[i] = selectionArgs[i];
            }
        } else {
            nSelectionArgs = new String[1];
        }
        String nSelection = sb.toString();
        nSelectionArgs[nSelectionArgs.length - 1] = String
                .valueOf(SyncableAbstractModel.DefaultMetaValues.DELETED_FLAG_TRUE_VALUE);
        Bundle b = new Bundle();
        b.putString("selection", nSelection);
        b.putStringArray("selectionArgs", nSelectionArgs);
        return b;
    }

    /**
     * Queries the uri; unless raw, soft deleted rows are filtered out
     *
     * @param mContext
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @param raw
     * @return
     */
    public static Cursor query(Context mContext, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, boolean raw) {
        Cursor cursor;
        // raw skips the deleted filter and returns soft deleted rows too.
        if (raw) {
            cursor = mContext.getContentResolver().query(uri, projection,
                    selection, selectionArgs, sortOrder);
        } else {
            // Selection and args are rebuilt together so that the added placeholder gets its value
            // as the last argument.
            Bundle bundle = prepareSelection(selection, selectionArgs);
            String nSelection = bundle.getString("selection");
            String[] nSelectionArgs = bundle
                    .getStringArray("selectionArgs");

            cursor = mContext.getContentResolver().query(uri, projection,
                    nSelection, nSelectionArgs, sortOrder);
        }
        return cursor;
    }

    public static Cursor query(Context mContext, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        return query(mContext, uri, projection, selection, selectionArgs,
                sortOrder, false);
    }

    // provide option to perform Question mark injection
    public static Cursor query(ContentProviderClient contentProviderClient,
                               Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        return query(contentProviderClient, uri, projection, selection,
                selectionArgs, sortOrder, false);

    }

    // provide option to perform Question mark injection
    public static Cursor query(ContentProviderClient contentProviderClient,
                               Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, boolean raw) {
        // Any exception from the provider, RemoteException included, is printed and the method
        // returns null, so callers must check the cursor for null.
        Cursor cursor = null;
        try {
            if (raw) {
                // not performing question mark injection
                cursor = contentProviderClient.query(uri, projection,
                        selection, selectionArgs, sortOrder);
            } else {
                Bundle bundle = prepareSelection(selection, selectionArgs);
                String nSelection = bundle.getString("selection");
                String[] nSelectionArgs = bundle
                        .getStringArray("selectionArgs");

                cursor = contentProviderClient.query(uri, projection,
                        nSelection, nSelectionArgs, sortOrder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Empty hooks let subclasses override only those they need. save runs onPreSave before any
     * check and onPostSave only after a successful insert or an update of at least one row, while
     * delete runs both hooks around the delete regardless of outcome.
     */
    @Override
    public void onPreSave(Context context) {}

    @Override
    public void onPostSave(Context context) {}

    @Override
    public void onPreDelete(Context context) {}

    @Override
    public void onPostDelete(Context context) {}
}
