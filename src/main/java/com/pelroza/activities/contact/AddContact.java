/*
 * Collects a new contact's first and last name, an optional organization and title, up to six
 * phone numbers, up to six email addresses and an optional picked photo, then writes them to the
 * Android contacts provider. Save checks the fields, gathers the non-empty numbers and addresses
 * into maps and starts a background task. Depending on isbatch, the task inserts a raw contact and
 * its data rows either one call at a time or as a single batch. Afterwards it looks up the new raw
 * contact's lookup key, opens the contact details screen with it and closes. A second method on
 * the task writes the same data into the app's own tables and full-text tables instead.
 */
package com.pelroza.activities.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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

/**
 * Registered as the click listener for every clickable view bound in findView, so each click goes
 * through onClick to workForClick.
 */
public class AddContact extends Activity implements View.OnClickListener {

    EditText etFName, etLName, etOrganizon, etDegignation;
    /**
     * Only the first numberOfPhone fields are visible, and savedata reads only those; the same
     * holds for etEmail with numberOfEmail.
     */
    EditText[] etPhone = new EditText[6];
    EditText[] etEmail = new EditText[6];
    /**
     * Keys are consecutive from 0 over the non-empty fields only, so loops from 0 to size() - 1
     * visit every stored value.
     */
    HashMap<Integer, String> phones, emails;
    /**
     * Count of visible phone fields; findView sets it to 1 and each add-phone click raises it by
     * one.
     */
    int numberOfPhone = 0;
    int numberOfEmail = 0;
    ImageView tvSave, ivAddPhoto, ivPhoto, ivBak;
    TextView tvCancel;
    ImageView tvAddPhone;
    ImageView tvAddEmail;
    ImageView ivPhone, ivEmail;
    Bitmap bmpProfile = null;
    /**
     * Filled by savedata on the UI thread and read later by the background task and the insert
     * helpers.
     */
    String fn, fName, lName, dateStr, organization, designation;
    Context context;
    /**
     * Selects batchInsert over insert in addToDefault; when true, addToApp also skips creating a
     * provider raw contact.
     */
    boolean isbatch = false;
    /**
     * Set by insert() to the new raw contact's id; onPostExecute uses it to find the lookup key of
     * the saved contact.
     */
    long rawContactId = 0;
    /**
     * Opened in savedata before the task starts; insertName and insertPhone write the full-text
     * rows through it.
     */
    SQLiteDatabase db;
    // pdia Progress Dialog
    ProgressDialog pdia;
    boolean isapp = false;
    // Image Picker Code.
    int SELECT_PICTURE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // Lets the lock screen engage even while this window keeps the screen on.
        getWindow().addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Application context used for provider calls, the app database helpers, file saving and
        // toasts.
        context = this.getApplicationContext();
        findView();
    }

    /**
     * Binds the form views, routes their clicks to this activity and starts the form with one
     * phone field and one email field.
     */
    public void findView() {
        etFName = (EditText) this.findViewById(R.id.et_first_name);
        etLName = (EditText) this.findViewById(R.id.et_last_name);
        etOrganizon = (EditText) this.findViewById(R.id.et_organization);
        etDegignation = (EditText) this.findViewById(R.id.et_designation);
        etEmail[0] = (EditText) this.findViewById(R.id.et_email_1);
        etEmail[1] = (EditText) this.findViewById(R.id.et_email_2);
        etEmail[2] = (EditText) this.findViewById(R.id.et_email_3);
        etEmail[3] = (EditText) this.findViewById(R.id.et_email_4);
        etEmail[4] = (EditText) this.findViewById(R.id.et_email_5);
        etEmail[5] = (EditText) this.findViewById(R.id.et_email_6);
        etPhone[0] = (EditText) this.findViewById(R.id.et_phone_1);
        etPhone[1] = (EditText) this.findViewById(R.id.et_phone_2);
        etPhone[2] = (EditText) this.findViewById(R.id.et_phone_3);
        etPhone[3] = (EditText) this.findViewById(R.id.et_phone_4);
        etPhone[4] = (EditText) this.findViewById(R.id.et_phone_5);
        etPhone[5] = (EditText) this.findViewById(R.id.et_phone_6);

        tvAddEmail = (ImageView) this.findViewById(R.id.tv_add_another_email);
        tvAddPhone = (ImageView) this.findViewById(R.id.tv_add_another_phone);
        tvSave = (ImageView) this.findViewById(R.id.tv_save);
        tvCancel = (TextView) this.findViewById(R.id.tv_cancel);
        ivAddPhoto = (ImageView) this.findViewById(R.id.iv_add_photo);
        ivPhoto = (ImageView) this.findViewById(R.id.iv_photo);
        ivBak = (ImageView) this.findViewById(R.id.iv_back);
        tvSave.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvAddEmail.setOnClickListener(this);
        tvAddPhone.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        ivBak.setOnClickListener(this);
        numberOfPhone = 1;
        numberOfEmail = 1;
        // Index 0 of each array stays visible; indexes 1 to 5 are hidden until the add buttons
        // reveal them in order.
        for (int i = 1; i < 6; i++) {
            etPhone[i].setVisibility(View.GONE);
            etEmail[i].setVisibility(View.GONE);

        }
    }

    public void savedata() {

        // The pattern letter S gives milliseconds, so six S digits zero-pad them; for example 45
        // ms is written as 000045. insertPhoto stores this string as the photo's last-updated
        // value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
        dateStr = dateFormat.format(new Date());


        // Fetched on the UI thread so the background task finds db ready.
        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
        fName = etFName.getText().toString().trim();
        lName = etLName.getText().toString().trim();
        organization = etOrganizon.getText().toString().trim();
        designation = etDegignation.getText().toString().trim();
        fn = "";
        // An empty first name only flags the field; nothing is saved and no task starts.
        if (fName == null || fName.length() == 0) {
            etFName.setError("Must complete");

        } else {

            if (lName == null) {
                lName = "";
            }
            // Organization and designation must both be filled or both be empty; if only one is
            // given, the other field gets an error and the method returns.
            if (organization.length() == 0 && designation.length() > 0) {
                etOrganizon.setError("Must complete as you have a designation");
                return;

            } else if (organization.length() > 0 && designation.length() == 0) {
                etDegignation.setError("Must complete as you have an organization");

                return;
            } else {

                // Compacts the visible fields. For example, with numberOfPhone 3 and fields "",
                // "555" and "777", phones becomes {0: "555", 1: "777"}.
                phones = new HashMap<Integer, String>();
                int count = 0;
                for (int i = 0; i < numberOfPhone; i++) {

                    if (etPhone[i].getText().toString().trim().length() > 0) {
                        phones.put(count++, etPhone[i].getText().toString().trim());

                    }
                }
                count = 0;
                emails = new HashMap<Integer, String>();
                for (int i = 0; i < numberOfEmail; i++) {
                    if (etEmail[i].getText().toString().trim().length() > 0) {
                        emails.put(count++, etEmail[i].getText().toString().trim());

                    }

                }
                // The dialog stays up until onPostExecute dismisses it.
                pdia = ProgressDialog.show(this, "", "Saving Contact...");
                // Both flags are reset here, so a save from this screen runs addToDefault's
                // insert() path.
                isapp = false;
                isbatch = false;
                new BackgroundTask().execute();

            }
        }
    }

    /**
     * Inserts a raw contact with null account type and name, which makes it a device-local
     * contact, and returns the id parsed from the returned URI.
     */
    public long createContact() {
        String account = null;
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, account);
        values.put(RawContacts.ACCOUNT_NAME, account);

        Uri rawContactUri =
                this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        // rawContactId is the ID of the newly created raw contact.
        long rawContactId = ContentUris.parseId(rawContactUri);
        return rawContactId;
    }

    /**
     * Builds a single operation list. The raw contact insert comes first at index 0, and every
     * later data row back-references that index for its RAW_CONTACT_ID, so the provider fills in
     * the new id when the batch is applied. addDAccount must therefore be added before any other
     * operation.
     */
    public void batchInsert() {

        try {
            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();

            // The list is still empty, so the raw contact operation will sit at index 0.
            int rawContactInsertIndex = ops.size(); //size 0;

            // The full name joins the two parts with one space; an empty last name such as "Ann"
            // plus "" gives "Ann " with a trailing space.
            fn = fName + " " + lName;
            ops = addDAccount(ops, rawContactInsertIndex);
            ops = addDName(ops, rawContactInsertIndex, fn, fName, lName);
            // to add phone
            for (int i = 0; i < phones.size(); i++) {
                if ((phones.get(i) != null) && phones.get(i).length() > 0)
                    ops = addDPhone(ops, rawContactInsertIndex,
                            phones.get(i));
            }

            // to add email
            for (int i = 0; i < emails.size(); i++) {
                if ((emails.get(i) != null) && (emails.get(i).length() > 0)) {
                    ops = addDEmail(ops, rawContactInsertIndex,
                            emails.get(i));
                }
            }
            // adding organization if given
            if (organization.length() > 0 && designation.length() > 0)
                ops = addDOrganization(ops, rawContactInsertIndex, organization, designation);

            // to add profile photo
            if (bmpProfile != null)
                ops = addDPhoto(ops, rawContactInsertIndex, bmpProfile);

            // All operations go to the provider in one applyBatch call. Any exception thrown while
            // building or applying the list is logged here and not rethrown.
            addToDContact(ops, rawContactInsertIndex);

        } catch (Exception e) {
            Log.d("Error in Default Add:", e.toString());
        }

    }

    /**
     * Creates the raw contact first to get its real id, then inserts each data row with a separate
     * provider call. An exception partway through leaves the rows already written in place and is
     * only logged.
     */
    public void insert() {
        try {
            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();

            long rawContactInsertIndex = createContact();
            // Stored for onPostExecute, which needs it to find the lookup key.
            rawContactId = rawContactInsertIndex;
            fn = fName + " " + lName;
            addDName(rawContactInsertIndex, fn);
            // to add phone
            for (int i = 0; i < phones.size(); i++) {
                if ((phones.get(i) != null) && phones.get(i).length() > 0)
                    addDPhone(rawContactInsertIndex,
                            phones.get(i));
            }

            // to add email
            for (int i = 0; i < emails.size(); i++) {
                if ((emails.get(i) != null) && (emails.get(i).length() > 0)) {
                    addDEmail(rawContactInsertIndex,
                            emails.get(i));
                }
            }
            // adding organization if given
            if (organization.length() > 0 && designation.length() > 0)
                addDOrganization(rawContactInsertIndex, organization, designation);

            // to add profile photo
            if (bmpProfile != null)
                addDPhoto(rawContactInsertIndex, bmpProfile);


        } catch (Exception e) {
            Log.d("Error in Default Add:", e.toString());
        }
    }

    /**
     * Saves a thumbnail and a full display image to storage and records both paths in an app Photo
     * row keyed by uid.
     */
    public void insertPhoto(Bitmap displaybitmap, long uid) {
        if (displaybitmap != null) {
            Bitmap thumb = null;
            String filename = ImageResourceUtils.generateTimeStampImageName(uid);
            // Images at least 100 by 100 are scaled to 60 by 60 without filtering; smaller ones
            // serve as their own thumbnail. A 70 by 70 bitmap from onActivityResult is below the
            // limit, so thumb and display are the same bitmap.
            if ((displaybitmap.getHeight() >= 100) && (displaybitmap.getWidth() >= 100)) {
                thumb = Bitmap.createScaledBitmap(displaybitmap, 60, 60, false);                    // thumb
            } else {
                thumb = displaybitmap;
            }
            ContentValues photocv = new ContentValues();
            photocv.put(Photo.RESOURCE_ID, uid);
            photocv.put(Photo.TYPE, "image/jpeg");
            photocv.put(Photo.PHOTO_IDENTIFIER, filename);
            photocv.put(Photo.LAST_UPDATED, dateStr);
            // The display image uses the thumbnail's file name with "_display" appended, so each
            // pair shares one timestamped base name.
            String displayfile = filename + "_display";
            String path;
            String path2;
            // External storage is used when writable, internal storage otherwise; either way both
            // returned paths go into the row.
            if (LocalContactFactory.isExternalStorageWritable()) {
                //external
                path = LocalContactFactory.saveImageExternalMemory(context, thumb, filename);
                path2 = LocalContactFactory.saveImageExternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            } else {
                //internal
                path = LocalContactFactory.saveImageInternalMemory(context, thumb, filename);
                path2 = LocalContactFactory.saveImageInternalMemory(context, displaybitmap, displayfile);
                photocv.put(Photo.LINK_THUMB, path);
                photocv.put(Photo.LINK_DISPLAY, path2);
            }
            Photo.insert(context, Photo.CONTENT_URI, photocv);
        }

    }

    /**
     * Indexes the full name under uid in the FTSContact table for text search; returns uid
     * unchanged.
     */
    private long insertName(String name, long uid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("uid", uid);
        initialValues.put("fn", name);
        db.insert("FTSContact", null, initialValues);

        return uid;

    }

    /**
     * Only a null company skips the insert, so an empty company string still writes a row. The
     * title, when present, goes into both DESCRIPTION and TITLE.
     */
    public void insertOrganizon(String company, String title, long uid) {
        if (company != null) {
            ContentValues orgcv = new ContentValues();
            orgcv.put(Organization.RESOURCE_ID, uid);
            if (title != null) {
                orgcv.put(Organization.DESCRIPTION, title);
                orgcv.put(Organization.TITLE, title);
            }
            orgcv.put(Organization.NAME, company);
            Organization.insert(context, Organization.CONTENT_URI, orgcv);
        }
    }

    /**
     * Codes 1, 2 and 3 store Home, Work and Other as the label; any other value leaves TYPE unset.
     * addToApp always passes 1.
     */
    public void insertEmail(String emailAddress, int emailtype, long uid) {
        if (emailAddress != null) {
            ContentValues emailcv = new ContentValues();
            emailcv.put(Email.DATA, emailAddress);
            emailcv.put(Email.RESOURCE_ID, uid);
            String temptype;
            if ((emailtype) > 0) {
                if ((emailtype) == 1) {
                    //Home
                    temptype = "Home";
                    emailcv.put(Email.TYPE, temptype);
                } else if ((emailtype) == 2) {
                    //Work
                    temptype = "Work";
                    emailcv.put(Email.TYPE, temptype);
                } else if ((emailtype) == 3) {
                    //Other
                    temptype = "Other";
                    emailcv.put(Email.TYPE, temptype);
                }
            }
            Email.insert(context, Email.CONTENT_URI, emailcv);
        }
    }

    /**
     * Writes an app Telephone row plus an FTSTelephone search row for one number; a null or empty
     * number writes nothing.
     */
    public void insertPhone(String phoneNumber, int phntype, long uid) {
        /****
         *	2	MOBILE
         * 	1	HOME
         * 	3	WORK
         *
         **/
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }

        ContentValues phonecv = new ContentValues();
        // A number containing '+' has its region and dialing code derived from the number itself;
        // a result of -1 or an empty region is left out.
        if (phoneNumber.indexOf('+') > -1) {
            String region_code = ContactResourceUtils.getCountryCode(phoneNumber);
            int country_dial_code = ContactResourceUtils.getCountryDialingCode(phoneNumber);
            if (!TextUtils.isEmpty(region_code))
                phonecv.put(Telephone.REGION_CODE, region_code);
            if (country_dial_code > -1)
                phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
        } else {
            // if there is a sim, take the region from the sim
            if (ContactResourceUtils.isSimCardAvailable(context)) {
                String region_code = ContactResourceUtils.getCountryCodeFromSim(context);
                if (!TextUtils.isEmpty(region_code) && region_code.length() > 1) {
                    region_code = region_code.toUpperCase();
                    phonecv.put(Telephone.REGION_CODE, region_code);
                    int country_dial_code = ContactResourceUtils.getCountryDialingCodeFromCountryCode(region_code);
                    if (country_dial_code > -1)
                        phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
                }
            }
        }

        // The number as typed goes into VALUE and the form returned by modifyNumber goes into
        // MODIFIED_VALUE.
        String newModifiedNumber = ContactResourceUtils.modifyNumber(phoneNumber);
        phonecv.put(Telephone.VALUE, phoneNumber);
        phonecv.put(Telephone.MODIFIED_VALUE, newModifiedNumber);

        String temptype;
        // Follows the code table above. Any other positive code stores an empty label, and zero or
        // negative codes leave TYPE unset.
        if ((phntype) > 0) {
            temptype = "";
            if ((phntype) == 1) {
                //Home
                temptype = "Home";
            } else if ((phntype) == 2) {
                //Mobile
                temptype = "Mobile";
            } else if ((phntype) == 3) {
                //Work
                temptype = "Work";
            }
            phonecv.put(Telephone.TYPE, temptype);
        }
        phonecv.put(Telephone.RESOURCE_ID, uid);
        Telephone.insert(context, Telephone.CONTENT_URI, phonecv);
        // A second row in the full-text table links the raw number to the same resource id for
        // search.
        ContentValues initialValues = new ContentValues();
        initialValues.put("resourceid", uid);
        initialValues.put("value", phoneNumber);
        db.insert("FTSTelephone", null, initialValues);
    }

    /**
     * Runs the save off the UI thread. doInBackground returns addToDefault's bundle, and
     * onPostExecute runs on the UI thread to dismiss the dialog and navigate.
     */
    public class BackgroundTask extends AsyncTask<Void, Integer, Bundle> {

        /**
         * Id returned by Contact.save in addToApp; every child row written there uses it as its
         * resource id.
         */
        long uId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return addToDefault();
        }

        @Override
        protected void onPostExecute(final Bundle bundle) {
            super.onPostExecute(bundle);
            if (pdia.isShowing())
                pdia.dismiss();
            // Runs on the UI thread after the insert, using the rawContactId set by insert().
            String lookUpKey = getLookUpKeyFromRawContactId(rawContactId);
            Intent intent = new Intent(context, ContactDetailsFragmentActivity.class);
            intent.putExtra("local_lookup_key", lookUpKey);
            intent = IntentUtils.getNavigationIntentWithFlags(intent);
            // The details screen opens only when a lookup key was found, but the activity finishes
            // either way.
            if (lookUpKey.length() > 0)
                startActivity(intent);
            finish();
        }

        /**
         * Queries the provider's Data rows for the raw contact and returns the first row's lookup
         * key, or an empty string when CursorUtils.hasValue reports no row. The cursor is closed
         * in both cases.
         */
        public String getLookUpKeyFromRawContactId(long raw_contact_id) {
            String lookUpKey = "";
            ContentResolver cr = getApplicationContext().getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI
                    , new String[]{ContactsContract.Data.LOOKUP_KEY}
                    , ContactsContract.Data.RAW_CONTACT_ID + " = ?"
                    , new String[]{String.valueOf(raw_contact_id)}
                    , null);
            if (CursorUtils.hasValue(cursor))
                lookUpKey = cursor.getString(0);
            CursorUtils.close(cursor);
            return lookUpKey;
        }

        /**
         * Saves the contact to the app's own tables. It creates a provider raw contact unless
         * isbatch is set, saves a Contact with the full name, then writes phones and emails as
         * type 1, the organization, the full-text name and any photo, all keyed by uId. The
         * returned bundle names a resource push sync.
         */
        public Bundle addToApp() {
            rawContactId = 0;
            if (!isbatch) {
                rawContactId = createContact();
            }
            fn = fName + " " + lName;
            Contact contact = new Contact();
            contact.setFn(fn);
            contact.setRaw_contact_id(rawContactId);
            contact.setLast_updated(new Date(System.currentTimeMillis()));
            contact.setIs_visible(true);
            uId = contact.save(context, false);

            for (int i = 0; i < phones.size(); i++) {
                insertPhone(phones.get(i), 1, uId);
            }
            for (int i = 0; i < emails.size(); i++) {
                insertEmail(emails.get(i), 1, uId);
            }
            insertOrganizon(organization, designation, uId);
            insertName(fn, uId);
            if (bmpProfile != null)
                insertPhoto(bmpProfile, uId);

            Bundle bundle = new Bundle();
            bundle.putString("syncOperation", "resourceSync");
            bundle.putString("syncDirection", "syncDirectionPush");
            return bundle;
        }

        /**
         * Chooses the provider write path by isbatch and returns an empty bundle, which
         * onPostExecute does not read.
         */
        public Bundle addToDefault() {
            if (isbatch)
                batchInsert();
            else
                insert();
            return new Bundle();
        }
    }

    // ONCLICK OF MAIN
    public void workForClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:

                finish();
                break;
            case R.id.tv_save:
                savedata();
                break;
            // Opens a chooser for any image type; the result arrives in onActivityResult with
            // SELECT_PICTURE.
            case R.id.iv_add_photo:
                // Intent for picking a photo from the gallery
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), SELECT_PICTURE);

                break;
            case R.id.tv_add_another_email:
                // numberOfEmail is the index of the next hidden field. For example, at 5 the
                // button is disabled, etEmail[5] is shown and the count becomes 6, so the sixth
                // field is the last.
                if (numberOfEmail > 4)
                    tvAddEmail.setEnabled(false);
                etEmail[numberOfEmail].setVisibility(View.VISIBLE);
                numberOfEmail++;
                break;
            case R.id.tv_add_another_phone:
                if (numberOfPhone > 4)
                    tvAddPhone.setEnabled(false);
                etPhone[numberOfPhone].setVisibility(View.VISIBLE);
                numberOfPhone++;
                break;
            case R.id.tv_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Delegates to workForClick.
     */
    @Override
    public void onClick(View v) {
        workForClick(v);
    }

    /**
     * Only successful results for SELECT_PICTURE are handled. The decoded image is scaled to 70 by
     * 70 with filtering before it is kept, and any error is shown as a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // this is for image Selection.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // Get the url of the image from data
                Uri selectedImageUri = data.getData();
                try {
                    Bitmap bmpProfile = getBitmapFromUri(selectedImageUri);

                    if (bmpProfile != null) {
                        this.bmpProfile = Bitmap.createScaledBitmap(bmpProfile, 70, 70, true);
                    }
                    // If decoding returns null, the preview shows whatever bmpProfile held before.
                    ivPhoto.setImageBitmap(this.bmpProfile);
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Opens the URI read-only, decodes the whole image from the descriptor and closes it; an
     * IOException goes up to the caller's catch.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Adds the raw contact insert with a null account; it must be the first operation so later
     * rows can back-reference its index.
     */
    public ArrayList<ContentProviderOperation> addDAccount(ArrayList<ContentProviderOperation> ops,
                                                           int rawContactInsertIndex) {

        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        return ops;
    }

    /**
     * The back-reference sets RAW_CONTACT_ID to the id produced by the operation at
     * rawContactInsertIndex. fName and lName are accepted, but only the full name fn is written,
     * as DISPLAY_NAME.
     */
    public ArrayList<ContentProviderOperation> addDName(ArrayList<ContentProviderOperation> ops,
                                                        long rawContactInsertIndex, String fn,
                                                        String fName, String lName) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        fn)
                .build());
        return ops;
    }

    /**
     * Adds a phone row labeled as a home number.
     */
    public ArrayList<ContentProviderOperation> addDPhone(ArrayList<ContentProviderOperation> ops,
                                                         long rawContactInsertIndex, String number) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                .build());
        return ops;
    }

    /**
     * Adds an email row labeled as a home address.
     */
    public ArrayList<ContentProviderOperation> addDEmail(ArrayList<ContentProviderOperation> ops,
                                                         long rawContactInsertIndex, String email) {
        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_HOME).build());
        return ops;
    }

    /**
     * Adds a postal address row holding the whole address as one formatted string.
     */
    public ArrayList<ContentProviderOperation> addDAddress(ArrayList<ContentProviderOperation> ops,
                                                           long rawContactInsertIndex, String address) {
        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(
                        Data.MIMETYPE,
                        StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                .build());
        return ops;
    }

    /**
     * Adds an organization row with the company and job title.
     */
    public ArrayList<ContentProviderOperation> addDOrganization(ArrayList<ContentProviderOperation> ops,
                                                                long rawContactInsertIndex, String organization, String title) {
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        organization)
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                        title)
                .build());
        return ops;
    }

    /**
     * Compresses the bitmap to PNG, where the quality value does not apply, and stores the bytes
     * as the contact photo blob.
     */
    public ArrayList<ContentProviderOperation> addDPhoto(ArrayList<ContentProviderOperation> ops,
                                                         long rawContactInsertIndex, Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID,
                        (int) rawContactInsertIndex)
                .withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                        byteArray)
                .build());
        return ops;
    }

    /**
     * Applies all operations in one call; a RemoteException or OperationApplicationException
     * returns null instead of results.
     */
    public ContentProviderResult[] addToDContact(ArrayList<ContentProviderOperation> ops, long rawContactInsertIndex) {
        // Asking the Contact provider to create a new contact
        ContentProviderResult[] results;
        try {
            results = this.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            results = null;
        } catch (OperationApplicationException e) {
            results = null;
        }
        return results;

    }

    /**
     * Mirrors the batch name row but inserts it at once, with the known raw contact id written
     * directly instead of a back-reference.
     */
    public Uri addDName(long rawContactInsertIndex, String fn) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fn);
        Uri res = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return res;
    }

    /**
     * Inserts a phone row labeled home directly for the known raw contact.
     */
    public Uri addDPhone(long rawContactInsertIndex, String number) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        Uri res = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return res;
    }

    /**
     * Inserts an email row labeled home directly for the known raw contact.
     */
    public Uri addDEmail(long rawContactInsertIndex, String email) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        cv.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        Uri res = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return res;
    }

    /**
     * Inserts the company and title row directly for the known raw contact.
     */
    public Uri addDOrganization(long rawContactInsertIndex, String organization, String title) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization);
        cv.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
        Uri res = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return res;
    }

    /**
     * Inserts the PNG-encoded photo directly for the known raw contact.
     */
    public Uri addDPhoto(long rawContactInsertIndex, Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Data.RAW_CONTACT_ID, (int) rawContactInsertIndex);
        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        cv.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
        Uri res = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
        return res;
    }

}
