/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Raw contacts and their data rows are kept in an in-memory SQLite database; each
 * raw contact makes one contact, whose name, lookup key, phone flag and photo follow its data rows;
 * the two are numbered apart, as the device numbers them.
 * Only the URIs and columns the app uses are served. Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).
 */
package standin.phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, CONTACT_DISPLAY_PHOTO = 4,
            CONTACT_ENTITIES = 5, CONTACT_FILTER = 6, CONTACT_LOOKUP = 7, CONTACT_VCARD = 8,
            RAW_CONTACTS = 10, RAW_CONTACT = 11, DATA = 20, DATA_ROW = 21, PHONES = 22, EMAILS = 23,
            POSTALS = 24, PHONE_FILTER = 25, EMAIL_FILTER = 26, PHONE_LOOKUP = 30;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(a, "contacts/#/entities", CONTACT_ENTITIES);
        MATCHER.addURI(a, "contacts/filter", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/as_vcard/*", CONTACT_VCARD);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/filter", PHONE_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONE_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/filter/*", EMAIL_FILTER);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** Columns a caller may write; others (e.g. the contact's display_name on a data row) are dropped. */
    private static final List<String> RAW_WRITABLE = Arrays.asList(
            RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SOURCE_ID);
    private static final List<String> DATA_WRITABLE = new ArrayList<String>(Arrays.asList(
            Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY));

    static {
        for (int i = 1; i <= 15; i++) DATA_WRITABLE.add("data" + i);
    }

    /** Display name sources, weakest first, as the platform ranks them. */
    private static final List<String> NAME_SOURCES = Arrays.asList(Email.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE);

    private static final String CONTACT_COLUMNS = "c.lookup, c.display_name, c.sort_key, c.in_visible_group,"
            + " c.has_phone_number, c.photo_id, c.photo_uri, c.photo_thumb_uri";
    /**
     * No data set is stored, so account_type_and_data_set always equals account_type; on a device
     * it also carries the data set when the raw contact has one.
     */
    private static final String RAW_COLUMNS = "r.account_name, r.account_type,"
            + " r.account_type AS account_type_and_data_set, r.sourceid, r.version, r.dirty, r.deleted";

    private SQLiteDatabase db;
    /** Raw contacts changed inside applyBatch (id to "bump version"), settled once at its end. */
    private Map<Long, Boolean> batch;

    @Override
    public boolean onCreate() {
        StringBuilder dataColumns = new StringBuilder();
        StringBuilder entityColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            entityColumns.append(", d.data").append(i);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                + " lookup TEXT, display_name TEXT, sort_key TEXT COLLATE NOCASE, in_visible_group INTEGER DEFAULT 1,"
                + " has_phone_number INTEGER DEFAULT 0, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT,"
                + " contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                + " dirty INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, display_name TEXT)");
        // As on a device, a raw contact's id is not its contact's id: raw contacts are numbered from 1001.
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('raw_contacts', 1000)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0" + dataColumns + ")");
        db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id, " + RAW_COLUMNS + ", " + CONTACT_COLUMNS
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
        // Contacts.Entity: one row per data row of each raw contact; _id is the contact id.
        db.execSQL("CREATE VIEW v_entities AS SELECT r.contact_id AS _id, r.contact_id, r._id AS raw_contact_id,"
                + " d._id AS data_id, d.mimetype, d.is_primary, d.is_super_primary, d.data_version" + entityColumns
                + ", " + RAW_COLUMNS + ", " + CONTACT_COLUMNS + " FROM raw_contacts r"
                + " JOIN contacts c ON r.contact_id = c._id LEFT JOIN data d ON d.raw_contact_id = r._id");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider returns the directory or item MIME type of
        // each URI it serves.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, null);
        Cursor cursor = select(uri, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
        return cursor;
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection == null ? "*" : TextUtils.join(", ", projection))
                .append(" FROM ").append(source(uri, args));
        if (!TextUtils.isEmpty(selection)) sql.append(" WHERE ").append(selection);
        if (!TextUtils.isEmpty(sortOrder)) sql.append(" ORDER BY ").append(sortOrder);
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
    }

    /** The table, view or sub-select a URI reads from; its values go into args. */
    private String source(Uri uri, List<String> args) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return "contacts";
            case CONTACT:
                args.add(path.get(1));
                return "(SELECT * FROM contacts WHERE _id = ?)";
            case CONTACT_PHOTO:
                args.add(path.get(1));
                return "(SELECT * FROM v_data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?))";
            case CONTACT_ENTITIES:
                args.add(path.get(1));
                return "(SELECT * FROM v_entities WHERE contact_id = ?)";
            case CONTACT_FILTER:
                if (path.size() < 3) return "contacts";
                return "(SELECT * FROM contacts WHERE " + nameFilter(path.get(2), args) + ")";
            case CONTACT_LOOKUP:
                args.add(path.get(2));
                return "(SELECT * FROM contacts WHERE lookup = ?)";
            case RAW_CONTACTS:
                return "raw_contacts";
            case RAW_CONTACT:
                args.add(path.get(1));
                return "(SELECT * FROM raw_contacts WHERE _id = ?)";
            case DATA:
                return "v_data";
            case DATA_ROW:
                args.add(path.get(1));
                return "(SELECT * FROM v_data WHERE _id = ?)";
            case PHONES:
                args.add(Phone.CONTENT_ITEM_TYPE);
                return "(SELECT * FROM v_data WHERE mimetype = ?)";
            case EMAILS:
                args.add(Email.CONTENT_ITEM_TYPE);
                return "(SELECT * FROM v_data WHERE mimetype = ?)";
            case POSTALS:
                args.add(StructuredPostal.CONTENT_ITEM_TYPE);
                return "(SELECT * FROM v_data WHERE mimetype = ?)";
            case PHONE_FILTER:
                args.add(Phone.CONTENT_ITEM_TYPE);
                if (path.size() < 4) return "(SELECT * FROM v_data WHERE mimetype = ?)";
                args.add("%" + escapeLike(path.get(3)) + "%");
                return "(SELECT * FROM v_data WHERE mimetype = ? AND (data1 LIKE ? ESCAPE '\\' OR "
                        + nameFilter(path.get(3), args) + "))";
            case EMAIL_FILTER:
                args.add(Email.CONTENT_ITEM_TYPE);
                args.add(escapeLike(path.get(3)) + "%");
                return "(SELECT * FROM v_data WHERE mimetype = ? AND (data1 LIKE ? ESCAPE '\\' OR "
                        + nameFilter(path.get(3), args) + "))";
            case PHONE_LOOKUP:
                // Numbers match the way the dialer compares them (loosely, on their last digits).
                List<String> ids = new ArrayList<String>();
                Cursor phones = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?",
                        new String[]{Phone.CONTENT_ITEM_TYPE});
                while (phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(path.get(1), phones.getString(1))) ids.add(phones.getString(0));
                }
                phones.close();
                args.addAll(ids);
                return "(SELECT contact_id AS _id, contact_id, lookup, display_name, in_visible_group,"
                        + " has_phone_number, photo_id, photo_uri, photo_thumb_uri, data1 AS number, data2 AS type,"
                        + " data3 AS label FROM v_data WHERE _id IN (" + placeholders(ids.size())
                        + ") GROUP BY contact_id)";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Display name starting with the text, or one of its words does. */
    private static String nameFilter(String text, List<String> args) {
        args.add(escapeLike(text) + "%");
        args.add("% " + escapeLike(text) + "%");
        return "display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'";
    }

    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ", ?");
        return sb.toString();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
                long contactId = db.insertOrThrow("contacts", null, contact);
                ContentValues raw = writable(values, RAW_WRITABLE);
                raw.put(RawContacts.CONTACT_ID, contactId);
                long rawId = db.insertOrThrow("raw_contacts", null, raw);
                contact.clear();
                contact.put("name_raw_contact_id", rawId);
                contact.put(Contacts.LOOKUP_KEY, "0r" + rawId);
                db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
                changed(rawId, false);
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
            }
            case DATA: {
                ContentValues data = writable(values, DATA_WRITABLE);
                Long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
                if (rawId == null || values.getAsString(Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                data.put(Data.RAW_CONTACT_ID, rawId);
                data.put(Data.MIMETYPE, values.getAsString(Data.MIMETYPE));
                long id = db.insertOrThrow("data", null, data);
                changed(rawId, true);
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        int match = MATCHER.match(uri);
        boolean raw = match == RAW_CONTACTS || match == RAW_CONTACT;
        if (!raw && match != DATA && match != DATA_ROW && match != PHONES && match != EMAILS && match != POSTALS) {
            // Contacts rows cannot be updated here, while the platform lets callers change contact
            // columns such as starred.
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        ContentValues cv = writable(values, raw ? RAW_WRITABLE : DATA_WRITABLE);
        List<long[]> rows = rows(uri, raw ? "_id" : "raw_contact_id", selection, selectionArgs);
        for (long[] row : rows) {
            String[] id = {String.valueOf(row[0])};
            if (cv.size() > 0) db.update(raw ? "raw_contacts" : "data", cv, "_id = ?", id);
            if (!raw) db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE _id = ?", id);
            changed(row[1], true);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        switch (MATCHER.match(uri)) {
            case DATA:
            case DATA_ROW:
            case PHONES:
            case EMAILS:
            case POSTALS: {
                List<long[]> rows = rows(uri, "raw_contact_id", selection, selectionArgs);
                for (long[] row : rows) {
                    db.delete("data", "_id = ?", new String[]{String.valueOf(row[0])});
                    changed(row[1], true);
                }
                return rows.size();
            }
            case RAW_CONTACTS:
            case RAW_CONTACT: {
                List<long[]> rows = rows(uri, "contact_id", selection, selectionArgs);
                for (long[] row : rows) deleteRawContact(row[0], row[1]);
                return rows.size();
            }
            case CONTACTS:
            case CONTACT:
            case CONTACT_LOOKUP: {
                List<long[]> contacts = rows(uri, "_id", selection, selectionArgs);
                for (long[] contact : contacts) {
                    Cursor raws = db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id = ?",
                            new String[]{String.valueOf(contact[0])});
                    while (raws.moveToNext()) deleteRawContact(raws.getLong(0), contact[0]);
                    raws.close();
                }
                return contacts.size();
            }
            default:
                throw new UnsupportedOperationException("Cannot delete " + uri);
        }
    }

    /** Local raw contacts are removed at once, with their data and, when it has no other, their contact. */
    private void deleteRawContact(long rawId, long contactId) {
        // A raw contact is removed at once whatever its account; on a device one in a synced
        // account is only flagged deleted until its sync adapter removes it.
        String[] raw = {String.valueOf(rawId)};
        db.delete("data", "raw_contact_id = ?", raw);
        db.delete("raw_contacts", "_id = ?", raw);
        db.delete("contacts", "_id = ? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = ?)",
                new String[]{String.valueOf(contactId), String.valueOf(contactId)});
        changed(rawId, false);
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        batch = new LinkedHashMap<Long, Boolean>();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            for (Map.Entry<Long, Boolean> raw : batch.entrySet()) settle(raw.getKey(), raw.getValue());
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            batch = null;
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        }
    }

    private void changed(long rawId, boolean bumpVersion) {
        if (batch != null) {
            batch.put(rawId, bumpVersion || Boolean.TRUE.equals(batch.get(rawId)));
            return;
        }
        settle(rawId, bumpVersion);
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    /**
     * Marks the raw contact dirty, raises its version on a change, and recomputes its contact:
     * display name from the best data row, phone flag, photo and last-updated time.
     */
    private void settle(long rawId, boolean bumpVersion) {
        String[] raw = {String.valueOf(rawId)};
        Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", raw);
        long contactId = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (contactId < 0) return;
        String name = null;
        int rank = -1;
        boolean hasPhone = false;
        Long photoId = null;
        c = db.rawQuery("SELECT _id, mimetype, data1, data2, data3, data15 IS NOT NULL FROM data"
                + " WHERE raw_contact_id = ? ORDER BY _id", raw);
        while (c.moveToNext()) {
            String mimetype = c.getString(1);
            String value = c.getString(2);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && TextUtils.isEmpty(value)) {
                // Only the given and family names are joined when data1 is empty, while the
                // platform also uses prefix, middle name and suffix.
                value = ((c.isNull(3) ? "" : c.getString(3)) + " " + (c.isNull(4) ? "" : c.getString(4))).trim();
            }
            // Nicknames and phonetic names rank -1 here and never give the name, though the
            // platform ranks them between organization and structured name.
            int sourceRank = NAME_SOURCES.indexOf(mimetype);
            if (sourceRank > rank && !TextUtils.isEmpty(value)) {
                rank = sourceRank;
                name = value;
            }
            if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !TextUtils.isEmpty(value)) hasPhone = true;
            // The first photo row with bytes wins by _id, and is_super_primary is not consulted,
            // while the platform prefers a super-primary photo.
            if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && photoId == null && c.getInt(5) == 1) photoId = c.getLong(0);
        }
        c.close();
        // Dirty is set on every change here; the device leaves it unchanged when the caller passes
        // caller_is_syncadapter, a parameter this provider never reads.
        db.execSQL("UPDATE raw_contacts SET display_name = ?, dirty = 1"
                + (bumpVersion ? ", version = version + 1" : "") + " WHERE _id = ?", new Object[]{name, rawId});
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.SORT_KEY_PRIMARY, name);
        contact.put(Contacts.HAS_PHONE_NUMBER, hasPhone ? 1 : 0);
        contact.put(Contacts.PHOTO_ID, photoId);
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        contact.put(Contacts.PHOTO_URI, photoId == null ? null
                : Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO).toString());
        contact.put(Contacts.PHOTO_THUMBNAIL_URI, photoId == null ? null
                : Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY).toString());
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
    }

    /** Each row the URI and selection pick: its _id and the given second column. */
    private List<long[]> rows(Uri uri, String second, String selection, String[] selectionArgs) {
        List<long[]> rows = new ArrayList<long[]>();
        Cursor c = select(uri, new String[]{"_id", second}, selection, selectionArgs, null);
        while (c.moveToNext()) rows.add(new long[]{c.getLong(0), c.getLong(1)});
        c.close();
        return rows;
    }

    private static ContentValues writable(ContentValues values, List<String> columns) {
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        for (String key : new ArrayList<String>(cv.keySet())) {
            if (!columns.contains(key)) cv.remove(key);
        }
        return cv;
    }

    /** The contact's photo (one size serves as thumbnail and display photo) and its vCard. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, null);
        byte[] bytes = null;
        int match = MATCHER.match(uri);
        if (match == CONTACT_PHOTO || match == CONTACT_DISPLAY_PHOTO) {
            Cursor c = db.rawQuery("SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                    new String[]{uri.getPathSegments().get(1)});
            if (c.moveToFirst()) bytes = c.getBlob(0);
            c.close();
        } else if (match == CONTACT_VCARD) {
            bytes = vCard(uri.getLastPathSegment());
        }
        if (bytes == null) throw new FileNotFoundException("Nothing at " + uri);
        try {
            File file = File.createTempFile("standin", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.deleteOnExit();
            return new AssetFileDescriptor(fd, 0, bytes.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** A vCard 3.0 of the contact with this lookup key: name, phones, emails, organization, addresses. */
    private byte[] vCard(String lookupKey) {
        Cursor c = db.rawQuery("SELECT display_name FROM contacts WHERE lookup = ?", new String[]{lookupKey});
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        card.append("FN:").append(escape(c.getString(0))).append("\r\n");
        c.close();
        String n = ";;;;";
        c = db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10"
                + " FROM v_data WHERE lookup = ? ORDER BY raw_contact_id, _id", new String[]{lookupKey});
        StringBuilder rest = new StringBuilder();
        while (c.moveToNext()) {
            String mimetype = c.getString(0);
            String type = c.getString(2);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                n = escape(c.getString(3)) + ";" + escape(c.getString(2)) + ";" + escape(c.getString(5)) + ";"
                        + escape(c.getString(4)) + ";" + escape(c.getString(6));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                rest.append("TEL;TYPE=").append("1".equals(type) ? "HOME" : "2".equals(type) ? "CELL"
                        : "3".equals(type) ? "WORK" : "VOICE").append(':').append(escape(c.getString(1))).append("\r\n");
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                rest.append("EMAIL;TYPE=").append("1".equals(type) ? "HOME" : "2".equals(type) ? "WORK"
                        : "INTERNET").append(':').append(escape(c.getString(1))).append("\r\n");
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                if (!c.isNull(1)) rest.append("ORG:").append(escape(c.getString(1))).append("\r\n");
                if (!c.isNull(4)) rest.append("TITLE:").append(escape(c.getString(4))).append("\r\n");
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                // Only a formatted address given: it goes in the street part.
                String street = c.isNull(4) ? c.getString(1) : c.getString(4);
                rest.append("ADR;TYPE=").append("1".equals(type) ? "HOME" : "2".equals(type) ? "WORK" : "OTHER")
                        .append(':').append(escape(c.getString(5))).append(";;").append(escape(street))
                        .append(';').append(escape(c.getString(7))).append(';').append(escape(c.getString(8)))
                        .append(';').append(escape(c.getString(9))).append(';').append(escape(c.getString(10)))
                        .append("\r\n");
            }
        }
        c.close();
        card.append("N:").append(n).append("\r\n").append(rest).append("END:VCARD\r\n");
        try {
            return card.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
