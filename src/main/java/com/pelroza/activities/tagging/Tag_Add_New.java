/*
 * Lets the user name a tag, choose contacts from a searchable list and attach that tag to them.
 * Each search text change goes to doSearch, which stores the trimmed text and restarts the
 * contacts loader. ContactListLoaderCallback then builds an fn LIKE query and swaps the result
 * into the selection adapter. Taps toggle uids in the adapter's selection map. Done copies those
 * uids into AsyncMultipleTagger, which inserts the tag and its links off the main thread, then
 * returns to the contact list on the Tags screen. onPause saves the first visible row under
 * "post", and keepSameSateOnContactList scrolls back to it.
 */
package com.pelroza.activities.tagging;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.adapters.general.ContactSelectionCursorAdapter;
import com.pelroza.contracts.navigation.NavigationContract;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Tag_Add_New extends GoogleAnalyticsActivity implements SearchView.OnQueryTextListener {

	/**
	 * Used both when restarting the loader and when checking the id in onCreateLoader.
	 */
	public final int CONTACTS_LOADER_ID = 1;
	MenuItem done_menu;
	TextView tv_status;
	SearchView svSearch;
	int currentPosition = 0; // keep the currentposition//
	public SearchView mSearchView;
	ListView contact_listview;
	ContactSelectionCursorAdapter adapter;
	ArrayList<Long> uidList;
	EditText etGroupName, etListName;
	Typeface font_roboto_regular;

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

	/**
	 * Returns the adapter's selection map itself, so changes to it change the selection.
	 */
	public HashMap<Long, Long> getHmap_List() {
		return adapter.mSelection_checkbox;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_list_tag_add);		
		contact_listview = (ListView) findViewById(R.id.contactListView);
		uidList = new ArrayList<Long>();
		adapter = new ContactSelectionCursorAdapter(getApplicationContext(), null, 0);
		contact_listview.setAdapter(adapter);
		contact_listview.setFastScrollEnabled(true);
		
		contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View viewClicked, int position, long contactId) {				
				ListView rootList = (ListView) list;
				ContactSelectionCursorAdapter mainAdapter = (ContactSelectionCursorAdapter) rootList.getAdapter();
				Cursor contactCursor = (Cursor) list.getItemAtPosition(position);
				Contact contact = Contact.fromCursor(contactCursor);
				ContactSelectionCursorAdapter.ViewHolder viewHolder = (ContactSelectionCursorAdapter.ViewHolder) viewClicked.getTag();
				if (viewHolder == null)
					viewHolder = adapter.findView(viewClicked);
				CheckBox cb = (CheckBox) viewClicked
						.findViewById(R.id.cb_people);
				// Only rows of view type 0 toggle selection; taps on rows of other types do
				// nothing.
				if (mainAdapter.getItemViewType(position) == 0) {
					// The map uses uid as both key and value, so a second tap on a selected
					// contact removes it rather than adding a duplicate.
					if (adapter.mSelection_checkbox.containsKey(contact
							.getUid())) {
						adapter.mSelection_checkbox.remove(contact.getUid());
						adapter.deselect(list.getContext(), viewHolder);
						cb.setChecked(false);
					} else {
						adapter.mSelection_checkbox.put(contact.getUid(),
								contact.getUid());
						adapter.markSelected(list.getContext(), viewHolder);
						cb.setChecked(true);

					}
					if (adapter.mSelection_checkbox.size() == 0) {
					}
				}
			}
		});
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		ImageView done = (ImageView) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addtolistaction();

			}
		});
		mSearchView = (SearchView) findViewById(R.id.searchView2);
		mSearchView.setVisibility(View.VISIBLE);
		set_cursor_color_to_text_color();
		mSearchView.setOnQueryTextListener(this);
	
		etListName = (EditText) findViewById(R.id.listname);
		etListName.setHint("Name of the Tag");
		TextView tagname_new= (TextView) findViewById(R.id.tv_action);		
		tagname_new.setText("Add Tag ");
		// Starts an empty search, so the full contact list loads at once.
		doSearch("");
	}
	
	// set the cursor color to the text color
	public void set_cursor_color_to_text_color() {
		mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText searchTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);
		try {
			// Setting TextView's private mCursorDrawableRes to 0 through reflection makes the
			// cursor draw in the text color; if this fails, the exception is ignored and the
			// default cursor stays.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchTextView, 0); // reset textCursor
		} catch (Exception e) {
		}

	}
	
	public void addtolistaction() {
		// uidList, a copy of which the tagger receives, is refilled from the current picks.
		uidList.clear();
		for (Long uid : getHmap_List().keySet()) {
			uidList.add(uid);
		}
		
		String listname = "";
		try {
			listname = etListName.getText().toString().trim();
		} catch (Exception nullexption) {

		}
		// The tag name is checked before the selection, so an empty name with no contacts selected
		// shows only "Enter a valid tag".
		if (listname.length() == 0) {
			Toast.makeText(getApplicationContext(), "Enter a valid tag", Toast.LENGTH_LONG)
					.show();
		} else if (uidList.size() > 0) {
			Set<String> tags2 = new TreeSet<String>();
			tags2.add(listname);
			AsyncMultipleTagger mt2 = new AsyncMultipleTagger(new ArrayList<Long>(uidList), tags2);
			mt2.execute();
		} else {
			Toast.makeText(getApplicationContext(), "No contact selected", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		doSearch(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		doSearch(newText);
		return false;
	}

	String searchText = "";
	public SearchView searchView;
	private MenuItem searchMenuItem;

	public void doSearch(String query_text) {
		FlowSettings.setFLOW("Search");
		try {
			// A null query throws here and becomes ""; for example, " ann " becomes "ann".
			searchText = query_text.trim();
		} catch (Exception nullexception) {
			searchText = "";
		}
		resetAdapter();
	}
	
	public String getRootEntity() {
		return "Contact";
	}
	

	public void resetAdapter() {
		Bundle bundle = new Bundle();
		bundle.putString("query_text", searchText);
		// Destroying first means a loader from an earlier query is not reused, so each keystroke
		// starts a new query with the new text.
		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		getLoaderManager().restartLoader(CONTACTS_LOADER_ID, bundle,
				new Tag_Add_New.ContactListLoaderCallback());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		currentPosition = contact_listview.getFirstVisiblePosition();
		// Mode 0 is private mode; the position is saved under "post" for
		// keepSameSateOnContactList.
		SharedPreferences locationPref = getApplicationContext()
				.getSharedPreferences("temp", 0);
		SharedPreferences.Editor localEditor = locationPref.edit();
		localEditor.putInt("post", currentPosition);
		// commit writes synchronously before pause completes.
		localEditor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void keepSameSateOnContactList() {
		SharedPreferences locationPref = getApplicationContext()
				.getSharedPreferences("temp", 0);
		if (locationPref != null && locationPref.contains("post")) {
			int pos = locationPref.getInt("post", 0);
			locationPref.getAll().clear();
			try {
				contact_listview.setSelection(pos);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a progress dialog, inserts each tag and links it to every contact id in the
	 * background, then dismisses the dialog and navigates away.
	 */
	private class AsyncMultipleTagger extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				Tag_Add_New.this);

		ArrayList<Long> conId;
		Set<String> tags;

		public AsyncMultipleTagger(ArrayList<Long> cid, Set<String> tagStr) {
			conId = cid;
			tags = tagStr;
		}

		@Override
		protected void onPostExecute(final String success) {
			super.onPostExecute(success);
			Log.i("onPostExecute", "Database task done ");
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
			Intent intent;
			// CLEAR_TOP on the contact list activity removes activities above it, and the "Tags"
			// navigation extra chooses the screen shown.
			intent = new Intent(Tag_Add_New.this.getApplicationContext(),
					CoreContactListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent = IntentUtils.getNavigationIntentWithFlags(intent);
			intent.putExtra(NavigationContract.KEY_NAVIGATION, "Tags");
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Adding Tags ...");
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			Iterator<String> iterT = tags.iterator();
			while (iterT.hasNext()) {
				String tagName = iterT.next();
				long tagid = Tags.insertTag(getApplicationContext(), tagName);
				// A negative id means the tag was not inserted, so no contact links are written
				// for it.
				if (tagid > -1) {
					Iterator<Long> iter = conId.iterator();
					while (iter.hasNext()) {
						long rid = iter.next();
						TagResource
								.insertTagResource(getApplicationContext(), tagid,
										rid);
					}
				}
			}

			return "result";
		}

	}
	public class ContactListLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {

		// Called when a new Loader needs to be created

		public Loader<Cursor> onCreateLoader(int type, Bundle args) {
			CursorLoader contactListCursorLoader = null;
			if (type == CONTACTS_LOADER_ID) {
				// A loader is built only when the bundle's text still equals the current
				// searchText; otherwise null is returned.
				if (searchText
						.equals(args.getString("query_text", ""))) {
					
					String selection = null;
					String[] selectionArgs = null;

					// For example, "ann" gives fn LIKE ? with %ann%, matching any fn containing
					// it. An empty search has no selection and loads all contacts, sorted by fn
					// case-insensitively.
					if (searchText != null && searchText.length() > 0) {
						// if there is search string
						selection = "fn LIKE ? ";
						String pattern = "%" + searchText + "%";
						selectionArgs = new String[] { pattern };
					}
					contactListCursorLoader = new CursorLoader(
							getApplicationContext(), Contact.CONTENT_URI,
							null, selection, selectionArgs,
							"fn COLLATE NOCASE ASC ");
				}
			}
			return contactListCursorLoader;
		}

		public void onLoadFinished(Loader<Cursor> contactsLoader, Cursor data) {
			if (contactsLoader != null) {
				if (CursorUtils.hasValue(data)) {
					// Both branches swap in the cursor, even an empty one, and then call
					// initiateSectionIndexer(true) on the adapter.
					getAdapter().swapCursor(data);
					getAdapter().initiateSectionIndexer(true);
				} else {
					getAdapter().swapCursor(data);
					getAdapter().initiateSectionIndexer(true);
				}
			}
		}

		// Called when a previously created loader is being reset, thus making
		// its
		// data unavailable
		public void onLoaderReset(Loader<Cursor> loader) {
			if (loader != null) {
				// Detaches the cursor so the adapter holds no cursor the loader is about to
				// release.
				adapter.swapCursor(null);
			}
		}
	}
}
