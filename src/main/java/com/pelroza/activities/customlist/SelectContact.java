/*
 * Shows a checkable list of contacts and adds every checked contact to each list name passed in
 * the intent extra "custom_list_data". Row taps toggle entries in the adapter's selection map
 * keyed by uid, and the action bar title shows the count. Search text is resolved on a background
 * task to a deduplicated array of uids, which restarts the contacts loader with an IN filter; an
 * empty query restarts it unfiltered. The add action runs a second background task that inserts
 * each list and its members, then opens the main contact screen on its "Lists" section. The first
 * visible row is saved to the "temp" preferences on pause and restored on resume and after each
 * load.
 */
package com.pelroza.activities.customlist;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.adapters.general.ContactSelectionCursorAdapter;
import com.pelroza.contracts.navigation.NavigationContract;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class SelectContact extends GoogleAnalyticsActivity implements SearchView.OnQueryTextListener{
	ListView contact_listview;
	TextView tv_status;
	ContactSelectionCursorAdapter adapter;
	//ArrayList to hold uid of checked contacts 
	ArrayList<Long> uidList;
	MenuItem done_menu;
	/**
	 * First visible row index, captured in onPause and written to preferences under "post".
	 */
	int currentPosition = 0;
	/**
	 * The loader's unique id. Loader ids are specific to the Activity or
	 * Fragment in which they reside.
	 */
	public final int CONTACTS_LOADER_ID = 1;
	public Set<String> foundListNames = new TreeSet<String>();
	public ContactSelectionCursorAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(ContactSelectionCursorAdapter adapter) {
		this.adapter = adapter;
	}
	public ArrayList<Long> getUidList() {
		return uidList;
	}
	public void setUidList(ArrayList<Long> uidList) {
		this.uidList = uidList;
	}
	public HashMap<Long, Long> getHmap_List() {
		// Returns the adapter's live selection map, not a copy; each key and value is the same
		// contact uid.
		return adapter.mSelection_checkbox;
	}
	Typeface font_roboto_regular;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_list_tag_add);
		getSupportActionBar().setTitle("Select to add list");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));

		contact_listview = (ListView)findViewById(R.id.contactListView);
		
		
		uidList = new ArrayList<Long>();
		
		// Starts with no cursor; the loader started by resetAdapter supplies one, and
		// onLoadFinished swaps it in.
		adapter = new ContactSelectionCursorAdapter(getApplicationContext(), null, 0);

		//Set adapter for the Contact listview
		contact_listview.setAdapter(adapter);
		
		resetAdapter();
		
		//Enable FastScroll
		contact_listview.setFastScrollEnabled(true);
		
				
		contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {



			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long ids) {
				
				ListView root_list = (ListView)parent;
				ContactSelectionCursorAdapter main_adapter = (ContactSelectionCursorAdapter)root_list.getAdapter();
				
				Cursor cursor = (Cursor)parent.getItemAtPosition(position);
				
				// Built only to read the uid, which keys the selection map.
				Contact item = Contact.fromCursor(cursor);
				
				CheckBox cb = (CheckBox)view.findViewById(R.id.cb_people);
				
				// Only regular contact rows (view type 0) are selectable
				if(main_adapter.getItemViewType(position) == 0) {

					//If the item is already checked then remove it from the hashmap  otherwise add it to the hashmap
					if(adapter.mSelection_checkbox.containsKey(item.getUid())) {

						adapter.mSelection_checkbox.remove(item.getUid());

						cb.setChecked(false);

					} else {

						// Key and value are both the uid, so the map works as a set of selected
						// contacts.
						adapter.mSelection_checkbox.put(item.getUid(),item.getUid());

						cb.setChecked(true);
					}

					// The title becomes the selected count, e.g. three checked rows give "     3
					// selected"; unchecking the last one restores the prompt.
					if(adapter.mSelection_checkbox.size() == 0) {
					getSupportActionBar().setTitle("  Select to add list");
				
				} else {
					getSupportActionBar().setTitle("     "+adapter.mSelection_checkbox.size()+" selected");
					}
				}


			}

			
		});
		
	}

	private MenuItem searchMenuItem;
	public SearchView mSearchView;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		this.getMenuInflater().inflate(R.menu.add_list, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// mSearchView is assigned here, so set_cursor_color_to_text_color must run after this
		// line.
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		set_cursor_color_to_text_color();
		mSearchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	public void set_cursor_color_to_text_color() {


		mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
		try {
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			// If the field lookup or write fails, the exception is swallowed and the search field
			// keeps its default cursor.
			mCursorDrawableRes.set(searchEditText, 0); //This sets the cursor resource ID to 0 or @null which will make it visible on white background
		}
		catch(Exception e){}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {


		case android.R.id.home:
		{
			finish();
			return true;
		}
		case R.id.action_search :
		{
			// Expands the search view so the text field is open for typing.
			mSearchView.setIconified(false);
			return true;
		}

		case R.id.menu_add_list :
		{
			// Copies the selected uids from the adapter's map into uidList, the list the insert
			// task works through.
			for(long l : getHmap_List().keySet()) {

				uidList.add(l);
			}
			//If any one is selected 
			if(uidList.size() > 0)
			{
					// This local set hides the field of the same name; as a TreeSet it sorts the
					// names and drops duplicates. The intent must carry "custom_list_data", since
					// a null list makes addAll throw.
					TreeSet<String> foundListNames = new TreeSet<String>();
					ArrayList<String> tmp_list = getIntent().getStringArrayListExtra("custom_list_data");
					
					foundListNames.addAll(tmp_list);
					
					AsyncMultipleCustomList asyncMultiList = new AsyncMultipleCustomList(uidList,foundListNames);
					asyncMultiList.execute();
					
			}
			else
			{
				Toast.makeText(getApplicationContext(), "No contact selected", Toast.LENGTH_SHORT).show();
			}

			return true;
		}

		default : {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	private class AsyncMultipleCustomList extends AsyncTask<Void, Void, String> {

		/**
		 * Created against the activity, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(SelectContact.this);
		ArrayList<Long> conId;
		Set<String> listStrings;

		public AsyncMultipleCustomList(ArrayList<Long> cid,Set<String> listStr){
			this.conId = cid;
			this.listStrings = listStr;

		}


		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			Log.i("onPostExecute", "Database task done "
					);
			// Navigation starts only after every list and member insert has finished, so the lists
			// screen opens with the new data.
			dialog.dismiss();


			Intent cont = new Intent(getApplicationContext(),CoreContactListActivity.class);
			
			cont = IntentUtils.getNavigationIntentWithFlags(cont);
			cont.putExtra(NavigationContract.KEY_NAVIGATION, "Lists");
			startActivity(cont);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
				dialog.setMessage("Adding Lists ...");
				this.dialog.show();
			
		}

		@Override
		protected String doInBackground(Void... cont) {
			// The returned string is not read by onPostExecute.
			String success = "result";

			Iterator<String> listnameList = listStrings.iterator();
			

			while(listnameList.hasNext())
			{
				//Insert the list first
				String listname = listnameList.next();
			
			// A result above -1 is taken as the new list's row id; otherwise the list is skipped
			// and none of its contacts are added.
			long listid = CustomList.insertList(getApplicationContext(), listname);
			
			//If the list was inserted then add the contact ids to it
			if(listid > -1 )
			{
				// Each selected contact is linked to this list, so n names and m contacts give up
				// to n×m inserts.
				Iterator<Long> i = conId.iterator();

				while(i.hasNext() ) {
					long rid = i.next();
					CustomListResource.insertListResource(getApplicationContext(), listid, rid, false);

				}
			}

			}
			
			return success;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		doSearch(query);
		// Returning false leaves any default submit handling to the SearchView.
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		doSearch(newText);
		return false;
	}


	public void doSearch(String query_text) {
		// Marks the global flow as "Search"; resetAdapter sets it back to "Contacts".
		FlowSettings.setFLOW("Search");			
		String query = query_text.trim();
		// A query that is empty or only spaces reloads the full contact list instead of running a
		// search.
		if(query.length() < 1) {
			resetAdapter();
		} else {
			SearchResultContactSelectorTask searchAsyncTask = new SearchResultContactSelectorTask();
			searchAsyncTask.execute(query);
		}
	}

	public class SearchResultContactSelectorTask extends AsyncTask<String,Void,Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bundle doInBackground(String... query) {
			String searchtext = query[0];
			ArrayList<Long> uids = new ArrayList<Long>();
			if (searchtext.length() > 0) {
				// A query starting with '+' or a digit is matched as a phone number; anything else
				// is matched against names and email addresses. For example, "+4420" goes to the
				// telephone query and "ann" goes to both the name and email queries.
				if ( (searchtext.charAt(0) == '+') || ((searchtext.charAt(0) >= '0') && (searchtext.charAt(0) <= '9')) ) {

					Cursor telcursor = QueryUtils.getSimilarTelephones(searchtext, new String[] { "resourceid" });

					if(telcursor != null) {
						for (telcursor.moveToFirst(); !telcursor.isAfterLast(); telcursor.moveToNext()) {
							// Telephone rows give their "resourceid", which is collected alongside
							// the name query's uids and used as a contact uid.
							uids.add(telcursor.getLong(telcursor.getColumnIndex("resourceid")));
						}
						CursorUtils.close(telcursor);
					}

				} else {

					Cursor nameCursor = QueryUtils.getSimilarFNs(searchtext, new String[]{"uid"},getApplicationContext());					
					if(nameCursor != null) {
						for(nameCursor.moveToFirst(); !nameCursor.isAfterLast(); nameCursor.moveToNext()) {
							uids.add(nameCursor.getLong(nameCursor.getColumnIndex("uid")));
						}
						CursorUtils.close(nameCursor);
					}
					
					// Prefix match on the email address: "ann" becomes the pattern "ann%".
					Cursor ecursor = Email.query(getApplicationContext(), Email.CONTENT_URI, new String[] { Email.RESOURCE_ID },
							Email.DATA + " LIKE ?", new String[] { searchtext + '%' }, null);

					if(ecursor != null) {
						for(ecursor.moveToFirst(); !ecursor.isAfterLast(); ecursor.moveToNext()) {
							uids.add(ecursor.getLong(ecursor.getColumnIndex(Email.RESOURCE_ID)));
						}
						CursorUtils.close(ecursor);
					}

				}

			}

			// Removes duplicates but keeps first-seen order, since one contact can match by name
			// and by email; e.g. [5, 3, 5] becomes [5, 3].
			ArrayList<Long> tmp_ids = new ArrayList<Long>();
			Set<Long> seenIds = new HashSet<Long>();
			for(long ids : uids) {
				if(!seenIds.contains(ids)) {
					tmp_ids.add(ids);
					seenIds.add(ids);
				}
			}

			long[] tmp_id_array = new long[tmp_ids.size()];
			for(int l=0; l< tmp_id_array.length; l++) {
				tmp_id_array[l] = tmp_ids.get(l);
			}

			Bundle searchResultBundle = new Bundle();
			searchResultBundle.putString("ENTITY", "Search");
			// The key "seach_result_ids" must match the one read in onCreateLoader.
			searchResultBundle.putLongArray("seach_result_ids", tmp_id_array);

			return searchResultBundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);			
			// initLoader reuses an existing loader with the same id and ignores the new args, so
			// the old one is destroyed first to make the search bundle take effect.
			getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
			getLoaderManager().initLoader(CONTACTS_LOADER_ID,bundle , new ContactListLoaderCallback());			
		}

	}
	public String getRootEntity() {
		return "Contact";
	}
	/**
	 * Reloads the unfiltered contact list; called on create and whenever the search text is
	 * cleared.
	 */
	public void resetAdapter() {
		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, new ContactListLoaderCallback());		
		Log.d("ResourceCheck","ContactCoreFragment ResetAdapter top");		
		FlowSettings.setFLOW("Contacts");
	}
	public class ContactListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;

			// Only CONTACTS_LOADER_ID is handled; any other id returns null.
			if(id == CONTACTS_LOADER_ID){

				StringBuilder querySelection = new StringBuilder();
				String selection = null;
				String[] selectionArgs = null;

				if(args != null) {
					if(args.getString("ENTITY") == "Search") {

						// A search bundle with no ids builds no loader, leaving the returned
						// loader null.
						long[] tmp_id_array = args.getLongArray("seach_result_ids");

						if(tmp_id_array == null) {
							tmp_id_array = new long[0];
						}

						if(tmp_id_array.length > 0) {


							// For ids [7, 9] this builds "uid IN  (  ?,? )  AND  ( is_visible=? OR
							// user_source_id> ? ) " with one placeholder per id, keeping rows that
							// are visible or have a user source id above zero.
							querySelection.append("uid");
							querySelection.append(" IN ");
							querySelection.append(" (  ");
							for(int rIndex = 0; rIndex < tmp_id_array.length; rIndex++) {
								querySelection.append("?");
								if(rIndex != tmp_id_array.length - 1) {
									querySelection.append(",");
								}
							}
							querySelection.append(" ) ");

							querySelection.append(" AND ");
							querySelection.append(" ( ");
							querySelection.append("is_visible").append("=?");
							querySelection.append(" OR ");
							querySelection.append("user_source_id").append("> ?");
							querySelection.append(" ) ");

							ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();

							

							if(enclosedResourceIdArrayList.size() > 0) {

								querySelection.append(" AND ");
								querySelection.append("uid").append(" IN ").append(" ( ");
								for(int j = 0; j < enclosedResourceIdArrayList.size(); j++) {
									querySelection.append(" ? ");
									if(j < enclosedResourceIdArrayList.size() - 1) {
										querySelection.append(",");
									}
								}
								querySelection.append(")");

							} 

							String selectResourceQuery = querySelection.toString();

							// One argument per uid, two for the visibility clause and one per
							// extra id; for [7, 9] the arguments are "7", "9", "1", "0", in the
							// same order as the placeholders.
							String[] selectResourceArgs = new String[tmp_id_array.length + 2 + enclosedResourceIdArrayList.size()];

							int srIndex = 0;

							for(long rId : tmp_id_array) {
								selectResourceArgs[srIndex] = String.valueOf(rId);
								srIndex++;
							}

							selectResourceArgs[srIndex] = String.valueOf(1);
							srIndex++;
							selectResourceArgs[srIndex] = String.valueOf(0);
							srIndex++;

							int sourceIndex = 0;
							for(; srIndex < selectResourceArgs.length; srIndex++) {
								selectResourceArgs[srIndex] = enclosedResourceIdArrayList.get(sourceIndex);
								sourceIndex++;
							}

							// Search results are sorted by the fn column, ignoring case.
							String sortOrder = "fn COLLATE NOCASE ASC ";

							CursorLoader resourceCursorLoader = new CursorLoader(getApplicationContext(), Contact.CONTENT_URI,
									null, selectResourceQuery, selectResourceArgs, sortOrder);

							loader = resourceCursorLoader;

						}


					}

				} else {

					// Without search args the selection starts empty; with no extra ids it is
					// reset to null below, so the Contact helpers build the whole filter.
					ArrayList<String> enclosedResourceIdArrayList = new ArrayList<String>();
					
					
					if(enclosedResourceIdArrayList.size() > 0) {

							querySelection.append("uid").append(" IN ").append(" ( ");
							for(int j = 0; j < enclosedResourceIdArrayList.size(); j++) {
								querySelection.append(" ? ");
								if(j < enclosedResourceIdArrayList.size() - 1) {
									querySelection.append(",");
								}
							}
							querySelection.append(")");
					}

					selection = querySelection.toString();
					selectionArgs = new String[enclosedResourceIdArrayList.size()];
					for(int j = 0; j < selectionArgs.length; j++) {
						selectionArgs[j] = enclosedResourceIdArrayList.get(j);
					}

					if(enclosedResourceIdArrayList.size() == 0 ) {
						selection = null;
						selectionArgs = null;
					}

					// Each helper returns a bundle with a new "selection" and "selectionArgs", so
					// the results are chained into the next call.
					Bundle preparedSelectionBundle = Contact.prepareSelection(selection, selectionArgs);
					selection = preparedSelectionBundle.getString("selection");
					selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");

					/**
					 * Use 'selection' and 'selectionArgs' to retrieve only visible contacts.
					 */
					preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection, selectionArgs);
					selection = preparedSelectionBundle.getString("selection");
					selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");


					/**
					 * Use 'selection' and 'selectionArgs' to retrieve only device contacts, in case of Contact List.
					 */

					if(!getRootEntity().equals("Tags") && !getRootEntity().equals("CustomList") ) {
						// getRootEntity always returns "Contact" in this class, so this filter is
						// always applied here.
						preparedSelectionBundle = Contact.prepareSelectionForUserBackedContact(selection, selectionArgs);
						selection = preparedSelectionBundle.getString("selection");
						selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");
					}

					// With a null argument, the sort order comes from Contact's default.
					Bundle sortOrderBundle = Contact.prepareSortOrder(null);
					String sortOrder = sortOrderBundle.getString("sortOrder");

					CursorLoader contactListCursorLoader = new CursorLoader(
							getApplicationContext(), Contact.CONTENT_URI, null,
							selection, selectionArgs, sortOrder);


					loader = contactListCursorLoader;

				}
			}

			return loader;

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			if(loader != null){

				if (CursorUtils.hasValue(data)) {
					data.getCount();
					data.moveToFirst();

					// Both branches swap in the new cursor and rebuild the fast-scroll sections
					// from it.
					adapter.swapCursor(data);
					getAdapter().initiateSectionIndexer(true);

				} else {
					adapter.swapCursor(data);
					getAdapter().initiateSectionIndexer(true);
				}
				// Restores the saved scroll position after each load, since a swapped cursor can
				// leave the list at a different row.
				keepSameSateOnContactList();
			}



		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if(loader != null) {
				// Drops the adapter's reference to the cursor the loader is about to release.
				adapter.swapCursor(null);
			}

		}

	}
//save state on contact list
	@Override
	public void onPause()
	{
		super.onPause();
		// Stored under "temp"/"post" and read back by keepSameSateOnContactList; commit writes
		// synchronously before pause returns.
		currentPosition = contact_listview.getFirstVisiblePosition();
		SharedPreferences sh = getApplicationContext().getSharedPreferences("temp", MODE_PRIVATE);
		
		SharedPreferences.Editor ed = sh.edit();
		ed.putInt("post",currentPosition);
		ed.commit();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Also runs after every load, so the saved position is applied to whichever cursor is
		// current.
		keepSameSateOnContactList();
	}

	public void keepSameSateOnContactList() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences("temp", MODE_PRIVATE);
		if(pref!= null)
		{
			if(pref.contains("post"))
			{
				// Defaults to row 0 if the stored value is missing.
				int pos = pref.getInt("post",0);	
				pref.getAll().clear();
				try {
					// Any exception from setSelection is printed and the current scroll position
					// is kept.
					contact_listview.setSelection(pos);
					
				} catch(Exception ex) {
					ex.printStackTrace();
				}

			}
		}
	}
}
