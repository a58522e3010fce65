/*
 * Shows one contact's details screen. The contact is found from intent extras, either by a
 * device-contacts lookup key or by an app resource id, and the header is then filled from the
 * device contacts provider or from the app's own tables. onCreate builds the views in design().
 * setKeyFromIntent() then fills in whichever identifier is missing by querying the app Contact
 * table, and the lookup key decides which loader runs; with neither identifier the activity
 * finishes. Background tasks later fill in organization text or the photo, a two-page pager hosts
 * the profile and activity fragments, and header buttons open edit, share or an invite send
 * intent.
 */
package com.pelroza.fragments.contact.tabs;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.contact.EditContact;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.interfaces.ContactsQuery;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.tabs.activities.AboutContactFragment;
import com.pelroza.fragments.contact.tabs.activities.contactActivityFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.BlurActivity;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;

public class ContactDetailsFragmentActivity extends FragmentActivity implements View.OnClickListener {

	public static final int EDIT_INTENT_REQUEST_CODE = 500;
	private ViewPager mPager;
	private FragmentStatePagerAdapter mPagerAdapter;
	RelativeLayout rel_org;
	ImageView fab_edit_profile;

	RoundedImageView imgViewRound;
	public Typeface font;

	ProgressDialog progressDialog;
	private ActionBarDrawerToggle mDrawerToggle;
	// Other UI elements
	ScrollView sv;
	ColorDrawable cd;

	Button btn_user,btn_invite;
	ImageView btn_edit;
	ImageView btn_home;
	public BlurActivity blurProcess = new BlurActivity();

	/**
	 * Static, so these hold the typefaces from the most recent design() call across every instance
	 * of this activity.
	 */
	public static Typeface font_roboto_header,font_roboto_regular;
	private TextView actionBarText;
	private CharSequence mTitle;
	/**
	 * Static views from the most recently created instance; design() assigns them, and the loaders
	 * and LoadOrganization write text into them.
	 */
	public static TextView fullname_tv,name_org_tv;

	private ActionBar mActionBar;

	/**
	 * -1 means unset; onCreate treats only values above 0 as a usable app id.
	 */
	public long resourceid = -1l;
	/**
	 * Can become null after setKeyFromIntent when the extra is absent, because Bundle.getString
	 * returns null for a missing key, so every use checks for null first.
	 */
	public String lookUpKey = "";

	public long getResourceid() {
		return resourceid;
	}

	public void setResourceid(long resourceid) {
		this.resourceid = resourceid;
	}

	public String getLookUpKey() {
		return lookUpKey;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	/**
	 * Assigned only in showFromApp, from the shared factory's LRU; DisplayImageTask and the cache
	 * helpers read it.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_details_activity);

		// Runs before the loaders because they write into the views that design() looks up.
		design();
		
		setKeyFromIntent();
		// The lookup-key path wins whenever the key has more than one character, even though
		// setKeyFromIntent has usually also resolved resourceid from it.
		if(lookUpKey!=null && lookUpKey.length()>1)
		{
			Log.d(getClass().getSimpleName(), "from native"+resourceid);
			showFromNative();
		}
		else if(resourceid>0)
		{
			Log.d(getClass().getSimpleName(), "from app"+lookUpKey);
			showFromApp();
		}
		else
		{
			finish();
		}


	
	}

	public void design()
	{
		imgViewRound = (RoundedImageView) findViewById(R.id.round_image);

		cd = new ColorDrawable(Color.parseColor("#2196F3"));

		font_roboto_header = Typeface.createFromAsset(getAssets(),"Roboto-Light-head.ttf");
		font_roboto_regular = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
		btn_user = (Button) findViewById(R.id.button_user);
		btn_invite = (Button) findViewById(R.id.button_invite_profile);
		btn_invite.setOnClickListener(this);
		btn_invite.setTypeface(font_roboto_header);
		btn_edit = (ImageView) findViewById(R.id.iv_edit);
		btn_home= (ImageView) findViewById(R.id.iv_home);
		btn_home.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		fullname_tv = (TextView) findViewById(R.id.textViewN);
		fullname_tv.setTypeface(font_roboto_header);
		name_org_tv = (TextView) findViewById(R.id.textViewOrg);
		name_org_tv.setTypeface(font_roboto_header);
		rel_org = (RelativeLayout) findViewById(R.id.o_rel1);
		fab_edit_profile = (ImageView) findViewById(R.id.fab_edit_profile);
		fab_edit_profile.setOnClickListener(this);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(mPager);
		// Asks the parent not to intercept touches, so horizontal swipes reach the pager;
		// returning false still lets the pager handle the event itself.
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				v.getParent().requestDisallowInterceptTouchEvent(
						true);
				return false;
			}
		});

		// Repeats the no-intercept request on every scroll step, so a parent cannot take over the
		// gesture partway through a page swipe.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				mPager.getParent().requestDisallowInterceptTouchEvent(true);
			}
		});

	}

	/**
	 * Builds a text/plain ACTION_SEND invite and pre-fills recipients with every phone and email
	 * stored in the app tables for the current resource id.
	 */
	public void inviteUser() {
		StringBuilder invite_text = new StringBuilder();

		invite_text
				.append("Get Yello for Android: The best way to Tag, Share and Manage your contacts.")
				.append("\n\n");
		invite_text.append("https://play.google.com/store/apps/details?id=com.pelroza.yello");

		long resourceid = getResourceid();

		ArrayList<String> emails = new ArrayList<>();
		ArrayList<String> phones = new ArrayList<>();

		// Setup Selection for Uri
		String emailSelID = Email.RESOURCE_ID + "=?";
		String phoneSelID = Telephone.RESOURCE_ID+ "=?";


		// One argument array serves both the phone query and the email query, since both select on
		// the same resource id column.
		String[] selectionArgs = { String.valueOf(resourceid) };

		// Phones of contacts
		Cursor phoneCursor = Telephone.query(getApplicationContext(),
				Telephone.CONTENT_URI, null, phoneSelID, selectionArgs, null);

		Telephone phoneData = null;
		// Reads rows from the cursor's current position until isAfterLast; no moveToFirst is
		// called here.
		if (CursorUtils.hasValue(phoneCursor)) {
			while (!phoneCursor.isAfterLast()) {
				phoneData = Telephone.fromCursor(phoneCursor);

				phones.add(phoneData.getValue());
				phoneCursor.moveToNext();
			}
		}
		CursorUtils.close(phoneCursor);
		// Email of contacts
		Cursor emailCursor = Email.query(getApplicationContext(),
				Email.CONTENT_URI, null, emailSelID, selectionArgs, null);

		Email emailData = null;
		if (CursorUtils.hasValue(emailCursor)) {
			while (!emailCursor.isAfterLast()) {
				emailData = Email.fromCursor(emailCursor);

				emails.add(emailData.getData());
				emailCursor.moveToNext();
			}
		}
		CursorUtils.close(emailCursor);
		// EXTRA_EMAIL always gets an array: all addresses found, or a single empty string when
		// there are none.
		String[] emailsArray = new String[1];
		if(emails.size()>0)
		{
			emailsArray= (emails.toArray(new String[emails.size()]));
		}
		else
		{
			emailsArray[0]="";
		}
		
		// Samsung messaging expects comma separated recipients, others semicolon
		StringBuilder sms_receipient = new StringBuilder();
		// Joins the numbers; for phones a, b, c the result is "a, b, c" when the manufacturer
		// string matches case-insensitively, and "a; b; c" otherwise.
		if(phones.size()>0)
		{
			if(Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
			{
				sms_receipient.append(phones.get(0));
				for(int i=1;i<phones.size();i++)
				{
					String st= phones.get(i);
					sms_receipient.append(", ").append(st);
				}
			}
			else
			{
				sms_receipient.append(phones.get(0));
				for(int i=1;i<phones.size();i++)
				{
					String st= phones.get(i);
					sms_receipient.append("; ").append(st);
				}
			}
		}
		


		Intent shareLauncher = new Intent(Intent.ACTION_SEND);
		// The "address" extra is put only when at least one phone was found.
		if(phones.size()>0)
		{
		 shareLauncher.putExtra("address", sms_receipient.toString());

		}
			
		shareLauncher.setType("text/plain");

		shareLauncher.putExtra(android.content.Intent.EXTRA_EMAIL,
				emailsArray);
		shareLauncher.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Invitation  from Yello");
		shareLauncher.putExtra(android.content.Intent.EXTRA_TEXT,
				invite_text.toString());
		
		// If no installed app handles the send intent, a toast is shown instead of letting the
		// exception escape.
		try {
			startActivity(shareLauncher);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					"Sorry no chooser installed to invite" , Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Passes a one-element list holding this contact's resource id to the selection screen, so the
	 * contact-count extra is always 1 here.
	 */
	public void shareFromProfilePage() {
		ArrayList<Long> longtapidList = new ArrayList<Long>();
		longtapidList.add(getResourceid());
		Intent share_intent = new Intent(getApplicationContext(),AnySelectionActivity.class);
		share_intent.putExtra("share_resource_type", "contact_contact");
		share_intent.putExtra("share_longtapids", longtapidList);
		share_intent.putExtra("share_number_of_contacts", longtapidList.size());
		share_intent.putExtra("ENTITY", "Contact");
		share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
		startActivity(share_intent);
	
	}

	/**
	 * Puts the bitmap only when the key is absent, so an existing cached bitmap is never replaced;
	 * mMemoryCache must already be assigned.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Returns true only when an active network exists and reports connected; no active network
	 * gives a null info and false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Decodes the file at the path with default options; BitmapFactory returns null when the file
	 * cannot be decoded.
	 */
	private Bitmap getImageExternal(String pathname) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);

		return bitmap;
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {

		 		// Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.details_menu, menu);
	        return super.onCreateOptionsMenu(menu);
	    }
	 
	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
		 		// Clearing first matters because onCreateOptionsMenu already inflated the same
		 		// menu; inflating again without it would append duplicate items on every prepare.
		 		menu.clear();
        	    getMenuInflater().inflate(R.menu.details_menu, menu);
	            return super.onPrepareOptionsMenu(menu);
	    }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retVal=false;

	        switch (item.getItemId()) {
	            // The action bar's home/up item closes this screen.
	            case android.R.id.home:
	                finish();
	                retVal = true;
	                break;
	                default:
		            retVal =super.onOptionsItemSelected(item);
		            break;
	        }
	        return retVal;
	    }

	 /**
	  * Opens the editor with the original intent's "uid" extra (0 if absent), not the resolved
	  * resourceid. The lookup key is added only when non-empty, and this activity then finishes so
	  * it is not left beneath the editor.
	  */
	 private void redirectToEditPage() {
			
		 
			Intent intent = new Intent(getApplicationContext(), EditContact.class);
			
			intent.putExtra("uid", getIntent().getLongExtra("uid", 0));
				if(lookUpKey!=null && lookUpKey.length()>0)
				{
					intent.putExtra("local_lookup_key", lookUpKey);
				}
			
			intent = IntentUtils.getNavigationIntentWithFlags(intent);
			// Opening Edit Contact Activity
			startActivity(intent);
			finish();

		}	


		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The fab_edit_profile view starts sharing, not editing; editing comes from iv_edit.
			switch (id) {

			
			case R.id.iv_home:
				finish();
				break;
			case R.id.iv_edit:
				redirectToEditPage();

				break;
			case R.id.button_invite_profile:
				inviteUser();
				break;
			case R.id.fab_edit_profile:
				shareFromProfilePage();
				break;

			default:
				break;
			}

		}
		

		/**
		 * Each extra is read in its own try, so a missing bundle leaves the defaults in place. A
		 * non-empty key then overwrites resourceid with the app row's id, or 0 if there is no row.
		 * Otherwise an id above 0 fills the key, so uid 42 with no key yields that row's local
		 * key, or "" if no row exists.
		 */
		public void setKeyFromIntent() {

			Bundle extras = getIntent().getExtras();
			
			try {
				setResourceid(extras.getLong("uid"));
			} catch (Exception e) {
			}
			try {
				setLookUpKey(extras.getString("local_lookup_key"));
			} catch (Exception e2) {
			}

			if (lookUpKey != null && lookUpKey.length() > 0) {
				setResourceid(getResIdFromLookUpKey(getApplicationContext(),
						lookUpKey));
			} else if (resourceid > 0) {
				setLookUpKey(getLookUpKeyFromResId(getApplicationContext(),
						resourceid));
			}

		}
		
		/**
		 * Uses only the first matching app Contact row; returns 0 when none matches. The cursor is
		 * closed on both branches before returning.
		 */
		public long getResIdFromLookUpKey(Context context, String lookUpKey) {
			long resoruceid = 0;

			Cursor contactCursor = context.getContentResolver().query(
					Contact.CONTENT_URI,
					null,
					"local_lookup_key =?",
					new String[] { lookUpKey }, null);
			if (CursorUtils.hasValue(contactCursor)) {

				Contact contact = Contact.fromCursor(contactCursor);
				CursorUtils.close(contactCursor);
				resoruceid = contact.getId();
			} else {
				CursorUtils.close(contactCursor);
			}

			return resoruceid;

		}

		/**
		 * Returns the first matching row's local lookup key, or "" when no row has this uid.
		 */
		public String getLookUpKeyFromResId(Context context, long resId) {
			String lookUpKey = "";

			Cursor contactCursor = context.getContentResolver().query(
					Contact.CONTENT_URI, null,
					"uid =?",
					new String[] { String.valueOf(resId) }, null);

			if (CursorUtils.hasValue(contactCursor)) {

				Contact contact = Contact.fromCursor(contactCursor);
				CursorUtils.close(contactCursor);
				lookUpKey = contact.getLocal_lookup_key();
			} else {
				CursorUtils.close(contactCursor);
			}

			return lookUpKey;

		}

		/**
		 * Fixed two pages: position 0 creates the profile fragment and any other position creates
		 * the activity fragment. The titles feed the TabLayout through setupWithViewPager.
		 */
		private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

			private int NUM_ITEMS = 2;

		    public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
				super(fragmentManager);
			}

			@Override
		    public int getCount() {
		        return NUM_ITEMS;
		    }

		    @Override
		    public Fragment getItem(int position) {
		    	if(position == 0)
		    		return new AboutContactFragment();
		    	else
					return new contactActivityFragment();
		    }

		    @Override
			public CharSequence getPageTitle(int position) {
		    	return position==0?"PROFILE":"ACTIVITY";
			}
		}

		/**
		 * Starts LoadOrganization in the background, then queries the device contacts by lookup
		 * key. Columns 2 and 3 of ContactsQuery.PROJECTION are read as display name and photo URI,
		 * and the photo is set only when the URI is non-empty. Button visibility comes from
		 * showAdditionalData.
		 */
		public void showFromNative()
		{
			
		LoadOrganization loadOrg = new LoadOrganization();
		loadOrg.execute();
		
			Cursor cursor = getApplicationContext().getContentResolver().query(ContactsQuery.CONTENT_URI,
					ContactsQuery.PROJECTION, "lookup= ? ",
					new String[]{lookUpKey}, null);
			if(CursorUtils.hasValue(cursor))
			{
				fullname_tv.setText(cursor.getString(2));
				String strPhotoUri = cursor.getString(3);
				if(strPhotoUri!=null&&strPhotoUri.length()>0)
		 		{
		 			imgViewRound.setImageURI(Uri.parse(strPhotoUri));
		 	      }
			}

			showAdditionalData();
			Log.d("Contact loading", "Details Showing from native");
			CursorUtils.close(cursor);
		
		}
		public void showAdditionalData() {
			// The user button is shown only when an app Contact row exists for this key with
			// user_source_id above 0; otherwise the invite button is shown.
			boolean is_user = false;
			Cursor contactCursor = Contact.query(getApplicationContext(),
					Contact.CONTENT_URI, null, "local_lookup_key =? ",
					new String[] { lookUpKey }, null);
			if (CursorUtils.hasValue(contactCursor)) {
				Contact contact = Contact.fromCursor(contactCursor);
				if (contact.getUser_source_id() > 0) {
					is_user = true;
				}
			}
			CursorUtils.close(contactCursor);
			if (is_user) {
				btn_user.setVisibility(View.VISIBLE);
				btn_invite.setVisibility(View.GONE);
			} else {
				btn_user.setVisibility(View.GONE);
				btn_invite.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Fills the header from app tables keyed by resourceid. If there is no contact row, the
		 * name is set to null text and both source ids stay 0.
		 */
		public void showFromApp()
		{
			String contactSelID = "uid=?";
			String orgSelID = Organization.RESOURCE_ID + "=?";
			String[] selectionArgs = { String.valueOf(getResourceid()) };

			Cursor contactCursor = Contact.query(getApplicationContext(),
					Contact.CONTENT_URI, null, contactSelID, selectionArgs, null);

			String namest = null;
			long contact_source_id = 0;
			long user_id = 0;
			if (contactCursor != null) {
				if (contactCursor.getCount() > 0) {
					contactCursor.moveToFirst();
					Contact contactData = Contact.fromCursor(contactCursor);
					namest = contactData.getFn();
					contact_source_id = contactData.getSource_id();
					user_id = contactData.getUser_source_id();
				}
				CursorUtils.close(contactCursor);
			}
			fullname_tv.setText(namest);

			// With a source id, invite shows only when UserUtils.isUser is false and user_id is at
			// most 0. Without one, user_id alone decides. For example, source 7 with isUser false
			// and user 0 gives invite, while source 0 with user 3 gives the user button.
			if (contact_source_id > 0) {
				if (!UserUtils.isUser(getApplicationContext(), contact_source_id) && user_id <= 0) {
					btn_user.setVisibility(View.GONE);
					btn_invite.setVisibility(View.VISIBLE);
				} else {
					btn_user.setVisibility(View.VISIBLE);
					btn_invite.setVisibility(View.GONE);
				}
			} else if (user_id > 0) {
				btn_user.setVisibility(View.VISIBLE);
				btn_invite.setVisibility(View.GONE);
			} else {
				btn_user.setVisibility(View.GONE);
				btn_invite.setVisibility(View.VISIBLE);
			}

			// The cache must be assigned before the task starts because its doInBackground reads
			// it. The thread pool executor lets the task run alongside other AsyncTasks rather
			// than queuing behind them.
			mMemoryCache = BigBangFactory.getInstance(getApplicationContext()).getLru();
			new DisplayImageTask(getApplicationContext(), getResourceid())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			// Organization of contact: "title, name"
			Cursor organizationCursor = Organization.query(getApplicationContext(),
					Organization.CONTENT_URI, null, orgSelID, selectionArgs, null);
			if (organizationCursor != null) {
				int orgCount = organizationCursor.getCount();
				organizationCursor.moveToFirst();
				// Shows "title, name", or whichever one is non-empty; title "Lead" and name
				// "Sales" give "Lead, Sales". The row is hidden when both are empty or no row
				// exists, and left unchanged when the cursor is null.
				if (orgCount > 0) {
					Organization orgData = Organization.fromCursor(organizationCursor);
					StringBuilder sb = new StringBuilder();
					if (orgData.getTitle() != null && orgData.getTitle().length() > 0) {
						sb.append(orgData.getTitle());
						if (orgData.getName() != null && orgData.getName().length() > 0) {
							sb.append(", ");
							sb.append(orgData.getName());
						}
					} else if (orgData.getName() != null && orgData.getName().length() > 0) {
						sb.append(orgData.getName());
					}
					if (sb.toString().length() > 0) {
						name_org_tv.setText(sb.toString());
					} else {
						rel_org.setVisibility(View.GONE);
					}
				} else {
					rel_org.setVisibility(View.GONE);
				}
				CursorUtils.close(organizationCursor);
			}
		}

	/**
	 * Queries the device contacts Data table for this lookup key's organization rows. DATA is the
	 * company column and DATA4 the title column in the ContactsContract organization kind. The
	 * cursor is returned open and closed in onPostExecute on the UI thread.
	 */
	public class LoadOrganization extends AsyncTask<Void, Integer, Cursor>
	{
		@Override
		protected Cursor doInBackground(Void... params) {
			
			
			Cursor organizationCursor = getApplicationContext().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Organization.DATA,
							ContactsContract.CommonDataKinds.Organization.DATA4},
					ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " =? ",
					new String[]{lookUpKey,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
					null);
			return organizationCursor;
		}
		@Override
		protected void onPostExecute(Cursor cursor) {

			super.onPostExecute(cursor);
			if (CursorUtils.hasValue(cursor)) {
	 			// Shows the company, then appends ", title"; company "Sales" with title "Lead"
	 			// gives "Sales, Lead", the reverse of showFromApp's order. The row stays visible
	 			// if either value is set.
	 			String org = cursor.getString(0);
		 		String title = cursor.getString(1);
		 		boolean org_isSet = false;
		 		if(org!=null&&org.length()>0)
		 		{
		 			rel_org.setVisibility(View.VISIBLE);
		 			name_org_tv.setText(org);
		 			org_isSet = true;
		 	      }
		 		if(title!=null&&title.length()>0)
		 		{
		 			rel_org.setVisibility(View.VISIBLE);
		 			name_org_tv.append(", "+title);
		 			org_isSet = true;
		 	      }
		 		
		 		if(!org_isSet)
		 		{
		 			rel_org.setVisibility(View.GONE);
		 		}
			}
			else
			{
 				rel_org.setVisibility(View.GONE);
 			}
			
			CursorUtils.close(cursor);
		}
		
	}
	
		/**
		 * Loads the profile photo for a resource id off the UI thread, keeping its own copy of the
		 * id and context from construction.
		 */
		private class DisplayImageTask extends AsyncTask<Void, Void, Bitmap>
		{
			long resourceid;
			Context context;
			public DisplayImageTask(Context ctx,long resid)
			{
				resourceid=resid;
				context=ctx;
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) 
			{

					BitmapFactory.decodeResource(getResources(),
							R.drawable.testpropic);
					Bitmap default_round_bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.oval_blank_pic);
					// The round view always gets a white border of width 5, and the default oval
					// image is shown when no photo was loaded.
					imgViewRound.setBorderColor(Color.WHITE);
					imgViewRound.setBorderWidth(5);
					if (bitmap != null) {
						imgViewRound.setImageBitmap(bitmap);
					} else {
						imgViewRound.setImageBitmap(default_round_bmp);
					}

			}
			@Override
			protected Bitmap doInBackground(Void... params) {
				

				Bitmap bmpPicture = null;

				String photoSelID = Photo.RESOURCE_ID+ "=?";
				String[] selectionArgs = { String.valueOf(resourceid) };
				Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
				 
				if (CursorUtils.hasValue(photoCursor)) {

					Photo dataPhoto = Photo.fromCursor(photoCursor);

					String photo_id = dataPhoto.getPhoto_identifier();
					// Tries the memory cache by photo identifier first, falling back to decoding
					// the thumbnail path from disk; a bitmap decoded here is not put into the
					// cache.
					bmpPicture = getBitmapFromMemCache(photo_id);

					if (bmpPicture == null) {

						bmpPicture = getImageExternal(dataPhoto
								.getThumbLink());

					}
					CursorUtils.close(photoCursor);

				} else {
					
					CursorUtils.close(photoCursor);
				}

				return bmpPicture;

			}
			
		}
	
	
}
