/*
 * Loads one contact's name, organization and title, up to five phones and emails, and photo into
 * an edit form, then writes the edits back either to the app's own contact tables or to the
 * Android system contacts provider. onCreate reads the app uid and a lookup key from the intent
 * and resolves a system contact id. LoadTask then fills the shared fields in the background from
 * the provider (getPreviousNative) or the app tables (getPreviousData), and setPreviousData copies
 * them into the views. Saving runs savedata, then BackgroundTask, which picks updateApp or
 * updateDefault by appEdit and matches each field position against the pre* values and row-id maps
 * captured at load, so loading must finish before a save. Back, save and the back arrow all end in
 * showDetails, which opens the details screen and finishes.
 */
package com.pelroza.activities.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.contact.ImageResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the click listener so every button wired in findView reaches workForClick through
 * onClick.
 */
public class EditContact extends Activity implements View.OnClickListener {

    TextView tvCancel;

    ImageView tvSave;
    ImageView tvAddPhone, tvAddEmail, ivAddPhoto, ivBak, ivPhoto;
    /**
     * Six fields each; index i of these arrays is position i in the phones/emails maps and in the
     * pre* and p* maps.
     */
    EditText[] etEmail, etPhone;
    EditText etFName, etLName, etOrganizon, etDegignation;
    /**
     * isNew comes from the "add_contact" extra; the other flags start false and are set during
     * loading when the stored value is empty or missing.
     */
    boolean isNew = true, isNewName = false, isNewOrganization = false,
            isNewDesignation = false, isNewPhoto = false;
    boolean isapp;
    /**
     * App-side contact uid from the "uid" extra; a missing key reads as 0, meaning no app contact.
     */
    long uId = 0;
    /**
     * Count of phone and email fields currently shown; savedata reads exactly this many fields and
     * the add buttons raise it.
     */
    int numberOfPhone = 0, numberOfEmail = 0;
    /**
     * Position to value; filled at load, then rebuilt in savedata from the trimmed text of the
     * visible fields.
     */
    HashMap<Integer, String> phones, emails;
    /**
     * Position to row id in the app's Telephone and Email tables; a key present means
     * updatePhone/updateEmail update or delete that row, a key absent means insert. The provider
     * loaders leave these maps empty.
     */
    HashMap<Integer, Long> pphones, pemails;
    /**
     * Values and types as loaded; updateDPhone and updateDEmail use the loaded value to find the
     * provider row that held it before editing.
     */
    HashMap<Integer, String> prePhone, preEmails, preEmailsType, prePhoneType;
    String preDesignation, preOrganization, preDesignationType,
            preOrganizationType, preFn, preFnType, prePhotoType, dateStr;
    /**
     * Either the photo found at load or a picked image scaled to 70x70 in onActivityResult.
     */
    Bitmap bmpProfile = null;
    /**
     * Set only after an image is picked; both save paths write the photo only when this is true.
     */
    boolean photoChanged = false;
    /**
     * After savedata, fn and fName both hold the trimmed first-name field; organization and
     * designation hold their trimmed fields.
     */
    String fn = "", fName = "", organization = "", designation = "";
    /**
     * System contact id used in the provider selections; on the app path getPreviousData replaces
     * it with the app row's raw contact id.
     */
    long contactId = 0;
    /**
     * Writable database from the BigBangFactory helper, used for the FTSContact and FTSTelephone
     * rows written by updateName and updatePhone.
     */
    SQLiteDatabase db;
    Context context = null;
    boolean appEdit = false;
    /**
     * Progress dialog shown during loading and during saving; each task's onPostExecute dismisses
     * it.
     */
    ProgressDialog pdia;
    /**
     * Passed as the list argument to the addD* helpers; addDDesignation is the only one that
     * appends to it, the others insert directly.
     */
    ArrayList<ContentProviderOperation> opsInsert = new ArrayList<ContentProviderOperation>();
    /**
     * Request code for the image chooser started in workForClick and matched in onActivityResult.
     */
    int SELECT_PICTURE = 101;
    /**
     * Holds the concatenated batch results, or the exception text, from the last updateToDContact
     * call.
     */
    String result = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // Lets the device lock while this screen keeps it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        context = getApplicationContext();
        // Defaults to false when the extra is absent.
        isNew = getIntent().getBooleanExtra("add_contact", false);
        appEdit = getIntent().getBooleanExtra("app_edit", false);
        uId = getIntent().getExtras().getLong("uid");
        // Any failure resolving the lookup key is logged and leaves contactId at 0, so LoadTask
        // can still fall back to the uid.
        try {
            String lookUpkey = getIntent()
                    .getStringExtra("local_lookup_key");
            contactId = getContactIdFromLookUpKey(lookUpkey);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Error: " + e.toString());
        }

        // With neither a uid nor a resolved contact id there is nothing to edit, so the activity
        // finishes.
        if (uId < 1 && contactId < 1) {
            finish();
        }
        Log.d(getClass().getSimpleName(), "Contact UID: " + uId + " contactId: " + contactId);
        // The database is opened here because save paths that run later on a worker thread write
        // through it.
        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
        // Views must be bound before LoadTask finishes, because its onPostExecute fills them
        // through setPreviousData.
        findView();
        // The dialog is shown before the task starts and dismissed in LoadTask.onPostExecute.
        pdia = ProgressDialog.show(this, "", "Loading details...");
        new LoadTask().execute();
    }

    public void findView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("Edit Contact");

        etDegignation = (EditText) findViewById(R.id.et_designation);
        etFName = (EditText) findViewById(R.id.et_first_name);
        etLName = (EditText) findViewById(R.id.et_last_name);

        etOrganizon = (EditText) findViewById(R.id.et_organization);

        // Six slots per kind; loading fills at most five, and the add button can reveal the sixth.
        etEmail = new EditText[6];
        etEmail[0] = (EditText) findViewById(R.id.et_email_1);
        etEmail[1] = (EditText) findViewById(R.id.et_email_2);
        etEmail[2] = (EditText) findViewById(R.id.et_email_3);
        etEmail[3] = (EditText) findViewById(R.id.et_email_4);
        etEmail[4] = (EditText) findViewById(R.id.et_email_5);
        etEmail[5] = (EditText) findViewById(R.id.et_email_6);

        etPhone = new EditText[6];
        etPhone[0] = (EditText) findViewById(R.id.et_phone_1);
        etPhone[1] = (EditText) findViewById(R.id.et_phone_2);
        etPhone[2] = (EditText) findViewById(R.id.et_phone_3);
        etPhone[3] = (EditText) findViewById(R.id.et_phone_4);
        etPhone[4] = (EditText) findViewById(R.id.et_phone_5);
        etPhone[5] = (EditText) findViewById(R.id.et_phone_6);

        tvAddEmail = (ImageView) findViewById(R.id.tv_add_another_email);
        tvAddPhone = (ImageView) findViewById(R.id.tv_add_another_phone);
        tvSave = (ImageView) findViewById(R.id.tv_save);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        ivAddPhoto = (ImageView) findViewById(R.id.iv_add_photo);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        ivBak = (ImageView) findViewById(R.id.iv_back);

        // Only slot 0 of each kind starts visible, so one blank phone and one blank email can
        // always be typed.
        for (int i = 1; i < 6; i++) {
            etPhone[i].setVisibility(View.GONE);
            etEmail[i].setVisibility(View.GONE);
        }

        tvSave.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvAddEmail.setOnClickListener(this);
        tvAddPhone.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        ivBak.setOnClickListener(this);
    }

    /**
     * Looks up the app Contact row whose uid matches and returns its raw contact id, or 0 when no
     * row exists; LoadTask uses it when the intent gave no lookup key.
     */
    public long setRawContactId(long uId) {
        long ctId = 0;
        Cursor c = Contact.query(context, Contact.CONTENT_URI, null, "uid =? ", new String[]{
                        String.valueOf(uId)
                }, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            Contact objorg = Contact.fromCursor(c);
            ctId = (int) objorg.getRaw_contact_id();
        }
        CursorUtils.close(c);
        return ctId;
    }

    /**
     * Returns the CONTACT_ID of the Data row the cursor is on after CursorUtils.hasValue, or 0
     * when no Data row carries this lookup key.
     */
    public long getContactIdFromLookUpKey(String lookUpKey) {
        long ctId = 0;
        Cursor c = getApplicationContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.LOOKUP_KEY + " = ?",
                new String[]{
                        lookUpKey
                }, null);
        if (CursorUtils.hasValue(c)) {
            ctId = c.getLong(0);
        }
        CursorUtils.close(c);
        return ctId;
    }

    /**
     * Inverse of getContactIdFromLookUpKey; returns an empty string when no Data row belongs to
     * the contact, which showDetails treats as nothing to open.
     */
    public String getLookUpKeyFromContactId(long contactId) {
        String lookUpKey = "";
        Cursor c = getApplicationContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.LOOKUP_KEY},
                ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{
                        String.valueOf(contactId)
                }, null);

        if (CursorUtils.hasValue(c)) {
            lookUpKey = c.getString(0);
        }
        CursorUtils.close(c);
        return lookUpKey;
    }

    /**
     * Decodes the image file at path with default options; BitmapFactory returns null when the
     * file cannot be decoded, which getPreviousData reads as no photo.
     */
    private Bitmap getImageExternal(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * Runs on the UI thread after LoadTask and copies the loaded fields into the views.
     */
    public void setPreviousData() {
        if (contactId <= 0 && uId <= 0) {
            // With no id of either kind there is nothing to save into, so the save button is
            // disabled.
            tvSave.setEnabled(false);
        }
        // The maps always have at least one entry after loading, because every loader puts an
        // empty string at key 0 when no rows exist. Example: three stored phones give
        // numberOfPhone 3 and show fields 0 to 2.
        numberOfPhone = phones.size();
        numberOfEmail = emails.size();
        for (int i = 0; i < phones.size(); i++) {
            etPhone[i].setText(phones.get(i));
            etPhone[i].setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < emails.size(); i++) {
            etEmail[i].setText(emails.get(i));
            etEmail[i].setVisibility(View.VISIBLE);
        }
        // Empty values are skipped so the field keeps its hint; the last-name field is never
        // filled here.
        if (!fName.equals("")) {
            etFName.setText(fName);
        }
        if (!organization.equals("")) {
            etOrganizon.setText(organization);
        }
        if (!designation.equals("")) {
            etDegignation.setText(designation);
        }

        if (bmpProfile != null) {
            ivPhoto.setImageBitmap(bmpProfile);
        }
    }

    /**
     * Reads the app tables for this uid: the Contact row for the name, then the first Organization
     * row, up to five Telephone and Email rows, and the first Photo row. Results go into the
     * shared fields that setPreviousData and updateApp read.
     */
    public void getPreviousData(long uid) {

        Cursor c = Contact.query(context, Contact.CONTENT_URI, null, "uid =? ", new String[]{
                        String.valueOf(uid)
                }, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            Contact objorg = Contact.fromCursor(c);
            fn = objorg.getFn();
            fName = "";
            if (!fn.equals("")) {
                fName = fn;
            } else {
                // An empty stored name marks the name as new.
                isNewName = true;
            }
            preFn = fn;
            preFnType = objorg.getType();
            // The app row's raw contact id replaces contactId, which showDetails later uses to
            // find a lookup key.
            contactId = (int) objorg.getRaw_contact_id();
        }
        CursorUtils.close(c);
        c = Organization.query(context, Organization.CONTENT_URI, null,
                Organization.RESOURCE_ID + " =? ", new String[]{
                        String.valueOf(uid)
                }, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            Organization objorg = Organization.fromCursor(c);
            preOrganizationType = objorg.getType();
            if (objorg.getName() != null) {
                organization = objorg.getName();
            }
            // organization starts as an empty string, so a row whose name is null also counts as
            // new.
            if (organization.length() < 1) {
                isNewOrganization = true;
            }

            if (objorg.getTitle() != null) {
                designation = objorg.getTitle();
            }
            if (designation.length() < 1) {
                isNewDesignation = true;
            }
        } else {
            isNewDesignation = true;
            isNewOrganization = true;
        }
        CursorUtils.close(c);

        c = Telephone.query(context, Telephone.CONTENT_URI, null,
                Telephone.RESOURCE_ID + " =? ", new String[]{
                        String.valueOf(uid)
                }, null);
        // The maps are recreated on each load so no entries from an earlier load remain.
        phones = new HashMap<Integer, String>();
        pphones = new HashMap<Integer, Long>();
        prePhone = new HashMap<Integer, String>();
        prePhoneType = new HashMap<Integer, String>();
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            int count = 0;
            // Reads at most five rows; with seven stored phones only keys 0 to 4 are filled.
            while (!c.isAfterLast() && count < 5) {
                Telephone tel = Telephone.fromCursor(c);
                phones.put(count, tel.getValue());

                prePhone.put(count, tel.getValue());
                prePhoneType.put(count, tel.getType());
                // The post-increment comes after the other three puts, so all four maps share the
                // same key for each row.
                pphones.put(count++, tel.getId());
                c.moveToNext();
            }
        } else {
            // With no rows a single empty entry shows one blank field; pphones has no key 0, so a
            // number typed there is inserted on save.
            phones.put(0, "");
        }
        CursorUtils.close(c);

        c = Email.query(context, Email.CONTENT_URI, null, Email.RESOURCE_ID
                + " =? ", new String[]{
                        String.valueOf(uid)
                }, null);
        emails = new HashMap<Integer, String>();
        pemails = new HashMap<Integer, Long>();
        preEmails = new HashMap<Integer, String>();
        preEmailsType = new HashMap<Integer, String>();
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            int count = 0;
            while (!c.isAfterLast() && count < 5) {
                Email email = Email.fromCursor(c);
                emails.put(count, email.getData());
                preEmails.put(count, email.getData());
                preEmailsType.put(count, email.getType());
                pemails.put(count++, email.getId());
                c.moveToNext();
            }
        } else {
            emails.put(0, "");
        }
        CursorUtils.close(c);
        // Only the first Photo row is used, and its thumbnail path is decoded for display.
        c = Photo.query(context, Photo.CONTENT_URI, null, Photo.RESOURCE_ID
                + " =? ", new String[]{
                        String.valueOf(uid)
                }, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            Photo dataPhoto = Photo.fromCursor(c);
            bmpProfile = getImageExternal(dataPhoto.getThumbLink());
        }
        CursorUtils.close(c);
        // No decodable thumbnail marks the photo as new.
        if (bmpProfile == null) {
            isNewPhoto = true;
        }
    }

    /**
     * Validates the form, copies the visible fields into the shared maps and starts
     * BackgroundTask; nothing is saved while a rule fails.
     */
    public void savedata() {
        // The timestamp ends up in dateStr, which updatePhoto stores as the photo's last-updated
        // value.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        dateStr = dateFormat.format(new Date());
        fName = etFName.getText().toString().trim();
        organization = etOrganizon.getText().toString().trim();
        designation = etDegignation.getText().toString().trim();
        fn = "";
        // A first name is required; an empty field gets an error and nothing is saved.
        if (fName != null && fName.length() != 0) {
            // Company and title must be both filled or both empty. Example: organization "" with
            // title "Manager" puts the error on the organization field and stops the save.
            if (organization.length() == 0 && designation.length() > 0) {
                etOrganizon.setError("Must complete as you have a designation");
            } else if (organization.length() > 0 && designation.length() == 0) {
                etDegignation.setError("Must complete as you have an organization");
            } else {
                // Keys 0 to numberOfPhone-1 match the positions used at load, so the update
                // methods can pair each field with its loaded row; a cleared field yields "",
                // which the update methods treat as removing an existing entry.
                int count = 0;
                phones = new HashMap<Integer, String>();
                for (int i = 0; i < numberOfPhone; i++) {
                    phones.put(count++, etPhone[i].getText().toString()
                            .trim());
                }

                count = 0;
                emails = new HashMap<Integer, String>();
                for (int i = 0; i < numberOfEmail; i++) {
                    emails.put(count++, etEmail[i].getText().toString()
                            .trim());
                }

                // The display name is the first-name field alone; the last-name field is not read.
                fn = fName;
                pdia = ProgressDialog.show(EditContact.this, "",
                        "Updating Contact...");
                isapp = true;
                new BackgroundTask().execute();
            }
        } else {
            etFName.setError("Must complete");
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Saves the bitmap as a thumbnail file and a display file, then upserts the app Photo row for
     * uid with both paths; a null bitmap does nothing.
     */
    public void updatePhoto(Bitmap displaybitmap, long uid) {
        if (displaybitmap != null) {
            String filename = ImageResourceUtils.generateTimeStampImageName(uid);
            Bitmap thumb;
            // Only images at least 100 pixels on both sides are scaled to a 60x60 thumbnail
            // without filtering. Example: a 120x80 image is kept at full size because its height
            // is under 100.
            if (displaybitmap.getHeight() >= 100
                    && displaybitmap.getWidth() >= 100)
                thumb = Bitmap.createScaledBitmap(displaybitmap,
                        60, 60, false);
            else
                thumb = displaybitmap;

            ContentValues photocv = new ContentValues();
            photocv.put(Photo.RESOURCE_ID, uid);
            photocv.put(Photo.TYPE, "image/jpeg");
            photocv.put(Photo.PHOTO_IDENTIFIER, filename);
            photocv.put(Photo.LAST_UPDATED, dateStr);
            // The display copy uses the thumbnail file name with "_display" appended.
            String displayfile = filename + "_display";
            // External storage is used when it is writable, internal storage otherwise; the
            // returned paths go into the row.
            if (LocalContactFactory.isExternalStorageWritable()) {
                String path = LocalContactFactory.saveImageExternalMemory(context, thumb, filename);
                String path2 = LocalContactFactory.saveImageExternalMemory(context, displaybitmap,
                        displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            } else {
                String path = LocalContactFactory.saveImageInternalMemory(context, thumb, filename);
                String path2 = LocalContactFactory.saveImageInternalMemory(context, displaybitmap,
                        displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            }

            Cursor c = Photo.query(context, Photo.CONTENT_URI, null,
                    Photo.RESOURCE_ID + " =? ", new String[]{
                            String.valueOf(uid)
                    }, null);

            // Updates the existing Photo row for this resource id, otherwise inserts one.
            if (CursorUtils.hasValue(c)) {
                if (c.getCount() > 0) {
                    Photo.update(context, Photo.CONTENT_URI, photocv,
                            Photo.RESOURCE_ID + " =? ", new String[]{
                                    String.valueOf(uid)
                            });
                } else {
                    Photo.insert(context, Photo.CONTENT_URI, photocv);
                }
            } else {
                Photo.insert(context, Photo.CONTENT_URI, photocv);
            }
            CursorUtils.close(c);
        }
    }

    /**
     * Writes the name into the FTSContact row for uid; the CAST makes the text argument compare as
     * an integer. When no row matches nothing is written. The uid is returned unchanged.
     */
    private long updateName(String name, long uid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("uid", uid);
        initialValues.put("fn", name);
        db.update("FTSContact", initialValues, "uid =CAST(? AS INTEGER)",
                new String[]{String.valueOf(uid)});
        return uid;
    }

    /**
     * Upserts the app Organization row for uid; a null company writes nothing. A null title is
     * left out of the values, so an update keeps the stored title, while a non-null title fills
     * both TITLE and DESCRIPTION.
     */
    public void updateOrganizon(String company, String title, long uid) {
        if (company != null) {
            ContentValues orgcv = new ContentValues();
            orgcv.put(Organization.RESOURCE_ID, uid);
            if (title != null) {
                orgcv.put(Organization.DESCRIPTION, title);
                orgcv.put(Organization.TITLE, title);
            }
            orgcv.put(Organization.NAME, company);
            Cursor c = Organization.query(context, Organization.CONTENT_URI,
                    null, Organization.RESOURCE_ID + " =? ", new String[]{
                            String.valueOf(uid)
                    }, null);
            if (CursorUtils.hasValue(c)) {
                if (c.getCount() > 0) {
                    Organization.update(context, Organization.CONTENT_URI,
                            orgcv, Organization.RESOURCE_ID + " =?",
                            new String[]{
                                    String.valueOf(uid)
                            });
                } else {
                    Organization.insert(context, Organization.CONTENT_URI,
                            orgcv);
                }
            } else {
                Organization.insert(context, Organization.CONTENT_URI, orgcv);
            }
            CursorUtils.close(c);
        }
    }

    /**
     * Updates, inserts or deletes the app Email row for one form position, using pemails to find
     * the row that position loaded.
     */
    public void updateEmail(String emailAddress, int emailtype, long uid,
                            int position ) {
        if (emailAddress != null && emailAddress.length() > 0) {
            ContentValues emailcv = new ContentValues();
            emailcv.put(Email.DATA, emailAddress);
            emailcv.put(Email.RESOURCE_ID, uid);
            // The type defaults to "Home"; types 2 and 3 map to "Work" and "Other", and any other
            // value keeps the default.
            emailcv.put(Email.TYPE, "Home");
            if (emailtype > 0) {
                if (emailtype == 1) {
                    emailcv.put(Email.TYPE, "Home");
                } else if (emailtype == 2) {
                    emailcv.put(Email.TYPE, "Work");
                } else if (emailtype == 3) {
                    emailcv.put(Email.TYPE, "Other");
                }
            }
            // A position that was loaded from a row updates that row by id; a position added in
            // the form inserts a new row.
            if (pemails.containsKey(position)) {

                Email.update(context, Email.CONTENT_URI, emailcv, Email.ID
                        + " =? ", new String[]{
                        String.valueOf(pemails.get(position))
                });
            } else {
                Email.insert(context, Email.CONTENT_URI, emailcv);
            }
        } else if(pemails.containsKey(position)){
            Email.delete(context, Email.CONTENT_URI, Email.ID
                    + " =? ", new String[]{
                    String.valueOf(pemails.get(position))
            }, true, false);
        }

    }

    /**
     * Updates, inserts or deletes the app Telephone row for one form position in the same way as
     * updateEmail, also filling the region and dial codes, a modified number, and a search row.
     */
    public void updatePhone(String phoneNumber, int phntype, long uid,
                            int position) {
        if (phoneNumber != null && !(phoneNumber.isEmpty())) {
            ContentValues phonecv = new ContentValues();
            // A number containing '+' gets its region and dial code from the number itself;
            // otherwise, when a SIM card is present, the SIM country supplies the region,
            // uppercased, and its dial code. A SIM region shorter than two characters is not used.
            if (phoneNumber.indexOf('+') > -1) {
                String region_code = ContactResourceUtils
                        .getCountryCode(phoneNumber);
                int country_dial_code = ContactResourceUtils
                        .getCountryDialingCode(phoneNumber);
                if (!TextUtils.isEmpty(region_code))
                    phonecv.put(Telephone.REGION_CODE, region_code);
                if (country_dial_code > -1)
                    phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
            } else {
                if (ContactResourceUtils.isSimCardAvailable(context)) {
                    String region_code = ContactResourceUtils
                            .getCountryCodeFromSim(context);
                    if (!TextUtils.isEmpty(region_code)
                            && region_code.length() > 1) {
                        region_code = region_code.toUpperCase();
                        phonecv.put(Telephone.REGION_CODE, region_code);
                        int country_dial_code = ContactResourceUtils
                                .getCountryDialingCodeFromCountryCode(region_code);
                        if (country_dial_code > -1)
                            phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
                    }
                }
            }
            // The raw number and the form returned by ContactResourceUtils.modifyNumber are stored
            // side by side.
            String newModifiedNumber = ContactResourceUtils
                    .modifyNumber(phoneNumber);
            phonecv.put(Telephone.VALUE, phoneNumber);
            phonecv.put(Telephone.MODIFIED_VALUE, newModifiedNumber);
            // Type 1 maps to "Home", 2 to "Mobile", 3 to "Work", any other positive value to an
            // empty type; zero or less leaves the type out.
            if (phntype > 0) {
                String type = "";
                if (phntype == 1) {
                    type = "Home";
                } else if (phntype == 2) {
                    type = "Mobile";
                } else if (phntype == 3) {
                    type = "Work";
                }
                phonecv.put(Telephone.TYPE, type);
            }
            phonecv.put(Telephone.RESOURCE_ID, uid);
            if (pphones.containsKey(position)) {
                Telephone.update(context, Telephone.CONTENT_URI, phonecv,
                        Telephone.ID + " =? ", new String[]{
                                String.valueOf(pphones.get(position))
                        });
            } else {
                Telephone.insert(context, Telephone.CONTENT_URI, phonecv);
            }
            // Each non-empty number also gets a row in the FTSTelephone search table, holding the
            // raw value.
            ContentValues initialValues = new ContentValues();
            initialValues.put("resourceid", Long.valueOf(uid));
            initialValues.put("value", phoneNumber);
            db.insert("FTSTelephone", null, initialValues);
        }else if(pphones.containsKey(position)) {
            Telephone.delete(context, Telephone.CONTENT_URI, Telephone.ID
                    + " =? ", new String[]{
                    String.valueOf(pphones.get(position))
            }, true, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful chooser result with the picture request code is handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                try {
                    // The local bitmap shadows the field. The picked image is scaled to 70x70 with
                    // filtering, and photoChanged lets the save paths write it; if decoding yields
                    // null, the view shows whatever photo the field already held.
                    Bitmap bmpProfile = getBitmapFromUri(selectedImageUri);
                    if (bmpProfile != null) {
                        this.bmpProfile = Bitmap.createScaledBitmap(bmpProfile, 70, 70, true);
                        photoChanged = true;
                    }
                    ivPhoto.setImageBitmap(this.bmpProfile);
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the content Uri read-only, decodes the bitmap from its descriptor and closes the
     * descriptor.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
                .openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the details screen instead of simply closing.
        showDetails();
    }

    /**
     * Opens the details screen for this contact and finishes in every case. A contact id is first
     * turned into a lookup key; an empty key starts nothing. Without a contact id, a positive uid
     * is passed instead.
     */
    public void showDetails() {
        if (contactId > 0) {
            String lookUpKey = getLookUpKeyFromContactId(contactId);
            Intent intent = new Intent(context,
                    ContactDetailsFragmentActivity.class);
            intent.putExtra("local_lookup_key", lookUpKey);
            // Navigation flags come from IntentUtils.
            intent = IntentUtils.getNavigationIntentWithFlags(intent);
            if(lookUpKey.length()>0) {
                startActivity(intent);
            }
        } else if (uId > 0){
            Intent intent = new Intent(getApplicationContext(),
                    ContactDetailsFragmentActivity.class);
            intent.putExtra("uid", uId);
            intent = IntentUtils.getNavigationIntentWithFlags(intent);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Dispatches each clicked view by its id; ids not listed are ignored.
     */
    public void workForClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_back:
                showDetails();
                break;
            case R.id.tv_save:
                savedata();
                break;
            case R.id.iv_add_photo:
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                break;
            case R.id.tv_add_another_email:
                // The button is disabled once five fields are shown, before the sixth is revealed.
                // Example: at count 5 the button is disabled, field 5 is shown and the count
                // becomes 6.
                if (numberOfEmail > 4) {
                    tvAddEmail.setEnabled(false);
                }
                etEmail[numberOfEmail].setVisibility(View.VISIBLE);
                numberOfEmail++;
                break;
            case R.id.tv_add_another_phone:
                if (numberOfPhone > 4) {
                    tvAddPhone.setEnabled(false);
                }
                etPhone[numberOfPhone].setVisibility(View.VISIBLE);
                numberOfPhone++;
                break;
            case R.id.tv_cancel:
                // Cancel finishes without opening the details screen.
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        workForClick(v);
    }

    /**
     * Appends an insert of a raw contact with null account type and name and returns the same
     * list.
     */
    public ArrayList<ContentProviderOperation> updateDAccount(
            ArrayList<ContentProviderOperation> ops, int rawContactInsertIndex) {
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        return ops;
    }

    /**
     * Returns true when any Data row matches the selection; a query exception is logged and
     * treated as not found.
     */
    public boolean checkquery(String[] params, String where) {

        try {
            Cursor c = getApplicationContext().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, null, where, params, null);
            if (CursorUtils.hasValue(c)) {
                Log.d("Contact Found", "Item Found: " + c.getCount());
                CursorUtils.close(c);
                return true;
            }
            CursorUtils.close(c);
        } catch (Exception e) {
            Log.d("Contact Not Found", e.toString());
        }
        Log.d("Contact Not Found", "Item Not Found: ");
        return false;

    }

    /**
     * Appends updates that set DISPLAY_NAME to fn on the contact's StructuredName rows; the raw
     * contact id and fName arguments are not used.
     */
    public ArrayList<ContentProviderOperation> updateDName(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String fn, String fName) {

        String where = ContactsContract.Data.CONTACT_ID
                + " = ? AND " + ContactsContract.Data.MIMETYPE
                + " = ?";
        String[] params = new String[]{
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };
        checkquery(params, where);
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        fn).build());

        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        fn).build());

        Log.d("Contact saving", "ConactId " + contactId + " Full name " + fn + " Pre name " + preFn);
        return ops;
    }

    /**
     * Handles one phone position on the provider path. Positions loaded from the provider are
     * matched by contact id, mimetype and the number as loaded; positions added in the form are
     * only inserted.
     */
    public ArrayList<ContentProviderOperation> updateDPhone(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String number, int position) {
        if (prePhone.size() > position) {
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.CommonDataKinds.Phone.DATA + " = ?";
            String[] params = new String[]{
                    String.valueOf(contactId),
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    prePhone.get(position)
            };
            Log.d("bulk phone", where + "\n" + params[0] + " " + params[1] + " " + params[2]);

            // If no row still holds the loaded number, a non-empty field is inserted directly
            // rather than through the batch.
            if (isNew(where, params)) {
                if(phones.get(position)!= null &&
                        phones.get(position).length() > 0) {
                    addDPhone(opsInsert, rawContactInsertIndex, number);
                }
            } else {
                // A cleared field deletes the matching row at once, outside the batch; the update
                // op below is appended in either case.
                if (number == null || number.length() < 1) {
                    delete(ContactsContract.Data.CONTENT_URI, where, params);
                }

                ops.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(where, params)
                        .withValue(ContactsContract.CommonDataKinds.Phone.DATA, number).build());
            }
        } else {
            // Example: two phones loaded and a third added gives position 2, which is not below
            // prePhone.size() 2, so a non-empty third number is inserted.
            if(phones.get(position)!= null &&
                    phones.get(position).length() > 0) {
            addDPhone(opsInsert, rawContactInsertIndex, number);
          }
        }
        return ops;
    }

    /**
     * Same flow as updateDPhone for email positions, matched on the email address as loaded.
     */
    public ArrayList<ContentProviderOperation> updateDEmail(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String email, int position) {
        if (preEmails.size() > position) {
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.CommonDataKinds.Email.DATA + " = ?";
            String[] params = new String[]{
                    String.valueOf(contactId),
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    preEmails.get(position)
            };
            Log.d("bulk email", where + "\n" + params[0] + " " + params[1] + " " + params[2]);
            if (isNew(where, params)) {
                if(emails.get(position)!= null &&
                        emails.get(position).length() > 0) {
                    addDEmail(opsInsert, rawContactInsertIndex, email);
                }
                Log.d("bulk emial:", "New email "+emails.get(position));
            } else {
                if (email == null || email.length() < 1) {
                    delete(ContactsContract.Data.CONTENT_URI, where, params);
                }
                ops.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(where, params)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email).build());
            }
        } else {
            if(emails.get(position)!= null &&
                    emails.get(position).length() > 0) {
                addDEmail(opsInsert, rawContactInsertIndex, email);
            }
        }
        return ops;
    }

    /**
     * Appends an update of the formatted postal address, selecting Data rows by raw contact id
     * only.
     */
    public ArrayList<ContentProviderOperation> updateDAddress(
            ArrayList<ContentProviderOperation> ops,
            int rawContactInsertIndex, String address) {
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[]{
                        String.valueOf(rawContactInsertIndex)
                })
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        address).build());
        return ops;
    }

    /**
     * True when no Data row matches the selection.
     */
    public boolean isNew(String where, String[] params) {
        boolean isNew = true;
        Cursor c = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null, where, params, null);
        if (CursorUtils.hasValue(c)) {
            isNew = false;
        }
        CursorUtils.close(c);
        return isNew;
    }

    /**
     * Finds the contact's organization row by contact id and mimetype. A missing row is inserted
     * directly only when the company has more than one character, so "A" is not inserted. An
     * existing row with an empty company is deleted at once, and an update of company and title is
     * still appended to the batch.
     */
    public ArrayList<ContentProviderOperation> updateDOrganization(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String organization, String title) {
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? ";
        String[] params = new String[]{
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        };
        if (isNew(where, params)) {
            Log.d("Edit contact", "Organization Not Found");
            if(organization != null &&
                    organization.length() > 1) {
                addDOrganization(opsInsert, rawContactInsertIndex, organization, title);
            }
        } else {
            if (organization == null || organization.length() < 1) {
                delete(ContactsContract.Data.CONTENT_URI, where, params);
            }
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organization)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title).build());
            Log.d("Edit contact", "Organization Updating");
        }
        return ops;
    }

    /**
     * A designation marked new at load goes through addDDesignation; otherwise only the title of
     * the contact's organization row is updated in the batch.
     */
    public ArrayList<ContentProviderOperation> updateDDesignation(
            ArrayList<ContentProviderOperation> ops,
            int rawContactInsertIndex, String organization, String title) {
        if (isNewDesignation) {
            ops = addDDesignation(ops, rawContactInsertIndex, organization, title);
        } else {
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ? ";
            String[] params = new String[]{
                    String.valueOf(contactId),
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            };
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                    .build());
        }

        return ops;
    }

    /**
     * Updates the contact's photo row in the batch when one exists, or inserts one directly; the
     * image is stored as PNG bytes, for which the quality argument has no effect.
     */
    public ArrayList<ContentProviderOperation> updateDPhoto(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, Bitmap bmp, boolean isnew) {
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? ";
        String[] params = new String[]{
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        };
        if (isNew(where, params)) {
            addDPhoto(opsInsert, rawContactInsertIndex, bmp);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray)
                    .build());
        }
        return ops;
    }

    /**
     * Applies the batch under the contacts authority. Results are concatenated into result for
     * logging; a RemoteException or OperationApplicationException is logged and yields null. Other
     * exceptions reach the caller's catch.
     */
    public ContentProviderResult[] updateToDContact(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex) {
        result = "";
        try {
            ContentProviderResult[] results = getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            for (int i = 0; i < results.length; i++) {
                result += results[i].toString();
            }
            Log.d("Bulk insert result:",
                    result);
            return results;
        } catch (RemoteException e) {
            result = e.toString();
        } catch (OperationApplicationException e) {
            result = e.toString();
        }
        Log.d("Bulk insert result:", result);
        return null;
    }

    /**
     * Appends an insert of a raw contact with null account type and name and returns the same
     * list.
     */
    public ArrayList<ContentProviderOperation> addDAccount(
            ArrayList<ContentProviderOperation> ops, int rawContactInsertIndex) {
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        return ops;
    }

    /**
     * Deletes through the content resolver at once and returns true however many rows were
     * removed.
     */
    public boolean delete(Uri uri, String where, String[] args) {
        context.getContentResolver().delete(uri, where, args);
        return true;
    }

    /**
     * Appends an insert whose RAW_CONTACT_ID is back-referenced from the result at
     * rawContactInsertIndex in the same batch, so that index must point at a raw-contact insert
     * earlier in the list.
     */
    public ArrayList<ContentProviderOperation> addDAddress(
            ArrayList<ContentProviderOperation> ops,
            int rawContactInsertIndex, String address) {
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                .build());
        return ops;
    }

    /**
     * Returns the raw contact id of the contact's first StructuredName row, or 0 when there is
     * none; updateDefault passes this real raw id as the rawContactInsertIndex argument, not a
     * batch position.
     */
    public long getRawContactIdByContactId(long contactId) {
        long raw_contact_id = 0;
        String where = ContactsContract.Data.CONTACT_ID
                + " = ? AND " + ContactsContract.Data.MIMETYPE
                + " = ? ";
        String[] params = new String[]{
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };
        Cursor mCursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.Data.RAW_CONTACT_ID
                }, where, params, null);
        if (CursorUtils.hasValue(mCursor)) {
            mCursor.moveToFirst();
            raw_contact_id = mCursor.getLong(0);
        }
        CursorUtils.close(mCursor);
        return raw_contact_id;
    }

    /**
     * Finds a raw contact id by contact id and a display name equal to preFn, so it depends on a
     * loader having set preFn; the mimeType and value arguments are not used.
     */
    public long getRawContactId(long contactId, int mimeType, String value) {
        long raw_contact_id = 0;
        String where = ContactsContract.Data.CONTACT_ID
                + " = ? AND " + ContactsContract.Data.DISPLAY_NAME
                + " = ? ";
        String[] params = new String[]{
                String.valueOf(contactId),
                preFn
        };
        Cursor mCursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.Data.RAW_CONTACT_ID
                }, where, params, null);
        if (CursorUtils.hasValue(mCursor)) {
            mCursor.moveToFirst();
            raw_contact_id = mCursor.getLong(0);
        }
        CursorUtils.close(mCursor);
        return raw_contact_id;
    }

    /**
     * Inserts a StructuredName row with display name fn directly through the resolver and returns
     * ops unchanged.
     */
    public ArrayList<ContentProviderOperation> addDName(
            ArrayList<ContentProviderOperation> ops,
            int rawContactInsertIndex, String fn, String fName, String lName) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                fn);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return ops;
    }

    /**
     * Inserts a home-type phone row for the raw contact directly through the resolver; ops is
     * returned unchanged.
     */
    public ArrayList<ContentProviderOperation> addDPhone(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String number) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return ops;
    }

    /**
     * Inserts a home-type email row for the raw contact directly through the resolver; ops is
     * returned unchanged.
     */
    public ArrayList<ContentProviderOperation> addDEmail(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String email) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        cv.put(
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        cv.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return ops;
    }

    /**
     * Inserts an organization row with company and title directly through the resolver; ops is
     * returned unchanged.
     */
    public ArrayList<ContentProviderOperation> addDOrganization(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, String organization, String title) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization);
        cv.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        Log.d("Edit contact", "Organization Inserted");
        return ops;
    }

    /**
     * Inserts a photo row holding PNG bytes of bmp directly through the resolver; ops is returned
     * unchanged.
     */
    public ArrayList<ContentProviderOperation> addDPhoto(
            ArrayList<ContentProviderOperation> ops,
            long rawContactInsertIndex, Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return ops;
    }

    /**
     * Appends to opsInsert, not to ops, an update of the title on organization rows selected by
     * raw contact id; the ops passed in is returned unchanged.
     */
    public ArrayList<ContentProviderOperation> addDDesignation(
            ArrayList<ContentProviderOperation> ops,
            int rawContactInsertIndex, String organization, String title) {
        String where = ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? ";
        String[] params = new String[]{
                String.valueOf(rawContactInsertIndex),
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        };
        opsInsert.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, params)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                .build());
        return ops;
    }

    /**
     * Loads up to five email addresses of contactId from the provider into emails and preEmails,
     * with their type names. pemails stays empty on this path.
     */
    public void emailFromNative() {
        String emailSelID = ContactsContract.CommonDataKinds.Email.CONTACT_ID
                + " =? " + " AND "
                + ContactsContract.CommonDataKinds.Email.MIMETYPE
                + " =? ";
        String[] selectionArgs = {
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };
        Cursor emailCursor = getApplicationContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                }, emailSelID, selectionArgs, null);
        emails = new HashMap<Integer, String>();
        pemails = new HashMap<Integer, Long>();
        preEmails = new HashMap<Integer, String>();
        preEmailsType = new HashMap<Integer, String>();
        if (CursorUtils.hasValue(emailCursor)) {
            emailCursor.moveToFirst();
            int count = 0;
            while (!emailCursor.isAfterLast() && count < 5) {
                emails.put(count, emailCursor.getString(0));
                preEmails.put(count, emailCursor.getString(0));
                preEmailsType.put(count, getEmailType(emailCursor.getInt(1)));
                count++;
                emailCursor.moveToNext();
            }
        } else {
            // No email rows gives one blank entry, so one empty field is shown.
            emails.put(0, "");
        }
        CursorUtils.close(emailCursor);
    }

    /**
     * Provider counterpart for phones: up to five numbers and type names go into phones and
     * prePhone, and pphones stays empty.
     */
    public void phoneFromNative() {
        String phoneSelID = "contact_id =?" + " AND "
                + ContactsContract.CommonDataKinds.Phone.MIMETYPE
                + " =?";
        String[] selectionArgs = {
                String.valueOf(contactId),
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };
        Cursor phoneCursor = getApplicationContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.DATA,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                }, phoneSelID, selectionArgs, null);

        phones = new HashMap<Integer, String>();
        pphones = new HashMap<Integer, Long>();
        prePhone = new HashMap<Integer, String>();
        prePhoneType = new HashMap<Integer, String>();
        if (CursorUtils.hasValue(phoneCursor)) {

            phoneCursor.moveToFirst();
            int count = 0;
            while (!phoneCursor.isAfterLast() && count < 5) {
                phones.put(count, phoneCursor.getString(0));
                prePhone.put(count, phoneCursor.getString(0));
                prePhoneType.put(count, getPhoneType(phoneCursor.getInt(1)));
                count++;
                phoneCursor.moveToNext();
            }
        } else {
            // No phone rows gives one blank entry, so one empty field is shown.
            phones.put(0, "");
        }
        CursorUtils.close(phoneCursor);
    }

    /**
     * Maps the provider's work, home and mobile phone types to names; any other type, such as fax,
     * gives "".
     */
    public String getPhoneType(int typeNumber) {
        return typeNumber == ContactsContract.CommonDataKinds.Phone.TYPE_WORK ? "Work" :
                typeNumber == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ? "Home" :
                        typeNumber == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ? "Mobile" : "";
    }

    /**
     * Maps the provider's work, home and mobile email types to names; any other type gives "".
     */
    public String getEmailType(int typeNumber) {
        return typeNumber == ContactsContract.CommonDataKinds.Email.TYPE_WORK ? "Work" :
                typeNumber == ContactsContract.CommonDataKinds.Email.TYPE_HOME ? "Home" :
                        typeNumber == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE ? "Mobile" : "";
    }

    /**
     * Reads the contact's name, photo thumbnail and first organization row from the provider into
     * the shared fields, then loads phones and emails.
     */
    public void getPreviousNative() {
        Cursor c = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
                new String[]{String.valueOf(contactId),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            // DATA1 of a StructuredName row is its display name.
            fn = c.getString(c
                    .getColumnIndex(ContactsContract.Data.DATA1));
            fName = "";
            if (!fn.equals("")) {
                fName = fn;
            } else {
                isNewName = true;
            }
            preFn = fn;
            preFnType = c.getString(c
                    .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET));

        }
        c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
                new String[]{String.valueOf(contactId),
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            // The thumbnail Uri is loaded through MediaStore; any failure is logged and leaves
            // bmpProfile null.
            String thumbUriStr = (c
                    .getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI)));
            if (thumbUriStr != null) {
                try {
                    Uri thumbLink = Uri.parse(thumbUriStr);
                    Log.d("Image Uri:", thumbLink.toString());
                    bmpProfile = MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), thumbLink);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Image Uri:", e.toString());
                }
            }
        } else {
            bmpProfile = null;
        }
        // No loaded thumbnail marks the photo as new.
        if (bmpProfile == null) {
            isNewPhoto = true;
        }
        c = EditContact.this
                .getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
                        new String[]{String.valueOf(contactId),
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
        if (CursorUtils.hasValue(c)) {
            c.moveToFirst();
            preOrganizationType = c.getString(c
                    .getColumnIndex(ContactsContract.Data.MIMETYPE));
            // Organization.DATA is the company column; a null company or title becomes "" and is
            // marked new.
            organization = (c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
            designation = (c
                    .getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));

            if (organization == null) {
                organization = "";
            }
            if (organization.length() < 1) {
                isNewOrganization = true;
            }

            if (designation == null) {
                designation = "";
            }
            if (designation.length() < 1) {
                isNewDesignation = true;
            }
        } else {
            isNewDesignation = true;
            isNewOrganization = true;
        }
        CursorUtils.close(c);
        phoneFromNative();
        emailFromNative();
    }

    /**
     * Runs the save off the UI thread and then returns to the details screen; onPostExecute does
     * not read the returned bundle.
     */
    public class BackgroundTask extends AsyncTask<Void, Integer, Bundle> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            // appEdit comes from the intent or is forced true by LoadTask when only an app uid was
            // found.
            return appEdit ? updateApp() : updateDefault();
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);

            if (pdia.isShowing()) {
                pdia.dismiss();
            }

            // showDetails also finishes this activity.
            showDetails();
        }

        /**
         * Saves to the app tables: it updates or fills a Contact for uId and saves it, rewrites
         * the search rows, and upserts or deletes each phone and email by position. It then
         * upserts the organization, updates the name search row, and stores the photo only when a
         * new one was picked.
         */
        public Bundle updateApp() {
            Cursor c = Contact.query(context, Contact.CONTENT_URI, null,
                    "uid =? ", new String[]{
                            String.valueOf(uId)
                    }, null);
            // With no stored row a fresh Contact is filled and saved.
            Contact contact = new Contact();
            if (CursorUtils.hasValue(c)) {
                contact = Contact.fromCursor(c);
            }
            CursorUtils.close(c);

            contact.setFn(fn);
            contact.setFirst_name(fName);
            contact.setUid(uId);
            contact.setLast_updated(new Date(System.currentTimeMillis()));
            contact.setIs_visible(true);

            contact.save(context, false);

            // Drop the search rows of this contact; updatePhone inserts them again
            db.delete("FTSTelephone", "resourceid =CAST(? AS INTEGER)", new String[]{
                    String.valueOf(uId)
            });
            // Phones and emails are written with type 1, which updatePhone and updateEmail both
            // store as "Home".
            for (int i = 0; i < phones.size(); i++) {
                updatePhone(phones.get(i), 1, uId, i);
            }
            for (int i = 0; i < emails.size(); i++) {
                updateEmail(emails.get(i), 1, uId, i);
            }

            updateOrganizon(organization, designation, uId);

            updateName(fn, uId);

            if (bmpProfile != null && photoChanged) {
                updatePhoto(bmpProfile, uId);
            }

            // The returned bundle carries sync keys naming a push of resources.
            Bundle bundle = new Bundle();
            bundle.putString("syncOperation", "resourceSync");
            bundle.putString("syncDirection", "syncDirectionPush");
            return bundle;
        }

        /**
         * Saves to the system contacts provider. Updates collect in one batch, while inserts and
         * deletes chosen along the way run immediately. Any exception is logged and an empty
         * bundle is returned.
         */
        public Bundle updateDefault() {
            try {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // The raw id comes from the contact's StructuredName row; it is 0 when that row is
                // missing.
                long rawContactInsertIndex = getRawContactIdByContactId(contactId);
                ops = updateDName(ops, rawContactInsertIndex, fn, fName);

                for (int i = 0; i < phones.size(); i++) {
                    ops = updateDPhone(ops, rawContactInsertIndex, phones.get(i), i);
                }
                for (int i = 0; i < emails.size(); i++) {
                    ops = updateDEmail(ops, rawContactInsertIndex, emails.get(i), i);
                }
                ops = updateDOrganization(ops, rawContactInsertIndex,
                        organization, designation);
                if (bmpProfile != null && photoChanged) {
                    ops = updateDPhoto(ops, rawContactInsertIndex, bmpProfile,
                            isNewPhoto);
                }
                // The batch is applied only when at least one update was queued.
                if (ops.size() > 0) {
                    updateToDContact(ops, rawContactInsertIndex);
                }
                Log.d("Contact bulk edit", "Edit In native "
                        + ops.size());
            } catch (Exception e) {
                Log.d("Error in bul edit:", e.toString());
            }
            return new Bundle();
        }
    }

    /**
     * Loads the contact off the UI thread, then fills the form and removes the dialog.
     */
    public class LoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a contact id from the lookup key, the app row's raw contact id is tried as
            // the contact id.
            if (contactId == 0) {
                contactId = setRawContactId(uId);
            }

            // A positive contact id uses the provider; otherwise a positive uid switches the save
            // to the app tables and loads from them.
            if(contactId>0) {
                getPreviousNative();
            }else if(uId > 0){
                appEdit = true;
                getPreviousData(uId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // Any error dismissing the dialog is ignored, so setPreviousData still runs.
            try {
                if (pdia.isShowing()) {
                    pdia.dismiss();
                }
            } catch (Exception e) {
            }
            setPreviousData();
        }
    }

}
