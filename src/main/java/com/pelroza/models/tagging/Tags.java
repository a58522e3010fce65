/*
 * Maps rows of the tagging_tagging table to Tags objects and back, using the tagging/tags content
 * URI. The static helpers query CONTENT_URI, turn each row into an object with fromCursor, and
 * close the cursor before returning. insertTag reuses an existing unshared tag with the same
 * lowercase name, or saves a new one. getAsContentValues is the reverse of fromCursor, and both
 * use the same date pattern, so a stored date string can be parsed back. Sync metadata is layered
 * on through the inherited SyncableModel helpers.
 */
package com.pelroza.models.tagging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.Shareable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tags extends SyncableModel implements Shareable {
	
	public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("tagging").appendPath("tags").build();
	/**
	 * Single items use the same URI as the collection; getTagByID picks a row by selecting on the
	 * id column rather than by a path segment.
	 */
	public static Uri CONTENT_ITEM_URI = CONTENT_URI;	
	
	public static String TABLE_NAME = "tagging_tagging";
	/**
	 * _ID and ID name the same column, so either works in selections and in fromCursor.
	 */
	public static String _ID = "id";
	public static String ID = "id";
	public static String DATE_CREATED = "date_created";
	public static String NAME = "name";
	public static String SLUG = "slug";
	public static String REAL_NAME = "real_name";
	public static final String ADDED_BY = "added_by";
    public static final String OWNER_TYPE = "owner_type";
    public static final String OWNER_NAME = "owner_name";
    public static final String OWNER_ID = "owner_id";
    long id;
 	Date date_created;
    String name;
	String slug;
	String real_name;
	/**
	 * Stored in the is_shared column; insertTag skips rows whose value is 1.
	 */
	boolean is_shared;
	
	public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.lantas.provider.tag";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.lantas.provider.tags";
    String owner_type;
    String owner_name;
    long owner_id;
	
	public Tags() {
		
	}
	
	/**
	 * Stamps date_created with the current time and uses the given text as both the name and the
	 * real name; the id is left at 0 here.
	 */
	public Tags(String tagname) {
		super();
		this.setDate_created(new Date(System.currentTimeMillis()));
		this.setName(tagname);
		this.setReal_name(tagname);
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



	@Override
	public Date getLast_updated() {
		return last_updated;
	}

	@Override
	public void setLast_updated(Date last_updated) {
		this.last_updated = last_updated;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	/**
	 * Returns the id of the first tag whose name equals the lowercased argument and whose
	 * is_shared is not 1; if there is none, it saves a new tag and returns its id. Example: "Work"
	 * looks up "work", and with no match saves a tag whose name and real name are both "work".
	 * Returns -1 when save returns a negative value. A null tagname throws on toLowerCase.
	 */
	public static long insertTag(Context mContext, String tagname) {
		BigBangFactory.getInstance(mContext).getNativeDatabaseHelper();
		List<Tags> tags = new ArrayList<Tags>();
		// Rows with is_shared equal to 1 are left out, so a matching shared tag does not stop a
		// new tag from being created.
		Cursor cursor = query(
				mContext, CONTENT_URI,
				null, NAME+"=? AND is_shared!=?",
				new String [] {tagname.toLowerCase(), String.valueOf(1)}, null);
		if (CursorUtils.hasValue(cursor)) {
    		// Reads from the cursor's current position until past the last row; the cursor is not
    		// moved to the first row here.
    		while (!cursor.isAfterLast()) {
    			tags.add(Tags.fromCursor(cursor));
    			cursor.moveToNext();
    		}
    	}
		CursorUtils.close(cursor);
		long id= -1;
		if (tags.size() > 0) {
			id = tags.get(0).getId();
		} else {
			Tags tag = new Tags(tagname.toLowerCase());
			id = tag.save(mContext) > -1 ? tag.getId() : -1;
		}
	
		return id;
	}
	
	/**
	 * Unlike insertTag, this matches shared tags too and never creates one; it returns -1 when no
	 * row has the lowercased name. Only the id column is requested, so fromCursor fills nothing
	 * but the id.
	 */
	public static long getTagIdByName(Context mContext, String tagname) {
		BigBangFactory.getInstance(mContext).getNativeDatabaseHelper();
		List<Tags> tags = new ArrayList<Tags>();

		Cursor cursor = query(
				mContext, CONTENT_URI,
				new String [] {ID}, NAME+"=?",
				new String [] {tagname.toLowerCase()}, null);
		if (CursorUtils.hasValue(cursor)) {
    		while (!cursor.isAfterLast()) {
    			tags.add(Tags.fromCursor(cursor));
    			cursor.moveToNext();
    		}
    	}
		CursorUtils.close(cursor);
		
		return tags.size() > 0 ? tags.get(0).getId() : -1;
	}
	
	/**
	 * Returns every row sorted by name ignoring case, so "apple" comes before "Banana"; gives an
	 * empty list, not null, when no row is read.
	 */
	public static List<Tags> getAllTags(Context mContext) {
		List<Tags> tags = new ArrayList<Tags>();
		Cursor cursor = query(
				mContext, CONTENT_URI,
				null,
				null, null, 
				NAME+" COLLATE NOCASE ASC ");
		if (CursorUtils.hasValue(cursor)) {
    		while (!cursor.isAfterLast()) {
    			tags.add(Tags.fromCursor(cursor));
    			cursor.moveToNext();
    		}
    	}
		CursorUtils.close(cursor);
		
		return tags;
	}
	
	/**
	 * Returns the first row whose id equals tagid, or null when none is read.
	 */
	public static Tags getTagByID(Context mContext, long tagid) {
		List<Tags> tags = new ArrayList<Tags>();
		Cursor cursor = query(
				mContext, CONTENT_URI,
				null, _ID+"=?",
				new String [] {String.valueOf(tagid)}, 
				null);
		if (CursorUtils.hasValue(cursor)) {
    		while (!cursor.isAfterLast()) {
    			tags.add(Tags.fromCursor(cursor));
    			cursor.moveToNext();
    		}
    	}
		CursorUtils.close(cursor);
		return tags.size() > 0 ? tags.get(0) : null;
	}

	/**
	 * Each column is read only when the cursor includes it, so partial projections work and
	 * missing fields keep their defaults (null, 0 or false).
	 */
	public static Tags fromCursor(Cursor cursor) {
		Tags item = new Tags();

		// Same pattern as getAsContentValues, so dates written there parse back here.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		
		if (cursor.getColumnIndex(_ID) > -1) {
			item.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
 		}
		if (cursor.getColumnIndex(DATE_CREATED) > -1) {
			// A malformed or null date string is logged and leaves date_created null, instead of
			// aborting the whole row.
			try {
				item.setDate_created(dateFormat.parse(cursor.getString(cursor.getColumnIndex(DATE_CREATED))));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
 		}
		if (cursor.getColumnIndex(LAST_UPDATED) > -1) {
			try {
				item.setLast_updated(dateFormat.parse(cursor.getString(cursor.getColumnIndex(LAST_UPDATED))));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
 		}
		if (cursor.getColumnIndex(NAME) > -1) {
			item.setName(cursor.getString(cursor.getColumnIndex(NAME)));
 		}
		if (cursor.getColumnIndex(SLUG) > -1) {
			item.setSlug(cursor.getString(cursor.getColumnIndex(SLUG)));
 		}
		if (cursor.getColumnIndex(REAL_NAME) > -1) {
			item.setReal_name(cursor.getString(cursor.getColumnIndex(REAL_NAME)));
 		}
		if (cursor.getColumnIndex("is_shared") > -1) {
			// Only the value 1 means shared; 0 or any other integer reads as false.
			item.setShared(cursor.getInt(cursor.getColumnIndex("is_shared")) == 1 ? true : false);
 		}
        if(cursor.getColumnIndex(OWNER_TYPE) > -1) {
            item.setOwner_type(cursor.getString(cursor.getColumnIndex(OWNER_TYPE)));
        }
        if(cursor.getColumnIndex(OWNER_NAME) > -1) {
            item.setOwner_name(cursor.getString(cursor.getColumnIndex(OWNER_NAME)));
        }
        if(cursor.getColumnIndex(OWNER_ID) > -1) {
            item.setOwner_id(cursor.getLong(cursor.getColumnIndex(OWNER_ID)));
        }
        // Fills the inherited sync fields after the tag's own columns.
        populateSyncMetaDataFromCursor(item, cursor);
        return item;
	}

	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		// Starts from the inherited sync values; keys put below replace any with the same name.
		cv.putAll(super.getAsContentValues());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		cv.put(_ID, getId());
		// A null date_created makes format throw; the exception is logged and the column is left
		// out.
		try {
			cv.put(DATE_CREATED, dateFormat.format(getDate_created()));
		} catch(Exception e) {
			e.printStackTrace();
		}
		cv.put(NAME, getName());
		cv.put(SLUG, getSlug());
		cv.put(REAL_NAME, getReal_name());
        cv.put(OWNER_TYPE, getOwner_type());
        cv.put(OWNER_ID, getOwner_id());
        cv.put(OWNER_NAME, getOwner_name());
        // Written as a Boolean; fromCursor reads the column back as an integer and compares it
        // with 1.
        cv.put("is_shared", isShared());
		return cv;
	}

	@Override
	public boolean isValide() {
		return !TextUtils.isEmpty(getName());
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

    /**
     * Normalises a row by reading it into a Tags and writing it back out, so it keeps only what
     * fromCursor and getAsContentValues handle. Any failure yields an empty ContentValues rather
     * than null.
     */
    @Override
    public ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues cv = null;
        try {
            Tags tag = Tags.fromCursor(cursor);
            cv = tag.getAsContentValues();
        } catch (Exception e) {
            cv = new ContentValues();
            e.printStackTrace();
        }
        return cv;
    }

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	@Override
	public boolean isShared() {
		return is_shared;
	}

	@Override
	public void setShared(boolean isShared) {
		is_shared = isShared;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public void setOwner_name(String owner_name) {
		this.owner_name = owner_name;
	}

	public long getOwner_id() {
		return owner_id;
	}

	public void setOwner_id(long owner_id) {
		this.owner_id = owner_id;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public void setOwner_type(String owner_type) {
		this.owner_type = owner_type;
	}
}
