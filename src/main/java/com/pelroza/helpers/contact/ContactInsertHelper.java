/*
 * Copies device contact data into the app's own contact tables under the contact id uid: a photo
 * bitmap, an email, a phone number, an organization or a postal address. The email, phone,
 * organization and address methods each read a ContactsContract data cursor already positioned on
 * a row, map its columns into ContentValues and insert through the matching model. Each public
 * method returns the new row's Uri, or null when nothing was inserted, and does nothing when uid
 * is 0 or less. Phone numbers are also written to the FTSTelephone table.
 */
package com.pelroza.helpers.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.contact.ImageResourceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class ContactInsertHelper {

    /**
     * Saves the bitmap as a thumbnail file and a display file and records both paths in a Photo
     * row for uid. displaybitmap must not be null when uid is positive, because its size is read
     * first.
     */
    public static Uri insertPhoto(Context context, Bitmap displaybitmap, long uid) {
        Uri itemUri = null;
        if ((uid > 0)) {
            // The six S letters print milliseconds padded to six digits, so 45 ms becomes 000045
            // in the LAST_UPDATED value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
            String dateStr = dateFormat.format(new Date());

            String filename = ImageResourceUtils.generateTimeStampImageName(uid);

            Bitmap thumb;

            // Create a thumbnail of display bitmap
            if (displaybitmap.getHeight() >= 100 && displaybitmap.getWidth() >= 100) {
                thumb = Bitmap.createScaledBitmap(displaybitmap, 60, 60, false);
            } else {
                thumb = displaybitmap;
            }
            ContentValues photocv = new ContentValues();
            photocv.put(Photo.RESOURCE_ID, uid);
            photocv.put(Photo.TYPE, "image/jpeg");
            photocv.put(Photo.PHOTO_IDENTIFIER, filename);
            photocv.put(Photo.LAST_UPDATED, dateStr);

            // The display file takes the thumbnail's name plus "_display", which keeps both files
            // tied to one PHOTO_IDENTIFIER.
            String displayfile = filename + "_display";

            String path, path2;
            // Both files go to external storage whenever it is writable and to internal memory
            // otherwise. The returned paths become LINK_THUMB and LINK_DISPLAY.
            if (LocalContactFactory.isExternalStorageWritable()) {
                path = LocalContactFactory.saveImageExternalMemory(context, thumb, filename);
                path2 = LocalContactFactory.saveImageExternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);

            } else {
                path = LocalContactFactory.saveImageInternalMemory(context, thumb, filename);
                path2 = LocalContactFactory.saveImageInternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            }
            // The thumbnail is cached under the same filename that is stored as PHOTO_IDENTIFIER,
            // before the row is inserted.
            ImageResourceUtils.addBitmapToMemoryCache(context, filename, thumb);
            itemUri = Photo.insert(context, Photo.CONTENT_URI, photocv);
        }
        return itemUri;
    }

    /**
     * Inserts one Email row for uid from a cursor on an email data row. Returns null when uid is
     * not positive or the address is empty.
     */
    public static Uri insertEmail(Context context, Cursor rawEmailCursor, long uid) {
        if (uid > 0) {
            // The generic data columns are named through StructuredName's inherited constants. For
            // an email row, DATA1 holds the address and DATA2 the type.
            String emailAddress = rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
            String label = rawEmailCursor.getString(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA4));
            int emailtype = rawEmailCursor.getInt(rawEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
            if (!TextUtils.isEmpty(emailAddress)) {
                ContentValues emailcv = new ContentValues();

                emailcv.put(Email.DATA, emailAddress);

                // getColumnIndex returns -1 for a column missing from the cursor's projection, so
                // the source row id and version are copied only when the caller queried them.
                if (rawEmailCursor.getColumnIndex(ContactsContract.Data._ID) > -1)
                    emailcv.put("raw_reference_id", rawEmailCursor.getLong(rawEmailCursor.getColumnIndex(ContactsContract.Data._ID)));
                if (rawEmailCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION) > -1)
                    emailcv.put("raw_reference_version", rawEmailCursor.getLong(rawEmailCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)));

                // Only the Home, Work and Other types are stored. Any other type, such as mobile
                // or custom, leaves TYPE unset.
                if (emailtype > 0) {
                    if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                        emailcv.put(Email.TYPE, "Home");
                    } else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                        emailcv.put(Email.TYPE, "Work");
                    } else if (emailtype == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
                        emailcv.put(Email.TYPE, "Other");
                    }
                }
                emailcv.put(Email.RESOURCE_ID, uid);
                return Email.insert(context, Email.CONTENT_URI, emailcv);
            }
        }
        return null;
    }

    /**
     * Inserts a Telephone row for uid holding the raw number, a stripped number and a country
     * code, plus a matching FTSTelephone row. Nothing is written when the number is empty.
     */
    public static Uri insertPhone(Context context, Cursor rawPhoneCursor, long uid) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        Uri itemUri = null;
        if (uid > 0) {
            ContentValues phonecv = new ContentValues();
            if (rawPhoneCursor.getColumnIndex(ContactsContract.Data._ID) > -1)
                phonecv.put("raw_reference_id", rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.Data._ID)));
            if (rawPhoneCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION) > -1)
                phonecv.put("raw_reference_version", rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)));
            int i;
            String nvalue = "";
            String phoneNumber = rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int country_dial_code = -1;
            String region_code = null;

            nvalue = rawPhoneCursor.getString(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A '+' anywhere in the number makes the country come from the number itself.
            // Otherwise the SIM's country is used when a SIM is present. With neither, the dial
            // code stays -1 and no region is set.
            i = nvalue == null ? -1 : nvalue.indexOf('+');
            if (i > -1) {
                region_code = ContactResourceUtils.getCountryCode(nvalue);
                country_dial_code = ContactResourceUtils.getCountryDialingCode(nvalue);
            } else if (ContactResourceUtils.isSimCardAvailable(context)) {
                region_code = ContactResourceUtils.getCountryCodeFromSim(context);
                // A SIM country shorter than two characters is not used, so the dial code stays -1
                // and the later check also keeps REGION_CODE out.
                if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                    region_code = region_code.toUpperCase();
                    country_dial_code = ContactResourceUtils.getCountryDialingCodeFromCountryCode(region_code);
                }
            }
            // COUNTRY_CODE is always stored, as -1 when it could not be found, while REGION_CODE
            // needs at least two characters.
            phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
            if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                phonecv.put(Telephone.REGION_CODE, region_code);
            }
            int phntype = rawPhoneCursor.getInt(rawPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            if (!TextUtils.isEmpty(phoneNumber)) {
                phonecv.put(Telephone.VALUE, phoneNumber);
                // MODIFIED_VALUE holds the number stripped of brackets, dashes and spaces. When it
                // starts with '+', it is cut to its last 10 characters.
                phonecv.put(Telephone.MODIFIED_VALUE, modifyNumber(phoneNumber));

                // Home, Mobile and Work are named. Any other positive type, such as a fax number,
                // is stored as an empty string, and type 0 stores no TYPE at all.
                if (phntype > 0) {
                    String type = "";
                    if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                        type = "Home";
                    } else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        type = "Mobile";
                    } else if (phntype == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                        type = "Work";
                    }
                    phonecv.put(Telephone.TYPE, type);
                }
                phonecv.put(Telephone.RESOURCE_ID, uid);
                itemUri = Telephone.insert(context, Telephone.CONTENT_URI, phonecv);
                ContentValues initialValues = new ContentValues();
                initialValues.put("resourceid", uid);
                initialValues.put("value", phoneNumber);
                // The unformatted number is also written straight into the FTSTelephone table of
                // the native database, keyed by resourceid, rather than through a content URI.
                SQLiteDatabase writeDB = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
                writeDB.insert("FTSTelephone", null, initialValues);


            }
        }
        return itemUri;
    }

    /**
     * Inserts an Organization row for uid only when the cursor row has a company. dateStr is
     * stored unchanged as LAST_UPDATED.
     */
    public static Uri insertOrganization(Context context, Cursor orgCursor, String dateStr, long uid) {
        Uri itemUri = null;
        if (uid > 0) {
            ContentValues orgcv = new ContentValues();

            String company = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String title = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            int orgtype = orgCursor.getInt(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
            String department = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
            String description = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
            String location = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));

            if (orgCursor.getColumnIndex(ContactsContract.Data._ID) > -1)
                orgcv.put("raw_reference_id", orgCursor.getLong(orgCursor.getColumnIndex(ContactsContract.Data._ID)));
            if (orgCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION) > -1)
                orgcv.put("raw_reference_version", orgCursor.getLong(orgCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)));

            // A row with a title or department but no company is skipped and null is returned. The
            // other fields are optional and stored only when present.
            if (company != null) {
                orgcv.put(Organization.RESOURCE_ID, uid);
                orgcv.put(Organization.NAME, company);

                if (title != null) {
                    orgcv.put(Organization.TITLE, title);
                }

                // Work and Other are named. Any other positive type is stored as an empty string.
                if (orgtype > 0) {
                    String type = "";
                    if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                        type = "Work";
                    } else if (orgtype == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER) {
                        type = "Other";
                    }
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
                orgcv.put(Organization.LAST_UPDATED, dateStr);
                itemUri = Organization.insert(context, Organization.CONTENT_URI, orgcv);
            }
        }
        return itemUri;
    }


    /**
     * Inserts an Address row for uid from a structured-postal cursor row. Unlike the organization
     * and email methods, it inserts even when every address field is null.
     */
    public static Uri insertAddress(Context context, Cursor addressCursor, String dateStr, long uid) {
        Uri itemUri = null;
        if (uid > 0) {
            ContentValues addresscv = new ContentValues();

            String fulladd = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
            int addresstype = addressCursor.getInt(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
            String street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            String pobox = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
            // The provider's NEIGHBORHOOD column is stored in the app's LOCALITY field.
            String locality = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
            String city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            String region = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
            String postcode = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            String country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

            if (addressCursor.getColumnIndex(ContactsContract.Data._ID) > -1)
                addresscv.put("raw_reference_id", addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data._ID)));
            if (addressCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION) > -1)
                addresscv.put("raw_reference_version", addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)));

            if (fulladd != null) {
                addresscv.put(Address.EXTENDED_ADDRESS, fulladd);
            }

            // Home and Work are named. Any other positive type, such as Other, is stored as an
            // empty string.
            if (addresstype > 0) {
                String type = "";
                if (addresstype == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                    type = "Home";
                } else if (addresstype == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                    type = "Work";
                }
                addresscv.put(Address.TYPE, type);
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

            addresscv.put(Address.RESOURCE_ID, uid);
            addresscv.put(Address.LAST_UPDATED, dateStr);
            itemUri = Address.insert(context, Address.CONTENT_URI, addresscv);

        }
        return itemUri;
    }

    /**
     * Builds the stripped form of a number. For "+1 (555) 123-4567" the tokens join to
     * "+15551234567", which has 12 characters, and the last 10, "5551234567", are returned. A
     * number without a leading '+' keeps every character that is not a delimiter, so "555.123" is
     * returned as it is.
     */
    private static String modifyNumber(String phn) {
        StringTokenizer tok = new StringTokenizer(phn, "()- ");
        String nums = "";
        while (tok.hasMoreTokens()) {
            nums += tok.nextToken();
        }

        if (nums.length() > 0 && nums.charAt(0) == '+') {    // 1.) Check PLUS

            // For a '+' number shorter than 10 characters, such as "+123", substring gets a
            // negative end index and throws; the exception is caught and the stripped number is
            // returned whole. A number of exactly 10 characters is also kept whole.
            try {
                String localonly = getLast10Digits(nums);
                int codelength = nums.length() - 10;
                String countrycodeonly = nums.substring(0, codelength);
                nums = localonly;
            } catch (Exception ex) {
            }
        }
        return nums;
    }

    /**
     * Returns the string unchanged when it has 10 characters or fewer, and otherwise its last 10.
     * For example, a 12-character string is cut from index 2.
     */
    private static String getLast10Digits(String inputString) {
        String returningString = "";
        int length = inputString.length();

        if (length <= 10) {
            returningString = inputString;
        } else {
            int startIndex = length - 10;
            returningString = inputString.substring(startIndex);
        }
        return returningString;
    }

}
