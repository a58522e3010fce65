/*
 * Finds the contacts that belong to one or more custom lists. Every overload (list names, a
 * CustomList, a list of them, or one id) turns its input into an id array and calls
 * getByCustomList(long[]). That method runs two queries: it reads CustomListResource rows whose
 * list_id is among the ids to collect resource ids, then reads Contact rows whose uid is among
 * those, sorted by fn ignoring case. Duplicate ids collapse in HashSets, and empty input or no
 * matching resources returns an empty list without the contact query.
 */
package com.pelroza.helpers.contact;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.db.CursorUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CustomListHelper extends BaseContactHelper {

    public CustomListHelper(Context context) {
        super(context);
    }

    /**
     * Each name is resolved to its list id through CustomList.getListIdByName, keeping input
     * order; an empty array ends as an empty result.
     */
    public List<Contact> getByCustomListValues(String[] listValues) throws SQLException {

        long[] ids = new long[listValues.length];
        int cnt = 0;

        for (String listValue : listValues) {
            long id = CustomList.getListIdByName(getContext(), listValue);
            ids[cnt] = id;
            cnt++;
        }

        return getByCustomList(ids);

    }

    public List<Contact> getByListValue(String listValue) throws SQLException {

        long id = CustomList.getListIdByName(getContext(), listValue);

        return getByCustomList(id);
    }

    /**
     * Wraps the single list in a one-element list so the id extraction in getByCustomList(List) is
     * reused.
     */
    public List<Contact> getByCustomList(CustomList customlist)
            throws SQLException {
        List<CustomList> customlist_List = new ArrayList<CustomList>();
        customlist_List.add(customlist);
        return getByCustomList(customlist_List);
    }


    public List<Contact> getByCustomList(long id)
            throws SQLException {
        long[] ids = {id};
        return getByCustomList(ids);
    }

    public List<Contact> getByCustomList(long[] ids)
            throws SQLException {

        BigBangFactory.getInstance(getContext()).getNativeDatabaseHelper();

        // Ids are stored as strings in a set, so {3, 3, 7} becomes the two arguments "3" and "7",
        // and the placeholders below are counted from the same set.
        HashSet<String> selectArgSet = new HashSet<String>();
        for (long id : ids) {

            selectArgSet.add(String.valueOf(id));

        }
        String[] selectArgs = selectArgSet.toArray(new String[selectArgSet.size()]);
        // With no ids no selection could be built, so the method returns before querying.
        if (selectArgSet.size() == 0)
            return new ArrayList<Contact>();
        String selection = null;
        StringBuilder selectBuilder = new StringBuilder();
        if (selectArgSet.size() > 0)
            selectBuilder.append("list_id").append(" IN ").append(" ( ");
        // Emits one "?" per argument with commas between them, e.g. three ids give "list_id IN  (
        // ?,?,? ) ".
        for (long index = 0; index < selectArgSet.size(); index++) {
            selectBuilder.append("?");
            if (index < selectArgSet.size() - 1)
                selectBuilder.append(",");
        }
        if (selectArgSet.size() > 0) {
            selectBuilder.append(" ) ");
            selection = selectBuilder.toString();
        }


        String[] projection = new String[]{"resourceid"};
        // Only the resourceid column is requested, which is all the loop below reads.
        Cursor listResourceCursor = CustomListResource.query(context,
                CustomListResource.CONTENT_URI, projection, selection, selectArgs,
                null);
        HashSet<String> resourceIdHashSet = new HashSet<String>();
        if (CursorUtils.hasValue(listResourceCursor)) {
            // Each row is read before moveToNext, so reading starts at the cursor's current
            // position and stops after the last row.
            while (!listResourceCursor.isAfterLast()) {
                CustomListResource holder = CustomListResource
                        .fromCursor(listResourceCursor);

                // A contact that sits in several of the requested lists is collected once, because
                // the set drops repeated resource ids.
                resourceIdHashSet.add(String.valueOf(holder.getResourceid()));
                listResourceCursor.moveToNext();
            }
        }
        // The list cursor is closed before the contact query opens a second one.
        CursorUtils.close(listResourceCursor);
        // No matching resources means no contacts, so the contact query is skipped.
        if (resourceIdHashSet.size() == 0)
            return new ArrayList<Contact>();
        String[] resourceSelectionArgs = resourceIdHashSet.toArray(new String[resourceIdHashSet.size()]);
        String resourceSelection = null;
        StringBuilder resourceSelectionBuilder = new StringBuilder();
        if (resourceIdHashSet.size() > 0)
            resourceSelectionBuilder.append("uid").append(" IN ").append(" ( ");
        // Same placeholder pattern as above, now over uid with one "?" per distinct resource id.
        for (long index = 0; index < resourceIdHashSet.size(); index++) {
            resourceSelectionBuilder.append("?");
            if (index < resourceIdHashSet.size() - 1)
                resourceSelectionBuilder.append(",");
        }
        if (resourceIdHashSet.size() > 0) {
            resourceSelectionBuilder.append(" ) ");
            resourceSelection = resourceSelectionBuilder.toString();
        }

        List<Contact> contacts = new ArrayList<Contact>();

        // A null projection returns every column so Contact.fromCursor can fill each contact; rows
        // come back in ascending fn order ignoring case.
        Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI,
                null, resourceSelection, resourceSelectionArgs,
                "fn COLLATE NOCASE ASC ");

        if (CursorUtils.hasValue(contactCursor)) {
            while (!contactCursor.isAfterLast()) {

                Contact contact = Contact.fromCursor(contactCursor);
                contacts.add(contact);
                contactCursor.moveToNext();
            }
        }
        CursorUtils.close(contactCursor);
        return contacts;
    }


    /**
     * Copies each list's id in iteration order into an array of the same size.
     */
    public List<Contact> getByCustomList(List<CustomList> customLists)
            throws SQLException {

        long[] ids = new long[customLists.size()];
        int cnt = 0;
        for (CustomList customList : customLists) {
            ids[cnt] = customList.getId();
            cnt++;
        }

        return getByCustomList(ids);
    }


}
