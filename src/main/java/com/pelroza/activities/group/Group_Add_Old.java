/*
 * Lets the user name a new group and pick members from a list, then saves the group off the UI
 * thread. Loading runs as a chain. The user loader (id 1) only triggers
 * ContactListRefreshAsyncTask, which maps users to contact ids and passes an IN selection in a
 * Bundle to the contact loader (id 102), whose cursor feeds the adapter. Taps toggle adapter
 * selection and add or remove the row's source id in gcm_userId_List. The add-group menu item
 * copies that map's values and hands them, with the name, to AsyncAddToGroup, which inserts the
 * group and its members and then navigates by the share_navigation intent extra.
 */
package com.pelroza.activities.group;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.drawer.user_group.UserGroupFromDrawerActivity;
import com.pelroza.activities.share.online.ShareTabActivity;
import com.pelroza.adapters.share.UserSelectionCursorAdapter;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.models.user.User;
import com.pelroza.models.user.UserContact;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Group_Add_Old extends GoogleAnalyticsActivity {

	TextView tv_status;
	ListView user_listview;
	EditText group_et_new;
	Typeface font_roboto_regular;
	/**
	 * Selected source ids, with each id stored as both key and value, so a row tapped twice holds
	 * one entry. Its values become the member list of the new group.
	 */
	public HashMap<Long, Long> gcm_userId_List = new HashMap<Long, Long>();
	UserSelectionCursorAdapter adapter;
	final int USER_LOADER_ID = 1;
	
	public HashMap<Long, Long> getGcm_userId_List() {
		return gcm_userId_List;
	}

	/**
	 * Replaces the map that the click listener and the menu handler read from now on.
	 */
	public void setGcm_userId_List(HashMap<Long, Long> gcm_userId_List) {
		this.gcm_userId_List = gcm_userId_List;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_group_add_preface);		
		getSupportActionBar().setTitle("Create Group");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));
		
		group_et_new = (EditText)findViewById(R.id.editText_add_group);		
		
		user_listview = (ListView)findViewById(R.id.userListView);
		adapter = new UserSelectionCursorAdapter(getApplicationContext(),null, 0);
		
		// Destroying id 1 before initLoader makes the manager build a new loader with this
		// callback and bundle. initLoader would otherwise reuse a loader that already has that id.
		getLoaderManager().destroyLoader(101);
		Bundle bundle = new Bundle();
		getLoaderManager().destroyLoader(USER_LOADER_ID);		
		getLoaderManager().initLoader(USER_LOADER_ID, bundle, new UserLoaderCallback());

		user_listview.setFastScrollEnabled(true);

		user_listview.setAdapter(adapter);
		user_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		    {
		    	
    		    ListView root = (ListView) parent;
		    	UserSelectionCursorAdapter mainAdapter = (UserSelectionCursorAdapter)root.getAdapter();		        
		        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		        User item = User.fromCursor(cursor);
		        // Only rows of view type 0 react to taps; rows of other types change neither the
		        // selection nor the map.
		        if(mainAdapter.getItemViewType(position) == 0)
	            {
		        	 if(adapter.isPositionChecked(position))
		        	 {
		        		 adapter.removeSelection(position);
		        		
		        		 
		        		// The casts box the source id as a Long, matching the map's key type. A
		        		// key of another boxed type would never be found by containsKey or remove.
		        		if(getGcm_userId_List().containsKey((long)item.getSource_id())){
	        				getGcm_userId_List().remove(Long.valueOf(item.getSource_id()));
	        			}
	        			adapter.setPositionSelected(position);
	        			// The title shows the adapter's selection count. For example, after three
	        			// unchecked rows are tapped it reads "3 selected".
	        			getActionBar().setTitle(adapter.mSelection.size()+" selected");
	        			getActionBar().setHomeButtonEnabled(true);
		        	 }
		        	 else
		        	 {
		        		 // Checking first keeps the map at one entry per source id, even if two
		        		 // rows share one.
		        		 if(!getGcm_userId_List().containsKey((long)item.getSource_id()))
		        			 
		        			 getGcm_userId_List().put((long)item.getSource_id(), (long)item.getSource_id());
		        		 
		        			adapter.setNewSelection(position, true);
		        			getActionBar().setTitle(adapter.mSelection.size()+" selected");
		        			getActionBar().setHomeButtonEnabled(true);
		        	 }
	            }
		      }
		    });
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {		
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_group, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The menu is cleared before inflating again because onCreateOptionsMenu has already
	    // inflated it; without the clear, the items would appear twice.
	    menu.clear();
	    getMenuInflater().inflate(R.menu.add_group, menu);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:	        		        	
	            finish();
	            break;

	        case R.id.menu_add_group: 
	        	
	        	// Only an empty name is rejected. A name made only of spaces passes and is used as
	        	// typed.
	        	if(!group_et_new.getText().toString().equalsIgnoreCase(""))
	        	{
	        		if(getGcm_userId_List().size() != 0)
	        		{
	        			// The task gets a copy of the map's values, so taps made while it runs do
	        			// not change the member list it iterates.
	        			final ArrayList<Long> tmp_user_list = new ArrayList<Long>();
	        			tmp_user_list.addAll(gcm_userId_List.values());
	        			
	        			AsyncAddToGroup asyncAddToGroup= new AsyncAddToGroup(tmp_user_list,group_et_new.getText().toString());
	        			asyncAddToGroup.execute();
	        			
	        		}
	        		else
	        		{	        			
	        			Toast.makeText(getApplicationContext(), "Select atleast one user to make group", Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		if(group_et_new.getText().toString().equalsIgnoreCase(""))
	        			Toast.makeText(getApplicationContext(), "Type a group name", Toast.LENGTH_SHORT).show();
	        	}
	        	break;	      
	        
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;

	}
	Long copy(Long data)
	{
		Long copyObj = new Long(data);
		return copyObj;
	}
	/**
	 * Shows a progress dialog while the group and its member rows are written, then clears the
	 * name field and picks the next screen.
	 */
	private class AsyncAddToGroup extends AsyncTask<Void, Void, String> 
	{
	    private final ProgressDialog dialog = new ProgressDialog(Group_Add_Old.this);
	    ArrayList<Long> conId;
	    String groupName;
	    
	    public AsyncAddToGroup(ArrayList<Long> cid,String GrpStr)
	    {	    	
	    	conId = cid;
	    	groupName = GrpStr;
	    }
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();	        
			dialog.setMessage("Adding Group ...");			
			dialog.show();			
	    }
	    

	    // automatically done on worker thread (separate from UI thread)
	    @Override
	    protected String doInBackground(final Void... args) 
	    {
	    	
	    	// A return above -1 means the group row exists. Otherwise no member rows are written,
	    	// but onPostExecute still runs and navigates.
	    	long groupid = Group.insertGroup(getApplicationContext(), groupName);
	    	if(groupid > -1)
	    	{
	    		for (Long rid : conId)
	        	{
	        		// Each selected id is expanded into its associated user ids, and each of those
	        		// gets a GroupResource row. For example, two selected ids with three and one
	        		// associated users give four rows.
	        		ArrayList<Long> uids = UserUtils.getAssociatedUsers(getApplicationContext(), rid);
	        		for ( Long uid : uids)
	        		{
	        			
	        			if(GroupResource.insertGroupResource(getApplicationContext(), groupid, uid) == -1)
	        			{
	        				
	        			}
	        		}
	        	}
	    	}
	        return "result";
	    }

	    @Override
	    protected void onPostExecute(final String success) 
	    {
	        super.onPostExecute(success);
	        dialog.dismiss();
	        group_et_new.clearFocus();
	        group_et_new.setText("");
	        // "onlyview" returns to the group screen and closes this one. "groupfragment" opens
	        // the share tabs with this intent's share_longtapids and leaves this activity open.
	        // Any other value clears the field and stays here.
	        String value = getIntent().getStringExtra("share_navigation");
	        if(value.equalsIgnoreCase("onlyview"))
			{
				Intent intent_redirect = new Intent(Group_Add_Old.this, UserGroupFromDrawerActivity.class);
				// CLEAR_TOP brings an existing instance of the target activity forward and removes
				// the activities above it from the back stack.
				intent_redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_redirect.putExtra("navigation", "Groups");
				startActivity(intent_redirect);
				finish();
			}
	        else
	        	if(value.equalsIgnoreCase("groupfragment"))
				{
					ArrayList<Long> longtapids = new ArrayList<Long>();
					longtapids = (ArrayList<Long>)getIntent().getSerializableExtra("share_longtapids");
					Intent share_intent = new Intent(Group_Add_Old.this,ShareTabActivity.class);
					share_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
					share_intent.putExtra("ENTITY", "Contact");
					share_intent.putExtra("share_longtapids",longtapids);
					startActivity(share_intent);
				} 
	    }
	}
	/**
	 * The user cursor itself is never read here. Each delivery or reset only starts a new contact
	 * refresh, which runs its own queries.
	 */
	public class UserLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor>
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			cursorLoader = new CursorLoader(getApplicationContext(),User.CONTENT_URI,new String[]{User.SOURCE_ID}, null,null, null);
			return cursorLoader;
		}
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			
			ContactListRefreshAsyncTask contactListRefreshAsyncTask = new ContactListRefreshAsyncTask();
			contactListRefreshAsyncTask.execute();
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			ContactListRefreshAsyncTask contactListRefreshAsyncTask = new ContactListRefreshAsyncTask();
			contactListRefreshAsyncTask.execute();
		}
	}
	/**
	 * Builds the Bundle for the contact loader in the background, because it runs one mapping
	 * query per user.
	 */
	public class ContactListRefreshAsyncTask extends AsyncTask<Void, Void, Bundle>
	{
	    @Override
	    protected Bundle doInBackground(Void... params)
	    {
	    	Set<String> contactSourceIds = new HashSet<String>();
	    	int userCursorCount = 0;
	    	Bundle bundle = new Bundle();
	    	// The defaults, with a null selection and a count of 0, make ContactLoaderCallback use
	    	// its empty query. Count stays 0 here unless at least one user maps to a contact.
	    	bundle.putString("selection", null);
			bundle.putStringArray("selectionArgs", null);
			bundle.putInt("count", userCursorCount);
	    	
	        try
	        {
	        	Cursor userCursor = User.query(getApplicationContext(), User.CONTENT_URI, 
				                   		   new String[]{User.SOURCE_ID,"user_source_id"}, 
				                   		   null, 
				                   		   null, null);
	        	if(CursorUtils.hasValue(userCursor))
			    {
	        	    userCursorCount = userCursor.getCount();
	        		userCursor.moveToFirst();
	        		while(!userCursor.isAfterLast())
	        		{
	        			User userItem = User.fromCursor(userCursor);
	        			
		        		// One UserContact is read from each non-empty mapping cursor. A user with
		        		// no mapping adds nothing to the set.
		        		Cursor userContactMappingCursor = getContentResolver().query(UserContact.CONTENT_URI, null, 
		        				                                                    "user_source_id=?",
														        				    new String[]{String.valueOf(userItem.getSource_id())},
														        				    null);
		        		if(CursorUtils.hasValue(userContactMappingCursor))
		        		{
		        			UserContact userContactMapper = UserContact.fromCursor(userContactMappingCursor);
		        			String contactIdString = String.valueOf(userContactMapper.getContact_id());		        			
		        			// The set removes duplicates, so two users mapped to contact 7 yield
		        			// one placeholder and one argument.
		        			contactSourceIds.add(contactIdString);
		        		}
		        		
		        		CursorUtils.close(userContactMappingCursor);
		        		userCursor.moveToNext();
	        		}	        		
			    }
	        	CursorUtils.close(userCursor);
	        	
	        	StringBuilder contactSelectionBuilder = new StringBuilder();
        		if(contactSourceIds.size() > 0)
	        	{
	        		// one "?" placeholder per contact id
	        		contactSelectionBuilder.append(Contact.SOURCE_ID).append(" IN ").append(" ( ");
	        		// For ids {"7","9"} the loop writes two placeholders with a comma only before
	        		// the last one, giving "<SOURCE_ID> IN ( ? , ? )". The toArray call supplies
	        		// the two arguments.
	        		int I =0;
	        		for(String s : contactSourceIds)
	        		{
	        			contactSelectionBuilder.append(" ? ");
	        			if(I<contactSourceIds.size()-1)
	        				contactSelectionBuilder.append(" , ");
	        			I++;
	        		}
	        		contactSelectionBuilder.append(" ) ");
	     		    String contactSelection = contactSelectionBuilder.toString();
	     		    String[] contactSelectionArgs = contactSourceIds.toArray(new String[contactSourceIds.size()]);
	     		    
	        		bundle.putString("selection", contactSelection);
	     			bundle.putStringArray("selectionArgs", contactSelectionArgs);
	     			bundle.putInt("count", userCursorCount);
	        	}
	        	
	        } catch(final Exception ex){
	        	ex.printStackTrace();
	        }
	        return bundle;
	    }
	    @Override
	    public void onPostExecute(final Bundle bundle){
	        try{
	        	// The old loader is destroyed first so that onCreateLoader runs again with the new
	        	// bundle; initLoader alone would keep the previous query.
	        	getLoaderManager().destroyLoader(102);
	        	getLoaderManager().initLoader(102, bundle, new ContactLoaderCallback());
	        }catch(final Exception ex){
	        	ex.printStackTrace();
	        }
	    }
	}
	public class ContactLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> 
	{ 
		@Override
		public Loader<Cursor> onCreateLoader( int id, Bundle args)
		{
			Loader<Cursor> cursorLoader = null;
			boolean isValidBundle = true;
			// A null bundle or a count of 0 means there is nothing to select. This covers both an
			// empty user table and users with no mapped contact.
			if(args == null)
				isValidBundle = false;
			else
			if(args.containsKey("count") && args.getInt("count") == 0)
				isValidBundle = false;
			
			if(isValidBundle)
			{
				
				String selection = args.getString("selection");
				String[] selectionArgs = args.getStringArray("selectionArgs");
				// Contacts are sorted by the fn column without regard to case.
				String sortOrder = "fn COLLATE NOCASE ASC ";
				cursorLoader = new CursorLoader(getApplicationContext(), Contact.CONTENT_URI, 
									            null,selection,selectionArgs, sortOrder);
			}
			else
			{
				// no users: query that returns no rows
				String selection = null;
				String[] selectionArgs = null;
				String sortOrder = "fn COLLATE NOCASE ASC ";
				// The LIMIT clause rides on the sort order string, so the contact query returns no
				// rows and the list shows empty.
				sortOrder = sortOrder+" LIMIT 0 ";
				cursorLoader = new CursorLoader(getApplicationContext(), Contact.CONTENT_URI, 
									            null,selection,selectionArgs, sortOrder);
			}
			return cursorLoader;
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			// The adapter now shows the contact rows, and taps read their data from this cursor.
			adapter.swapCursor(data);
			if(!CursorUtils.hasValue(data))
			{
			}
			
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{ 
			// Dropping the cursor here keeps the list from reading a cursor the loader is about to
			// release.
			adapter.swapCursor(null);
		}
	}
}
