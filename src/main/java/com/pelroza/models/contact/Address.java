/*
 * Maps a contact address between content-provider rows and Java objects for syncing. fromCursor
 * builds an Address from the current cursor row, then adds the sync and raw-resource metadata.
 * getAsContentValues goes the other way: it takes the superclass values, adds its own columns,
 * then appends the raw-resource metadata. cursorToContentValues chains the two conversions.
 * getAddressForID queries CONTENT_URI for every address with a given resource id.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.RawResourceBindable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.RawResourceLocalSyncUtils;

import java.util.ArrayList;
import java.util.List;

public class Address extends SyncableModel implements RawResourceBindable {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.addresses";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.address";

	/**
	 * Built from the provider's base URI plus the path "contact/addresses"; CONTENT_ITEM_URI
	 * points at this same URI.
	 */
	public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
			.appendPath("contact").appendPath("addresses").build();

	public static Uri CONTENT_ITEM_URI = CONTENT_URI;

	public static String TABLE_NAME = "contact_address";

	/**
	 * ID and _ID both name the column "id". getIdKey returns ID while the cursor and ContentValues
	 * code use _ID, so the two must keep the same value.
	 */
	public static String ID = "id";

	public static String _ID = "id";

	public static String RESOURCE_ID = "resourceid";

	/**
	 * Written as a boolean in getAsContentValues but read back as an int in fromCursor, where only
	 * 1 means primary.
	 */
	public static String PRIMARY = "_primary";

	public static String TYPE = "type";

	public static String CITY_NAME = "city_name";

	public static String COUNTRY_NAME = "country_name";

	public static String POST_OFFICE_BOX = "post_office_box";

	public static String EXTENDED_ADDRESS = "extended_address";

	public static String STREET_ADDRESS = "street_address";

	public static String LOCALITY = "locality";

	public static String REGION = "region";

	public static String POSTAL_CODE = "postal_code";

	long id;

	boolean _primary;

	String type;

	String city_name;

	String country_name;

	String post_office_box;

	String extended_address;

	String street_address;

	String locality;

	String region;

	String postal_code;

	long resourceid;

	/**
	 * Both raw-reference fields stay -1 until the RawResourceBindable setters or
	 * populateRawResourceMetaData fill them.
	 */
	public long raw_reference_id = -1;

	public long raw_reference_version = -1;

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getModelName() {
		return Address.TABLE_NAME;
	}

	public boolean isPrimary() {
		return _primary;
	}

	public void setPrimary(boolean _primary) {
		this._primary = _primary;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public String getPost_office_box() {
		return post_office_box;
	}

	public void setPost_office_box(String post_office_box) {
		this.post_office_box = post_office_box;
	}

	public String getExtended_address() {
		return extended_address;
	}

	public void setExtended_address(String extended_address) {
		this.extended_address = extended_address;
	}

	public String getStreet_address() {
		return street_address;
	}

	public void setStreet_address(String street_address) {
		this.street_address = street_address;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostal_code() {
		return postal_code;
	}

	public void setPostal_code(String postal_code) {
		this.postal_code = postal_code;
	}

	public long getResourceid() {
		return resourceid;
	}

	public void setResourceid(long resourceid) {
		this.resourceid = resourceid;
	}

	@Override
	public long getRawReferenceId() {
		return raw_reference_id;
	}

	@Override
	public void setRawReferenceId(long id) {
		raw_reference_id = id;
	}

	@Override
	public long getRawReferenceVersion() {
		return raw_reference_version;
	}

	@Override
	public void setRawReferenceVersion(long version) {
		raw_reference_version = version;
	}

	/**
	 * Binds resid as the argument of the selection "resourceid=?" and adds one Address per
	 * matching row. Returns an empty list when the cursor has no rows, and closes the cursor
	 * before returning.
	 */
	public List<Address> getAddressForID(Context context, long resid) {
		BigBangFactory.getInstance(context).getNativeDatabaseHelper();
		ArrayList<Address> addresses = new ArrayList<Address>();
		StringBuilder sb = new StringBuilder();
		sb.append(Address.RESOURCE_ID).append("=").append("?");
		String[] args = { String.valueOf(resid) };
		Cursor c = query(context, Address.CONTENT_URI, null, sb.toString(),
				args, null);
		if (CursorUtils.hasValue(c)) {
			// The loop reads before it moves, so it relies on CursorUtils.hasValue having left the
			// cursor on the first row.
			while (!c.isAfterLast()) {
				addresses.add(Address.fromCursor(c));
				c.moveToNext();
			}
		}
		CursorUtils.close(c);
		return addresses;
	}

	/**
	 * Reads only the cursor's current row and does not move the cursor. Each column is copied only
	 * if the projection contains it, so a missing column leaves its field at its default (null, 0
	 * or false).
	 */
	public static Address fromCursor(Cursor c) {
		Address obj = new Address();
		if (c.getColumnIndex(Address._ID) > -1) {
			obj.setId(c.getLong(c.getColumnIndex(Address._ID)));
		}
		if (c.getColumnIndex(Address.TYPE) > -1) {
			obj.setType(c.getString(c.getColumnIndex(Address.TYPE)));
		}
		if (c.getColumnIndex(Address.CITY_NAME) > -1) {
			obj.setCity_name(c.getString(c.getColumnIndex(Address.CITY_NAME)));
		}
		if (c.getColumnIndex(Address.COUNTRY_NAME) > -1) {
			obj.setCountry_name(c.getString(c.getColumnIndex(Address.COUNTRY_NAME)));
		}
		if (c.getColumnIndex(Address.EXTENDED_ADDRESS) > -1) {
			obj.setExtended_address(c.getString(c
					.getColumnIndex(Address.EXTENDED_ADDRESS)));
		}
		if (c.getColumnIndex(Address.LOCALITY) > -1) {
			obj.setLocality(c.getString(c.getColumnIndex(Address.LOCALITY)));
		}
		if (c.getColumnIndex(Address.POST_OFFICE_BOX) > -1) {
			obj.setPost_office_box(c.getString(c
					.getColumnIndex(Address.POST_OFFICE_BOX)));
		}
		if (c.getColumnIndex(Address.POSTAL_CODE) > -1) {
			obj.setPostal_code(c.getString(c
					.getColumnIndex(Address.POSTAL_CODE)));
		}
		if (c.getColumnIndex(Address.PRIMARY) > -1) {
			// Any stored value other than 1, such as 0 or 2, gives false.
			if (c.getInt(c.getColumnIndex(Address.PRIMARY)) == 1) {
				obj.setPrimary(true);
			} else {
				obj.setPrimary(false);
			}
		}
		if (c.getColumnIndex(Address.REGION) > -1) {
			obj.setRegion(c.getString(c.getColumnIndex(Address.REGION)));
		}
		if (c.getColumnIndex(Address.RESOURCE_ID) > -1) {
			obj.setResourceid(c.getLong(c.getColumnIndex(Address.RESOURCE_ID)));
		}
		if (c.getColumnIndex(Address.STREET_ADDRESS) > -1) {
			obj.setStreet_address(c.getString(c
					.getColumnIndex(Address.STREET_ADDRESS)));
		}
		// Sync and raw-resource metadata come from the same row, after the address columns are
		// set.
		populateSyncMetaDataFromCursor(obj, c);
		RawResourceLocalSyncUtils.populateRawResourceMetaData(obj, c);
		return obj;
	}

	@Override
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		// Superclass values go in first, so a key this class also writes, such as the id, ends up
		// with the value put below.
		cv.putAll(super.getAsContentValues());
		// The id is written even when it is still 0 because it was never set.
		cv.put(Address._ID, getId());
		cv.put(Address.PRIMARY, isPrimary());
		cv.put(Address.TYPE, getType());
		cv.put(Address.CITY_NAME, getCity_name());
		cv.put(Address.COUNTRY_NAME, getCountry_name());
		cv.put(Address.POST_OFFICE_BOX, getPost_office_box());
		cv.put(Address.EXTENDED_ADDRESS, getExtended_address());
		cv.put(Address.STREET_ADDRESS, getStreet_address());
		cv.put(Address.LOCALITY, getLocality());
		cv.put(Address.REGION, getRegion());
		cv.put(Address.POSTAL_CODE, getPostal_code());
		cv.put(Address.RESOURCE_ID, getResourceid());
		RawResourceLocalSyncUtils.populateContentValues(this, cv);
		return cv;
	}

	/**
	 * True when at least one of the eight text fields is non-null; an empty string counts as set.
	 * Type, primary flag and ids are ignored, so an Address with only a type fails.
	 */
	@Override
	public boolean isValide() {
		return (getCity_name() != null || getCountry_name() != null
				|| getExtended_address() != null || getLocality() != null
				|| getPost_office_box() != null || getPostal_code() != null
				|| getRegion() != null || getStreet_address() != null);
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
		return Address.TABLE_NAME;
	}

	/**
	 * Round-trips the row through fromCursor. Columns that fromCursor and the metadata helpers do
	 * not read are dropped from the result.
	 */
	@Override
	public ContentValues cursorToContentValues(Cursor c) {
		Address object = Address.fromCursor(c);
		return object.getAsContentValues();
	}

	/**
	 * Maps 1 to "Home", 2 to "Work" and 3 to "Other". Every other input, including 0, negative
	 * numbers and 4, returns the initial "Other". For example, translateType(2) gives "Work" and
	 * translateType(7) gives "Other".
	 */
	public static String translateType(int addresstype) {
		String type = "Other";
		if (addresstype > 0) {
			switch (addresstype) {
			case 0:
				type = "Custom";
				break;
			case 1:
				type = "Home";
				break;
			case 2:
				type = "Work";
				break;
			case 3:
				type = "Other";
				break;
			}
		}
		return type;
	}

}
