/*
 * Lets the user pick contacts or groups to share contacts, custom lists or tags with, then sends
 * the share to the server and records it locally. onCreate builds a two-tab pager and a title from
 * the intent extras "share_resource_type", "share_longtapids" and "share_number_of_contacts". The
 * share menu action reads the selection from the fragment for the current tab, turns selected
 * groups into their member contact uids, and passes everything to processShare, which runs
 * ShareAsyncTask. The task splits receivers into app users and others, posts a JSON changeset for
 * the users and inserts Share rows on success. Its onPostExecute then shows a dialog that offers
 * SMS or email for the non-users, and for group shares it also starts updateGroupAPI.
 */
package com.pelroza.activities.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.adapters.general.AnySelectionTabAdapter;
import com.pelroza.adapters.general.ContactSelectionCursorAdapterNew;
import com.pelroza.backendtask.GroupShare;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.general.ContactSelectionFragment;
import com.pelroza.fragments.general.GroupSelectionFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.group.Group;
import com.pelroza.models.share.Share;
import com.pelroza.models.tagging.Tags;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.contact.ContactUtils;
import com.pelroza.utils.customlist.CustomListUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.GeneralUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.share.ShareUtils;
import com.pelroza.yello.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ActionBar tab listener so that tab taps and pager swipes stay in step. The fields
 * context, activity and pdia are shared with the inner ShareAsyncTask.
 */
public class AnySelectionActivity extends GoogleAnalyticsActivity implements
          ActionBar.TabListener{

	private ViewPager viewPager;
	private AnySelectionTabAdapter mAdapter;
	private ActionBar actionBar;
	// Tab titles
	private String[] tabs = { "Contacts", "Groups" };
	/**
	 * context is the application context, used for queries and toasts. activity is this instance,
	 * used where a window is needed (progress and alert dialogs). pdia is set in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	Context context;
	Activity activity;
	ProgressDialog pdia;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_share);
		activity = this;
		context = getApplicationContext();
		viewPager = (ViewPager) findViewById(R.id.pager_share);
		actionBar = getSupportActionBar();
		// Initilization
		mAdapter = new AnySelectionTabAdapter(getSupportFragmentManager());
		// Stays 0 when the extra is absent, so the title then reads just "Share with".
		int how_many_contacts_to_share = 0 ;
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("share_number_of_contacts")){
			how_many_contacts_to_share  = getIntent().getExtras().getInt("share_number_of_contacts") ;
		}
		StringBuilder share_action_bar_title_sb = new StringBuilder();
		share_action_bar_title_sb.append("Share ");
		// Example titles: one contact named Ann gives "Share Ann with"; three lists give "Share 3
		// lists with". For a count of 1 the name comes from the first id in "share_longtapids".
		if(how_many_contacts_to_share == 1){
			// This branch is reached only when the extras held the count, so getExtras() is
			// non-null here.
			ArrayList<Long> arr_selected_resource_Ids = (ArrayList<Long>) getIntent().getExtras().get("share_longtapids");
			if(getSelectedResourceType().equals("contact_contact")){
				long contact_uid = arr_selected_resource_Ids.get(0);
				// For "contact_contact" the ids are contact uids; only the fn column is fetched
				// and read at index 0.
				Cursor contact_cursor = Contact.query(context, Contact.CONTENT_URI, new String[]{"fn"}, "uid=?", new String[]{String.valueOf(contact_uid)}, null);
				if(CursorUtils.hasValue(contact_cursor)){
					String display_name = contact_cursor.getString(0);
					share_action_bar_title_sb.append(display_name);
					share_action_bar_title_sb.append(" ");
				}
				CursorUtils.close(contact_cursor);
			}
			else if(getSelectedResourceType().equals(CustomList.TABLE_NAME)){
				long customlist_id = arr_selected_resource_Ids.get(0);
				// Looks up the list by its local id, ordered by name; fromCursor builds the
				// CustomList from the current row.
				Cursor customlist_cursor = CustomList.query(context, CustomList.CONTENT_URI, null, CustomList.ID+"=?", new String[]{String.valueOf(customlist_id)}, CustomList.NAME);
				if(CursorUtils.hasValue(customlist_cursor)){
					CustomList custom_list = CustomList.fromCursor(customlist_cursor);
					String display_name = custom_list.getName();
					share_action_bar_title_sb.append(display_name);
					share_action_bar_title_sb.append(" ");
				}
				CursorUtils.close(customlist_cursor);			
			}
		}
		else if(how_many_contacts_to_share > 1){
			// A resource type other than contacts or lists gets no noun, giving for example "Share
			// 3 with".
			share_action_bar_title_sb.append(String.valueOf(how_many_contacts_to_share));
			if(getSelectedResourceType().equals("contact_contact")){
				share_action_bar_title_sb.append(" contacts ");				
			}				
			else if(getSelectedResourceType().equals(CustomList.TABLE_NAME)){
				share_action_bar_title_sb.append(" lists ");				
			}
		}
		share_action_bar_title_sb.append("with");
		getSupportActionBar().setTitle(share_action_bar_title_sb.toString());	
		viewPager.setAdapter(mAdapter);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Tab navigation mode is set before the tabs are added below.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#1272fc")));
		
				                
		// Adding Tabs
		for (String tab_name : tabs) {
			// Tab order matches pager positions: 0 is contacts and 1 is groups. shareWithContact,
			// shareWithGroup, onOptionsItemSelected and processShare all rely on these positions.
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// on changing the page make respected tab selected
				actionBar.setSelectedNavigationItem(position);
			}
		});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.general_share_done, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before inflating keeps the share item from being added again each time the menu
		// is prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.general_share_done, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the receivers chosen on the contacts tab (position 0) and shares with them. If the
	 * fragment or its adapter is not of the expected class, nothing happens and no message is
	 * shown.
	 */
	public void shareWithContact(){
		String finalReceiverType = "contact_contact";
		AnySelectionTabAdapter receiverSelectionListAdapter = (AnySelectionTabAdapter) viewPager.getAdapter();
		Fragment focusedFragment = receiverSelectionListAdapter.getItem(0);
		if(focusedFragment!=null && focusedFragment.getClass().equals(ContactSelectionFragment.class))
		{
			ContactSelectionFragment focusedReceiverSelectionFragment = (ContactSelectionFragment) focusedFragment;
			if(focusedReceiverSelectionFragment!=null && focusedReceiverSelectionFragment.getAdapter()!=null){
				CursorAdapter focusedReceiverSelectionAdapter = (CursorAdapter) focusedReceiverSelectionFragment.getAdapter();
				// Compares class names as strings, so only an adapter of exactly this class
				// passes, not a subclass.
				if(focusedReceiverSelectionAdapter.getClass().toString().equals(ContactSelectionCursorAdapterNew.class.toString())){
					ContactSelectionCursorAdapterNew focusedReceiverSelectionAdapterConcrete = (ContactSelectionCursorAdapterNew) focusedReceiverSelectionAdapter;
					
					HashMap<Long, Long> map_all_selected_receiver_ids = ((ContactSelectionCursorAdapterNew) focusedReceiverSelectionAdapterConcrete).getSelectedIds();								
					// The map of selected ids becomes the list of receiver contact uids that the
					// task later splits into users and non-users.
					ArrayList<Long> selectedReceiverIdArrayList = GeneralUtils.hashMapToArrayList(map_all_selected_receiver_ids);
					ArrayList<Long> selectedResourceIdArrayList = getSelectedResourceIds();
					String finalResourceType = getSelectedResourceType(); 
					processShare(finalResourceType, selectedResourceIdArrayList, finalReceiverType, selectedReceiverIdArrayList);
				}											
			}
		}
	}
	
	/**
	 * Reads the groups chosen on the groups tab (position 1) and expands them into member contact
	 * uids. The receiver type is Group.TABLE_NAME even though the ids passed on are contact uids.
	 */
	public void shareWithGroup(){
		String finalReceiverType = Group.TABLE_NAME;
		AnySelectionTabAdapter receiverSelectionListAdapter = (AnySelectionTabAdapter) viewPager.getAdapter();
		Fragment focusedFragment = receiverSelectionListAdapter.getItem(1);
		if(focusedFragment!=null && focusedFragment.getClass().equals(GroupSelectionFragment.class))
		{
			GroupSelectionFragment focusedReceiverSelectionFragment = (GroupSelectionFragment) focusedFragment;
			if(focusedReceiverSelectionFragment!=null && focusedReceiverSelectionFragment.getSelectedIds()!=null){
				HashSet<Long> selected_groupset_ids = focusedReceiverSelectionFragment.getSelectedIds();
				// A contact in several selected groups appears once, because the ids are collected
				// into a set.
				HashSet<Long> map_all_selected_receiver_ids = getUserIdsFromGroups(selected_groupset_ids);								
				ArrayList<Long> selectedReceiverIdArrayList = GeneralUtils.hashSetToArrayList(map_all_selected_receiver_ids);
				ArrayList<Long> selectedResourceIdArrayList = getSelectedResourceIds();
				String finalResourceType = getSelectedResourceType(); 										
				processShare(finalResourceType,selectedResourceIdArrayList,finalReceiverType,selectedReceiverIdArrayList);
			}
		}
	}
	
	/**
	 * For each group id, runs getContactCursor and adds every row's column 0 (a contact uid) to a
	 * set. Example: groups {5, 7} with members {10, 11} and {11, 12} give {10, 11, 12}. An empty
	 * input set gives an empty result.
	 */
	public HashSet<Long> getUserIdsFromGroups(HashSet<Long> groupset){ 	
		Cursor contactCursor = null;
		Iterator<Long> iterator = groupset.iterator();
		HashSet<Long> hs_contact_ids = new HashSet<Long>();
		while (iterator.hasNext()) {			
			long group_id = iterator.next();
			// Collect the uids of all contacts that are members of this group
			contactCursor = getContactCursor(context, group_id);
			if(CursorUtils.hasValue(contactCursor)){
				contactCursor.moveToFirst();
				while (!contactCursor.isAfterLast()) {
					long screen_user_id =  contactCursor.getLong(0);
					hs_contact_ids.add(screen_user_id);
					contactCursor.moveToNext();
				}	
			}
		}
		CursorUtils.close(contactCursor);		
		return hs_contact_ids;
   }
	
	 /**
 	 * it is used to get contact cursor for passed group id
 	 * @param context
 	 * @param group_id
 	 * @return
    */
    public Cursor getContactCursor(Context context,long group_id){
   	 // The query joins contacts to group_resources on uid = resourceid and keeps only rows whose
   	 // deleted value is "0". It returns just the uid column, which getUserIdsFromGroups reads at
   	 // index 0; the caller owns the returned cursor.
   	 Log.d("Group Share:", "Group id"+group_id);
   	 SQLiteDatabase db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();
   	 String selectQuery = "SELECT contact_contact.uid FROM contact_contact INNER JOIN group_resources ON contact_contact.uid=group_resources.resourceid WHERE group_resources.group_id = ? AND group_resources.deleted =? ";
		 Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(group_id),"0"});
		 Log.d("Group Share:", "Group Length"+cursor.getCount());
   	 return cursor;
    }

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and the share action count as handled; every other item goes to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.general_share_action:
				// The visible tab decides the receiver source: contacts on page 0, groups
				// otherwise.
				if(viewPager.getCurrentItem() == 0 ){
					shareWithContact();
				}
				else{
					shareWithGroup();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Returns null when the extra is missing; callers call equals on the result.
	 */
	public String getSelectedResourceType() {
		String resource_type= null;
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("share_resource_type")){
			resource_type = getIntent().getExtras().getString("share_resource_type");
		}
		return resource_type;
	}
	
	/**
	 * Returns an empty list when "share_longtapids" is absent, else the list stored in the extras.
	 */
	public ArrayList<Long> getSelectedResourceIds() {
		ArrayList<Long> arr_selected_resource_Ids = new ArrayList<Long>();
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("share_longtapids")){
			arr_selected_resource_Ids = (ArrayList<Long>) getIntent().getExtras().get("share_longtapids");
		}
		return arr_selected_resource_Ids;
	}

	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab arg0,
			FragmentTransaction arg1) {
		
	}

	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
			FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab arg0,
			FragmentTransaction arg1) {
		
	}
	
	public Activity getActivity(){
		return this;
	}
	
	
	/**
	 * A new task is built for every share because an AsyncTask instance can execute only once.
	 * shareWith is the current page (0 contacts, 1 groups); onPostExecute uses it for its messages
	 * and to decide whether to call updateGroupAPI.
	 */
	public void processShare(String finalResourceType, ArrayList<Long> finalSelectedResourceIdList, String finalReceiverType, ArrayList<Long> finalSelectedReceiverIdList){
		com.pelroza.activities.general.AnySelectionActivity.ShareAsyncTask sat = new ShareAsyncTask(finalResourceType, finalSelectedResourceIdList,finalReceiverType,finalSelectedReceiverIdList);		
		sat.setShareWith(viewPager.getCurrentItem());
		sat.execute();
	}
	
	/**
	 * onPreExecute runs on the UI thread, shows the progress dialog and splits the receivers.
	 * doInBackground posts to the server and stores local share rows. onPostExecute reports the
	 * result. The dialog listeners created there read these fields later, after the task has
	 * finished.
	 */
	public class ShareAsyncTask extends AsyncTask<Void, Void, Intent> {
		
		public ArrayList<Long> finalSelectedReceiverIdList = null;
		public ArrayList<Long> finalSelectedResourceIdList = null;
		public String finalResourceType = null;
		public String finalReceiverType = null;
		/**
		 * These two lists are filled by filterNonUserFromReceiver from
		 * finalSelectedReceiverIdList.
		 */
		public ArrayList<Long> finalSelectedNonUserReceiverIdList = null;
		public ArrayList<Long> finalSelectedUserReceiverIdList = null;
		/**
		 * Any value other than 0 or 1, such as this default, gives the generic success title in
		 * onPostExecute.
		 */
		public int shareWith = 3;
		

		public ShareAsyncTask(String finalResourceType, ArrayList<Long> finalSelectedResourceIdList, String finalReceiverType, ArrayList<Long> finalSelectedReceiverIdList) {
			this.finalResourceType = finalResourceType;
			this.finalSelectedResourceIdList = finalSelectedResourceIdList;
			this.finalReceiverType = finalReceiverType;
			this.finalSelectedReceiverIdList = finalSelectedReceiverIdList;
		}		
		
		public void setShareWith(int shareWith){
			this.shareWith = shareWith;
		}
		
		@Override
        protected void onPreExecute() {
	          super.onPreExecute();
	          // Uses the activity rather than the application context because a dialog needs a
	          // window.
	          pdia = ProgressDialog.show(activity, "", "Connecting...");
	          // Runs before doInBackground, so the user and non-user lists are complete when the
	          // background work reads them.
	          initialize();
	          if(finalSelectedUserReceiverIdList.size()>0){
	          } 
        }

		/**
		 * Replaces null lists with empty ones so the later size() calls and loops have a list to
		 * work on, then splits the receivers.
		 */
		public void initialize() {
			if (finalSelectedReceiverIdList == null) {
				finalSelectedReceiverIdList = new ArrayList<Long>();
			}
			if (finalSelectedResourceIdList == null) {
				finalSelectedResourceIdList = new ArrayList<Long>();
			}
			if (finalSelectedNonUserReceiverIdList == null) {
				finalSelectedNonUserReceiverIdList = new ArrayList<Long>();
			}
			if (finalSelectedUserReceiverIdList == null) {
				finalSelectedUserReceiverIdList = new ArrayList<Long>();
			}
			filterNonUserFromReceiver();
		}
		
		/**
		 * Each receiver uid goes to the user list if its source id belongs to a known user or it
		 * has a positive user id, otherwise to the non-user list. Example: receivers [10, 11]
		 * where 10 has user id 42 and 11 has neither gives users [10] and non-users [11]. Order is
		 * kept and duplicates are not removed.
		 */
		public void filterNonUserFromReceiver(){
			if(finalSelectedReceiverIdList.size()>0){
				for (int I = 0; I < finalSelectedReceiverIdList.size(); I++) {
					long user_source_id = ContactUtils.getSourceId(context,finalSelectedReceiverIdList.get(I));
					long user_id = ContactUtils.getUserId(context,finalSelectedReceiverIdList.get(I));								
					if(UserUtils.isUser(context, user_source_id)){
						finalSelectedUserReceiverIdList.add(finalSelectedReceiverIdList.get(I));
					}
					else if(user_id>0){
						finalSelectedUserReceiverIdList.add(finalSelectedReceiverIdList.get(I));
					}
					else{
						finalSelectedNonUserReceiverIdList.add(finalSelectedReceiverIdList.get(I));
					}
				}				
			}						
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			// Defaults to status 404 with an empty body, so onPostExecute reports failure if
			// nothing is posted (no user receivers, no account) or an exception occurs before the
			// response is stored.
			Intent intent  = new Intent();
			intent.putExtra("responseString", "");
			intent.putExtra("statusCode", 404);
			try{
				if(finalSelectedUserReceiverIdList.size() > 0){
					JSONObject share_changeset = new JSONObject();
					JSONArray recipients_arr = new JSONArray();
					JSONArray share_resources_arr = new JSONArray();
		    	// The arrays are put into the changeset before they are filled; org.json keeps the
		    	// array references, so later puts still appear in the serialized body.
		    	share_changeset.put("recipients",recipients_arr);
		    	share_changeset.put("resources", share_resources_arr);
		    	// For each user receiver, the recipients are all users associated with its source
		    	// id, or the contact's own user id when there are none. Recipients are not
		    	// de-duplicated across receivers.
		    	for (Long long_user_receiver_id : finalSelectedUserReceiverIdList) {
		    		Long receiver_source_id = ContactUtils.getSourceId(context,long_user_receiver_id);
		    		ArrayList<Long> userIds = UserUtils.getAssociatedUsers(context,receiver_source_id);
		     		if(userIds.size()==0){
		    			// No associated users: fall back to the contact's own user id
		    			recipients_arr.put(ContactUtils.getUserId(context,long_user_receiver_id));
		    		}	    		
		    		for(int I=0;I<userIds.size(); I++){
		    			recipients_arr.put(userIds.get(I));
		    		}
				 }

		    	// Contact resources are sent by server source id. Ids that are not positive are
		    	// skipped and duplicates collapse through the set. Example: local ids [3, 4, 5]
		    	// with source ids 900, 900 and 0 give one resource entry, 900.
		    	if(finalResourceType.equals("contact_contact")){
		    		Set<Long> resourceSourceIdList = new HashSet<Long>();
		    		for (int RI = 0; RI < finalSelectedResourceIdList.size(); RI++) {
		    			long finalSelectedResourceId = ContactUtils.getSourceId(context,finalSelectedResourceIdList.get(RI));
		    			if(finalSelectedResourceId>0){
		    				resourceSourceIdList.add(finalSelectedResourceId);
		    			}
		    		}
		    		Iterator iterator = resourceSourceIdList.iterator();
		    		while (iterator.hasNext()) {
		    			JSONObject resource_object = new JSONObject();
		    			resource_object.put("resource_type", finalResourceType);
		    			resource_object.put("resource_id", (Long)iterator.next());
		    			share_resources_arr.put(resource_object);
		    		}
		    	}
		    	else if(finalResourceType.equals(Tags.TABLE_NAME)){
		    		// Tags are sent by name. Each local id is appended to the Tags content URI,
		    		// and ids with no row are skipped.
		    		Set<String> resourceTagNames = new HashSet<String>();
		    		for (int RI = 0; RI < finalSelectedResourceIdList.size(); RI++) {
		    			Uri tag_uri = Tags.CONTENT_URI.buildUpon().appendPath(String.valueOf(finalSelectedResourceIdList.get(RI))).build();
		    			Cursor tag_cursor = Tags.query(context, tag_uri, null, null, null,null);
		    			if(CursorUtils.hasValue(tag_cursor)){
		    				Tags tag_obj = Tags.fromCursor(tag_cursor);
		    				JSONObject resource_object = new JSONObject();
		    				resource_object.put("resource_type", finalResourceType);
				    		resource_object.put("resource_id", tag_obj.getName());
				    		share_resources_arr.put(resource_object);
		    			}
		    			CursorUtils.close(tag_cursor);
		    		}
		    	}
		    	else if(finalResourceType.equals(CustomList.TABLE_NAME)){
		    		// Lists are sent by source id, and only when that id is positive. Any other
		    		// resource type leaves the resources array empty.
		    		for (int RI = 0; RI < finalSelectedResourceIdList.size(); RI++) {
		    			Cursor customlist_cursor = CustomList.query(context, CustomList.CONTENT_URI, null, CustomList.ID+"=?", new String[]{String.valueOf(finalSelectedResourceIdList.get(RI))}, CustomList.NAME);
		    			if(CursorUtils.hasValue(customlist_cursor)){
		    				CustomList custom_list = CustomList.fromCursor(customlist_cursor);
			    			if(custom_list.getSource_id() >0){
			    				JSONObject resource_object = new JSONObject();
		 		    			resource_object.put("resource_type",CustomList.TABLE_NAME);
		 		    			resource_object.put("resource_id", custom_list.getSource_id());
		 		    			share_resources_arr.put(resource_object);
		 		    		}
		    			}		    			
		    			CursorUtils.close(customlist_cursor);
		    		}
		    	}
					
					AccountManager accountmanager = AccountManager.get(context);
					// Only the first account of this type is used; with no account nothing is
					// posted and the intent keeps its 404 default.
					Account[] accounts = accountmanager.getAccountsByType("com.lantas.phonebookbeta.accounts");
					// use the first account of this type
					if(accounts!=null && accounts.length>0){
						Account account = accounts[0];
						// blockingGetAuthToken blocks until a token is available, which is why it
						// is called from doInBackground and not on the UI thread.
						String authToken = accountmanager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
						// The final URL is the push URI followed by
						// "?format=json&oauth_consumer_key=<token>&access_token=<token>", and the
						// same token also goes in the AUTHORIZATION header.
						StringBuilder httpPushinstanceChangesURL = new StringBuilder();
						httpPushinstanceChangesURL.append(SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PUSH_URI.toString());
						httpPushinstanceChangesURL.append("?");
						httpPushinstanceChangesURL.append("format").append("=").append("json");
						httpPushinstanceChangesURL.append("&");
						httpPushinstanceChangesURL.append("oauth_consumer_key").append("=").append(authToken);
						httpPushinstanceChangesURL.append("&");
						httpPushinstanceChangesURL.append("access_token="+authToken);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(httpPushinstanceChangesURL.toString());
						httpPost.addHeader("AUTHORIZATION","OAUTH "+authToken);
						httpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
						StringEntity s = new StringEntity(share_changeset.toString(), "UTF-8");
						httpPost.setEntity(s);
						// execute HttpPost
						HttpResponse httpResponse = httpclient.execute(httpPost);
						// The body and status are stored before the validity check, so
						// onPostExecute sees the real status even when the post fails.
						String responseString = EntityUtils.toString(httpResponse.getEntity());
						intent.putExtra("responseString", responseString);
						intent.putExtra("statusCode", httpResponse.getStatusLine().getStatusCode());
						if(NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())){
								// Local Share rows are written only after a valid response, and
								// only if there are both user receivers and resources.
								if(finalSelectedUserReceiverIdList.size()>0 && finalSelectedResourceIdList.size()>0){
									// In SimpleDateFormat "S" is milliseconds, so "SSSSSS"
									// zero-pads the millisecond count to six digits; for example
									// 45 ms is written as "000045".
									SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",DateSettings.LOCALE);
									// Maps the resource type to the stored type; any type other
									// than tags or lists falls back to "contact_contact".
									String RESOURCE_TYPE = "contact_contact";
									if(finalResourceType.equals(Tags.TABLE_NAME)){
										RESOURCE_TYPE = Tags.TABLE_NAME;
									}
									else if(finalResourceType.equals(CustomList.TABLE_NAME)){
										RESOURCE_TYPE = CustomList.TABLE_NAME;
									}
									else if(finalResourceType.equals("contact_contact")){
										RESOURCE_TYPE = "contact_contact";
									}
									else{
										RESOURCE_TYPE = "contact_contact";
									}
									// One row is inserted per receiver, resource and associated
									// user. Example: two receivers with 1 and 3 users and two
									// contacts that have source ids give (1 + 3) × 2 = 8 rows.
									// Here the fallback recipient comes from getUserIdFromUid (the
									// user_source_id column).
									for (Long receiverId : finalSelectedUserReceiverIdList) {
										for (int RI = 0; RI < finalSelectedResourceIdList.size(); RI++) {
											long receiverSource_id = ContactUtils.getSourceId(context,receiverId);
											ArrayList<Long> userIds = UserUtils.getAssociatedUsers(context,receiverSource_id);
											if(userIds.size()==0){
									  			userIds.add(getUserIdFromUid(receiverId));
									  		}
											long RESOURCE_ID = 0;
											long RESOURCE_LOCAL_ID = finalSelectedResourceIdList.get(RI);
											if(RESOURCE_TYPE.equals("contact_contact")){
												RESOURCE_ID = ContactUtils.getSourceId(context,finalSelectedResourceIdList.get(RI));
											}
											else if(RESOURCE_TYPE.equals(CustomList.TABLE_NAME)){
												RESOURCE_ID = CustomListUtils.getCustomListSourceId(context,finalSelectedResourceIdList.get(RI));
											}
											// RESOURCE_ID is only set for contacts and lists, so
											// tag shares leave it 0 and insert no local rows. A
											// contact or list without a positive source id is also
											// skipped.
											if(RESOURCE_ID>0){
												for(int K=0;K<userIds.size(); K++){
													ContentValues cv = new ContentValues();
													cv.put("actor_content_type","user_user" );
													cv.put("actor_object_id",-1L);
													cv.put("resource_type", RESOURCE_TYPE);
													// The row stores the local resource id; the source
													// id is used only for the check above.
													cv.put("resource_id", RESOURCE_LOCAL_ID);
													cv.put("recipient_content_type","user_user");
													cv.put("recipient_object_id", userIds.get(K));
													try {
														cv.put("date_created", curFormater.format(new Date()));
														cv.put("last_updated", curFormater.format(new Date()));
													} catch (Exception e) {
														e.printStackTrace();
													}
													cv.put("action_type", "share_share");
													cv.put("action_id", 0);
													cv.put(Share.DIRTY, false);
													Share.insert(context, Share.CONTENT_URI, cv);
												}
											}						
										}
									}
								}
						}
						else{
							// Non-valid statuses go to NetworkUtils.handleNetworkErrorResponse
							// together with the account and the provider authority.
							NetworkUtils.handleNetworkErrorResponse(activity,account, null,"com.pelroza.provider",httpResponse);
						}
					}
				 }
		 }catch(Exception ex){
			// Any failure, including JSON, network or auth errors, is only printed; the intent
			// keeps whatever status was stored before the exception.
			ex.printStackTrace();
		 }
		 return intent;
	 }
		
	 @Override
	 public void onPostExecute(Intent intent) {
		 // With no receivers, only toasts are shown; no dialog appears and the activity stays open
		 // so the user can choose again.
		 if(pdia.isShowing())
			 pdia.dismiss();
		 if(finalSelectedReceiverIdList.size() == 0){
			 if(finalSelectedReceiverIdList.size() == 0){
				 // shareWith 1 means the groups tab was active when the share began.
				 if(this.shareWith == 1){
					 Toast.makeText(context, "Please select group to share with",Toast.LENGTH_SHORT).show();
				 }
				 else{
					 Toast.makeText(context, "Please select user to share with",Toast.LENGTH_SHORT).show();
				 }
			 }  
			 if(finalSelectedResourceIdList.size() == 0){
				 Toast.makeText(context, "Please select which contacts to Share ",Toast.LENGTH_SHORT).show();
			 }
		 }
		 else{
			 // Uses the Material alert theme on API 21 and above, with a plain builder as the
			 // fallback if construction throws.
			 AlertDialog.Builder alertDialogBuilder = null;
			 try{
				 if(Build.VERSION.SDK_INT>=21){
					 alertDialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
				 }
				 else{
					 alertDialogBuilder = new AlertDialog.Builder(activity);	
				 }
			 }catch(Exception ex){
				alertDialogBuilder = new AlertDialog.Builder(AnySelectionActivity.this);
			 }
 		 
			// Falls back to 404 if the status extra is missing, which takes the failure branch
			// below.
			int user_share_status = intent.getIntExtra("statusCode",404);
			// A title is set only when there were user receivers; a share with only non-users
			// shows just the message.
			if(finalSelectedUserReceiverIdList.size() > 0){
				 StringBuilder title_after_online_share = new StringBuilder();				 		
				 if (NetworkUtils.isValidResponse(user_share_status)) {
									// Example: two contacts shared from the contacts tab with a
									// valid status give "2 contacts shared successfully with users
									// using Yello!".
									title_after_online_share.append(""+finalSelectedResourceIdList.size());
									title_after_online_share.append(" ");
									if(finalResourceType.equals("contact_contact")){
										title_after_online_share.append("contact");
									}
									else if(finalResourceType.equals(CustomList.TABLE_NAME)){
										title_after_online_share.append("List");
									}
									if(finalSelectedResourceIdList.size()>1){
										title_after_online_share.append("s");
									}
									if(this.shareWith == 1){									
										title_after_online_share.append(" shared successfully with groups using Yello!");
										// On a successful group share, also pushes the share to
										// the selected groups through updateGroupAPI.
										updateGroupAPI(finalResourceType,finalSelectedResourceIdList,finalReceiverType);
									}
									else if(this.shareWith == 0){									
										title_after_online_share.append(" shared successfully with users using Yello!");
									}
									else{
										title_after_online_share.append(" shared successfully using Yello!");
									}
				 } else {
					 // On failure, the wording depends on whether any network is available.
					 if(!NetworkUtils.isNetworkAvailable(context)){
						 title_after_online_share.append("Please check your Internet Connection...");
					 }
					 else{
						 title_after_online_share.append("Something went wrong. Please try again later.");
					 }
				 }
				 alertDialogBuilder.setTitle(title_after_online_share.toString());
			}	
			 
			StringBuilder message_after_online_share = new StringBuilder();
			// With non-user receivers, the dialog offers CONTINUE to share through SMS or email
			// and NO THANKS to close; both finish the activity.
			if(finalSelectedNonUserReceiverIdList.size() > 0){
				message_after_online_share.append("Some of the people you want to share the contacts with don't have Yello installed. Contacts can be still shared using options like Email or Text.");
				alertDialogBuilder.setCancelable(true).setMessage(message_after_online_share.toString())
				    .setPositiveButton("CONTINUE",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(finalSelectedNonUserReceiverIdList.size() > 0){
									// migrate to offline share right away
									String offline_share_text = getOfflineShareText();
									
									ArrayList<String> arr_phones = new ArrayList<String>();
									ArrayList<String> arr_emails = new ArrayList<String>();
									// Collects each non-user's phone numbers, and uses their
									// emails only when they have no phone. Example: A has phone p1
									// and email e1, B has only e2, which gives phones [p1] and
									// emails [e2].
									for (int I = 0; I < finalSelectedNonUserReceiverIdList.size(); I++) { 
										long resourceId = finalSelectedNonUserReceiverIdList.get(I);
										
										ArrayList<String> list_emails = new ArrayList<String>();
								      	ArrayList<String> list_phones = new ArrayList<String>();
								      	
								      	String emailSelection = Email.RESOURCE_ID+"=?";
										String teleSelection = Telephone.RESOURCE_ID+"=?";
										String[] selectionArgs = {String.valueOf(resourceId)};
										
										Cursor teleCursor = Telephone.query(context, Telephone.CONTENT_URI, null, teleSelection, selectionArgs, null,true);
										if (CursorUtils.hasValue(teleCursor)) {
											while (!teleCursor.isAfterLast()) {
												Telephone tele = Telephone.fromCursor(teleCursor);								
												list_phones.add(tele.getValue());
												teleCursor.moveToNext();
											}
										}
										CursorUtils.close(teleCursor);
										
										Cursor emailCursor = Email.query(context, Email.CONTENT_URI, null, emailSelection, selectionArgs,null,true);
										if (CursorUtils.hasValue(emailCursor)) {
											while (!emailCursor.isAfterLast()) {
												Email email = Email.fromCursor(emailCursor);
												list_emails.add(email.getData());
												emailCursor.moveToNext();
											}
										}
										CursorUtils.close(emailCursor);
									
										if(list_phones.size()>0){											
											arr_phones.addAll(list_phones);
										}
										else if(list_emails.size()>0){
											arr_emails.addAll(list_emails);
										}
									}
									if(arr_phones.size() > 0 || arr_emails.size() > 0){
										// When there are no emails, a single empty address is
										// passed to the email helpers.
										String[] emailaddresses = null;
										if(arr_emails.size() > 0){										
											emailaddresses = arr_emails.toArray(new String[arr_emails.size()]);
										}
										else{
											emailaddresses = new String[1];
											// no email recipients: pass a single empty address
											emailaddresses[0] = "";
										}
										StringBuilder sms_receipient = new StringBuilder();
										sms_receipient.append(ShareUtils.prepareMessageReceivers(context, arr_phones));
										// Only phones sends an SMS; only emails opens Gmail. With
										// both, more emails than phones sends through the email
										// share and Gmail, otherwise through SMS and Gmail.
										// Example: 1 phone and 2 emails calls sendEmailShare and
										// sendGmailShare.
										if(arr_emails.size() == 0 && arr_phones.size() > 0) {
											ShareUtils.sendMessageShare(context, offline_share_text.toString(), sms_receipient.toString());
										}
										
										else if(arr_emails.size() > 0 && arr_phones.size() == 0){
											ShareUtils.sendGmailShare(context,"Contact shared from Yello",offline_share_text.toString(),emailaddresses);
										}
										
										else if(arr_emails.size() > 0 && arr_phones.size() > 0){
											if(arr_emails.size()>arr_phones.size()){
												ShareUtils.sendEmailShare(context,"Contact shared from Yello",offline_share_text.toString(),emailaddresses);
												ShareUtils.sendGmailShare(context,"Contact shared from Yello",offline_share_text.toString(),emailaddresses);
											}
											else{
												ShareUtils.sendMessageShare(context, offline_share_text.toString(), sms_receipient.toString());
												ShareUtils.sendGmailShare(context,"Contact shared from Yello",offline_share_text.toString(),emailaddresses);
											}
										}
									}
									else{
										// When nothing usable is found, a toast is shown, but the
										// dialog is still dismissed and the activity finished
										// below.
										Toast.makeText(activity, "Sorry no email or phone number found to be shared!", Toast.LENGTH_SHORT).show();
									}	
									dialog.dismiss();
									// finish the activity
									finish();
								}									
							}
						}).setNegativeButton("NO THANKS",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						});
			}// end if to check if there are non-user receipients
			else{
				// This is done only for the case when the user has all receipients who are registered users.
				alertDialogBuilder.setCancelable(true).setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							// When every receiver is a registered user, the only button closes the
							// dialog and finishes the activity.
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								finish();
							}
						});
			}
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialogBuilder.show();
			// Looks up the platform "alertTitle" view by resource name and recolours its text. Any
			// exception here is swallowed, so the dialog shows either way.
			try{
				Context dialogContext = alertDialog.getContext();
				Resources resources = dialogContext.getResources();
				int color = resources.getColor(Color.parseColor("000000"));
				int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
				TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
				alertTitle.setTextColor(color);
			}catch(Exception ex){
			}
		}
	}// END ON POST EXECUTE METHOD
	

	
	
	/**
	 * Builds plain text for one contact uid: the fn line, then " Phone: " with the distinct
	 * non-empty numbers, then "Emails: " with the distinct non-empty addresses, each section
	 * ending in a newline. A section is left out when its cursor has no rows. It is used for the
	 * contacts of custom lists.
	 */
	public String prepareOfflineRepresentationForResource(long resourceId){
        StringBuilder sb_offline = new StringBuilder();
        String uidSelection = "uid=?";
        String phoneSelection = Telephone.RESOURCE_ID+"=?";
        String[] selectionArgs = {String.valueOf(resourceId)};
        
        Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, null, uidSelection, selectionArgs, null);
        if (CursorUtils.hasValue(contactCursor)) {
            Contact contact = Contact.fromCursor(contactCursor);	            
            sb_offline.append(contact.getFn()).append("\n");
        }
        CursorUtils.close(contactCursor);
        
        // Contact Telephone Information
        Cursor teleCursor = context.getContentResolver().query(Telephone.CONTENT_URI, null, phoneSelection, selectionArgs, null);
        if (CursorUtils.hasValue(teleCursor)) {
        	sb_offline.append(" Phone: ");
        	HashSet<String> hs_phoneset = new HashSet<String>();
        	int initial_block_length_for_comma_deciding = teleCursor.getCount();
        	int I=0;
            while (!teleCursor.isAfterLast()) {
        		Telephone phone = Telephone.fromCursor(teleCursor);	
        		// Empty values and repeats are skipped, and the separator goes in only after the
        		// first kept value. Example: numbers "111", "", "111", "222" give "111 , 222".
        		if(!TextUtils.isEmpty(phone.getValue()) && !hs_phoneset.contains(phone.getValue())){
        			if(hs_phoneset.size()>0){
        				sb_offline.append(" , ");
        			}
        			sb_offline.append(""+phone.getValue());
        			hs_phoneset.add(phone.getValue());
        		}
        		++I;
        		teleCursor.moveToNext();
            }        
            sb_offline.append("\n");
        }
        CursorUtils.close(teleCursor);
        
        
        Cursor emailCursor = Email.query(context, Email.CONTENT_URI, null, Email.RESOURCE_ID+"=?", selectionArgs, null);
		if (CursorUtils.hasValue(emailCursor)) {					
        	sb_offline.append("Emails: ");
        	HashSet<String> hs_emailset = new HashSet<String>();
        	int initial_block_length_for_comma_deciding = emailCursor.getCount();
        	int I = 0;
            while (!emailCursor.isAfterLast()) {
        		Email phone = Email.fromCursor(emailCursor);	
        		if(!TextUtils.isEmpty(phone.getData()) && !hs_emailset.contains(phone.getData())){
        			if(hs_emailset.size()>0){
        				sb_offline.append(" , ");
        			}
        			sb_offline.append(""+phone.getData());
        			hs_emailset.add(phone.getData());
        		}
        		++I;
        		emailCursor.moveToNext();
            }        
            sb_offline.append("\n");
		}
		CursorUtils.close(emailCursor);
		
		return sb_offline.toString();
	}
	
	
	
	/**
	 * For contacts, joins the vCard text of each selected contact. For lists, writes a " List:
	 * name" header per list followed by numbered "Contact n:" blocks of its members. The brand
	 * message is always appended, and any other resource type gets only that message.
	 */
	public String getOfflineShareText(){
        int global_contact_count = 1;
        StringBuilder sb_offline = new StringBuilder();
        
        // Contact Information
        if(finalResourceType.equals("contact_contact")){
        	for(long resourceId : finalSelectedResourceIdList){
        		sb_offline.append(prepareOfflineVcardForResource(resourceId));
        		global_contact_count++;
        	}
        }
        else if(finalResourceType.equals(CustomList.TABLE_NAME)){
        	for (int RI = 0; RI < finalSelectedResourceIdList.size(); RI++) {
        		// 1. Get the custom list object
        		Cursor customlist_cursor = CustomListUtils.getCustomListFromLocalId(context,finalSelectedResourceIdList.get(RI));
        		if(CursorUtils.hasValue(customlist_cursor)){
	        		CustomList custom_list = CustomList.fromCursor(customlist_cursor); 
            		sb_offline.append(" List:  ").append(custom_list.getName()).append("\n");
            		// 2. Get the contacts associated with the list.
            		Cursor listResourcesCursor = CustomListUtils.getResourcesForCustomList(context,custom_list.getId());
            		if(CursorUtils.hasValue(listResourcesCursor)){
    	            	while(!listResourcesCursor.isAfterLast()){
    	            		Contact contact = Contact.fromCursor(listResourcesCursor);
    	            		sb_offline.append("Contact "+global_contact_count).append(":").append("\n");
    	            		// Get the prepared sharing text for listed resource
    	            		sb_offline.append(prepareOfflineRepresentationForResource(contact.getId()));						             	            		
    	            		global_contact_count++;
    	            		// Move to the next result
    		        		listResourcesCursor.moveToNext();
    	            	}
            		}
            		CursorUtils.close(listResourcesCursor);
        		}
        		CursorUtils.close(customlist_cursor);
        		// Numbering restarts for each list: list A with two members gives Contact 1 and
        		// Contact 2, then list B starts again at Contact 1.
        		global_contact_count = 1;
        	}
        }
        sb_offline.append(GeneralUtils.getBrandMessage(context));
		return sb_offline.toString();
	}
	}

	/**
	 * Maps the app's contact uid to a platform row contact id and queries the platform phone table
	 * for it. If any phone row exists, the vCard is exported through get using the first row's
	 * lookup key; otherwise a single space is returned, so a contact with no phone number
	 * contributes no vCard.
	 */
	public String prepareOfflineVcardForResource(long resourceId){
		StringBuilder sb_offline = new StringBuilder();
		
		long rch_id = Contact.getRowContactIdByContactId(context, resourceId);
		
        // Contact Selection and Whereclause
		String contactSelectionID = "contact_id=?";
        // Not used by the platform query below, which filters on contact_id.
        String phoneSelection = Telephone.RESOURCE_ID+"=?";
        // Need to pass row contract ids here instead of plain uids
        String[] selectionArgs = {String.valueOf(rch_id)};
        
        // Contact Telephone Information
        Cursor teleCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, contactSelectionID, selectionArgs, null);  
       
        if (teleCursor.getCount() > 0) {
            teleCursor.moveToFirst();
            sb_offline.append(get(teleCursor));
        }
        else{
        	sb_offline.append(" ");
        }
        
		return sb_offline.toString();
	}
	
	/**
	 * Reads the whole vCard for the cursor's lookup key through CONTENT_VCARD_URI. The stream is
	 * read until its end. On an exception, the exception's text is returned in place
	 * of the vCard.
	 */
	public String get(Cursor cur) {
        AssetFileDescriptor fd;
        String return_string=null;
        String lookupKey = cur
                .getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

        // The platform vCard URI is keyed by the contact's lookup key.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,lookupKey);
        try {
            fd = this.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileInputStream fis = fd.createInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            // The vCard bytes are decoded with the platform default charset.
            String VCard = new String(bos.toByteArray());
            return_string = VCard;
        } catch (Exception e1) {
            e1.printStackTrace();
            return_string = e1.toString();
        }
        return return_string;
    
	}
	

	/**
	 * Runs on the UI thread after a successful group share. It reads the selected group ids from
	 * the fragment at position 1 and maps them to server source ids. It then starts a GroupShare
	 * task for contacts or for lists; any other resource type starts nothing.
	 */
	public void updateGroupAPI(String finalResourceType, ArrayList<Long> finalSelectedResourceIdList, String finalReceiverType){
		// 1. Get the fragment at position 1 in the fragment list
		AnySelectionTabAdapter receiverSelectionListAdapter = (AnySelectionTabAdapter) viewPager.getAdapter();
		GroupSelectionFragment gsf =  (GroupSelectionFragment) receiverSelectionListAdapter.getItem(1);
		HashSet<Long> map_all_selected_group_ids = gsf.getSelectedIds();
		ArrayList<Long> finalSelectedGroupList = getGroupResourceIds(map_all_selected_group_ids);
		
		if (finalResourceType.equals("contact_contact")) {
			GroupShare gs = new GroupShare(context);
			gs.shareContactWithMultipleGroups(finalSelectedGroupList, finalSelectedResourceIdList);
			gs.executeOnExecutor(GroupShare.THREAD_POOL_EXECUTOR,null);
			
		} else if (finalResourceType.equals(CustomList.TABLE_NAME)) {
			GroupShare gs = new GroupShare(context);
			gs.shareListWithMultipleGroups(finalSelectedGroupList, finalSelectedResourceIdList);
			gs.executeOnExecutor(GroupShare.THREAD_POOL_EXECUTOR,null);
		}
	}
	

	/**
	 * Reads the user_source_id column for a contact uid and returns 0 when no row matches.
	 * doInBackground uses it as the fallback recipient for local Share rows.
	 */
	public long getUserIdFromUid(Long uid){
		long user_id = 0 ;
		Cursor user_cursor = Contact.query(context, Contact.CONTENT_URI, new String[]{"user_source_id"}, "uid =?", new String[]{String.valueOf(uid)}, null);
		if(CursorUtils.hasValue(user_cursor)){
			user_cursor.moveToFirst();	
			user_id = user_cursor.getLong(0);
		}		
		CursorUtils.close(user_cursor);
		return user_id ;
	}
	
	
	
	public ArrayList<Long> getGroupResourceIds(HashSet<Long> groupIdsSet){
		ArrayList<Long> finalSelectedGroupList = new ArrayList<Long>();
		// Map the local group ids to their server source ids
		try {
			// Builds an IN clause from the ids; for example {5, 7} gives "_id IN ( 5 , 7 )", using
			// whatever name Group._ID holds.
			String whereClause = Group._ID+" IN ( ";
			Iterator<Long> iterator = groupIdsSet.iterator();
			while (iterator.hasNext()) {
				long group_id = iterator.next();
				whereClause+=String.valueOf(group_id);
				if(iterator.hasNext()){
					whereClause+= " , ";
				}
			}
			whereClause+=" )";
			Cursor cur = context.getContentResolver().query(Group.CONTENT_URI, null, whereClause, new String[]{}, null);
			cur.moveToFirst();
			// Collects the SOURCE_ID of each returned row in cursor order. Any exception is logged
			// and the list collected so far is returned.
			while (!cur.isAfterLast()) {
				long groupid = cur.getLong(cur.getColumnIndex(Group.SOURCE_ID));
				finalSelectedGroupList.add(groupid);
				cur.moveToNext();
			}
			CursorUtils.close(cur);
		}
		catch (Exception ex) {
			Log.d(this.getClass().getSimpleName(),"Error in getting group source ids"+ex.toString());
		}
		return finalSelectedGroupList;
	}
}
