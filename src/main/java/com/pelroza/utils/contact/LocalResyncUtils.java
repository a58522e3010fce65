/*
 * Mirrors a device contact, found by its lookup key through LocalContactFactory in the platform
 * contacts provider, into the app's own Contact store and its email, phone, organization, address
 * and photo records. updateExistingFromLocalContact refreshes an already mirrored contact: it
 * reads the device row, updates the stored name when it changed, then for each device data row
 * updates or inserts the stored row whose raw_reference_id equals that row's Data._ID.
 * insertNewFromLocalContact creates the stored contact first and copies child rows only
 * afterwards, because every child step needs the uid that creation returns. The
 * convertToNewLookupAndLocalContactId overloads repoint stored contacts at a new lookup key and
 * raw contact id, selecting them by old id or by old key.
 */
package com.pelroza.utils.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.helpers.contact.ContactInsertHelper;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalResyncUtils {

	/**
	 * Rewrites local_lookup_key and raw_contact_id on every stored Contact row whose
	 * raw_contact_id equals oldLocalContactId, and returns the row count that Contact.update
	 * reports, so 0 means no stored row carried the old id; the trailing true is handed to
	 * Contact.update unchanged.
	 */
	public static int convertToNewLookupAndLocalContactId(Context context, long oldLocalContactId, String newLookupKey, long newLocalContactId) {
		ContentValues cv = new ContentValues();
		cv.put("local_lookup_key", newLookupKey);
		cv.put("raw_contact_id", newLocalContactId);

		StringBuilder buf = new StringBuilder();
		buf.append("raw_contact_id").append("=").append("?");
		String idSyncSelection = buf.toString();
		String[] idSyncSelectionArgs = new String[]{String.valueOf(oldLocalContactId)};
		int rows = Contact.update(context, Contact.CONTENT_URI, cv, idSyncSelection, idSyncSelectionArgs, true);
		
		return rows;
	}
	
	/**
	 * Same rewrite as the id-based overload, but rows are selected by their current
	 * local_lookup_key, for callers that know the old key rather than the old id.
	 */
	public static int convertToNewLookupAndLocalContactId(Context context, String oldLookupKey, String newLookupKey, long newLocalContactId) {
		ContentValues cv = new ContentValues();
		cv.put("local_lookup_key", newLookupKey);
		cv.put("raw_contact_id", newLocalContactId);

		StringBuilder buf = new StringBuilder();
		buf.append("local_lookup_key").append("=").append("?");
		String idSyncSelection = buf.toString();
		// String.valueOf turns a null key into the text "null", so a null oldLookupKey matches
		// only rows holding that literal text.
		String[] idSyncSelectionArgs = new String[]{String.valueOf(oldLookupKey)};
		int rows = Contact.update(context, Contact.CONTENT_URI, cv, idSyncSelection, idSyncSelectionArgs, true);
		
		return rows;
	}
	
	/**
	 * Refreshes a stored contact only when one already exists for this lookup key; any exception
	 * is caught below and only logged, so callers get no signal, and steps already done before the
	 * failure stay applied.
	 */
	public static void updateExistingFromLocalContact(Context context, String lookupKey) {
		
		try {

			Cursor localContactCursor = LocalContactFactory.getContactByLoookUpKey(context, lookupKey);
			
			if (CursorUtils.hasValue(localContactCursor)) {
							
				// The device _id is kept as a string because ContactAccountInformation and the
				// LocalContactFactory child queries take it in that form.
				String local_contact_id = localContactCursor.getString(localContactCursor.getColumnIndex("_id"));
				String name = localContactCursor.getString(localContactCursor.getColumnIndex("display_name"));
				
				// Visibility stays false when the cursor has no in_visible_group column, and
				// becomes true only for the value 1.
				boolean isVisible = false;
				if(localContactCursor.getColumnIndex("in_visible_group")>-1){
					if(localContactCursor.getInt(localContactCursor.getColumnIndex("in_visible_group")) == 1){
						isVisible = true;
					}else{
						isVisible = false;
					}
				}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",
						DateSettings.LOCALE);
				String dateStr = formatter.format(new Date());
				
				// uid stays -1 unless a stored contact matches the lookup key, and every child
				// section below runs only for uid > 0, so an unmirrored contact is read but
				// nothing is written.
				long uid = -1;
				
				final ContactAccountInformation accinfo = new ContactAccountInformation(context, local_contact_id);

				/****************************start checking Contact***********************************/
				Cursor eqContactCursor = ContactUtils.getContactByLookupKey(context, lookupKey);
				
				if(CursorUtils.hasValue(eqContactCursor)){
					Contact eqContactItem = Contact.fromCursor(eqContactCursor);
					// uid is taken even when the name is unchanged, so child rows are still synced
					// for a contact whose name did not change.
					uid = eqContactItem.getUid();
					String oldName =eqContactItem.getFn();
					//check if required update
					if(!TextUtils.isEmpty(name) && !name.equals(oldName)) {
						//need to update the equiv
						eqContactItem.setFn(name);
						// Raw contact id and visibility are refreshed only together with a name
						// change: device "Ann Lee" against stored "Ann" saves all three, while an
						// empty device name or an equal name saves nothing.
						eqContactItem.setRaw_contact_id(Long.valueOf(local_contact_id));
						eqContactItem.setIs_visible(isVisible);
						
						eqContactItem.save(context,false);
						
						// After the save, a row with the new fn and the contact's uid is inserted
						// into FTSContact, the table QueryUtils searches with fn MATCH, so the new
						// name becomes findable by prefix.
						ContentValues cv = new ContentValues();
						cv.put("fn", name);
						cv.put("uid", eqContactItem.getUid());
						SQLiteDatabase db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
						db.insert("FTSContact", null, cv);					
					}
				}
				// Closed whether or not a stored contact was found.
				CursorUtils.close(eqContactCursor);
				/**************************+end Scope of Contact Checker**************/
				
				
				//EmailAddressChecker
				if(uid>0){
					
					//check existing
					Cursor rawEmailCursor = LocalContactFactory.getContactEmail(context, local_contact_id);
					
					//similar to contact
					if(CursorUtils.hasValue(rawEmailCursor)){
						
						// No moveToFirst is called here, so the loop starts from wherever the
						// cursor was left after CursorUtils.hasValue.
						while(!rawEmailCursor.isAfterLast()){
							
							long rawReferenceId =0;
							long rawDataVersion = 0;
							
							// The id defaults to 0 when the column is missing, which makes the
							// lookup below search raw_reference_id = 0.
							if(rawEmailCursor.getColumnIndex(ContactsContract.Data._ID)>-1){
								rawReferenceId = rawEmailCursor.getLong(rawEmailCursor.getColumnIndex(ContactsContract.Data._ID));						
							}
							
							if(rawEmailCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)>-1){
								rawDataVersion = rawEmailCursor.getLong(rawEmailCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));						
							}

							
							
							//check the exisitng one
							StringBuilder apstinselection = new StringBuilder();
							apstinselection.append("raw_reference_id").append("=").append("?");
							String[] apstsincluedselectionargs = new String[] { String.valueOf(rawReferenceId) };
							String selection = apstinselection.toString();
							String[] selectionArgs = apstsincluedselectionargs;
							
							// Stored emails are matched to the device row by raw_reference_id; the
							// sort column does not matter because only whether a row exists is
							// used.
							Cursor resourceDataCursor = Email.query(context, Email.CONTENT_URI, null, selection, selectionArgs,Email.DATA);
							
							// The update and insert helpers read the email from rawEmailCursor at
							// its current row, so the cursor must not be moved before them.
							if (CursorUtils.hasValue(resourceDataCursor)) {					
								//update
								ContactResourceUtils.updateEmailFromRawCursor(context, uid, rawEmailCursor);
							}
							else {
								ContactResourceUtils.InsertEmailFromRawCursor(context, uid, rawEmailCursor);
							}
							
							// The lookup cursor is closed on every pass before advancing, so one
							// cursor is opened and closed per device email row.
							CursorUtils.close(resourceDataCursor);
							
							rawEmailCursor.moveToNext();
						}
					}
					
					CursorUtils.close(rawEmailCursor);
				}
			
				//PhoneCheck
				if(uid>0){
					//check existing
					Cursor rawPhoneCursor = LocalContactFactory.getContactPhone(context, local_contact_id);
							
					//similar to contact
					if(CursorUtils.hasValue(rawPhoneCursor)){
						
						// Phones follow the same match-by-raw_reference_id rule as emails: update
						// when a stored row exists, insert otherwise.
						while(!rawPhoneCursor.isAfterLast()){
							
							long rawReferenceId =0;
							long rawDataVersion = 0;
							
							if(rawPhoneCursor.getColumnIndex(ContactsContract.Data._ID)>-1){
								rawReferenceId = rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.Data._ID));						
							}
							
							if(rawPhoneCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION)>-1){
								rawDataVersion = rawPhoneCursor.getLong(rawPhoneCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));						
							}
							
							
							
							//check the exisitng one
							StringBuilder apstinselection = new StringBuilder();
							apstinselection.append("raw_reference_id").append("=").append("?");
							String[] apstsincluedselectionargs = new String[] { String.valueOf(rawReferenceId) };
							String selection = apstinselection.toString();
							String[] selectionArgs = apstsincluedselectionargs;
							
							Cursor resourceDataCursor = Telephone.query(context, Telephone.CONTENT_URI, null, selection, selectionArgs,Telephone.VALUE);
							
							if (CursorUtils.hasValue(resourceDataCursor)) {					
								//update
								ContactResourceUtils.updatePhoneFromRawCursor(context, uid, rawPhoneCursor);
							}
							else {
								ContactResourceUtils.insertPhoneFromRawCursor(context, uid, rawPhoneCursor);
							}
							
							CursorUtils.close(resourceDataCursor);
							
							
							rawPhoneCursor.moveToNext();
						}
					}
					
					CursorUtils.close(rawPhoneCursor);
				}
				
				
				//Organization
				if(uid>0){
					/***************Org Checker*********************/					
					// check existing
					Cursor orgCursor = LocalContactFactory.getContactOrganization(context, local_contact_id);
					
					// similar to contact
					if (CursorUtils.hasValue(orgCursor)) {						
						while (!orgCursor.isAfterLast()) {
							
							// Alias of orgCursor, not a copy; advancing orgCursor also moves
							// rawOrgCursor.
							Cursor rawOrgCursor = orgCursor;
							// Unlike the email and phone loops, _ID is read without first checking
							// that the column exists.
							long raw_reference_id = rawOrgCursor.getLong(rawOrgCursor.getColumnIndex(ContactsContract.Data._ID));							                    	
							// check the existing one to see if require update
							Cursor referred_version_cursor = Organization.query(context, Organization.CONTENT_URI, new String[] { "raw_reference_version" },
									"raw_reference_id=?", new String[] { String.valueOf(raw_reference_id) }, null);
							
							// Only the existence of a stored organization with this reference id
							// matters; the raw_reference_version column fetched is not read here.
							if (CursorUtils.hasValue(referred_version_cursor)) {
								// exsiting in local database
								ContactResourceUtils.updateOrganizationFroRawCursor(context, uid, rawOrgCursor);								
								
							} else {
								// insert a new record with new reference id.							
								ContactResourceUtils.insertOrganizationFromRawCursor(context, uid, rawOrgCursor);					
				
							}
								
							CursorUtils.close(referred_version_cursor);				
							orgCursor.moveToNext();

						}
					}
					CursorUtils.close(orgCursor);
				}
				
				//Address
				if(uid>0){
					
					//check existing
					Cursor addressCursor = LocalContactFactory.getContactAddress(context, String.valueOf(local_contact_id));
					
					//similar to contact
					if(CursorUtils.hasValue(addressCursor)){
						
						while(!addressCursor.isAfterLast()){
							
							long raw_reference_id = addressCursor.getLong(addressCursor.getColumnIndex(ContactsContract.Data._ID));							                    	
							
							//check existing first
							Cursor existingItemCheckingCursor = Address.query(context, Address.CONTENT_URI,
									new String[] { Address.ID, Address.POSTAL_CODE }, "raw_reference_id= ?",
									new String[] { String.valueOf(raw_reference_id) }, null);
							
							if(CursorUtils.hasValue(existingItemCheckingCursor)){
								//update
								ContactResourceUtils.updateAdddressFromRawCursor(context, uid, addressCursor);
							}
							else{
								ContactResourceUtils.insertAddressFromRawCursor(context, uid, addressCursor);
							}
							
							CursorUtils.close(existingItemCheckingCursor);
							
							addressCursor.moveToNext();
						}
					}
					CursorUtils.close(addressCursor);
					
				}
				
				//special handling
				if(uid>0){
					// The bitmap is passed on even when null, leaving it to
					// adjustPhotoFromRawBitmap to handle a device contact without a photo.
					Bitmap displaybitmap = LocalContactFactory.getContactPhoto(context, local_contact_id);	
					ContactResourceUtils.adjustPhotoFromRawBitmap(context, displaybitmap,uid);					
				}				
				
			}
			
			// Reached only when no exception was thrown.
			CursorUtils.close(localContactCursor);
		} catch (Exception e) {
			Log.d("Error:", e.toString());
		}
	}
	
	
	//just insert new.
	public static long insertNewFromLocalContact(Context context, String lookupKey) {
		
		// Creates a stored contact plus copies of all device child rows for the lookup key; there
		// is no try/catch, so exceptions reach the caller, and the result is 0 whether or not
		// anything was inserted.
		Cursor localContactCursor = LocalContactFactory.getContactByLoookUpKey(context, lookupKey);
		
		if (CursorUtils.hasValue(localContactCursor)) {
						
			String contact_id = localContactCursor.getString(localContactCursor.getColumnIndex("_id"));
			String name = localContactCursor.getString(localContactCursor.getColumnIndex("display_name"));
			
			// The same _id is also read as a long, the form insertFromDefaultContact takes for the
			// stored raw contact id.
			long local_contact_id = localContactCursor.getLong(localContactCursor.getColumnIndex("_id"));
			
			boolean isVisible = false;
			if(localContactCursor.getColumnIndex("in_visible_group")>-1){
				if(localContactCursor.getInt(localContactCursor.getColumnIndex("in_visible_group")) == 1){
					isVisible = true;
				}else{
					isVisible = false;
				}
			}
			
			// New mirrored contacts start at raw version 0.
			long default_raw_version = 0;
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",
					DateSettings.LOCALE);
			// dateStr is handed to the stored contact and to the organization and address inserts
			// as their timestamp.
			String dateStr = formatter.format(new Date());
			
			long uid = -1;			
			// Supplies the device contact's account name, account type and source id for the
			// stored contact.
			ContactAccountInformation accinfo = new ContactAccountInformation(context, contact_id);

			
			// An empty display name creates no stored contact, so uid stays -1 and every child
			// copy below is skipped.
			if(!TextUtils.isEmpty(name)) {
				uid = ContactResourceUtils.insertFromDefaultContact(context, name, local_contact_id,lookupKey,dateStr
						,accinfo.getAccountName(), accinfo.getAccountType(), accinfo.getSource_id(), isVisible,default_raw_version);
			}
			
			
			
			
			
			if(uid>0){
				//check existing
				Cursor rawEmailCursor = LocalContactFactory.getContactEmail(context, contact_id);									
				
				//similar to contact
				if(CursorUtils.hasValue(rawEmailCursor)){
					
					
					while(!rawEmailCursor.isAfterLast()){
									
						// Each device email row becomes a new stored row with no existence check,
						// so this path assumes the contact was not mirrored before.
						ContactInsertHelper.insertEmail(context, rawEmailCursor,uid);				
										
						rawEmailCursor.moveToNext();
					}
				}
				CursorUtils.close(rawEmailCursor);
			}
		
			//Phone
			if(uid>0){
				//check existing
				Cursor rawPhoneCursor = LocalContactFactory.getContactPhone(context, contact_id);						
				
				//similar to contact
				if(CursorUtils.hasValue(rawPhoneCursor)){
					
					
					while(!rawPhoneCursor.isAfterLast()){
									
						ContactInsertHelper.insertPhone(context, rawPhoneCursor,uid);				
										
						rawPhoneCursor.moveToNext();
					}
				}
				CursorUtils.close(rawPhoneCursor);
			}
						
			//Organization
			if(uid>0){
				/***************Org Checker*********************/					
				// check existing
				Cursor orgCursor = LocalContactFactory.getContactOrganization(context, contact_id);						
				
				// similar to contact
				if (CursorUtils.hasValue(orgCursor)) {
					
					
					while (!orgCursor.isAfterLast()) {
										
						// Organization and address inserts also receive dateStr, while email and
						// phone inserts do not.
						ContactInsertHelper.insertOrganization(context, orgCursor,dateStr,uid);
			
						orgCursor.moveToNext();
					}
				}
				CursorUtils.close(orgCursor);
			}
			
			//Address
			if(uid>0){
				//check existing
				Cursor addressCursor = LocalContactFactory.getContactAddress(context, contact_id);						
				
				//similar to contact
				if(CursorUtils.hasValue(addressCursor)){
					
					
					while(!addressCursor.isAfterLast()){
									
					
						ContactInsertHelper.insertAddress(context, addressCursor,dateStr,uid);	
						
						addressCursor.moveToNext();
					}
				}
				CursorUtils.close(addressCursor);
				
			}
			
			//special handling
			if(uid>0){

				Bitmap displaybitmap = LocalContactFactory.getContactPhoto(context, contact_id);		
				// A device contact without a photo gets no stored photo row, unlike the update
				// path, which passes null on.
				if(displaybitmap != null){
					ContactInsertHelper.insertPhoto(context, displaybitmap,uid);
				}
				
			}				
			
		}
		
		CursorUtils.close(localContactCursor);
		// The uid created above is not returned; callers needing it must look the contact up by
		// lookup key.
		return 0;
	}
	
	public static long adaptLocalContact(Context context, String lookupKey){	
		// appendEncodedPath adds the key without further encoding, so lookupKey must already be in
		// the provider's encoded form.
		Uri lookUpUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendEncodedPath(lookupKey).build();
		// The URI resolved by lookupContact is not kept, and the method returns 0 whatever the
		// lookup finds.
		ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookUpUri);
		return 0;
		
	}
	
}
