/*
 * Copies app contacts that are not yet linked to a native contact into the Android contacts
 * provider, then records the link in the app's contact table. doInBackground walks those app rows
 * and, for each one, fills the shared fields fn, organization, designation, emails and phones
 * before calling insert. insert uses those fields in turn: createContact reuses a native raw
 * contact that shares an email or phone, or else inserts a new one. The add methods then write
 * only the data rows that raw contact lacks, and updateAppDatabase stores the native id and lookup
 * key so the row no longer matches the unlinked query.
 */
package com.pelroza.asynctasks.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.db.CursorUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class EnsureExistsInNative extends AsyncTask<String, Integer, String> {
	/**
	 * Static, so it is shared by every instance: set true when a pass starts and cleared in
	 * onPostExecute, while a task that sees it true returns without doing any work.
	 */
	public static boolean isRunningAppToNativeMigration = false;
	Context context;
	/**
	 * Set by createContact for the current row and read by insert; true means an existing raw
	 * contact was matched, so no name row is added to it.
	 */
	boolean isEditing = false;

	/**
	 * Both maps use consecutive keys from 0, which lets insert and searchForExistingContacts reach
	 * every value by looping i from 0 to size - 1.
	 */
	HashMap<Integer, String> emails;
	HashMap<Integer, String> phones;
	String organization;
	String fn;
	String designation;

	public EnsureExistsInNative(Context ctx) {
		context = ctx;

	}

	@Override
	protected String doInBackground(String... params) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of true means the pass is skipped until this preference has been stored as
		// false.
		if (!mPref.getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true)) {
			// Run only once the background import is done and no migration is already running
			if (isRunningAppToNativeMigration) {
				return null;
			}
			isRunningAppToNativeMigration = true;
			// Get all the contacts that are not yet linked to a native contact
			Cursor mContactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null,
					" raw_contact_id IS NULL OR raw_contact_id =? ", new String[] {"0"}, null);
			Log.d(getClass().getSimpleName(), "Merging started......");
			if (CursorUtils.hasValue(mContactCursor)) {
				long id;
				Log.d(getClass().getSimpleName(), "Item found......" + mContactCursor.getCount());
				for (mContactCursor.moveToFirst(); !mContactCursor.isAfterLast(); mContactCursor.moveToNext()) {
					// Each row gets its own try, so a contact that throws is logged and the loop
					// goes on to the next one.
					try {
						fn = mContactCursor.getString(mContactCursor.getColumnIndex("fn"));
						id = mContactCursor.getLong(mContactCursor.getColumnIndex("uid"));
						Log.d(getClass().getSimpleName(), "Full name:" + fn + " id=" + id + "--------------------");
						// These three calls must run before insert, because createContact's search
						// reads emails and phones; all the fields are overwritten for every row.
						setOrganization(id);
						setEmails(id);
						setPhones(id);
						insert(id);
					} catch (Exception e) {
						Log.d(getClass().getSimpleName(),
								"Failed to merger: " + fn + " id:" + mContactCursor.getColumnIndex("uid"));
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Clearing the flag lets a later execution start another pass.
		isRunningAppToNativeMigration = false;
	}

	public void setOrganization(long id) {
		// Reset so that values from the previous contact don't carry over when this one has no
		// organization row; insert skips the organization unless both values are non-empty.
		organization = "";
		designation = "";
		// Get Organization detail of the contact
		Cursor organizationCursor = context.getContentResolver().query(Organization.CONTENT_URI, null,
				Organization.RESOURCE_ID + " = ? ", new String[] {String.valueOf(id)}, null);

		if (CursorUtils.hasValue(organizationCursor)) {// If data exists then read the first row
			organization = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.TITLE));
			designation = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.DESCRIPTION));
		}
		CursorUtils.close(organizationCursor);
	}

	public void setEmails(long id) {
		emails = new HashMap<Integer, String>();
		HashSet<String> mEmail = new HashSet<String>();
		// Seeding the set with "-----" stops that placeholder from ever being copied, and repeated
		// addresses are kept once; for example, rows "a@x", "-----", "b@x", "a@x" give {0: "a@x",
		// 1: "b@x"}.
		mEmail.add("-----");
		// Get email detail of the contact
		Cursor emailCursor = context.getContentResolver().query(Email.CONTENT_URI, null, Email.RESOURCE_ID + " = ? ",
				new String[] {String.valueOf(id)}, null);
		int i = 0;
		if (CursorUtils.hasValue(emailCursor)) {// If any email exists then
												// iterate all email and store
												// it to the map variable
			for (emailCursor.moveToFirst(); !emailCursor.isAfterLast(); emailCursor.moveToNext()) {
				if (!mEmail.contains(emailCursor.getString(emailCursor.getColumnIndex(Email.DATA)))) {
					mEmail.add(emailCursor.getString(emailCursor.getColumnIndex(Email.DATA)));
					emails.put(i++, emailCursor.getString(emailCursor.getColumnIndex(Email.DATA)));
					Log.d(getClass().getSimpleName(), "Email:" + emails.get(i - 1));
				}
			}
		}
		CursorUtils.close(emailCursor);
	}

	public void setPhones(long id) {
		phones = new HashMap<Integer, String>();
		HashSet<String> mPhones = new HashSet<String>();
		// Numbers are compared as exact strings, so "555 1234" and "5551234" are both kept.
		mPhones.add("-----");
		Cursor phoneCursor = context.getContentResolver().query(Telephone.CONTENT_URI, null,
				Telephone.RESOURCE_ID + " = ? ", new String[] {String.valueOf(id)}, null);
		int i = 0;

		if (CursorUtils.hasValue(phoneCursor)) {
			Log.d(getClass().getSimpleName(), "Phone----:" + phoneCursor.getCount());
			// If the current contact has telephone number iterate it
			for (phoneCursor.moveToFirst(); !phoneCursor.isAfterLast(); phoneCursor.moveToNext()) {
				if (!mPhones.contains(phoneCursor.getString(phoneCursor.getColumnIndex(Telephone.VALUE)))) {
					mPhones.add(phoneCursor.getString(phoneCursor.getColumnIndex(Telephone.VALUE)));
					phones.put(i++, phoneCursor.getString(phoneCursor.getColumnIndex(Telephone.VALUE)));
					Log.d(getClass().getSimpleName(), "Phone:" + phones.get(i - 1));
				}
			}
		}
		CursorUtils.close(phoneCursor);
	}

	public void insert(long id) {
		try {
			// createContact also sets isEditing, which the next line reads.
			long raw_id = createContact();
			if (!isEditing) {
				addDName(raw_id, fn);
			}
			// addDPhone and addDEmail skip values the raw contact already holds, so merging into
			// an existing contact adds only new numbers and addresses.
			for (int i = 0; i < phones.size(); i++) {
				if (phones.get(i) != null)
					if (phones.get(i).length() > 0)
						addDPhone(raw_id, phones.get(i));
			}
			for (int i = 0; i < emails.size(); i++) {
				if (emails.get(i) != null)
					if (emails.get(i).length() > 0)
						addDEmail(raw_id, emails.get(i));
			}
			// In addDOrganization, organization is written as the company and designation as the
			// title.
			if (organization != null && designation != null && organization.length() > 0 && designation.length() > 0)
				addDOrganization(raw_id, organization, designation);
			// Takes the app uid first and the native raw contact id second; if any earlier step
			// throws, this call is not reached and the row stays unlinked, so a later pass selects
			// it again.
			updateAppDatabase(id, raw_id);
		} catch (Exception e) {
			Log.d("Error in Default Add:", e.toString());
		}
	}

	public void updateAppDatabase(long rawId, long native_id) {
		/* To preserve the created contacts into App Database */
		// Get the lookup key of the newly created contact
		Cursor cur = context.getContentResolver()
				.query(Data.CONTENT_URI, new String[] {Data.LOOKUP_KEY, Data.CONTACT_ID}, Data.RAW_CONTACT_ID
						+ " = ? AND " + Data.MIMETYPE + " =? ", new String[] {String.valueOf(native_id),
						StructuredName.CONTENT_ITEM_TYPE}, null);
		String lookUpKey = "";
		if (CursorUtils.hasValue(cur)) {
			lookUpKey = cur.getString(0);
			// When a name row is found, native_id is replaced by that row's aggregate CONTACT_ID,
			// which is the value stored below. Otherwise, for example when a matched existing raw
			// contact has no StructuredName row, the raw contact id is kept and the lookup key
			// stays empty.
			native_id = cur.getLong(1);
		} else {
			Log.d(getClass().getSimpleName(), "Lookupkey not found");
		}
		CursorUtils.close(cur);
		// Update the app contact Table with the new lookup key & raw_contact_id
		ContentValues cv = new ContentValues();
		cv.put("raw_contact_id", native_id);
		cv.put("local_lookup_key", lookUpKey);
		// A nonzero raw_contact_id keeps this row out of the unlinked query in doInBackground on
		// later passes.
		context.getContentResolver().update(Contact.CONTENT_URI, cv, "uid =? ",
				new String[] {String.valueOf(rawId)});
	}

	public long createContact() {

		long raw_id = searchForExistingContacts();
		Log.d(getClass().getSimpleName(), "Creating contact----- :" + emails.size() + " " + phones.size());
		// A positive raw id means a matching native contact exists and will be edited
		if (raw_id > 0) {

			isEditing = true;
			Log.d(getClass().getSimpleName(), "Editing contact :" + raw_id);
		} else {
			// Inserting a new Contact

			isEditing = false;
			Log.d(getClass().getSimpleName(), "Inserting as a new Contact :" + raw_id);

			String accountType = null;
			String accountName = null;
			ContentValues values = new ContentValues();
			// A null account type and name insert a raw contact that is not tied to any sync
			// account.
			values.put(RawContacts.ACCOUNT_TYPE, accountType);
			values.put(RawContacts.ACCOUNT_NAME, accountName);
			Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
			// parseId reads the trailing numeric id of the URI returned by the insert.
			raw_id = ContentUris.parseId(rawContactUri);

		}
		return raw_id;
	}

	/**
	 * Returns the raw contact id of the first native email row whose address equals any of this
	 * contact's emails, and if there is none, tries phones the same way. It returns 0 when nothing
	 * matches or both maps are empty.
	 */
	public long searchForExistingContacts() {
		String str = "";
		if (emails.size() > 0) {
			// One placeholder is added per value; for example, two emails give "ADDRESS IN ( ?  ,
			// ?  )" with ops ["a@x", "b@x"].
			str = CommonDataKinds.Email.ADDRESS + " IN ( ? ";
			for (int i = 1; i < emails.size(); i++) {
				str += " , ? ";
			}
			str += " )";
			String[] ops = new String[emails.size()];
			for (int i = 0; i < emails.size(); i++) {
				ops[i] = emails.get(i);
			}
			Log.d(getClass().getSimpleName(), str);
			Cursor cur = context.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, str, ops, null);
			if (CursorUtils.hasValue(cur)) {
				Log.d(getClass().getSimpleName(), "Email found in native");
				long id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
				CursorUtils.close(cur);
				return id;
			} else {
				Log.d(getClass().getSimpleName(), "Email not found in native");
			}
			CursorUtils.close(cur);
		}
		if (phones.size() > 0) {
			// str is rebuilt from scratch here, so the email clause is not reused.
			str = CommonDataKinds.Phone.NUMBER + " IN ( ? ";
			for (int i = 1; i < phones.size(); i++) {
				str += " , ? ";
			}
			str += " )";
			String[] ops = new String[phones.size()];
			for (int i = 0; i < phones.size(); i++) {
				ops[i] = phones.get(i);
			}
			Cursor cur = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, str, ops, null);
			if (CursorUtils.hasValue(cur)) {
				Log.d(getClass().getSimpleName(), "Phone found in native" + str);
				long id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
				CursorUtils.close(cur);
				return id;
			} else {
				Log.d(getClass().getSimpleName(), "Phone not found in native" + str);
			}
			CursorUtils.close(cur);

		}
		return 0;
	}

	public Uri addDName(long raw_id, String title) {
		/* name---------------- */
		ContentValues cv = new ContentValues();
		cv.put(Data.RAW_CONTACT_ID, (int) raw_id);
		cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		cv.put(StructuredName.DISPLAY_NAME, title);
		// Called only for newly inserted raw contacts, so each one gets exactly one name row from
		// this code.
		return context.getContentResolver().insert(Data.CONTENT_URI, cv);
	}

	public Uri addDPhone(long raw_id, String phone) {
		// Check whether the current number already exists in the phone

		String phoneWhere = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?";
		String[] params = new String[] {String.valueOf(raw_id), Phone.CONTENT_ITEM_TYPE, phone};
		// The match needs the same raw contact, phone mime type and exact number string, so the
		// same number on another contact doesn't block the insert.
		if (isNew(phoneWhere, params)) {
			// If not available add it
			ContentValues cv = new ContentValues();
			cv.put(Data.RAW_CONTACT_ID, (int) raw_id);
			cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			cv.put(Phone.TYPE, Phone.TYPE_HOME);
			cv.put(Phone.NUMBER, phone);
			return context.getContentResolver().insert(Data.CONTENT_URI, cv);
		}
		return null;
	}

	public Uri addDEmail(long raw_id, String email) {
		// Check whether the current Email id already exists in the phone
		String emailWhere = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND "
				+ CommonDataKinds.Email.ADDRESS + " = ?";
		String[] emailParams = new String[] {String.valueOf(raw_id), CommonDataKinds.Email.CONTENT_ITEM_TYPE, email};
		if (isNew(emailWhere, emailParams)) {
			// If not available add it
			ContentValues cv = new ContentValues();
			cv.put(Data.RAW_CONTACT_ID, (int) raw_id);
			cv.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME);
			cv.put(CommonDataKinds.Email.ADDRESS, email);
			return context.getContentResolver().insert(Data.CONTENT_URI, cv);
		}
		return null;
	}

	/**
	 * Returns true when the query finds no matching data row, and false as soon as at least one
	 * row exists.
	 */
	public boolean isNew(String where, String[] params) {
		boolean success = true;
		// Get if the contact already exist with the same value
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null, where, params, null);
		if (CursorUtils.hasValue(cur)) {
			success = false;
		}
		CursorUtils.close(cur);
		return success;
	}

	public Uri addDOrganization(long raw_id, String Employer, String designation) {

		// Check whether the current contact has old entries of Organization
		String orgWhere = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? ";
		String[] orgPar = new String[] {String.valueOf(raw_id), CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
		// This checks for any organization row on the raw contact regardless of its values, so an
		// existing organization is never replaced or added to.
		if (isNew(orgWhere, orgPar)) {
			// If the organization of the contact has not exists then add it
			ContentValues cv = new ContentValues();
			cv.put(Data.RAW_CONTACT_ID, (int) raw_id);
			cv.put(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Organization.COMPANY, Employer);
			cv.put(CommonDataKinds.Organization.TITLE, designation);
			return context.getContentResolver().insert(Data.CONTENT_URI, cv);
		}
		return null;
	}

	public Uri addDPhoto(long raw_id, Bitmap bmp) {

		// add a photo
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; the whole bitmap is stored as
		// bytes in the photo column.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] imageInByte = stream.toByteArray();
		ContentValues cv = new ContentValues();
		cv.put(Data.RAW_CONTACT_ID, (int) raw_id);
		cv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		cv.put(Photo.PHOTO, imageInByte);
		return context.getContentResolver().insert(Data.CONTENT_URI, cv);

	}
}
