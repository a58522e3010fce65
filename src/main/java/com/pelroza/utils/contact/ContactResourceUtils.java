/*
 * Copies contact details from the Android contacts provider into the app's own contact tables, and
 * answers phone-number and contact-id questions along the way. The *FromRawCursor insert methods
 * read one provider data row and store its fields with raw_reference_id and raw_reference_version.
 * The matching update methods find the local row by that raw_reference_id and rewrite it only when
 * the provider's DATA_VERSION is greater than the stored version. For phones, the region and
 * dialing code come from a '+' number through libphonenumber, or from the network country when a
 * GSM SIM is ready, and a digits-only form is stored from modifyNumber. New contacts and phones
 * also get a row in FTSContact or FTSTelephone, written straight through the native database.
 * adjustPhotoFromRawBitmap swaps a resource's stored photo for a new bitmap saved as thumbnail and
 * display files.
 */
package com.pelroza.utils.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.FileOperationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

public class ContactResourceUtils {

    /**
     * Replaces the stored photo of one resource with displaybitmap. The old Photo row is read
     * first and a new row is inserted. Only then are the old thumbnail file, the old display file
     * and the old row deleted, so a row for the resource exists throughout. A null bitmap leaves
     * photocv empty, so nothing is inserted or deleted and any existing photo stays.
     */
    public static void adjustPhotoFromRawBitmap(Context context, Bitmap displaybitmap, long resourceid) {
        // Six S letters make SimpleDateFormat pad the millisecond count to six digits, so 45 ms
        // prints as 000045; the string goes into LAST_UPDATED.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        String dateStr = dateFormat.format(new Date());

        // The cursor is opened before any work and closed only at the end of the method, after the
        // old row's links have been read.
        Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, Photo.RESOURCE_ID + "=?", new String[]{String.valueOf(resourceid)}, null);

        ContentValues photocv = new ContentValues();

        // Every column of the new row is filled only inside this block, which is why
        // photocv.size() later tells whether there is a new photo at all.
        if (displaybitmap != null) {
            String filename = ImageResourceUtils.generateTimeStampImageName(resourceid);

            Bitmap thumb;

            // Both sides must be at least 100 pixels to get a scaled thumbnail. A 200x150 bitmap
            // becomes 60x60 without keeping its aspect ratio, while 80x300 fails the width test
            // and the full bitmap serves as its own thumbnail.
            if (displaybitmap.getHeight() >= 100 && displaybitmap.getWidth() >= 100) {
                thumb = Bitmap.createScaledBitmap(displaybitmap, 60, 60, false);
            } else
                thumb = displaybitmap;

            photocv.put(Photo.RESOURCE_ID, resourceid);
            photocv.put(Photo.TYPE, "image/jpeg");
            photocv.put(Photo.PHOTO_IDENTIFIER, filename);
            photocv.put(Photo.LAST_UPDATED, dateStr);
            // The display copy is saved under the thumbnail's name plus a _display suffix, so both
            // files come from one timestamped name.
            String displayfile = filename + "_display";
            // Storage is chosen once per call and both files go to the same place; the returned
            // paths are what a later replacement uses to delete them.
            if (LocalContactFactory.isExternalStorageWritable()) {
                String path = LocalContactFactory.saveImageExternalMemory(context, thumb, filename);
                String path2 = LocalContactFactory.saveImageExternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            } else {
                String path = LocalContactFactory.saveImageInternalMemory(context, thumb, filename);
                String path2 = LocalContactFactory.saveImageInternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            }
            // Only the thumbnail is cached, under the same filename that PHOTO_IDENTIFIER stores.
            ImageResourceUtils.addBitmapToMemoryCache(context, filename, thumb);
        }

        // With an existing photo, its links and id are captured before the insert, so they still
        // point at the old files and row afterwards.
        if (CursorUtils.hasValue(photoCursor)) {
            Photo photoItem = Photo.fromCursor(photoCursor);
            if (photocv.size() > 0) {

                // Inserting before the deletes means a failure while deleting files leaves the new
                // row in place; each file delete catches and prints its own exception, so the row
                // delete below still runs.
                Photo.insert(context, Photo.CONTENT_URI, photocv, false);

                if (!TextUtils.isEmpty(photoItem.getThumbLink())) {
                    try {
                        FileOperationUtils.Delete(new File(photoItem.getThumbLink()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(photoItem.getLink_display())) {
                    try {
                        FileOperationUtils.Delete(new File(photoItem.getLink_display()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The old row is removed by its own id, not by resource id, so the row just
                // inserted for the same resource survives.
                Photo.delete(context, Photo.CONTENT_URI, Photo.ID + "=?", new String[]{String.valueOf(photoItem.getId())}, false);

            }
        } else {
            // With no previous photo, the new row is simply inserted, or nothing happens for a
            // null bitmap.
            if (photocv.size() > 0) {
                Photo.insert(context, Photo.CONTENT_URI, photocv, false);
            }
        }
        CursorUtils.close(photoCursor);
    }

    /**
     * Refreshes the local Organization row linked to one provider data row when the provider's
     * DATA_VERSION is newer than the stored raw_reference_version. Title and name are overwritten
     * only when the stored value is empty or differs, and the resource id is reassigned if needed;
     * the row is saved only if one of these changed. Returns the save result, or 0 when the
     * version is not newer, no local row exists or nothing changed.
     */
    public static long updateOrganizationFroRawCursor(Context context, long resourceid, Cursor rawOrgCursor) {
        long updatedRows = 0;

        // DATA_VERSION is the provider's change counter for the data row; it is compared with the
        // stored raw_reference_version to decide whether to refresh.
        long version = rawOrgCursor.getLong(rawOrgCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));

        //name
        String fullname = rawOrgCursor.getString(rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));

        // RawContacts.Data._ID names the same _id column as Data._ID, so this is the id the insert
        // methods store as raw_reference_id.
        long raw_reference_id = rawOrgCursor.getLong(rawOrgCursor.getColumnIndex(ContactsContract.RawContacts.Data._ID));
        Organization item;

        // This first query projects only raw_reference_version, so the full row is fetched
        // separately once the version check passes.
        Cursor referred_version_cursor = Organization.query(context, Organization.CONTENT_URI, new String[]{"raw_reference_version"}, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);

        if (CursorUtils.hasValue(referred_version_cursor)) {

            Organization referred_version_item = Organization.fromCursor(referred_version_cursor);
            // For example, a stored version of 3 against a provider version of 5 goes on to
            // compare fields, while equal versions return 0 at once.
            if (version > referred_version_item.getRawReferenceVersion()) { // to check if there are any changes to the raw version of the contact

                Cursor referred_cursor = Organization.query(context, Organization.CONTENT_URI, null, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);


                if (CursorUtils.hasValue(referred_cursor)) {


                    item = Organization.fromCursor(referred_cursor);


                    boolean dirty = false;
                    //title
                    if (rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE) > -1) {
                        // The isEmpty test comes first, so a null stored title is replaced instead
                        // of reaching equals.
                        if (TextUtils.isEmpty(item.getTitle()) || (!item.getTitle().equals(rawOrgCursor.getString(rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE))))) {
                            item.setTitle(rawOrgCursor.getString(rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
                            dirty = true;
                        }
                    }

                    // The name is compared with the provider's DATA column, which in the contacts
                    // provider is the same column as COMPANY, matching what the insert method
                    // stores as NAME.
                    if (rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA) > -1) {

                        if (TextUtils.isEmpty(item.getName()) || (!item.getName().equals(rawOrgCursor.getString(rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA))))) {
                            item.setName(rawOrgCursor.getString(rawOrgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                            dirty = true;

                        }
                    }
                    // Reassigning the row to the caller's resource counts as a change on its own
                    // and forces a save.
                    if (item.getResourceid() != resourceid) {
                        item.setResourceid(resourceid);
                        dirty = true;
                    }

                    if (dirty) {
                        updatedRows = item.save(context, false);
                    }
                }
                CursorUtils.close(referred_cursor);
            }

        }
        CursorUtils.close(referred_version_cursor);
        return updatedRows;
    }


    /**
     * Refreshes the local Telephone row linked to one provider phone row when the provider's
     * DATA_VERSION is newer than the stored one. When the number text differs, the value, region
     * code, dialing code, digits-only form and resource id are rewritten and saved, and that
     * save's result is returned. A change of resource id alone is saved separately and not
     * counted. Returns 0 when the version is not newer or no local row exists.
     */
    public static long updatePhoneFromRawCursor(Context context, long resourceid, Cursor rawPhoneCursor) {

        long updatedRows = 0;

        long version = rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
        long raw_reference_id = rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.RawContacts.Data._ID));

        Telephone item;

        Cursor referred_version_cursor = Telephone.query(context, Telephone.CONTENT_URI, new String[]{"raw_reference_version"}, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);

        if (CursorUtils.hasValue(referred_version_cursor)) {
            Telephone referred_version_item = Telephone.fromCursor(referred_version_cursor);

            if (version > referred_version_item.getRawReferenceVersion()) {

                // The full Telephone row is fetched only after the version check, with the same
                // raw_reference_id filter.
                Cursor referred_cursor = Telephone.query(context, Telephone.CONTENT_URI, null, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);

                if (CursorUtils.hasValue(referred_cursor)) {

                    item = Telephone.fromCursor(referred_cursor);
                    // The new version is set before the comparisons, so any save below also
                    // records it.
                    item.setRawReferenceVersion(version);

                    if (rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA) > -1) {
                        // The stored value is used directly with equals, so the local row is
                        // expected to hold a non-null number.
                        if (!item.getValue().equals(rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)))) {
                            item.setValue(rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)));
                            String nvalue = rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));

                            // A '+' lets libphonenumber parse the number without a default region,
                            // so the region and dialing code come from the number itself; a valid
                            // +44 number, for example, yields GB and 44.
                            if (nvalue.indexOf('+') > -1) {
                                String region_code = getCountryCode(nvalue);
                                int country_dial_code = getCountryDialingCode(nvalue);

                                item.setRegion_code(region_code);

                                item.setCountry_code(country_dial_code);

                            } else if (isSimCardAvailable(context)) {
                                // Without a '+', the country comes from the network the phone is
                                // registered on, and only when a GSM SIM is ready; otherwise the
                                // region and dialing code keep their stored values.
                                String region_code = getCountryCodeFromSim(context);
                                // A code of at least two letters is required, so an empty or
                                // one-letter result leaves both fields untouched.
                                if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                                    region_code = region_code.toUpperCase();

                                    // The upper-cased region is mapped to its dialing code, for
                                    // example US to 1.
                                    int country_dial_code = getCountryDialingCodeFromCountryCode(region_code);

                                    item.setRegion_code(region_code);

                                    item.setCountry_code(country_dial_code);
                                }
                            }

                            // modifyNumber runs on every changed number, with or without a '+', so
                            // the digits-only column stays in step with value.
                            item.setModified_value(modifyNumber(nvalue));


                            item.setResourceid(resourceid);

                            updatedRows = item.save(context, false);
                        }
                        // This branch is also reached when the number is unchanged; in the changed
                        // case the resource id was already set above, so it does not save twice.
                        if (item.getResourceid() != resourceid) {
                            item.setResourceid(resourceid);
                            item.save(context, false);
                        }
                    }
                }
                CursorUtils.close(referred_cursor);
            }
        }
        CursorUtils.close(referred_version_cursor);

        return updatedRows;
    }

    /**
     * Refreshes the local Email row linked to one provider email row when the provider's
     * DATA_VERSION is newer than the stored one. The address is rewritten when it differs and the
     * resource id when it differs, each with its own save.
     */
    public static int updateEmailFromRawCursor(Context context, long resourceid, Cursor emailCursor) {
        int updatedRows = 0;

        Cursor rawEmailCursor = emailCursor;

        long raw_reference_id = emailCursor.getLong(emailCursor.getColumnIndex(ContactsContract.RawContacts.Data._ID));

        long raw_reference_version = rawEmailCursor.getLong(rawEmailCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));

        long uid = resourceid;

        Cursor referred_version_cursor = Email.query(context, Email.CONTENT_URI, new String[]{"raw_reference_version"}, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);

        if (CursorUtils.hasValue(referred_version_cursor)) {
            Email referred_version_item = Email.fromCursor(referred_version_cursor);

            // Equal or older provider versions skip the row entirely.
            if (raw_reference_version > referred_version_item.getRawReferenceVersion()) { // to check if there are any changes to the raw version of the contact

                Cursor referred_cursor = Email.query(context, Email.CONTENT_URI, null, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);
                Email item;
                if (CursorUtils.hasValue(referred_cursor)) {
                    item = Email.fromCursor(referred_cursor);
                    // Setting the version first means either save below also stores the new
                    // version.
                    item.setRawReferenceVersion(raw_reference_version);
                    if (rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA) > -1) {
                        // getData() is compared directly, so the stored row must hold a non-null
                        // address.
                        if (!item.getData().equals(rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)))) {
                            item.setData(rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                            item.save(context, false);
                        }
                    }
                    if (item.getResourceid() != uid) {
                        item.setResourceid(uid);
                        item.save(context, false);
                    }
                }
                CursorUtils.close(referred_cursor);
            }
        }
        CursorUtils.close(referred_version_cursor);

        return updatedRows;
    }

    /**
     * Creates a local Email row from the provider email row under the cursor. The row is tagged
     * with the provider row's _id and DATA_VERSION, so the update method can find it and tell when
     * it changes. Returns the inserted row's URI, or null when the provider address is null.
     */
    public static Uri InsertEmailFromRawCursor(Context context, long resourceid, Cursor emailCursor) {


        String emailAddress = emailCursor.getString(emailCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        int emailtype = emailCursor.getInt(emailCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        long versionNum = emailCursor.getLong(emailCursor
                .getColumnIndex(ContactsContract.Data.DATA_VERSION));
        Long localversion = versionNum;
        emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

        // Data._ID is the provider data row id, the same value updateEmailFromRawCursor later
        // reads as raw_reference_id.
        long raw_reference_id = emailCursor.getLong(emailCursor.getColumnIndex(ContactsContract.Data._ID));

        long uid = resourceid;

        Uri result = null;

        // Only a null address is skipped; an empty string is still inserted.
        if (emailAddress != null) {
            ContentValues emailcv = new ContentValues();
            {
                emailcv.put(Email.DATA, emailAddress);

                // Only home, work and other map to a type label; any other positive type, and 0
                // from a missing type, store no TYPE at all.
                if (emailtype > 0) {
                    if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_HOME) emailcv.put(Email.TYPE, "Home");
                    else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_WORK) emailcv.put(Email.TYPE, "Work");
                    else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) emailcv.put(Email.TYPE, "Other");
                }

                {
                    emailcv.put(Email.RESOURCE_ID, uid);

                    emailcv.put("raw_reference_id", raw_reference_id);

                    emailcv.put("raw_reference_version", localversion);

                    result = Email.insert(context,
                            Email.CONTENT_URI, emailcv
                    );
                }
            }
        }

        return result;
    }

    /**
     * Creates a local Telephone row from the provider phone row under the cursor and mirrors the
     * raw number into the FTSTelephone table. Returns the Telephone insert URI, or null when the
     * number is null or empty, in which case nothing is written.
     */
    public static Uri insertPhoneFromRawCursor(Context context, long resourceid, Cursor phoneCursor) {
        final String phoneNumber = phoneCursor.getString(phoneCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        int phntype = phoneCursor.getInt(phoneCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

        long versionNum = phoneCursor.getLong(phoneCursor
                .getColumnIndex(ContactsContract.Data.DATA_VERSION));
        Long localversion = versionNum;

        ContentValues phonecv = new ContentValues();

        long raw_reference_id = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Data._ID));

        Uri result = null;

        // Unlike the email insert, an empty number is skipped as well as a null one.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            phonecv.put(Telephone.VALUE, phoneNumber);
            // The digits-only form is stored alongside the raw value; for example +1 201 555 0123
            // is stored as 2015550123.
            phonecv.put(Telephone.MODIFIED_VALUE, modifyNumber(phoneNumber));
            if (phoneNumber.indexOf('+') > -1) {
                String region_code = getCountryCode(phoneNumber);
                int country_dial_code = getCountryDialingCode(phoneNumber);

                // Unlike the update path, each derived field is put only when usable: an empty
                // region, or a dialing code of -1 from a failed parse, is left out.
                if (!region_code.isEmpty())
                    phonecv.put(Telephone.REGION_CODE, region_code);
                if (country_dial_code > -1)
                    phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
            } else if (isSimCardAvailable(context)) {
                String region_code = getCountryCodeFromSim(context);
                if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                    region_code = region_code.toUpperCase();

                    int country_dial_code = getCountryDialingCodeFromCountryCode(region_code);


                    phonecv.put(Telephone.REGION_CODE, region_code);

                    phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
                }
            }
            // Home, mobile and work get labels; any other positive type still writes TYPE, but as
            // an empty string, while 0 writes nothing.
            if (phntype > 0) {
                String type = "";
                if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    type = "Home";
                else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    type = "Mobile";
                else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    type = "Work";

                phonecv.put(Telephone.TYPE, type);
            }

            {
                phonecv.put(Telephone.RESOURCE_ID, resourceid);

                phonecv.put("raw_reference_id", raw_reference_id);

                // raw_reference_id and raw_reference_version are what updatePhoneFromRawCursor
                // later matches and compares.
                phonecv.put("raw_reference_version", localversion);
                result = Telephone.insert(context,
                        Telephone.CONTENT_URI, phonecv
                );

                // This second row carries only the resource id and the unmodified number. It is
                // written straight through the native SQLiteDatabase rather than a content URI,
                // whatever Telephone.insert returned.
                ContentValues initialValues = new ContentValues();
                initialValues.put("resourceid", resourceid);
                initialValues.put("value", phoneNumber);

                SQLiteDatabase db
                        = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();

                db.insert("FTSTelephone", null, initialValues);
            }
        }
        return result;
    }

    /**
     * Creates a local Organization row from the provider organization row under the cursor when it
     * has a company or a title. The company goes into NAME even when null, while title,
     * department, job description and office location are put only when non-null. Work and other
     * types get labels, and other positive types are stored as an empty string. Returns the insert
     * URI, or null when both company and title are empty.
     */
    public static Uri insertOrganizationFromRawCursor(Context context, long resourceId, Cursor orgCursor) {

        ContentValues orgcv = new ContentValues();

        String company =
                orgCursor.getString(orgCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));

        String title =
                orgCursor.getString(orgCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

        int orgtype =
                orgCursor.getInt(orgCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));

        String department = orgCursor.getString(orgCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));

        String description = orgCursor.getString(orgCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));

        String location = orgCursor.getString(orgCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));

        // The version is read as a string and parsed with Long.valueOf, so the column must hold a
        // number; a null or non-numeric value throws NumberFormatException before anything is
        // inserted.
        String version = orgCursor.getString(orgCursor
                .getColumnIndex(ContactsContract.Data.DATA_VERSION));
        Long localversion = Long.valueOf(version);

        long raw_reference_id = orgCursor.getLong(orgCursor.getColumnIndex(ContactsContract.Data._ID));

        Uri result = null;

        // For example, a row with only a job title is still inserted, with a null NAME.
        if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(title)) {


            orgcv.put(Organization.RESOURCE_ID, resourceId);

            orgcv.put(Organization.NAME, company);

            if (title != null)
                orgcv.put(Organization.TITLE, title);

            if (orgtype > 0) {
                String type = "";
                if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    type = "Work";
                else if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER)
                    type = "Other";
                orgcv.put(Organization.TYPE, type);
            }
            if (department != null) {
                orgcv.put(Organization.UNIT, department);
            }
            if (description != null) {
                orgcv.put(Organization.DESCRIPTION, description);
            }
            if (location != null) {
                orgcv.put(Organization.LOCATION, location);
            }

            {
                orgcv.put("raw_reference_id", raw_reference_id);

                orgcv.put("raw_reference_version", localversion);
                result = Organization.insert(context, Organization.CONTENT_URI, orgcv);
            }
        }

        return result;
    }

    /**
     * Creates a local Address row from the provider postal row under the cursor, copying every
     * non-null structured field and putting the formatted address into EXTENDED_ADDRESS. No field
     * is required, so a row is inserted even when all fields are null, and whatever Address.insert
     * returns is passed back.
     */
    public static Uri insertAddressFromRawCursor(Context context, long resourceId, Cursor addressCursor) {
        ContentValues addresscv = new ContentValues();

        String fulladd = addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));

        int addresstype =
                addressCursor.getInt(addressCursor
                        .getColumnIndex(StructuredPostal.TYPE));

        String street =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.STREET));

        String pobox =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.POBOX));

        // The provider's NEIGHBORHOOD field is stored as the local LOCALITY.
        String locality =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.NEIGHBORHOOD));

        String city =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.CITY));


        String region =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.REGION));

        String postcode =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.POSTCODE));

        String country =
                addressCursor.getString(addressCursor
                        .getColumnIndex(StructuredPostal.COUNTRY));
        long version = addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));

        long raw_reference_id = addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data._ID));

        if (fulladd != null) {
            addresscv.put(Address.EXTENDED_ADDRESS, fulladd);
        }
        // Type numbers are converted by Address.translateType; 0, which a null column also reads
        // as, leaves TYPE unset.
        if (addresstype > 0) {


            addresscv.put(Address.TYPE, Address.translateType(addresstype));
        }
        if (street != null) {
            addresscv.put(Address.STREET_ADDRESS, street);
        }

        if (pobox != null) {
            addresscv.put(Address.POST_OFFICE_BOX, pobox);
        }

        if (locality != null) {
            addresscv.put(Address.LOCALITY, locality);
        }

        if (city != null) {
            addresscv.put(Address.CITY_NAME, city);
        }


        if (region != null) {
            addresscv.put(Address.REGION, region);
        }
        if (postcode != null) {
            addresscv.put(Address.POSTAL_CODE, postcode);
        }

        if (country != null) {
            addresscv.put(Address.COUNTRY_NAME, country);
        }
        {
            addresscv.put(Address.RESOURCE_ID, resourceId);

            addresscv.put("raw_reference_id", raw_reference_id);

            addresscv.put("raw_reference_version", version);
            return Address.insert(context, Address.CONTENT_URI, addresscv);
        }
    }

    /**
     * Refreshes the local Address row linked to one provider postal row when the provider's
     * DATA_VERSION is newer than the stored one. Unlike the phone and email updates, it does not
     * compare values: each structured column present in the cursor is copied over, nulls included,
     * and the row is saved once whenever the version is newer. Returns the save result, or 0 when
     * the version is not newer or no local row exists.
     */
    public static long updateAdddressFromRawCursor(Context context, long resourceId, Cursor addressCursor) {
        long result = 0;
        long raw_reference_id = addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data._ID));

        long raw_reference_version = addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
        long uid = resourceId;

        Cursor referred_version_cursor = Address.query(context, Address.CONTENT_URI, new String[]{"raw_reference_version"}, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);
        Address item;

        if (CursorUtils.hasValue(referred_version_cursor)) {
            Address referred_version_item = Address.fromCursor(referred_version_cursor);

            if (raw_reference_version > referred_version_item.getRawReferenceVersion()) { // to check if there are any changes to the raw version of the contact
                Cursor referred_cursor = Address.query(context, Address.CONTENT_URI, null, "raw_reference_id=?", new String[]{String.valueOf(raw_reference_id)}, null);
                if (CursorUtils.hasValue(referred_cursor)) {
                    item = Address.fromCursor(referred_cursor);
                    item.setRawReferenceVersion(raw_reference_version);

                    // The presence of each column, not its value, decides the copy, so a null
                    // provider field clears the local one.
                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS) > -1) {
                        String fulladd = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        item.setExtended_address(fulladd);
                    }


                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE) > -1) {
                        int addresstype =
                                addressCursor.getInt(addressCursor
                                        .getColumnIndex(StructuredPostal.TYPE));
                        item.setType(Address.translateType(addresstype));
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET) > -1) {
                        String street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        item.setStreet_address(street);
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX) > -1) {
                        String pobox = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        item.setPost_office_box(pobox);
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD) > -1) {
                        String locality =
                                addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                        item.setLocality(locality);
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY) > -1) {
                        String city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        item.setCity_name(city);
                    }


                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION) > -1) {
                        String region = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        item.setRegion(region);
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE) > -1) {
                        String postcode = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        item.setPostal_code(postcode);
                    }

                    if (addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY) > -1) {
                        String country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        item.setCountry_name(country);
                    }

                    // This is saved in the same call as the field changes, so the resource id and
                    // the new version are stored together.
                    if (item.getResourceid() != uid) {
                        item.setResourceid(uid);
                    }
                    result = item.save(context, false);
                }
                CursorUtils.close(referred_cursor);
            }
        }
        CursorUtils.close(referred_version_cursor);
        return result;
    }

    /**
     * Turns a phone number into its national form with only the characters '(', ')', '-' and space
     * removed. Numbers with a '+' are first parsed and formatted NATIONAL by libphonenumber, which
     * drops the country prefix: +1 201 555 0123 becomes (201) 555-0123 and then 2015550123.
     * Numbers without '+' are only stripped, so (555) 123-4567 gives 5551234567, and other
     * characters such as dots stay. A parse failure prints the stack trace and returns the empty
     * string.
     */
    public static String modifyNumber(String phn) {
        String nums = "";
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();


            String nationalFormat;

            if ((phn).indexOf('+') > -1) {

                // The empty default region is enough only because this branch guarantees an
                // international prefix.
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phn, "");

                nationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                nationalFormat = phn;
            }


            // StringTokenizer treats each of the four characters as a separator and drops it, so
            // joining the tokens removes them wherever they appear.
            StringTokenizer tok = new StringTokenizer(nationalFormat, "()- ");
            while (tok.hasMoreTokens()) {
                nums = nums + tok.nextToken();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return nums;
    }

    /**
     * Formats a number as E.164, for example +1 (201) 555-0123 as +12015550123. With an empty
     * default region, only numbers written with a leading '+' parse; anything else fails and
     * yields the empty string.
     */
    public static String getE164Number(String number) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "");
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Parses with an empty default region and asks libphonenumber whether the number is valid; a
     * number without a leading '+', or any other parse error, gives false.
     */
    public static boolean isPhoneNumberValid(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "");
            return phoneUtil.isValidNumber(phoneNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }


    }

    /**
     * Finds the dialing code by first resolving the number's region and then that region's calling
     * code, for example 44 for a valid UK number. Returns -1 when an exception is thrown.
     */
    public static int getCountryDialingCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "");
            String r = phoneUtil.getRegionCodeForNumber(phoneNumber);
            return phoneUtil.getCountryCodeForRegion(r);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Maps a region code such as US to its calling code, 1; any exception gives -1.
     */
    public static int getCountryDialingCodeFromCountryCode(String code) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            return phoneUtil.getCountryCodeForRegion(code);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the upper-cased region libphonenumber assigns to the number, for example GB for a
     * valid +44 number, or the empty string when parsing throws.
     */
    public static String getCountryCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String r;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "");
            r = phoneUtil.getRegionCodeForNumber(phoneNumber);

            if (!TextUtils.isEmpty(r)) {
                r = r.toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            r = "";
        }
        return r;
    }

    /**
     * Reads the ISO country of the network the device is registered on, not of the SIM itself, and
     * upper-cases it, so us becomes US; it may be empty when the device is not on a network.
     */
    public static String getCountryCodeFromSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = tm.getNetworkCountryIso();
        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase();
        }
        return countryCode;
    }

    /**
     * Reports whether a usable SIM is present, but only for GSM phones; any other phone type
     * returns false. Absent and unknown SIM states return false, ready returns true, and every
     * other state keeps the initial true.
     */
    public static boolean isSimCardAvailable(Context context) {
        boolean result = true;
        TelephonyManager telMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            int simState = telMgr.getSimState();
            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    result = false; // no sim card available
                    break;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    result = false;
                    break;
                case TelephonyManager.SIM_STATE_READY:
                    result = true;
                    break;
            }
        } else {
            result = false; // NO GSM network
        }
        return result;
    }

    /**
     * Creates the local Contact row for one provider raw contact, storing its name, raw contact
     * id, lookup key, account fields, visibility and raw version. It then mirrors the name into
     * the FTSContact table. The id parsed from the inserted URI becomes both the uid of the FTS
     * row and the return value.
     */
    public static long insertFromDefaultContact(Context context, String name, long rawid, String lookupKey, String date, String accname, String acctype, String sourceid, boolean visible, long defaultRawLocalVersion) {
        ContentValues contactCv = new ContentValues();
        contactCv.put("fn", name);

        contactCv.put("raw_contact_id", rawid);

        contactCv.put("local_lookup_key", lookupKey);
        contactCv.put(Contact.LAST_UPDATED, date);

        contactCv.put("account_name", accname);
        contactCv.put("account_type", acctype);
        contactCv.put("social_source_id", sourceid);

        contactCv.put("is_visible", visible);
        contactCv.put("raw_local_version", defaultRawLocalVersion);

        {
            Uri insertedContactUri = Contact.insert(context, Contact.CONTENT_URI, contactCv);

            // parseId reads the trailing number of the returned URI, so a URI ending in /42 gives
            // uid 42.
            long uid = ContentUris.parseId(insertedContactUri);


            ContentValues initialValues = new ContentValues();
            initialValues.put("uid", uid);
            initialValues.put("fn", name);

            SQLiteDatabase db
                    = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();

            // The FTS row is written through the native database rather than a content URI, keyed
            // by the uid just parsed.
            db.insert("FTSContact", null, initialValues);
            return uid;
        }

    }

    /**
     * True only when both the account type and the account name are non-empty.
     */
    public static boolean isValidContactAccountInfo(ContactAccountInformation accountInformation) {
        if (!TextUtils.isEmpty(accountInformation.getAccountType()))
            if (!TextUtils.isEmpty(accountInformation.getAccountName()))
                return true;
        return false;
    }

    /**
     * Applies the same rule as isValidContactAccountInfo to the account fields stored on a local
     * Contact.
     */
    public static boolean hasValidAccountReference(Contact contactItem) {
        return !TextUtils.isEmpty(contactItem.getAccount_name()) && (!TextUtils.isEmpty(contactItem.getAccount_type()));
    }

    /**
     * Returns the provider contact id for a lookup key, or 0 when no contact matches. Results are
     * ordered by display name ignoring case, and the first row read is used.
     */
    public static long getContactIdFromLookupKey(Context context, String lookupKey) {
        long contactId = 0;

        Cursor localContactCursor = context.getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.Data._ID},
                        ContactsContract.Contacts.LOOKUP_KEY + "=?",
                        new String[]{lookupKey},
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC ");

        // The column-index check guards the read, leaving 0 if the projection did not return _ID.
        if (CursorUtils.hasValue(localContactCursor) && localContactCursor.getColumnIndex(ContactsContract.Contacts.Data._ID) > -1) {
            contactId = localContactCursor.getLong(localContactCursor.getColumnIndex(ContactsContract.Contacts.Data._ID));
        }

        CursorUtils.close(localContactCursor);
        return contactId;

    }

    /**
     * Chains the two lookups; an unknown lookup key gives contact id 0, which is then queried as
     * is.
     */
    public static HashSet<Long> getRawContactIdsFromLookup(Context context, String lookupKey) {
        long contactId = getContactIdFromLookupKey(context, lookupKey);

        return getRawContactIdsFromContactId(context, contactId);
    }

    /**
     * Returns the VERSION of one raw contact, or 0 when none is found.
     */
    public static long getRawContactVersion(Context context, long rawContactId) {
        long version = 0;

        Cursor localRawContactCursor = context.getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.VERSION},
                        ContactsContract.RawContacts.Data._ID + "=?",
                        new String[]{String.valueOf(rawContactId)},
                        null);

        if (CursorUtils.hasValue(localRawContactCursor) && localRawContactCursor.getColumnIndex(ContactsContract.RawContacts.VERSION) > -1) {
            version = localRawContactCursor.getLong(localRawContactCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
        }

        CursorUtils.close(localRawContactCursor);
        return version;
    }

    /**
     * Collects the ids of every raw contact under one contact. The loop reads from the cursor's
     * current row and advances until after the last, with no moveToFirst of its own. The set drops
     * duplicates and is empty when nothing matches.
     */
    public static HashSet<Long> getRawContactIdsFromContactId(Context context, long contactId) {

        HashSet<Long> rawContactIdsHashSet = new HashSet<>();

        Cursor localRawContactCursor = context.getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.Data._ID},
                        ContactsContract.RawContacts.CONTACT_ID + "= ?",
                        new String[]{String.valueOf(contactId)},
                        null);

        if (CursorUtils.hasValue(localRawContactCursor)) {

            while (!localRawContactCursor.isAfterLast()) {

                if (localRawContactCursor.getColumnIndex(ContactsContract.RawContacts.Data._ID) > -1) {
                    rawContactIdsHashSet.add(localRawContactCursor.getLong(localRawContactCursor.getColumnIndex(ContactsContract.RawContacts.Data._ID)));
                }

                localRawContactCursor.moveToNext();
            }
        }

        CursorUtils.close(localRawContactCursor);
        return rawContactIdsHashSet;
    }

    /**
     * Returns the lookup key for a provider contact id, or null when none is found.
     */
    public static String getLookupKeyFromContactId(Context context, long local_contact_id) {
        String lookupKey = null;

        Cursor localContactCursor = context.getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                        ContactsContract.Contacts.Data._ID + "=?",
                        new String[]{String.valueOf(local_contact_id)},
                        ContactsContract.Contacts.DISPLAY_NAME);

        if (CursorUtils.hasValue(localContactCursor) && localContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) > -1) {
            lookupKey = localContactCursor.getString(localContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        }

        CursorUtils.close(localContactCursor);
        return lookupKey;

    }
}
