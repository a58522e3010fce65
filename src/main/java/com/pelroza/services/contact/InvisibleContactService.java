/*
 * Copies device contacts from LocalContactFactory.getContacts(…, false) into the app's own contact
 * resource tables, then requests a push resource sync. For each contact that has an id and a
 * lookup key not yet stored, it inserts a name row plus a full-text entry. It then adds that
 * contact's emails, phones, organizations, addresses and photo, each linked by the new row id and
 * carrying the source data row id and version. Photos are written to files, and their thumbnail
 * goes into the shared LRU cache. Finally, every raw contact behind the lookup key is recorded or
 * refreshed in the local resource mapping. insertName must run before the phone loop, because it
 * sets the db field that loop writes to.
 */
package com.pelroza.services.contact;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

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
import com.pelroza.utils.contact.ContactLocalResourceMappingUtils;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class InvisibleContactService extends IntentService {

	Context context; 
	/**
	 * Writable native database, assigned inside insertName and reused by the phone loop for
	 * FTSTelephone inserts, so it is only usable after a name insert.
	 */
	SQLiteDatabase db; 
	/**
	 * Shared thumbnail cache taken from BigBangFactory at the start of each intent; the cache
	 * helpers below must only be used after onHandleIntent has assigned it.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	public InvisibleContactService(String name) {
		super(name);
	}
	
	/**
	 * No-argument constructor used when the system creates the service; the name labels the
	 * IntentService worker thread.
	 */
	public InvisibleContactService(){
		super("InvisibleContactService");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, doing the whole import
	 * synchronously.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		mMemoryCache = BigBangFactory.getInstance(getApplicationContext()).getLru(); 
		
		Cursor invisibleContactsCursor = LocalContactFactory.getContacts(getApplicationContext(), false); 
		
		// Timestamp shared by every row written in this pass; S counts milliseconds padded to six
		// digits, so 12:30:05 plus 45 ms formats as 12:30:05.000045.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE); 
		Date date = new Date();
		
		String refresh = sdf.format(date);
		
		String displayname; 
		String lookup; 
		String contact_id; 
		// Resource row id of the current contact, replaced by each insertName call; -1 until the
		// first insert.
		long id = -1;
		
		// The loop moves the cursor by hand: each early continue calls moveToNext first, or the
		// same row would be read again forever.
		if(CursorUtils.hasValue(invisibleContactsCursor)){
			while(!invisibleContactsCursor.isAfterLast()){
				
				Log.d("ResoturceCheck", "Invisible contact fetching"); 
				
				displayname = invisibleContactsCursor.getString(invisibleContactsCursor.getColumnIndex("display_name")); 
				contact_id = invisibleContactsCursor.getString(invisibleContactsCursor.getColumnIndex("_id"));
				// Reset per row so that, on a cursor without a lookup column, the contact is
				// skipped rather than reusing the previous key.
				lookup = null;
				
				if(invisibleContactsCursor.getColumnIndex("lookup")>-1){
					lookup = invisibleContactsCursor.getString(invisibleContactsCursor.getColumnIndex("lookup"));
				}
				
				// Rows lacking an id or a lookup key are skipped, since the lookup key drives both
				// the duplicate check and the raw-contact mapping.
				if(TextUtils.isEmpty(contact_id)||TextUtils.isEmpty(lookup)){
					invisibleContactsCursor.moveToNext(); 
					continue;
				}
				
				int visible = invisibleContactsCursor.getInt(invisibleContactsCursor.getColumnIndex("in_visible_group")); 
				if(visible == 0){
				}
				
				// Contacts whose lookup key is already stored are skipped, so running the service
				// again does not create duplicates.
				if(available(lookup)){
					invisibleContactsCursor.moveToNext(); 
					continue; 
				}
				
				// The device contact _id string becomes the raw_contact_id of the stored name row.
				long raw_contact_id = Long.valueOf(contact_id); 
				
				ContactAccountInformation accinfo = new ContactAccountInformation(getApplicationContext(), contact_id); 
				
				// Contacts without a display name get no rows at all and no mapping, because the
				// mapping block also sits inside this branch.
				if(!TextUtils.isEmpty(displayname)){
					id = insertName(displayname, raw_contact_id, lookup, refresh, 
							accinfo.getAccountName(), accinfo.getAccountType(), accinfo.getSource_id(), false); 
						// A non-positive id means no name row was created, so child rows would
						// have no parent and the contact is abandoned.
						if(id<=0){
							invisibleContactsCursor.moveToNext(); 
							continue;
						}
						
						//fetch email information from cursor
						Cursor emailCursor = LocalContactFactory.getContactEmail(getApplicationContext(), contact_id); 
						if(CursorUtils.hasValue(emailCursor)){
							while(!emailCursor.isAfterLast()){
								// data1 holds the address and data2 the type code; the source
								// row's _id and data_version are stored as raw_reference_id and
								// raw_reference_version.
								String email = emailCursor.getString(emailCursor.getColumnIndex("data1")); 
								int emailtype = emailCursor.getInt(emailCursor.getColumnIndex("data2")); 
								long versionNum = emailCursor.getLong(emailCursor.getColumnIndex("data_version")); 
								long raw_reference_id = emailCursor.getLong(emailCursor.getColumnIndex("_id")); 
								if(email!=null){
									ContentValues emailcv = new ContentValues(); 
									emailcv.put(Email.DATA, email); 
									// Type codes map 1 to Home, 2 to Work and 3 to Other; any
									// other code, for example 4, leaves Email.TYPE unset.
									if(emailtype> 0){
										if(emailtype==1){
											emailcv.put(Email.TYPE, "Home"); 
										}else if(emailtype== 2){
											emailcv.put(Email.TYPE, "Work"); 
										}else if(emailtype ==3){
											emailcv.put(Email.TYPE, "Other"); 
										}
									}
									if(id>-1)
										emailcv.put(Email.RESOURCE_ID, id); 
									emailcv.put("raw_reference_id", raw_reference_id); 
									emailcv.put("raw_reference_version", versionNum); 
									Email.insert(getApplicationContext(), Email.CONTENT_URI, emailcv); 
								}
								emailCursor.moveToNext(); 
							}
						}
						
						CursorUtils.close(emailCursor);
						
				 		//fetch phone number information from cursor
						Cursor phoneCursor = LocalContactFactory.getContactPhone(getApplicationContext(), contact_id); 
						if(CursorUtils.hasValue(phoneCursor)){
							while(!phoneCursor.isAfterLast()){
								String phonenum = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));  
								int phntype = phoneCursor.getInt(phoneCursor.getColumnIndex("data2")); 
								long versionNum = phoneCursor.getLong(phoneCursor.getColumnIndex("data_version")); 
								ContentValues phonecv = new ContentValues();
								long raw_reference_id = phoneCursor.getLong(phoneCursor.getColumnIndex("_id")); 
								// Null or empty numbers are skipped; each kept number goes both to
								// the Telephone table and to the FTSTelephone full-text table
								// keyed by resource id.
								if(phonenum != null && !phonenum.isEmpty()){
									phonecv.put(Telephone.VALUE, phonenum);
									phonecv.put(Telephone.MODIFIED_VALUE, ContactResourceUtils.modifyNumber(phonenum));
									// Codes map 1 to Home, 2 to Mobile and 3 to Work; another
									// positive code such as 7 stores an empty type string, while 0
									// stores no type.
									if(phntype>0){
										String type = ""; 
										if(phntype == 1){
											type ="Home"; 
										}else if(phntype == 2){
											type ="Mobile"; 
										}else if(phntype == 3){
											type = "Work"; 
										}
										phonecv.put(Telephone.TYPE, type);	
									}
									phonecv.put(Telephone.RESOURCE_ID, id); 
									phonecv.put("raw_reference_id", raw_reference_id);
									phonecv.put("raw_reference_version", versionNum); 
									Telephone.insert(getApplicationContext(), Telephone.CONTENT_URI, phonecv); 
									
									ContentValues initialValues = new ContentValues(); 
									initialValues.put("resourceid", id); 
									initialValues.put("value", phonenum); 
									
									// Uses the db handle that insertName opened for this contact.
									db.insert("FTSTelephone", null, initialValues); 
								}
								phoneCursor.moveToNext(); 
							}
						}
						
						CursorUtils.close(phoneCursor);
						
				 		//fetch organization information from cursor
						Cursor orgCursor = LocalContactFactory.getContactOrganization(getApplicationContext(), contact_id); 
						if(CursorUtils.hasValue(orgCursor)){
							while(!orgCursor.isAfterLast()){
								ContentValues orgcv = new ContentValues(); 
								
								// Organization columns: data1 company, data4 title, data2 type
								// code, data5 department, data6 description, data9 location.
								String company = orgCursor.getString(orgCursor.getColumnIndex("data1")); 
								String title = orgCursor.getString(orgCursor.getColumnIndex("data4")); 
								int orgtype = orgCursor.getInt(orgCursor.getColumnIndex("data2"));
								String department = orgCursor.getString(orgCursor.getColumnIndex("data5")); 
								String description = orgCursor.getString(orgCursor.getColumnIndex("data6"));
								String location = orgCursor.getString(orgCursor.getColumnIndex("data9")); 
								long version = orgCursor.getLong(orgCursor.getColumnIndex("data_version")); 
								long raw_reference_id = orgCursor.getLong(orgCursor.getColumnIndex("_id")); 
								
								// Only rows with a company name are stored; a row holding just a
								// title is dropped.
								if(company!=null){
									orgcv.put(Organization.RESOURCE_ID, id); 
									orgcv.put(Organization.NAME, company); 
									
									if(title!=null)
										orgcv.put(Organization.TITLE, title); 								
									
									// Code 1 maps to Work and 2 to Other; any other positive code
									// stores an empty string.
									if(orgtype > 0){
										String type = ""; 
										if(orgtype ==1){
											type ="Work"; 
										}else if(orgtype ==2){
											type = "Other"; 
										}
										orgcv.put(Organization.TYPE, type); 
									}
									
									if(department!=null)
										orgcv.put(Organization.UNIT, department); 
									if(description !=null)
										orgcv.put(Organization.DESCRIPTION, description); 
									if(location !=null)
										orgcv.put(Organization.LOCATION, location); 
									orgcv.put("raw_reference_id", raw_reference_id); 
									orgcv.put("raw_reference_version", version); 
									
									Organization.insert(getApplicationContext(), Organization.CONTENT_URI, orgcv); 
								}
								orgCursor.moveToNext(); 
							}
						}
						
						CursorUtils.close(orgCursor);
						
						
						//fetch address information from cursor
						Cursor addressCursor = LocalContactFactory.getContactAddress(getApplicationContext(), contact_id); 
						if(CursorUtils.hasValue(addressCursor)){
							while(!addressCursor.isAfterLast()){
								ContentValues addresscv = new ContentValues(); 
								
								String fulladd = addressCursor.getString(addressCursor.getColumnIndex("data1")); 
								int addresstype = addressCursor.getInt(addressCursor.getColumnIndex("data2")); 
								String street = addressCursor.getString(addressCursor.getColumnIndex("data4")); 
								String pobox = addressCursor.getString(addressCursor.getColumnIndex("data5")); 
								String locality = addressCursor.getString(addressCursor.getColumnIndex("data6")); 
								String city = addressCursor.getString(addressCursor.getColumnIndex("data7")); 
								String region = addressCursor.getString(addressCursor.getColumnIndex("data8")); 
								String postcode = addressCursor.getString(addressCursor.getColumnIndex("data9")); 
								String country = addressCursor.getString(addressCursor.getColumnIndex("data10")); 
								long version = addressCursor.getLong(addressCursor.getColumnIndex("data_version")); 
								long raw_reference_id = addressCursor.getLong(addressCursor.getColumnIndex("_id")); 
								
								// Unlike the other sections, an address row is inserted even when
								// every field is null, always carrying the resource id and source
								// references.
								if(fulladd !=null)
									addresscv.put(Address.EXTENDED_ADDRESS, fulladd); 
								
								// Code 1 maps to Home and 2 to Work; other positive codes store an
								// empty string.
								if(addresstype > 0){
									String type = ""; 
									if(addresstype ==1){
										type ="Home"; 
									}else if(addresstype ==2){
										type = "Work"; 
									}
									addresscv.put(Address.TYPE, type); 
								}
								
								if(street !=null)
									addresscv.put(Address.STREET_ADDRESS, street); 
								if(pobox !=null)
									addresscv.put(Address.POST_OFFICE_BOX, pobox); 
								if(locality !=null)
									addresscv.put(Address.LOCALITY, locality); 
								if(city != null)
									addresscv.put(Address.CITY_NAME, city); 
								if(region != null) 
									addresscv.put(Address.REGION, region); 
								if(postcode !=null)
									addresscv.put(Address.POSTAL_CODE, postcode); 
								if(country !=null)
									addresscv.put(Address.COUNTRY_NAME, country); 
								
								addresscv.put(Address.RESOURCE_ID, id); 
								addresscv.put("raw_reference_id", raw_reference_id);
								addresscv.put("raw_reference_version", version); 
								Address.insert(getApplicationContext(), Address.CONTENT_URI, addresscv); 
								
								addressCursor.moveToNext(); 
							}
						}
						
						CursorUtils.close(addressCursor);
						
						//image will be stored in file directory using a directory and path, with the path mapping in the 
						//database. 
						Bitmap bitmap = LocalContactFactory.getContactPhoto(getApplicationContext(), contact_id); 
						if(bitmap!=null){
							
							/**
							 * Random characters for filename uniqueness
							 */
							Random rnd = new Random(); 
							
							// Six characters drawn from the 36 digits and capital letters, giving
							// a name like phonebook_7QK2ZD_42 for resource id 42.
							StringBuilder sb = new StringBuilder( 6 );
						      for( int i = 0; i < 6; i++ )
						    	  sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt( rnd.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()) ) );
							
							String filename = "phonebook_" + sb.toString() + "_" + id; 
							
							//retrieve the profile photo and store the bitmap
							Bitmap thumbails = null; 
							// A bitmap under 100 pixels on either side is kept as the thumbnail; a
							// larger one, say 300 by 200, is scaled to 60 by 60 without filtering,
							// ignoring aspect ratio.
							if(bitmap.getHeight() < 100 || bitmap.getWidth() < 100){
								thumbails = bitmap;  
							}else{
								thumbails = Bitmap.createScaledBitmap(bitmap, 60, 60, false); 
							}
							
							ContentValues photocv = new ContentValues(); 
							photocv.put(Photo.RESOURCE_ID, id); 
							photocv.put(Photo.TYPE, "image/jpeg");
							// The photo file id records the device contact id, not the new
							// resource id.
							photocv.put(Photo.PHOTO_FILE_ID, Long.parseLong(contact_id));
							photocv.put(Photo.PHOTO_IDENTIFIER, filename); //random numbers and letters identify the photo files
							photocv.put(Photo.LAST_UPDATED, refresh); 
							
							// The full bitmap is saved under the same name with a _display suffix,
							// and the thumbnail under the plain name.
							String displayfile = filename + "_display"; 
							
							// External storage is preferred when writable; otherwise both files go
							// to internal storage, and the returned paths are stored either way.
							if(LocalContactFactory.isExternalStorageWritable()){
								String thumbpath = LocalContactFactory.saveImageExternalMemory(getApplicationContext(), thumbails, filename);
								String displaypath = LocalContactFactory.saveImageExternalMemory(getApplicationContext(), bitmap, displayfile);
								photocv.put(Photo.LINK_THUMB, thumbpath);
								photocv.put(Photo.LINK_DISPLAY, displaypath); 
							}else{
								String thumbpath = LocalContactFactory.saveImageInternalMemory(getApplicationContext(), thumbails, filename);
								String displaypath = LocalContactFactory.saveImageInternalMemory(getApplicationContext(), bitmap, displayfile);
								photocv.put(Photo.LINK_THUMB, thumbpath); 
								photocv.put(Photo.LINK_DISPLAY, displaypath); 
							}
							
							//keep the thumbnail in the memory cache
							addBitmapToMemoryCache(filename, thumbails); 
							
							// The photo row is inserted after the files are written so that it
							// holds their paths.
							Photo.insert(getApplicationContext(), Photo.CONTENT_URI, photocv); 
						}
						
					// One lookup key can cover several raw contacts; each gets its own mapping row
					// with its current version.
					if(id>0){
						//save the mapping between the local contact and each of its raw contacts
						for(Long cid_: ContactResourceUtils.getRawContactIdsFromLookup(
								getApplicationContext(), lookup)){
							long version = ContactResourceUtils.getRawContactVersion(getApplicationContext(), cid_);
							
							long existingid = ContactLocalResourceMappingUtils.getExistingRowId(getApplicationContext(), 
									Long.valueOf(contact_id), lookup, cid_); 
							
							// An existing row id of 0 means no mapping exists yet, so one is
							// inserted; otherwise the row is rewritten with the current version.
							if(existingid==0){
								ContactLocalResourceMappingUtils.insertMapping(
										getApplicationContext(), Long.valueOf(contact_id) , 
										lookup, cid_, version); 
							}else{
								ContentValues localResourceMappingContentValues = new ContentValues(); 
								localResourceMappingContentValues.put("local_contact_id", Long.valueOf(contact_id)); 
								localResourceMappingContentValues.put("local_lookup_key", lookup); 
								localResourceMappingContentValues.put("local_raw_contact_id", cid_); 
								localResourceMappingContentValues.put("local_raw_contact_version", version); 
								
								ContactLocalResourceMappingUtils.updateMapping(
										getApplicationContext(), existingid, localResourceMappingContentValues);
							}
						}
					}
				}
				// Advances to the next device contact once all its data has been copied.
				invisibleContactsCursor.moveToNext(); 
			}
		}
		
		// Runs whether or not any contact was processed.
		CursorUtils.close(invisibleContactsCursor);
		
		//sync the resources once this has been done
		Bundle bundle = new Bundle();
		// These extras are passed to SyncUtils.TriggerRefresh and select a resource sync in the
		// push direction.
		bundle.putString("syncOperation", "resourceSync");  
		bundle.putString("syncDirection", "syncDirectionPush");
		
		SyncUtils.TriggerRefresh(getApplicationContext(), bundle); 
		
        stopSelf();
	}
	
	/**
	 * Inserts the contact row through the content provider, takes the new id from the returned
	 * URI, and mirrors the name into the FTSContact full-text table under that id. The visible
	 * flag is stored as is_visible, and this service always passes false. The method also sets the
	 * db field that the phone loop reuses.
	 */
	private long insertName(String name, long id, String lookupKey, String refresh, String accountname, 
			String accounttype, String sourceid, boolean visible) {
		
		ContentValues contactCv = new ContentValues(); 
		
		contactCv.put("fn", name); 
		contactCv.put("raw_contact_id", id); 
		contactCv.put("local_lookup_key", lookupKey); 
		contactCv.put(Contact.LAST_UPDATED, refresh); 
		contactCv.put("account_name", accountname); 
		contactCv.put("account_type", accounttype); 
		contactCv.put("social_source_id", sourceid); 
		
		contactCv.put("is_visible", visible);
		
		Uri insertedContactUri = Contact.insert(getApplicationContext(), Contact.CONTENT_URI, contactCv); 
		
		long uid = ContentUris.parseId(insertedContactUri);
		
		ContentValues initialValues = new ContentValues(); 
		initialValues.put("uid", uid); 
		initialValues.put("fn", name); 

		db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
		db.insert("FTSContact", null, initialValues); 
		
		return uid; 
	}
	
	/**
	 * Adds a bitmap reference to memory cache
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // Only the first bitmap stored under a key is kept; a later put with the same key is
	    // ignored.
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	/**
	 * Retrieves a bitmap reference to the memory cache for a named 
	 * bitmap file. 
	 */
	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	
	/**
	 * Checks whether a contact with the given lookup key already exists in the
	 * resources database, so that it is not inserted twice.
	 */
	private boolean available(String lookup){
		
		// True as soon as CursorUtils.hasValue reports a row for this lookup key; the cursor is
		// closed before returning in both cases.
		boolean isAvailable = false; 
		
		Cursor cCursor = getApplicationContext().getContentResolver().query(Contact.CONTENT_URI, 
				null, "local_lookup_key=?", new String[]{lookup}, null); 
		
		if(CursorUtils.hasValue(cCursor)){
			isAvailable = true; 
		}
		
		CursorUtils.close(cCursor);
		
		return isAvailable; 
	}

}
