/*
 * Maps rows of the contact_contact table to Contact objects and back, and offers static lookups
 * that go through the app's content provider. Reads run from a query on CONTENT_URI into a cursor,
 * then through fromCursor, which fills only the fields whose columns the cursor has and then adds
 * the inherited sync metadata. Writes run the other way: getAsContentValues takes the base class
 * values and adds every contact column. The birthday is stored as text in one date pattern, used
 * for both parsing and formatting. signalChildDataChange ties child-data edits to a dirty save of
 * the contact and a push sync.
 */
package com.pelroza.models.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.models.Shareable;
import com.pelroza.models.SyncableModel;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The shared state is a single field, is_shared: isShared/setShared from Shareable and
 * isIs_shared/setIs_shared all read or write it. A new Contact has uid 0, null strings and false
 * flags until a setter or fromCursor fills it.
 */
public class Contact extends SyncableModel implements Shareable {

    /**
     * getModelName and getTableName both return this name.
     */
    public static final String TABLE_NAME = "contact_contact";
    public static final String UID = "uid";
    /**
     * ID and _ID are aliases of UID, so all three name the same uid key column.
     */
    public static final String ID = "uid";
    public static final String FN = "fn";
    public static final String ADDITIONAL_NAME = "additional_name";
    public static final String BDAY = "bday";
    public static final String CATEGORY = "category";
    public static final String CLASSP = "classP";
    public static final String _ID = UID;
    public static final String FAMILY_NAME = "family_name";
    public static final String GENDER = "gender";
    public static final String GIVEN_NAME = "given_name";
    public static final String HONORIC_SUFIX = "honoric_sufix";
    public static final String HONORIFIC_PREFIX = "honorific_prefix";
    public static final String IMS = "ims";
    public static final String LOCALES = "locales";
    public static final String MIDDLE_NAME = "middle_name";
    public static final String NATIONALITIES = "nationalities";
    public static final String OCCUPATIONS = "OCCUPATIONS";
    public static final String OWNER = "owner";
    public static final String RELATIONSHIP_STATUS = "relationship_status";
    public static final String REV = "rev";
    public static final String SORT_STRING = "sort_string";
    public static final String TYPE = "type";
    public static final String USER_SOURCE_ID = "user_source_id";
    public static final String RAW_CONTACT_ID = "raw_contact_id";
    public static final String RAW_LOCAL_VERSION = "raw_local_version";
    public static final String SHARED_BY_TYPE = "shared_by_type";
    public static final String SHARED_BY_NAME = "shared_by_name";
    public static final String SHARED_BY_ID = "shared_by_id";
    /**
     * Written as a boolean through ContentValues, which SQLite keeps as 1 or 0; fromCursor reads
     * it back by testing for 1.
     */
    private static final String IS_SHARED = "is_shared";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_TYPE = "account_type";
    public static final String SOCIAL_SOURCE_ID = "social_source_id";
    public static final String IS_VISIBLE = "is_visible";
    public static final String LOCAL_LOOKUP_KEY = "local_lookup_key";

    public static final String FIRST_NAME = "first_name";
    long uid;
    String fn;
    String additional_name;
    Date bday;
    String category;
    String classP;
    String family_name;
    String gender;
    String given_name;
    String honoric_sufix;
    String honorific_prefix;
    String ims;
    String locales;
    String middle_name;
    String nationalities;
    String occupations;
    String relationship_status;
    long raw_local_version;
    String rev;
    String sort_string;
    String type;
    long user_source_id;
    long raw_contact_id;
    String account_type;
    String account_name;
    String social_source_id;
    boolean is_shared = false;
    boolean is_visible;
    String shared_by_type;
    String shared_by_name;
    long shared_by_id;
    public static final Uri CONTENT_URI = Uri.withAppendedPath(
            BaseAbstractContentProvider.BASE_CONTENT_URI,
            "contact/contacts");
    /**
     * Item and directory requests share one URI, so single rows are picked by a selection such as
     * uid=? rather than by an appended id.
     */
    public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
    /**
     * MIME types follow the Android vnd.android.cursor.dir and vnd.android.cursor.item convention
     * for lists and single rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.contacts";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.contact";
    /**
     * Built with the default locale when the class loads, so the localized pattern below reflects
     * the locale at that moment and is not recomputed later.
     */
    static SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
    static String dateLocalizedFormatPattern = simpleDateFormat.toLocalizedPattern();
    String first_name;
    String local_lookup_key;

    public long getRaw_local_version() {
        return raw_local_version;
    }

    public void setRaw_local_version(long raw_local_version) {
        this.raw_local_version = raw_local_version;
    }

    public String getFn() {
        return fn;
    }

    public long getRaw_contact_id() {
        return raw_contact_id;
    }

    public void setRaw_contact_id(long raw_contact_id) {
        this.raw_contact_id = raw_contact_id;
    }

    public long getUid() {
        return uid;
    }


    /**
     * Returns every contact whose fn starts with or contains the trimmed term, ordered by fn
     * without regard to case. An empty list means no match or no usable cursor.
     */
    public List<Contact> getContactsByName(Context context, String term) {

        BigBangFactory bigBang = BigBangFactory.getInstance(context);
        bigBang.getNativeDatabaseHelper();
        // A null term throws here, before any query runs.
        term = term.trim();
        // names starting with or containing the term
        String q = FN + " LIKE ? || '%'"
                + " OR "
                + FN + " LIKE '%' || ? || '%'";

        // The term is bound twice, once for each ? placeholder, in the order the placeholders
        // appear in q.
        Cursor cur = this.query(context, CONTENT_URI, null, q, new String[]{term, term}, FN + " COLLATE NOCASE ASC");

        ArrayList<Contact> lst = new ArrayList<>();

        // The loop reads from whatever row the cursor is on after the hasValue check and walks
        // forward until isAfterLast. fromCursor reads only the current row and does not move the
        // cursor itself.
        if (CursorUtils.hasValue(cur)) {
            while (!cur.isAfterLast()) {
                Contact t = Contact.fromCursor(cur);
                lst.add(t);
                cur.moveToNext();


            }

        }
        // Closed after the loop and also when the cursor had no rows, so the cursor is released on
        // both paths.
        CursorUtils.close(cur);

        return lst;


    }

    public Contact(String fn) {

        super();
        this.fn = fn;
    }

    public Contact(String fn, long uid) {

        super();
        this.fn = fn;
        this.uid = uid;
    }

    public Contact() {

        super();
    }


    /**
     * Same read loop as getContactsByName, but with no selection, so every row is returned, sorted
     * by fn ignoring case.
     */
    public static List<Contact> getAllContacts(Context context) {

        BigBangFactory bigBang = BigBangFactory.getInstance(context);
        bigBang.getNativeDatabaseHelper();

        ArrayList<Contact> lst = new ArrayList<>();

        Cursor cur = query(context, CONTENT_URI, null, null, null, FN + " COLLATE NOCASE ASC ");
        if (CursorUtils.hasValue(cur)) {
            while (!cur.isAfterLast()) {

                Contact t = Contact.fromCursor(cur);

                lst.add(t);
                cur.moveToNext();

            }
        }
        CursorUtils.close(cur);

        return lst;

    }


    /**
     * Builds a Contact from the cursor's current row without moving the cursor. Each field is set
     * only if its column is in the cursor's projection, so a narrow projection such as uid and fn
     * only leaves the other fields at their defaults (null, 0 or false) instead of failing.
     */
    public static Contact fromCursor(Cursor cur) {

        Contact c = new Contact();

        // A new formatter for each call keeps the SimpleDateFormat, which is not thread-safe, out
        // of shared state. getAsContentValues uses the same pattern, so stored birthdays
        // round-trip.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

        // getColumnIndex returns -1 for a column the cursor lacks; every block below uses the same
        // test.
        if (cur.getColumnIndex(UID) > -1) {

            c.setUid(cur.getLong(cur.getColumnIndex(UID)));
        }


        if (cur.getColumnIndex(FN) > -1) {

            c.setFn(cur.getString(cur.getColumnIndex(FN)));
        }


        if (cur.getColumnIndex(ADDITIONAL_NAME) > -1) {

            c.setAdditional_name(cur.getString(cur.getColumnIndex(ADDITIONAL_NAME)));
        }


        if (cur.getColumnIndex(BDAY) > -1) {
            try {
                // A SQL NULL birthday is skipped, so bday stays null rather than being parsed.
                if (cur.getString(cur.getColumnIndex(BDAY)) != null) {
                    c.setBday(sdf.parse(cur.getString(cur.getColumnIndex(BDAY))));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        if (cur.getColumnIndex(CATEGORY) > -1) {

            c.setCategory(cur.getString(cur.getColumnIndex(CATEGORY)));
        }


        if (cur.getColumnIndex(CLASSP) > -1) {

            c.setClassP(cur.getString(cur.getColumnIndex(CLASSP)));
        }


        if (cur.getColumnIndex(FAMILY_NAME) > -1) {

            c.setFamily_name(cur.getString(cur.getColumnIndex(FAMILY_NAME)));
        }


        if (cur.getColumnIndex(GENDER) > -1) {

            c.setGender(cur.getString(cur.getColumnIndex(GENDER)));
        }


        if (cur.getColumnIndex(GIVEN_NAME) > -1) {

            c.setGiven_name(cur.getString(cur.getColumnIndex(GIVEN_NAME)));
        }


        if (cur.getColumnIndex(HONORIC_SUFIX) > -1) {

            c.setHonoric_sufix(cur.getString(cur.getColumnIndex(HONORIC_SUFIX)));
        }


        if (cur.getColumnIndex(HONORIFIC_PREFIX) > -1) {

            c.setHonorific_prefix(cur.getString(cur.getColumnIndex(HONORIFIC_PREFIX)));
        }


        if (cur.getColumnIndex(IMS) > -1) {

            c.setIms(cur.getString(cur.getColumnIndex(IMS)));
        }


        if (cur.getColumnIndex(LOCALES) > -1) {

            c.setLocales(cur.getString(cur.getColumnIndex(LOCALES)));
        }


        if (cur.getColumnIndex(MIDDLE_NAME) > -1) {

            c.setMiddle_name(cur.getString(cur.getColumnIndex(MIDDLE_NAME)));
        }


        if (cur.getColumnIndex(NATIONALITIES) > -1) {

            c.setNationalities(cur.getString(cur.getColumnIndex(NATIONALITIES)));
        }


        if (cur.getColumnIndex(OCCUPATIONS) > -1) {

            c.setOccupations(cur.getString(cur.getColumnIndex(OCCUPATIONS)));
        }


        if (cur.getColumnIndex(RELATIONSHIP_STATUS) > -1) {

            c.setRelationship_status(cur.getString(cur.getColumnIndex(RELATIONSHIP_STATUS)));
        }


        if (cur.getColumnIndex(REV) > -1) {

            c.setRev(cur.getString(cur.getColumnIndex(REV)));
        }


        if (cur.getColumnIndex(SORT_STRING) > -1) {

            c.setSort_string(cur.getString(cur.getColumnIndex(SORT_STRING)));
        }


        if (cur.getColumnIndex(USER_SOURCE_ID) > -1) {

            c.setUser_source_id(cur.getLong(cur.getColumnIndex(USER_SOURCE_ID)));
        }


        if (cur.getColumnIndex(RAW_CONTACT_ID) > -1) {

            c.setRaw_contact_id(cur.getLong(cur.getColumnIndex(RAW_CONTACT_ID)));
        }
        if (cur.getColumnIndex(RAW_LOCAL_VERSION) > -1) {

            c.setRaw_local_version(cur.getLong(cur.getColumnIndex(RAW_LOCAL_VERSION)));
        }

        // Integer flags count as true only when the value is exactly 1; 0 or any other number
        // gives false.
        if (cur.getColumnIndex(IS_SHARED) > -1) {

            c.setShared(cur.getInt(cur.getColumnIndex(IS_SHARED)) == 1);
        }
        if (cur.getColumnIndex(ACCOUNT_NAME) > -1) {

            c.setAccount_name(cur.getString(cur.getColumnIndex(ACCOUNT_NAME)));
        }
        if (cur.getColumnIndex(ACCOUNT_TYPE) > -1) {

            c.setAccount_type(cur.getString(cur.getColumnIndex(ACCOUNT_TYPE)));
        }
        if (cur.getColumnIndex(FIRST_NAME) > -1) {
            c.setFirst_name(cur.getString(cur.getColumnIndex(FIRST_NAME)));
        }

        if (cur.getColumnIndex(SOCIAL_SOURCE_ID) > -1) {
            c.setSocial_source_id(cur.getString(cur.getColumnIndex(SOCIAL_SOURCE_ID)));
        }
        if (cur.getColumnIndex(SHARED_BY_NAME) > -1) {

            c.setShared_by_name(cur.getString(cur.getColumnIndex(SHARED_BY_NAME)));
        }
        if (cur.getColumnIndex(SHARED_BY_TYPE) > -1) {

            c.setShared_by_type(cur.getString(cur.getColumnIndex(SHARED_BY_TYPE)));
        }
        if (cur.getColumnIndex(SHARED_BY_ID) > -1) {

            c.setShared_by_id(cur.getLong(cur.getColumnIndex(SHARED_BY_ID)));
        }
        if (cur.getColumnIndex(IS_SHARED) > -1) {

            c.setIs_shared(cur.getInt(cur.getColumnIndex(IS_SHARED)) == 1);
        }

        if (cur.getColumnIndex(IS_VISIBLE) > -1) {

            c.setIs_visible(cur.getInt(cur.getColumnIndex(IS_VISIBLE)) == 1);
        }
        if (cur.getColumnIndex(LOCAL_LOOKUP_KEY) > -1) {

            c.setLocal_lookup_key(cur.getString(cur.getColumnIndex(LOCAL_LOOKUP_KEY)));
        }

        // Runs last so the sync fields inherited from the base model come from the same row as the
        // contact fields.
        populateSyncMetaDataFromCursor(c, cur);
        return c;
    }


    public boolean isIs_shared() {
        return is_shared;
    }

    public void setIs_shared(boolean is_shared) {
        this.is_shared = is_shared;
    }

    public String getSort_string() {
        return sort_string;
    }

    public void setSort_string(String sort_string) {
        this.sort_string = sort_string;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public String getFamily_name() {
        return family_name;
    }

    public void setFamily_name(String family_name) {
        this.family_name = family_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getGiven_name() {
        return given_name;
    }

    public void setGiven_name(String given_name) {
        this.given_name = given_name;
    }

    public String getAdditional_name() {
        return additional_name;
    }

    public void setAdditional_name(String additional_name) {
        this.additional_name = additional_name;
    }

    public String getHonorific_prefix() {
        return honorific_prefix;
    }

    public void setHonorific_prefix(String honorific_prefix) {
        this.honorific_prefix = honorific_prefix;
    }

    public String getHonoric_sufix() {
        return honoric_sufix;
    }

    public void setHonoric_sufix(String honoric_sufix) {
        this.honoric_sufix = honoric_sufix;
    }


    public Date getBday() {
        return bday;
    }

    public void setBday(Date bday) {
        this.bday = bday;
    }

    public String getClassP() {
        return classP;
    }

    public void setClassP(String classP) {
        this.classP = classP;
    }


    public String getRelationship_status() {
        return relationship_status;
    }

    public void setRelationship_status(String relationship_status) {
        this.relationship_status = relationship_status;
    }


    public long getShared_by_id() {
        return shared_by_id;
    }

    public void setShared_by_id(long shared_by_id) {
        this.shared_by_id = shared_by_id;
    }


    public String getNationalities() {
        return nationalities;
    }

    public void setNationalities(String nationalities) {
        this.nationalities = nationalities;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }


    public String getLocales() {
        return locales;
    }

    public void setLocales(String locales) {
        this.locales = locales;
    }


    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getOccupations() {
        return occupations;
    }

    public void setOccupations(String occupations) {
        this.occupations = occupations;
    }


    public String getIms() {
        return ims;
    }

    public void setIms(String ims) {
        this.ims = ims;
    }


    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getFirst_name() {
        return first_name;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getModelName() {
        return TABLE_NAME;
    }

    /**
     * Builds the full write set for this contact. Every column key is put even when its value is
     * null or 0, so a save writes all of them rather than only the ones that changed.
     */
    @Override
    public ContentValues getAsContentValues() {
        ContentValues cv = new ContentValues();
        // Base values go in first, so any key the base class shares with this class is overwritten
        // by the contact's own value below.
        cv.putAll(super.getAsContentValues());
        // The uid column takes getId(), which returns the uid field.
        cv.put(UID, getId());
        cv.put(ADDITIONAL_NAME, getAdditional_name());
        // A null birthday is stored as SQL NULL. Otherwise the milliseconds are zero-padded to six
        // digits: 123 ms after 10:15:30 on a date gives "...10:15:30.000123", which the matching
        // pattern in fromCursor parses back to 123 ms.
        cv.put(BDAY, getBday() == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE).format(getBday()));
        cv.put(CATEGORY, getCategory());
        cv.put(CLASSP, getClassP());

        cv.put(FAMILY_NAME, getFamily_name());
        cv.put(FN, getFn());

        cv.put(GENDER, getGender());
        cv.put(GIVEN_NAME, getGiven_name());
        cv.put(HONORIC_SUFIX, getHonoric_sufix());

        cv.put(HONORIFIC_PREFIX, getHonorific_prefix());
        cv.put(IMS, getIms());
        cv.put(LOCALES, getLocales());

        cv.put(MIDDLE_NAME, getMiddle_name());
        cv.put(NATIONALITIES, getNationalities());
        cv.put(OCCUPATIONS, getOccupations());

        cv.put(RELATIONSHIP_STATUS, getRelationship_status());
        cv.put(REV, getRev());
        cv.put(SORT_STRING, getSort_string());

        cv.put(FIRST_NAME, getFirst_name());
        cv.put(RAW_CONTACT_ID, getRaw_contact_id());
        cv.put(RAW_LOCAL_VERSION, getRaw_local_version());

        cv.put(ACCOUNT_NAME, getAccount_name());
        cv.put(ACCOUNT_TYPE, getAccount_type());
        cv.put(SOCIAL_SOURCE_ID, getSocial_source_id());
        cv.put(IS_SHARED, isShared());

        cv.put(SHARED_BY_NAME, getShared_by_name());
        cv.put(SHARED_BY_TYPE, getShared_by_type());
        cv.put(SHARED_BY_ID, getShared_by_id());
        // is_visible is stored as a boolean in the same way as is_shared and read back by testing
        // for 1.
        cv.put(IS_VISIBLE, getIs_visible());
        cv.put(LOCAL_LOOKUP_KEY, getLocal_lookup_key());


        return cv;
    }


    @Override
    public boolean isValide() {
        // The only requirement is a non-null fn. new Contact() is invalid, while new Contact("")
        // passes because an empty string is not null.
        boolean bIsNotValid = getFn() == null;


        if (bIsNotValid) {
            return false;
        }
        return true;
    }


    public static Bundle deltaBundle(Contact old, Contact n) {
        return null;
    }

    @Override
    public String getIdKey() {
        return UID;
    }

    @Override
    public long getId() {
        return uid;
    }

    @Override
    public void setId(long id) {
        uid = id;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Goes through fromCursor, so columns missing from the cursor come out at their defaults
     * (null, 0 or false) rather than being left out of the returned values.
     */
    @Override
    public ContentValues cursorToContentValues(Cursor cur) {
        Contact contact = fromCursor(cur);

        return contact.getAsContentValues();
    }


    public long getUser_source_id() {
        return user_source_id;
    }

    public void setUser_source_id(long user_source_id) {
        this.user_source_id = user_source_id;
    }

    @Override
    public long save(Context context) {
        // Delegates to the three-argument save inherited from the base model.
        save(true, context, true);
        if (getId() > 0) {
        }
        return 0;

    }

    @Override
    public void onPreSave(Context context) {

    }

    @Override
    public void onPostSave(Context context) {

    }

    @Override
    public void onPreDelete(Context context) {

    }

    @Override
    public void onPostDelete(Context context) {

    }


    /**
     * Same field as isIs_shared; the Shareable methods and the is_ accessors can be used
     * interchangeably.
     */
    @Override
    public boolean isShared() {
        return is_shared;
    }

    @Override
    public void setShared(boolean shared) {

        is_shared = shared;
    }

    /**
     * These static helpers return column names, not values from any contact.
     */
    public static String getKeyAccountType() {
        return ACCOUNT_TYPE;
    }

    public static String getKeyAccountName() {
        return ACCOUNT_NAME;
    }

    public static String getKeySocialSourceId() {
        return SOCIAL_SOURCE_ID;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public void setSocial_source_id(String social_source_id) {
        this.social_source_id = social_source_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getAccount_type() {
        return account_type;
    }

    /**
     * Returns the same field as getIs_visible below.
     */
    public boolean isIs_visible() {
        return is_visible;
    }

    public String getSocial_source_id() {
        return social_source_id;
    }

    public String getShared_by_type() {
        return shared_by_type;
    }

    public void setShared_by_type(String shared_by_type) {
        this.shared_by_type = shared_by_type;
    }

    public String getShared_by_name() {
        return shared_by_name;
    }

    public void setShared_by_name(String shared_by_name) {
        this.shared_by_name = shared_by_name;
    }

    public boolean getIs_visible() {
        return is_visible;
    }

    public void setIs_visible(boolean is_visible) {
        this.is_visible = is_visible;
    }

    public String getLocal_lookup_key() {
        return local_lookup_key;
    }

    public void setLocal_lookup_key(String local_lookup_key) {
        this.local_lookup_key = local_lookup_key;
    }

    /**
     * Fills the account name, account type and social source id from accountInfo only where this
     * contact's value is empty and the supplied one is not, so existing values are never
     * overwritten. TextUtils.isEmpty treats null and "" alike: a contact with account_name ""
     * takes the supplied name, while one with "work" keeps it. A null accountInfo changes nothing.
     */
    public void loadOwnerAccountInfo(ContactAccountInformation accountInfo) {
        if (accountInfo == null) {
            return;
        }
        if (!TextUtils.isEmpty(accountInfo.getAccountName()) && TextUtils.isEmpty(getAccount_name())) {
            setAccount_name(accountInfo.getAccountName());
        }

        if (!TextUtils.isEmpty(accountInfo.getAccountType()) && TextUtils.isEmpty(getAccount_type())) {
            setAccount_type(accountInfo.getAccountType());
        }

        if (!TextUtils.isEmpty(accountInfo.getSource_id()) && TextUtils.isEmpty(getSocial_source_id())) {
            setSocial_source_id(accountInfo.getSource_id());
        }

    }

    /**
     * this method is used when data of a child object of a contact
     * is modified: the parent contact is marked dirty and saved,
     * then a push sync is triggered.
     *
     * @param childId : id of the parent contact
     */
    public static void signalChildDataChange(Context context, long childId) {
        // Selects by uid, so at most one row is expected. The sort order adds nothing to a
        // single-row result.
        Cursor contactCur = Contact.query(context, Contact.CONTENT_URI, null, "uid=?", new String[]{String.valueOf(childId)}, Contact.FN + " COLLATE NOCASE ASC ");
        if (CursorUtils.hasValue(contactCur)) {

            // Reads the row the cursor is on after the hasValue check; this method does not call
            // moveToFirst.
            Contact contact = Contact.fromCursor(contactCur);


            // The contact is marked dirty before saving, so the saved row carries the dirty flag
            // that the push sync below relies on.
            contact.setDirty(true);
            contact.save(context, false);
        }
        CursorUtils.close(contactCur);


        // Runs whether or not a contact with that id was found, and only after the cursor is
        // closed.
        SyncUtils.triggerResourceSync(context, "syncDirectionPush");
    }


    /**
     * returns the contact id for a given raw contact id
     *
     * @param context          android application context
     * @param rawContactIdLong the raw contact id
     * @return the contact id or -1000 if not found
     */
    public static Long getContactIdByRowContactId(Context context, Long rawContactIdLong) {

        // A null argument becomes the text "null" through String.valueOf(Object), which matches no
        // raw_contact_id, so the not-found value is returned. When several rows share the raw id,
        // the first row's uid is used.
        Cursor contactCur = Contact.query(context, Contact.CONTENT_URI, null, RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactIdLong)}, null);
        if (CursorUtils.hasValue(contactCur)) {
            contactCur.moveToFirst();
            long contactId = contactCur.getLong(contactCur.getColumnIndex(UID));

            // The cursor is closed on both branches before returning, so callers never need to
            // release it.
            CursorUtils.close(contactCur);

            return contactId;

        } else {
            CursorUtils.close(contactCur);
            return -1000L;
        }
    }

    /**
     * returns the raw contact id for a given contact id
     *
     * @param context       android application context
     * @param contactIdLong the contact id
     * @return the raw_contact_id or -1000 if not found
     */
    public static Long getRowContactIdByContactId(Context context, Long contactIdLong) {
        // Mirror of the lookup above, selecting by uid and reading raw_contact_id from the first
        // row. A null argument likewise ends in the not-found value.
        Cursor contactCur = Contact.query(context, Contact.CONTENT_URI, null, UID + "=?", new String[]{String.valueOf(contactIdLong)}, null);
        if (CursorUtils.hasValue(contactCur)) {
            contactCur.moveToFirst();
            long rawcontactId = contactCur.getLong(contactCur.getColumnIndex(RAW_CONTACT_ID));

            CursorUtils.close(contactCur);

            return rawcontactId;

        } else {
            CursorUtils.close(contactCur);
            return -1000L;
        }
    }


}
