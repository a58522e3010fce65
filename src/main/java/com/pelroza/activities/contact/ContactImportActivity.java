/*
 * Copies the device's local contacts into the app's own contact resource tables and then starts a
 * push sync. onCreate starts a background task and opens the contact list right away, so the
 * import runs while the list is shown. For each contact the task adds a name row, which sets uid.
 * It then adds emails and phones, and adds organizations, addresses, a photo and raw-contact
 * mapping rows only once a uid exists. Contacts with no lookup key, or whose lookup key is already
 * stored, are skipped. The task triggers a push sync at each page-sized count and an initial sync
 * at the end, then finishes the activity.
 */
package com.pelroza.activities.contact;

import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.services.authentication.ContactFetchingService;
import com.pelroza.services.contact.InvisibleContactService;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.analytics.AnalyticsUtils;
import com.pelroza.utils.contact.ContactLocalResourceMappingUtils;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.contact.ImageResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Imports the local contacts into the resources in the background and
 * triggers the initial sync once the import is done.
 */
public class ContactImportActivity extends GoogleAnalyticsActivity implements ContactFetchingService  {
    
	private AccountManager accountManager;
	public NumberProgressBar number_prog_bar = null;
	View animation_view = null;
	TextView tv_progess_status = null;
	TextView tv_progess_status_details = null;
	TextView tv_progress_int = null;
	/**
	 * Writable database handle that is opened lazily at the start of doInBackground; insertName,
	 * the FTSTelephone insert and createIndexes all write through it, so it must be set before any
	 * of them run.
	 */
	SQLiteDatabase db;
	/**
	 * Captured once when the activity is constructed, so every row written in one import run gets
	 * the same last-updated timestamp.
	 */
	Date startDate = new Date();
	/**
	 * In SimpleDateFormat, S counts milliseconds, so the six S letters only zero-pad the
	 * milliseconds: 123 ms is formatted as "000123", not as microseconds.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
	String dateStr;
	/**
	 * LRU cache of thumbnails keyed by photo file name; it is assigned in onCreate before the task
	 * starts, so the photo step can use it.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	/**
	 * Sets up the import views, starts the background import and opens the contact list
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A window feature must be requested before any content is added, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_import);
		// An analytics failure is caught and only printed, so it cannot stop the import from
		// starting.
		try {
            AnalyticsUtils.track(getApplicationContext(), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The status text views are looked up in this inflated dialog layout, not in the
		// activity's own content view.
		animation_view = getLayoutInflater().inflate(R.layout.dialog_import_activity, null);

  		ImageView sync_icon = (ImageView)animation_view.findViewById(R.id.imageView_sync);

  		tv_progess_status = (TextView)animation_view.findViewById(R.id.tv_import_status);
  		tv_progess_status_details = (TextView)animation_view.findViewById(R.id.tv_import_status_details);
  		tv_progress_int = (TextView)animation_view.findViewById(R.id.tv_import_progressint);

  		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_tick);

  		sync_icon.setAnimation(animation);

  		ReportingSettings.startReporting(this);
  		
  		// initialising the mMemoryCache
  		mMemoryCache = BigBangFactory.getInstance(getApplicationContext()).getLru();

  		// Passes this activity as the ContactFetchingService callback; the work runs on a
  		// background thread, so the next lines run at once without waiting for the import.
  		AsyncContentFetcher acf = new AsyncContentFetcher(this);
  		acf.execute();
  	
  		accountManager = AccountManager.get(getApplicationContext());  		
  		// Opens the list while the import is still running; the task later calls finish() on this
  		// activity from onPostExecute.
  		startContactListActivity();
  
	}

	/**
	 * Builds the intent from the application context and clears any activities above an existing
	 * CoreContactListActivity instance in the stack.
	 */
	public void startContactListActivity()
	{
		Intent intent = new Intent(getApplicationContext(),
				CoreContactListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs the import in doInBackground and uses the main-thread callbacks to count contacts
	 * before the import, trigger a sync at page boundaries, and trigger the initial sync at the
	 * end.
	 */
	private class AsyncContentFetcher extends AsyncTask<String, Integer, String>
	{
		/**
		 * Holds the callback given to the constructor.
		 */
		ContactFetchingService listener = null;

		//initializing the interface
		public AsyncContentFetcher(ContactFetchingService fetchingListener)
		{
			super();
			listener = fetchingListener;
		}

		/*
		 * Action to perform when progress is to be updated
		 * this happens when each contact's creation into the resources, we update the progress
		 * we call onProgressUpdate
		 */
		@Override
		protected void onProgressUpdate(Integer... progUpdate)
		{
			
			/* Trigger a push sync each time a page-sized chunk of contacts is imported */
			if (progUpdate[1] % SyncSettings.Pagination.CHANGE_SET_ITEMS_PER_PAGE == 0) {
				// The values arrive in the order given to publishProgress(sofar, cnt, total), so
				// index 1 is cnt. For example, with a page size of 50, the contacts whose running
				// count is 50, 100 and so on each trigger a push. cnt also counts skipped
				// contacts, but skipped contacts publish nothing, so a multiple that lands on a
				// skipped contact triggers no sync.
				Bundle syncExtras = new Bundle(); 
				syncExtras.putString("syncOperation","resourceSync");
	    		syncExtras.putString("syncDirection","syncDirectionPush");
				SyncUtils.TriggerRefresh(getApplicationContext(), syncExtras, false);
			}

		}


		/*
		 * Called on the main thread before the import starts, logs the total number of contacts
		 */
		@Override
		protected void onPreExecute() 
		{
		    super.onPreExecute();
		    
		    
            // calculate total contacts
            Cursor contactsFetchCursor = LocalContactFactory.getContacts(getApplicationContext(), true);

            // This count is only logged here; doInBackground runs its own query and reads the
            // total again.
            if (CursorUtils.hasValue(contactsFetchCursor)) 
            {
            	int total = contactsFetchCursor.getCount();
            Log.d("Import started", "total contacts " + total);

            	
            }
            // Closed whether or not the cursor had rows.
            CursorUtils.close(contactsFetchCursor);
            
		}

		/*
		 * Called after the import of contacts is completed, triggers the initial sync
		 * and finishes the activity
		 * @param args
		 */
		@Override
		protected void onPostExecute(String args)
		{
			super.onPostExecute(null);
			
			
			Log.d("Import finished", "Done Loading local contacts");
			
			/*
			 * trigger initial sync
			 */
			Bundle b= new Bundle();
			
			// Only this final refresh carries the initialSync flag; the per-page refreshes in
			// onProgressUpdate push without it and pass an extra false argument.
			b.putBoolean("initialSync", true);
			
			/**
			 * 
			 * push local items to the cloud
			 */
			
			b.putString("syncOperation","resourceSync");
    		b.putString("syncDirection","syncDirectionPush");
			
			SyncUtils.TriggerRefresh(getApplicationContext() , b);
			
			// Runs on the main thread after doInBackground returns, so the activity finishes only
			// once every contact has been processed.
			finish();

		}

		@Override
		protected String doInBackground(String... args)
		{
			
			// Opens the handle here on the background thread, before any insertName call needs it.
			if(db == null) {
		          //retrieve handle to open Yello sqlite database
		          db=BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
		      }
			// Counts every row read from the contact cursor, including rows that are skipped, so
			// the progress percentage reaches 100 on the last row.
			int cnt=0;
			Cursor cNames = LocalContactFactory.getContacts(getApplicationContext(), true);

			if(CursorUtils.hasValue(cNames))
			{
				
				int total = cNames.getCount();
				cNames.moveToFirst();
				Log.d("Import Status", "total contacts " + total);
				while (!cNames.isAfterLast())
				{
					cnt++;
					boolean setOnce =false;
					// uid stays -1 until some name row is inserted for this contact; setOnce
					// allows at most one name taken from an email row's data4 column.
					long uid=-1;
					
					String contact_id=cNames.getString(cNames.getColumnIndex("_id"));
					
					String name = cNames.getString(cNames.getColumnIndex("display_name"));
					String lookupKey = null;
					// get lookupkey
					if ( cNames.getColumnIndex( "lookup" ) > -1 ) {
                         // getColumnIndex returns -1 when the column is absent, so the check above
                         // leaves lookupKey null instead of throwing.
                         lookupKey =  cNames.getString( 
                               cNames.getColumnIndex( "lookup" ) );
					}
					// check if lookupkey is not null, if it is null skip the loop
					
					if (TextUtils.isEmpty(lookupKey)) {
					// A contact with an empty lookup key cannot be matched on a later run, so it
					// is skipped. The cursor is advanced before continue, otherwise the loop would
					// never end.
					int sofar=cnt*100/total;
					
					cNames.moveToNext();
					continue;
					}
					
					// The contact cursor's _id value is stored as raw_contact_id; a non-numeric
					// string would throw NumberFormatException here.
					long raw_contact_id = Long.valueOf(contact_id);
					Log.d(ContactImportActivity.class.getSimpleName(), name + " " + contact_id );
					
					// Formatted again for each contact, but always from the same startDate, so the
					// text does not change within a run.
					dateStr = dateFormat.format(startDate);
					
					
					
					/**
					 * 
					 * Check if the contact is already imported, this is done by checking its local lookup key
					 * if such contact is found, skip it, else import the contact
					 */
					
					StringBuilder existingContactCheckSelectionBuilder =
							new StringBuilder();
	    		       // The lookup key is bound as a selection argument instead of being joined
	    		       // into the SQL text.
	    		       existingContactCheckSelectionBuilder.append("local_lookup_key").append("=").append("?");
	    		
	    		       String[] existingContactSelectionArgs =
	    					{lookupKey};
	    		
	    				String existingContactCheckSelection =
	    						existingContactCheckSelectionBuilder.toString();
						Cursor contactExistCursor = 
								getApplicationContext().getContentResolver().query(Contact.CONTENT_URI,  new String []{"uid"},
								existingContactCheckSelection, existingContactSelectionArgs,"fn COLLATE NOCASE ASC ");
						// Any row with the same local_lookup_key means the contact was imported
						// before, so the whole contact is skipped; the sort order does not affect
						// this check.
						if (CursorUtils.hasValue(contactExistCursor)) {
							int sofar=cnt*100/total;
							
							CursorUtils.close(contactExistCursor);
							cNames.moveToNext();
							continue;
						} 
						CursorUtils.close(contactExistCursor);
						// Account name, type and source id for this contact id; they are passed to
						// every insertName call for the contact, whichever field supplies the
						// name.
						ContactAccountInformation accinfo = new ContactAccountInformation(getApplicationContext(), contact_id);
						
						
						  // The first source of a name: the display name, used only when it is
						  // non-empty.
						  if (name != null && !name.isEmpty()) 
						  { 
							  uid=insertName(name,raw_contact_id, lookupKey, dateStr, accinfo.getAccountName(), accinfo.getAccountType(), accinfo.getSource_id()); 
						  }
				
				/**
				 * 
				 * Here we are getting the emails of the contacts and making resource out of it if no name resource was created,
				 *  we assign the email to be there as the name resource. 
				 */
				Cursor emails=LocalContactFactory.getContactEmail(getApplicationContext(),contact_id);
				// Email rows may also supply the name. Each row's data4 value is tried first, and
				// if that is empty the email address itself is used.
				if(CursorUtils.hasValue(emails))
				{
					
					while(!emails.isAfterLast())
				{
					
					String emailAddress=emails.getString(emails.getColumnIndex("data1"));
					int emailtype=emails.getInt(emails.getColumnIndex("data2"));
					long versionNum=emails.getLong(emails.getColumnIndex("data_version"));
					String displayName = 
							emails.getString(emails.getColumnIndex("data4"));
					long raw_reference_id = 
							emails.getLong(emails.getColumnIndex("_id"));
					// Used only when the display name gave no uid. Because of setOnce, a second
					// email row cannot create another name row from its data4 value.
					if(uid == -1 && displayName != null && !setOnce && !displayName.isEmpty())
					{
						
						uid=insertName(displayName, raw_contact_id, lookupKey,
								dateStr, accinfo.getAccountName(), 
								accinfo.getAccountType(), accinfo.getSource_id());
						setOnce=true;
						
					}
					
					if(emailAddress!=null)
					{
						ContentValues emailcv=new ContentValues();
						emailcv.put(Email.DATA, emailAddress);
						/*Check if its home or work email*/
						if(emailtype>0)
						{
							// Only type codes 1, 2 and 3 are mapped to labels; any other positive
							// code, or zero, leaves the TYPE column unset.
							if(emailtype==1)
								emailcv.put(Email.TYPE,"Home");
							else if(emailtype==2)
								emailcv.put(Email.TYPE, "Work");
							else if(emailtype==3)
								emailcv.put(Email.TYPE, "Other");
						}
						// Attaches the email to the existing uid, or makes the address the
						// contact's name, so later emails and phones then attach to that uid.
						if(uid>-1)
						{
							
							emailcv.put(Email.RESOURCE_ID, uid);
						}
						else
						{
							uid =insertName(emailAddress, raw_contact_id, 
									lookupKey, dateStr, accinfo.getAccountName(), 
										accinfo.getAccountType(), accinfo.getSource_id());
							emailcv.put(Email.RESOURCE_ID,uid);
						}
						
						/**
						 * 
						 * added columns for syncing and versioning 
						 */
						
						
		                	emailcv.put("raw_reference_id", raw_reference_id);
		                	// The local data row id and its version are stored with each email,
		                	// phone, organization and address row that is written.
		                	emailcv.put("raw_reference_version", versionNum);
		                
		               
						Email.insert(getApplicationContext(), Email.CONTENT_URI, emailcv);
					}
					emails.moveToNext();
					
				}
				
				
				
				}
				CursorUtils.close(emails);
				Cursor phones=LocalContactFactory.getContactPhone(getApplicationContext(),contact_id);
				/**
				 * 
				 * Here we get the phone number of the contact and creates resource out of it, If no name
				 * resource was created, we assign the phone number to be the name resource.
				 */
				
				if(CursorUtils.hasValue(phones))
				{
					
					
					
					while(!phones.isAfterLast())
					{
						
						String phoneNumber = phones.getString(phones.getColumnIndex("data1"));
						int phntype=phones.getInt(phones.getColumnIndex("data2"));
						long versionNum=phones.getLong(phones.getColumnIndex("data_version"));
					
						ContentValues phonecv=new ContentValues();
						
						
		                long raw_reference_id = phones.getLong(phones.getColumnIndex("_id"));
		                
						// A phone number becomes the name only when neither the display name nor
						// any email produced a uid; the number goes through modifyNumber before it
						// is used as the name.
						if(uid == -1 && phoneNumber != null && !phoneNumber.isEmpty())
						{
							String num=ContactResourceUtils.modifyNumber(phoneNumber);
							uid=insertName(num,  raw_contact_id, lookupKey, dateStr, accinfo.getAccountName(), accinfo.getAccountType(), accinfo.getSource_id());
						}
						if(phoneNumber!=null && !phoneNumber.isEmpty())
						{

							// A number with '+' in it carries its own country prefix, so the
							// region and dialing code are taken from the number itself.
							if(phoneNumber.indexOf('+') > -1)
							{
								String region_code = ContactResourceUtils.getCountryCode(phoneNumber);
								int country_dial_code = ContactResourceUtils.getCountryDialingCode(phoneNumber);

								if(!TextUtils.isEmpty(region_code))
									phonecv.put(Telephone.REGION_CODE, region_code);

								if(country_dial_code > -1)
									phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
							}
							else
							{
								// A number without '+' takes its country from the SIM, and only
								// when a SIM is present; otherwise both country columns stay
								// unset.
								if (ContactResourceUtils.isSimCardAvailable(getApplicationContext())) {
									//retrieve the country information if not available in the number field from the SIM information
									String region_code = ContactResourceUtils.getCountryCodeFromSim(getApplicationContext());
									// A SIM country shorter than two characters is ignored; a
									// valid one is upper-cased before the dialing code is looked
									// up from it.
									if(!TextUtils.isEmpty(region_code) && region_code.length() > 1) 
									{
										region_code = region_code.toUpperCase();
										phonecv.put(Telephone.REGION_CODE, region_code);
										int country_dial_code = ContactResourceUtils.getCountryDialingCodeFromCountryCode(region_code);
										if(country_dial_code > -1)
											phonecv.put(Telephone.COUNTRY_CODE, country_dial_code);
									}
								}
							}

							// The raw number is kept in VALUE and the modifyNumber result is
							// stored alongside it in MODIFIED_VALUE.
							String newModifiedNumber = ContactResourceUtils.modifyNumber(phoneNumber);

							phonecv.put(Telephone.VALUE, phoneNumber);
							phonecv.put(Telephone.MODIFIED_VALUE, newModifiedNumber);

							// Codes 1, 2 and 3 map to Home, Mobile and Work; any other positive
							// code writes an empty string as the type, and zero writes no type.
							String type = "";
							if(phntype > 0)
							{
								if(phntype==1)
									type = "Home";
								else if(phntype==2)
									type = "Mobile";
								else if(phntype==3)
									type = "Work";

								phonecv.put(Telephone.TYPE, type);
							}
							
							
							// uid can still be -1 here only if the number was empty, but that case
							// never reaches this branch, so a phone is always linked to a real
							// resource.
							phonecv.put(Telephone.RESOURCE_ID, uid);
							 phonecv.put("raw_reference_id", raw_reference_id);
				                phonecv.put("raw_reference_version", versionNum);
							Telephone.insert(getApplicationContext(), Telephone.CONTENT_URI, phonecv);
							
							ContentValues initialValues = new ContentValues();
				            initialValues.put("resourceid",uid);
				            initialValues.put("value",phoneNumber);
				            // Writes a matching full-text row directly through the raw database
				            // handle, not through the content provider, so the number can be
				            // searched.
				            db.insert("FTSTelephone", null, initialValues);
				            
							
						}
						phones.moveToNext();

					}

				}

				CursorUtils.close(phones);
				/*
				 * Here we get the organization of the contacts, they are only imported
				 * if a resource has already been created for the contact
				 * 
				 */
				
				
				
				Cursor org=LocalContactFactory.getContactOrganization(getApplicationContext(),contact_id);
				if(CursorUtils.hasValue(org))
				{
					
					// The uid check in the loop condition skips every organization row when no
					// name was created for this contact.
					while(!org.isAfterLast() && uid !=-1 )
					{
						
						ContentValues orgcv=new ContentValues();
						String company=org.getString(org.getColumnIndex("data1"));
						String title=org.getString(org.getColumnIndex("data4"));
						int orgtype=org.getInt(org.getColumnIndex("data2"));
						String department=org.getString(org.getColumnIndex("data5"));
						String description=org.getString(org.getColumnIndex("data6"));
						String location=org.getString(org.getColumnIndex("data9"));
						long version=org.getLong(org.getColumnIndex("data_version"));
						long raw_reference_id = org.getLong(org.getColumnIndex("_id"));
						
						
						
						// A row without a company name writes nothing, even if it has a title or
						// department.
						if(company!=null)
						{
							orgcv.put(Organization.RESOURCE_ID,uid);
							orgcv.put(Organization.NAME,company);
							
								if(title!=null)
									orgcv.put(Organization.TITLE, title);
								if(orgtype > 0)
								{
									String type = "";
									// Only codes 1 and 2 are mapped; other positive codes store an
									// empty type string.
									if(orgtype==1)
										type = "Work";
									else if(orgtype==2)
										type = "Other";

									orgcv.put(Organization.TYPE, type);
								}
								if(department!=null)
									orgcv.put(Organization.UNIT, department);
								if(description!=null)
									orgcv.put(Organization.DESCRIPTION, description);
								if(location!=null)
									orgcv.put(Organization.LOCATION, location);
								orgcv.put("raw_reference_id", raw_reference_id);
				                orgcv.put("raw_reference_version", version);
						
							Organization.insert(getApplicationContext(), Organization.CONTENT_URI, orgcv);
						}
						org.moveToNext();

					}

				}
				CursorUtils.close(org);
				Cursor address=LocalContactFactory.getContactAddress(getApplicationContext(), contact_id);
				if(CursorUtils.hasValue(address))
				{

					// As with organizations, addresses are stored only when a resource exists;
					// each present part is copied to its own column and null parts are left out.
					while(!address.isAfterLast() && uid !=-1)
					{

						ContentValues addresscv=new ContentValues();

						String fulladd=address.getString(address.getColumnIndex("data1"));
						int addresstype=address.getInt(address.getColumnIndex("data2"));
						String street=address.getString(address.getColumnIndex("data4"));
						String pobox=address.getString(address.getColumnIndex("data5"));
						String locality=address.getString(address.getColumnIndex("data6"));
						String city=address.getString(address.getColumnIndex("data7"));
						String region=address.getString(address.getColumnIndex("data8"));
						String postcode=address.getString(address.getColumnIndex("data9"));
						String country=address.getString(address.getColumnIndex("data10"));
						long version=address.getLong(address.getColumnIndex("data_version"));
						
						long raw_reference_id = address.getLong(address.getColumnIndex("_id"));

						/*
						 * Put in the whole address.
						 */


						if(fulladd!=null)
							addresscv.put(Address.EXTENDED_ADDRESS,fulladd);
						
						// Code 1 maps to Home and 2 to Work; other positive codes store an empty
						// string.
						if(addresstype>0)
						{
							String type="";
							
							if(addresstype==1)
								type="Home";
							else if(addresstype==2)
								type="Work";
							addresscv.put(Address.TYPE, type);
							
						}
						if(street!=null)
							addresscv.put(Address.STREET_ADDRESS, street);
						if(pobox!=null)
							addresscv.put(Address.POST_OFFICE_BOX, pobox);
						if(locality!=null)
							addresscv.put(Address.LOCALITY, locality);
						if(city!=null)
							addresscv.put(Address.CITY_NAME, city);
						if(region!=null)
							addresscv.put(Address.REGION, region);
						if(postcode!=null)
							addresscv.put(Address.POSTAL_CODE, postcode);
						if(country!=null)
							addresscv.put(Address.COUNTRY_NAME, country);
						addresscv.put(Address.RESOURCE_ID, uid);
						addresscv.put("raw_reference_id", raw_reference_id);
		                addresscv.put("raw_reference_version", version);
						

						Address.insert(getApplicationContext(), Address.CONTENT_URI, addresscv);
						address.moveToNext();
					}



				}
				
				CursorUtils.close(address);
				// uid > 0 rather than > -1, so a provider id of 0 would also skip the photo and
				// the mapping rows.
				if(uid>0)
				{
					// get the photo id from the contact and get the photo
					// create thumbnail and save it
					Bitmap displaybitmap = LocalContactFactory.getContactPhoto(getApplicationContext(), contact_id);
					if(displaybitmap != null)
					{
						String filename=ImageResourceUtils.generateTimeStampImageName(uid);
						Bitmap thumb ;
						/*
						 * Scale down only if both width and height are at least 100, else use it as it is for the thumb
						 */
						if(displaybitmap.getHeight() >= 100 && displaybitmap.getWidth() >= 100) {
							// For example, a 300x200 photo becomes a 60x60 thumbnail, which
							// ignores the aspect ratio and uses no filtering. An 80x400 photo
							// fails the width test and is used unscaled as its own thumbnail.
							thumb = Bitmap.createScaledBitmap(displaybitmap, 60, 60, false);
						} else {
							thumb = displaybitmap;
						}
						ContentValues photocv=new ContentValues();
						photocv.put(Photo.RESOURCE_ID,uid);
						photocv.put(Photo.TYPE,"image/jpeg");
						// The local contact id is stored as the photo file id, and the generated
						// timestamp name is stored as the identifier.
						photocv.put(Photo.PHOTO_FILE_ID,Long.parseLong(contact_id));
						photocv.put(Photo.PHOTO_IDENTIFIER,filename);
						photocv.put(Photo.LAST_UPDATED, dateStr);
						String displayfile=filename+"_display";
						// Thumbnail and full image are saved under the same base name, with the
						// full image getting the _display suffix. External storage is used when it
						// is writable, and internal storage otherwise.
						if(LocalContactFactory.isExternalStorageWritable())
						{
							String path= LocalContactFactory.saveImageExternalMemory(getApplicationContext(), thumb, filename);
							String path2= LocalContactFactory.saveImageExternalMemory(getApplicationContext(), displaybitmap, displayfile);
							
							photocv.put(Photo.LINK_THUMB, path);
							photocv.put(Photo.LINK_DISPLAY, path2);
						}
						else
						{
							String path=LocalContactFactory.saveImageInternalMemory(getApplicationContext(), thumb, filename);
							String path2=LocalContactFactory.saveImageInternalMemory(getApplicationContext(), displaybitmap, displayfile);
							photocv.put(Photo.LINK_THUMB, path);
							photocv.put(Photo.LINK_DISPLAY, path2);
						}
						
						//put the bitmap into the cache
						addBitmapToMemoryCache(filename, thumb);
						// The thumbnail has already been placed in the memory cache under the same
						// file name stored in PHOTO_IDENTIFIER, so later lookups by that
						// identifier can hit the cache.
						Photo.insert(getApplicationContext(), Photo.CONTENT_URI, photocv);
					}
					
				}
					
					// insert row into resource mapping for local raw contacts
					if (uid > 0) {
			                // Every raw contact behind the lookup key gets one mapping row holding
			                // its current version, so later runs can compare versions for each raw
			                // contact.
			                for( Long rawContactId: ContactResourceUtils.getRawContactIdsFromLookup(
			                            getApplicationContext(), lookupKey)) {
			                    long rawContactVersion = ContactResourceUtils.getRawContactVersion(getApplicationContext(), rawContactId);
			                    long existingRowId = ContactLocalResourceMappingUtils.getExistingRowId(getApplicationContext(), Long.valueOf(contact_id), lookupKey, rawContactId);
			                    // A row id of 0 means no mapping exists yet for this contact id,
			                    // lookup key and raw contact, so a row is inserted; otherwise the
			                    // existing row is rewritten with the current version.
			                    if (existingRowId == 0) {
			                        ContactLocalResourceMappingUtils.insertMapping(getApplicationContext(), Long.valueOf(contact_id), lookupKey, rawContactId, rawContactVersion);
			                    } else {
			                        ContentValues localResourceMappingContentValues = new ContentValues();
			                        localResourceMappingContentValues.put("local_contact_id", Long.valueOf(contact_id));
			                        localResourceMappingContentValues.put("local_lookup_key", lookupKey);
			                        localResourceMappingContentValues.put("local_raw_contact_id", rawContactId);
			                        localResourceMappingContentValues.put("local_raw_contact_version", rawContactVersion);
	
			                        ContactLocalResourceMappingUtils.updateMapping(getApplicationContext(), existingRowId, localResourceMappingContentValues);
			                    }
			                }
					}
	
				// Integer percentage: for example, contact 3 of 8 gives 300/8 = 37, and the last
				// contact always gives 100.
				int sofar=cnt*100/total;
				
				
				Log.d("Import", "Progress " + sofar); 
				
				// Runs only for contacts that were not skipped; the values are delivered to
				// onProgressUpdate on the main thread.
				publishProgress(sofar, cnt, (int)total);
			
				cNames.moveToNext();
			}
		

			}
			// Closed after the last row, or right away if the cursor had no rows.
			CursorUtils.close(cNames);
			
			
			
			
			return "";
		}

	}

	
	 /**
	  * Runs thirteen CREATE INDEX statements in array order through db, which must already be
	  * open. Because none of them uses IF NOT EXISTS, an index that already exists makes execSQL
	  * throw, and the statements after it do not run.
	  */
	 private void createIndexes() 
	 {
    	    	
    	 String query1= "CREATE INDEX contact_address_resourceid ON "+Address.TABLE_NAME+" (resourceid ASC)";
    	 String query2= "CREATE INDEX contact_contact_fn ON contact_contact (fn)";
    	 String query3= "CREATE INDEX contact_email_data ON "+Email.TABLE_NAME+" (data)";
    	 String query4= "CREATE INDEX contact_email_resourceid ON "+Email.TABLE_NAME+" (resourceid ASC)";
    	 String query5= "CREATE INDEX contact_org_name ON "+Organization.TABLE_NAME+" (name)";
    	 String query6= "CREATE INDEX contact_org_resourceid ON "+Organization.TABLE_NAME+" (resourceid ASC)";
    	 String query7= "CREATE INDEX contact_photo_resourceid ON "+Photo.TABLE_NAME+" (resourceid ASC)";
    	 String query8= "CREATE INDEX contact_tel_modified_value ON "+Telephone.TABLE_NAME+" (modified_value)";
    	 String query9= "CREATE INDEX contact_tel_resourceid ON "+Telephone.TABLE_NAME+" (resourceid ASC)";
    	 String query10= "CREATE INDEX custom_list_name ON "+CustomList.TABLE_NAME+" (name)";
    	 String query11= "CREATE INDEX tagging_resources_resourceid ON "+TagResource.TABLE_NAME+" (resourceid ASC)";
    	 String query12= "CREATE INDEX tagging_resources_tagging_id ON "+TagResource.TABLE_NAME+" (tagging_id ASC)";
    	 String query13= "CREATE INDEX tagging_tagging_name ON "+Tags.TABLE_NAME+" (name)";
    	    	
    	    	String[] indexArr = new String[]{query1, query2, query3, query4, query5, query6, query7, query8, query9, query10, query11, query12, query13};
    	    	
    	    	for(String stmt : indexArr) {
    	    		// Each statement runs on its own, with no enclosing transaction.
    	    		db.execSQL(stmt);
    	    	}
    	    }
	/**
	 * Method to insert the names into the contact resource
	 * @param fname
	 * @param rawid
	 * @param local_lookup_key
	 * @param lastUpdated
	 * @param accountName
	 * @param accountType
	 * @param socialSourceId
	 * @return the uid of the inserted contact
	 */
	
	private long insertName( String fname, long rawid, 
			String local_lookup_key, String lastUpdated, String accountName, 
			String accountType, String socialSourceId)
	{
		// Adds a visible contact by passing true as isVisible.
		return insertName( fname,  rawid, 
				 local_lookup_key,  lastUpdated,  accountName, 
				 accountType,  socialSourceId, true);
	}

	private long insertName( String fname, long rawid, 
			String local_lookup_key, String lastUpdated, String accountName, 
			String accountType, String socialSourceId, boolean isVisible)
	{
		// Writes the name, local ids, lookup key, account fields and visibility in one contact
		// row; the stored lookup key is what the duplicate check in doInBackground matches on
		// later runs.
		ContentValues contactCv = new ContentValues();
		contactCv.put("fn", fname);
		contactCv.put("raw_contact_id", rawid);
		contactCv.put("local_lookup_key", local_lookup_key);
		contactCv.put(Contact.LAST_UPDATED, lastUpdated);
		contactCv.put("account_name", accountName);
		contactCv.put("account_type", accountType);
		contactCv.put("social_source_id", socialSourceId);
		contactCv.put("is_visible", isVisible);
		
		Uri	 contactCvUri = Contact.insert(getApplicationContext(), Contact.CONTENT_URI, contactCv);
  		// The new row id is read from the last path segment of the URI that the provider returns.
  		long uid = ContentUris.parseId(contactCvUri);
  		 ContentValues initialValues = new ContentValues();
         initialValues.put("uid",uid);
         initialValues.put("fn",fname);
         
         // Adds the matching full-text search row under the same uid, through the database handle
         // opened in doInBackground.
         db.insert("FTSContact", null, initialValues);
		return uid;
	}


    /**
     * Puts a bitmap only when the key is missing, so the first bitmap stored under a file name is
     * kept.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
    {
        if (getBitmapFromMemCache(key) == null) 
        {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null when the key is not cached or has been evicted.
     */
    public Bitmap getBitmapFromMemCache(String key) 
    {
        return mMemoryCache.get(key);
    }
    

	/**
	 * Callback from the ContactFetchingService interface that this activity implements; it leads
	 * to the list screen.
	 */
	@Override
	public void onContactFetchingActionComplete() {
		progressToContactList();
	}
	
	/**
	 * Here we start the CoreContactListActivity, also clear the previous activities' stack
	 */
	
	private void progressToContactList()
	{
        // Unlike startContactListActivity, this builds the intent from the activity context, and
        // it also starts a service and finishes.
        Intent intent = new Intent(this, CoreContactListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        		
        //start Invisible Service
        Intent invisibleImportIntent = new Intent (this, InvisibleContactService.class);
        // Started after the list activity is launched and before this activity finishes.
        startService(invisibleImportIntent);
        
        finish();
	}
   
   /**
    * This method is to capture the display width
    * @return
    */
    public int getDisplayWidth() {
    // Gives the default display's current width in pixels, which changes with the screen's
    // orientation.
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int width = displaymetrics.widthPixels;
    return width;
	}
}
