/*
 * Finds the contacts carrying one or more tags, mirroring the custom-list lookup. Tag names, Tags
 * objects, lists of them and single ids all become an id array passed to getByTags(long[]). That
 * method queries TagResource rows whose tagging_id is among the distinct ids, gathers their
 * resource ids into a set, then queries Contact rows whose uid is in that set, sorted by fn
 * ignoring case. The tag query runs even with no ids; only afterwards does a null selection check
 * return an empty list.
 */
package com.pelroza.helpers.contact;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.models.contact.Contact;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.db.CursorUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TagHelper extends BaseContactHelper{



	public TagHelper(Context context) {
		super(context);
	}

    /**
     * Each tag name is turned into its id with Tags.getTagIdByName, preserving order, before the
     * array form does the lookup.
     */
    public List<Contact> getByTagValues(String[] objects) throws SQLException {


        long[] ids = new long[objects.length];
        int cnt = 0;

        for (String obj : objects) {
            long id = Tags.getTagIdByName(getContext(), obj);
            ids[cnt] = id;
            cnt++;
        }

        return getByTags(ids);

    }

    public List<Contact> getByTagValue(String tag) throws SQLException {

        long id = Tags.getTagIdByName(getContext(), tag);

        return getByTag(id);

    }

    /**
     * Puts the single tag in a one-element list so the List overload extracts its id.
     */
    public List<Contact> getByTag(Tags tag)
			throws SQLException {
		List<Tags> taglist = new ArrayList<Tags>();
		taglist.add(tag);
		return getByTags(taglist);
	}

    public List<Contact> getByTag(long id) throws SQLException {

        long[] ids = {id};
        return getByTags(ids);

    }

    public List<Contact> getByTags(long[] tags) throws SQLException {


        // Repeated tag ids collapse here, so the placeholder count matches the argument count.
        HashSet<String> tagIdhashSet = new HashSet<String>();
        for (long tagId : tags) {
            tagIdhashSet.add(String.valueOf(tagId));
        }

        String[] tagResourceSelectArgs = tagIdhashSet.toArray(new String[tagIdhashSet.size()]);
        String tagSelection = null;
        StringBuilder tagIdSelection = new StringBuilder();
        if (tagIdhashSet.size() > 0)
            tagIdSelection.append("tagging_id").append(" IN ").append(" ( ");
        long cnt = 0;
        // The counter tracks position in the set so the comma is left off after the last "?", e.g.
        // two ids give "?,?".
        for (Object selectArg : tagIdhashSet) {
            tagIdSelection.append("?");
            if (cnt < tagIdhashSet.size() - 1)
                tagIdSelection.append(",");
            cnt++;
        }
        if (tagIdhashSet.size() > 0) {
            tagIdSelection.append(" ) ");
            tagSelection = tagIdSelection.toString();
        }
        HashSet<String> resourceIdHashSet = new HashSet<String>();
        // When no ids were given tagSelection is still null, yet this query runs; its result is
        // discarded by the null check further down.
        Cursor tagResCursor = TagResource.query(context, TagResource.CONTENT_URI, new String[]{"resourceid"}, tagSelection, tagResourceSelectArgs,
                null);
        if (CursorUtils.hasValue(tagResCursor)) {
            while (!tagResCursor.isAfterLast()) {
                TagResource holder = TagResource.fromCursor(tagResCursor);
                // Resources tagged with several of the requested tags are kept once in the set.
                resourceIdHashSet.add(String.valueOf(holder.getResourceid()));
                tagResCursor.moveToNext();
            }
        }
        CursorUtils.close(tagResCursor);
        String[] resourceSelectionArgs = resourceIdHashSet.toArray(new String[resourceIdHashSet.size()]);
        String resourceSelection = null;
        StringBuilder resourceSelectionBuilder = new StringBuilder();

        if (resourceIdHashSet.size() > 0)
            resourceSelectionBuilder.append("uid").append(" IN ").append(" ( ");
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
        // A null selection means there were no tag ids or no tagged resources, so an empty list is
        // returned without querying contacts.
        if (tagSelection == null || resourceSelection == null)
            return contacts;

        // All contact columns are fetched and ordered by fn, ascending and ignoring case.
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
     * Copies each tag's id into an array in iteration order and delegates to the array overload.
     */
    public List<Contact> getByTags(List<Tags> tags) throws SQLException {

		long[] ids = new long[tags.size()];
		int cnt = 0;
		for (Tags tag : tags) {
            ids[cnt] = tag.getId();
			cnt++;
		}

		return getByTags(ids);
	}

}
