/*
 * Maps one organization entry of a contact between a database row and an object, and holds the
 * content-provider URIs and column names it uses. fromCursor builds an instance from whichever
 * known columns a cursor holds. getAsContentValues turns the instance back into column values,
 * layered over the superclass's own values, and cursorToContentValues chains the two to copy a
 * row. Both directions use one date pattern, so start and end dates are stored as text and parsed
 * back with that same pattern. The raw reference id and version are read and written through
 * RawResourceLocalSyncUtils after the model's own columns.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.RawResourceBindable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.sync.RawResourceLocalSyncUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Satisfies RawResourceBindable through the raw_reference_id and raw_reference_version fields.
 */
public class Organization extends SyncableModel implements RawResourceBindable {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.organizations";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.organization";
    public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("contact").appendPath("organizations").build();
    /**
     * The item URI is the same object as the collection URI, so nothing here adds an id segment
     * for single items.
     */
    public static Uri CONTENT_ITEM_URI = CONTENT_URI;

    public static String TABLE_NAME = "contact_org";
    public static String NAME = "name";
    public static String DESCRIPTION = "description";
    public static String PRIMARY = "_primary";
    public static String UNIT = "unit";
    public static String SYMBOL = "symbol";
    public static String TITLE = "title";
    public static String LABEL = "label";
    public static String TYPE = "type";
    public static String START_DATE = "start_date";
    public static String END_DATE = "end_date";
    /**
     * _ID and ID hold the same column name, so getIdKey, fromCursor and getAsContentValues all
     * address one id column.
     */
    public static String _ID = "id";
    public static String ID = "id";
    public static String RESOURCE_ID = "resourceid";
    public static String LOCATION = "location";

    String name;
    String description;
    boolean _primary;
    String unit;
    String symbol;
    String title;
    String label;
    String type;
    Date start_date;
    Date end_date;
    long id;
    long resourceid;
    String location;
    /**
     * Both raw reference fields start at -1 and stay there until set directly or filled from a
     * cursor.
     */
    public long raw_reference_id = -1;
    public long raw_reference_version = -1; 



    /**
     * Leaves every string and date null, id and resourceid 0 and primary false, so isValide
     * returns false until a field is set.
     */
    public Organization() {

    }

    public Organization(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public long getResourceid() {
        return resourceid;
    }
    public void setResourceid(long resourceid) {
        this.resourceid = resourceid;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    /**
     * getPrimary and isPrimary read the same field; getAsContentValues uses isPrimary.
     */
    public boolean getPrimary() {
        return _primary;
    }
    public void setPrimary(boolean _primary) {
        this._primary = _primary;
    }
    public boolean isPrimary() {
        return _primary;
    }
    public String getSymbol() {
        return symbol;
    }
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public Date getStart_date() {
        return start_date;
    }


    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }


    public Date getEnd_date() {
        return end_date;
    }


    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    @Override
    public long getRawReferenceId() {
        return raw_reference_id;
    }

    @Override
    public void setRawReferenceId(long id) {
        this.raw_reference_id = id;
    }

    @Override
    public long getRawReferenceVersion() {
        return raw_reference_version;
    }

    @Override
    public void setRawReferenceVersion(long version) {
        this.raw_reference_version = version;
    }

    public static Organization fromCursor(Cursor cursor) {
        Organization item = new Organization();
        // A new formatter is made per call and not shared, since SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        // Cursor.getColumnIndex returns -1 for a column that is not in the projection, so absent
        // columns keep their defaults; a cursor with only name and title yields an item with id 0
        // and null dates.
        if(cursor.getColumnIndex(_ID)>-1)
            item.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        if(cursor.getColumnIndex(DESCRIPTION)>-1)
            item.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
        // A null date text is skipped, leaving the date null; a text that does not fit the pattern
        // is printed and also leaves the date null, and the remaining columns are still read.
        if(cursor.getColumnIndex(END_DATE)>-1)
            try{
                if(cursor.getString(cursor.getColumnIndex(END_DATE))!=null)
                    item.setEnd_date(sdf.parse(cursor.getString(cursor.getColumnIndex(END_DATE))));
            }catch (Exception ex){
                ex.printStackTrace();
                System.out.println("----------Error In Organization Date Parse----");
            }
        if(cursor.getColumnIndex(LABEL)>-1)
            item.setLabel(cursor.getString(cursor.getColumnIndex(LABEL)));
        if(cursor.getColumnIndex(LOCATION)>-1)
            item.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
        if(cursor.getColumnIndex(NAME)>-1)
            item.setName(cursor.getString(cursor.getColumnIndex(NAME)));
        // Only a stored 1 gives true; 0 or any other integer gives false.
        if(cursor.getColumnIndex(PRIMARY)>-1)
            item.setPrimary((cursor.getInt(cursor.getColumnIndex(PRIMARY))==1)? true : false);
        if(cursor.getColumnIndex(RESOURCE_ID)>-1)
            item.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
        if(cursor.getColumnIndex(START_DATE)>-1)
            try{
                if(cursor.getString(cursor.getColumnIndex(START_DATE))!=null)
                    item.setStart_date(sdf.parse(cursor.getString(cursor.getColumnIndex(START_DATE))));
            }catch (Exception ex){
                ex.printStackTrace();
                System.out.println("----------Error In Organization Date Parse----");
            }
        if(cursor.getColumnIndex(SYMBOL)>-1)
            item.setSymbol(cursor.getString(cursor.getColumnIndex(SYMBOL)));
        if(cursor.getColumnIndex(TITLE)>-1)
            item.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        if(cursor.getColumnIndex(TYPE)>-1)
            item.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
        if(cursor.getColumnIndex(UNIT)>-1)
            item.setUnit(cursor.getString(cursor.getColumnIndex(UNIT)));
        // Metadata from the superclass and the raw reference fields are filled from the same
        // cursor after the model's own columns.
        populateSyncMetaDataFromCursor(item, cursor);
        RawResourceLocalSyncUtils.populateRawResourceMetaData(item,cursor);        
        return item;
    }

    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Superclass values go in first, so any key the lines below also set is overwritten by
        // this model's value.
        cv.putAll(super.getAsContentValues());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        // The id is written even when it is 0, as on an instance that has not been saved.
        cv.put(_ID, getId());
        // The Boolean is bound to SQLite as 1 or 0, which matches the ==1 test in fromCursor.
        cv.put(PRIMARY, isPrimary());
        cv.put(TYPE, getType());
        cv.put(NAME, getName());
        cv.put(DESCRIPTION, getDescription());
        cv.put(UNIT,getUnit());
        cv.put(SYMBOL, getSymbol());
        cv.put(TITLE, getTitle());
        cv.put(LABEL, getLabel());
        try {
            // Formatting a null date throws, and that is caught here, so the column is left out of
            // the values rather than set to null; a write with these values does not touch that
            // column.
            cv.put(START_DATE,sdf.format(getStart_date()));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try{
            cv.put(END_DATE,sdf.format(getEnd_date()));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        cv.put(RESOURCE_ID, getResourceid());
        cv.put(LOCATION,getLocation());
        // The raw reference id and version are added last, on top of the model's columns.
        RawResourceLocalSyncUtils.populateContentValues(this, cv);
        return cv;
    }

    @Override
    public boolean isValide() {
        // Any one filled field is enough: with only name "Acme" set, or only resourceid 5, the
        // result is true; with every string null and resourceid 0 it is false.
        return getResourceid()>0 || getName()!=null || getDescription()!=null || getLocation()!=null || getTitle()!=null || getUnit()!=null;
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
        // Copies a row by round-tripping it through an instance, so only the columns fromCursor
        // knows, plus the metadata, reach the result, and dates are re-formatted with the shared
        // pattern.
        Organization item = Organization.fromCursor(cursor);
        return item.getAsContentValues();
    }

}
