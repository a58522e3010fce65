/*
 * Lets the user pick contacts to build a new named list, or to add to an existing list when
 * "from_edit" is set. A CursorLoader fills the contact list, filtered by the current search text
 * and sorted by name without case. Tapping a row toggles that contact's uid in the adapter's
 * selection map. The done button copies the selection into uidList and checks the name. It then
 * runs AsyncMultipleCustomList, which inserts the list and its members on a background thread and
 * then closes this screen. For a new list it also pushes a sync and opens that list's details.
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
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class CustomList_Add_New extends GoogleAnalyticsActivity implements
		SearchView.OnQueryTextListener {

	ContactSelectionCursorAdapter adapter;
	ListView contact_listview;
	/**
	 * Rebuilt from the selection map on each done click.
	 */
	ArrayList<Long> uidList;
	TextView tv_status;
	/**
	 * First visible row, saved in onPause under the "post" key.
	 */
	int currentPosition = 0;
	public SearchView mSearchView;

	private MenuItem searchMenuItem;
	EditText etListName;
	MenuItem done_menu;

	Typeface font_roboto_regular;
	/**
	 * The same id is used by resetAdapter and checked in onCreateLoader.
	 */
	public final int CONTACTS_LOADER_ID = 1;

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
	 * Returns the adapter's own selection map, keyed and valued by uid, so changes made through it
	 * change what the adapter shows as selected.
	 */
	public HashMap<Long, Long> getHmap_List() {
		return adapter.mSelection_checkbox;
	}

	/**
	 * Target list in edit mode; isedit decides whether the background task creates a list or adds
	 * to this one.
	 */
	long list_edit_id = 0;
	boolean isedit = false;
	public Set<String> foundListNames = new TreeSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_list_tag_add);
		contact_listview = (ListView) findViewById(R.id.contactListView);

		uidList = new ArrayList<Long>();

		adapter = new ContactSelectionCursorAdapter(getApplicationContext(),
				null, 0);
		contact_listview.setAdapter(adapter);
		contact_listview.setFastScrollEnabled(true);
		contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView rootList = (ListView) parent;
				// The adapter is taken from the list view here, while selection state is read
				// through the adapter field.
				ContactSelectionCursorAdapter mainAdapter = (ContactSelectionCursorAdapter) rootList
						.getAdapter();

				Cursor itemCursor = (Cursor) parent.getItemAtPosition(position);
				Contact item = Contact.fromCursor(itemCursor);
				ContactSelectionCursorAdapter.ViewHolder holder = (ContactSelectionCursorAdapter.ViewHolder) view.getTag();
				// Falls back to the adapter's findView when the row carries no holder tag.
				if (holder == null) {
					holder = adapter.findView(view);
				}

				CheckBox cb = (CheckBox) view.findViewById(R.id.cb_people);

				// Only rows of view type 0 toggle selection; taps on other row types do nothing.
				if (mainAdapter.getItemViewType(position) == 0) {

					// If the uid is already selected it is removed and unmarked, otherwise it is
					// added and marked; the checkbox is set directly so the visible row updates
					// without a requery.
					if (adapter.mSelection_checkbox.containsKey(item.getUid())) {
						adapter.mSelection_checkbox.remove(item.getUid());
						ContactSelectionCursorAdapter.deselect(
								parent.getContext(), holder);

						cb.setChecked(false);

					} else {
						adapter.mSelection_checkbox
								.put(item.getUid(), item.getUid());
						ContactSelectionCursorAdapter.markSelected(
								parent.getContext(), holder);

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
			public void onClick(View view) {
				finish();
			}
		});

		ImageView done = (ImageView) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addtolistaction();
			}
		});

		mSearchView = ((SearchView) findViewById(R.id.searchView2));
		mSearchView.setVisibility(View.VISIBLE);
		set_cursor_color_to_text_color();
		mSearchView.setOnQueryTextListener(this);

		etListName = (EditText) findViewById(R.id.listname);
		list_edit_id = getIntent().getLongExtra("listId", 0L);
		isedit = getIntent().getBooleanExtra("from_edit", false);
		TextView tvAction = (TextView) findViewById(R.id.tv_action);
		if (isedit) {
			tvAction.setText("Add Contact To List ");
			// The hidden field still holds the name passed from the edit screen, so the name check
			// in addtolistaction passes in edit mode.
			etListName.setVisibility(View.GONE);
		} else
			tvAction.setText("Create List ");

		ArrayList<String> tmp_list = getIntent().getStringArrayListExtra(
				"custom_list_data");
		String name = "";
		try {
			// If the extra is missing, the exception is swallowed and the name stays "".
			name = tmp_list.get(0);
		} catch (Exception e) {
		}
		etListName.setText(name);
		etListName.setHint("Name of the List");

		// An empty query loads every contact.
		doSearch("");

	}

	/**
	 * The name is checked before the selection, so an empty name shows its toast even when no
	 * contacts are picked. The set passed to the task holds exactly one name.
	 */
	public void addtolistaction() {
		uidList.clear();
		for (long uid : getHmap_List().keySet()) {
			uidList.add(uid);
		}

		String listNameCheck = null;
		try {
			listNameCheck = etListName.getText().toString().trim();
		} catch (Exception e) {
		}

		if (listNameCheck == null || listNameCheck.length() == 0) {
			Toast.makeText(getApplicationContext(), "Enter a valid List Name",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (uidList.size() > 0) {
			Set<String> foundListNames = new TreeSet<String>();

			foundListNames.add(listNameCheck);

			AsyncMultipleCustomList asyncMultiList = new AsyncMultipleCustomList(
					uidList, foundListNames);
			asyncMultiList.execute();
		} else {
			Toast.makeText(getApplicationContext(), "No contact selected",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void set_cursor_color_to_text_color() {
		// dynamically change the cursor color of edit text box
		mSearchView.getContext().getResources().getIdentifier("android:id/"
				+ "search_src_text", null, null);
		EditText searchTextView = (EditText) mSearchView
				.findViewById(R.id.search_src_text);
		try {
			// Uses reflection to set TextView's private mCursorDrawableRes to 0 on the search
			// field; any failure is ignored.
			Field mCursorDrawableRes = TextView.class
					.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchTextView, 0); // This sets the cursor
														// resource ID to
														// 0 or @null which will
														// make it visible on
														// white background
		} catch (Exception e) {
		}
	}

	/**
	 * For Search View
	 * */
	@Override
	public boolean onQueryTextSubmit(String query) {
		doSearch(query);
		// Returning false leaves the SearchView's default handling in place; the loader restarts
		// on every submit and keystroke.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		doSearch(newText);
		return false;
	}

	String searchText = null;

	public void doSearch(String query_text) {
		FlowSettings.setFLOW("Search");

		String s = "";
		try {
			// A null query throws here and is caught, leaving searchText as "".
			s = query_text.trim();
		} catch (Exception e) {
		}
		searchText = s;

		resetAdapter();
	}

	public String getRootEntity() {
		String entity = "Contact";
		return entity;
	}

	public void resetAdapter() {
		Bundle bundle = new Bundle();
		bundle.putString("query_text", searchText);
		// The loader is destroyed first because initLoader on a live id keeps the old loader and
		// ignores the new bundle.
		this.getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		this.getLoaderManager().initLoader(CONTACTS_LOADER_ID, bundle,
				new ContactListLoaderCallback());
	}

	/**
	 * Saves the scroll position of the contact list.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Stored in the "temp" preferences, where keepSameSateOnContactList reads it back to
		// restore the scroll.
		currentPosition = contact_listview.getFirstVisiblePosition();
		SharedPreferences sharepref = getApplicationContext()
				.getSharedPreferences("temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor1 = sharepref.edit();
		prefsEditor1.putInt("post", currentPosition);
		prefsEditor1.commit();
	}

	/**
	 * This function keeps the current State of the view even after the user has
	 * come back from some other Activity into the current activity.
	 */
	public void keepSameSateOnContactList() {

		SharedPreferences sharepref = getApplicationContext()
				.getSharedPreferences("temp", Context.MODE_PRIVATE);

		if (sharepref != null && sharepref.contains("post")) {
			int pos = sharepref.getInt("post", 0);
			sharepref.getAll().clear();
			try {

				contact_listview.setSelection(pos);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	private class AsyncMultipleCustomList extends
			AsyncTask<Void, Void, String> {
		/**
		 * Built with the activity, not the application context.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				CustomList_Add_New.this);
		ArrayList<Long> conId;
		Set<String> listStrings;
		/**
		 * Holds the id from the last insertList call, which startNewListActivity passes as
		 * "listId".
		 */
		long insertedListId = 0;

		public AsyncMultipleCustomList(ArrayList<Long> cid,
				Set<String> listStr) {
			super();
			conId = cid;
			listStrings = listStr;
		}

		@Override
		protected void onPostExecute(final String result) {
			// cancel the progress animation
			super.onPostExecute(result);
			Log.i("onPostExecute", "Database task done ");
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
			// Only a newly created list triggers the push sync and opens its details screen; edit
			// mode skips both.
			if (!isedit) {
				SyncUtils.triggerCustomListResourceSync(
						getApplicationContext(), "syncDirectionPush");
				startNewListActivity();
			}
			Intent intent = new Intent(getApplicationContext(),
					CoreContactListActivity.class);
			intent = IntentUtils.getNavigationIntentWithFlags(intent);
			intent.putExtra(NavigationContract.KEY_NAVIGATION, "Lists");
			finish();
		}

		public void startNewListActivity() {
			Intent intent = new Intent(getApplicationContext(),
					CustomListDetails.class);
			intent = IntentUtils.getNavigationIntentWithFlags(intent);
			intent.putExtra("listId", insertedListId);
			intent.putExtra("ENTITY", "CustomList");
			FlowSettings.setFLOW("CustomList");
			intent.putExtra("flag", "customlist");
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// start the progress dialog
			if (!isedit)
				this.dialog.setMessage("Adding List ...");
			else
				this.dialog.setMessage("Adding To List ...");

			this.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Find or add list for the given name
			// by inserting lists in database
			if (!isedit) {
				for (String listName : listStrings) {

					// Names are stored lower-cased, for example "Work Friends" as "work friends",
					// which is why the edit screen capitalizes the first letter for display.
					long listid = CustomList.insertList(
							getApplicationContext(), listName.toLowerCase());

					insertedListId = listid;
					// A -1 result from the list insert skips adding members.
					if (listid > -1) {
						for (Long rid : conId) {

							if (CustomListResource.insertListResource(
									getApplicationContext(), listid, rid, false) == -1) {

							}
						}
					}
				}
			} else {
				// Edit mode adds each selected uid to list_edit_id, ignoring any insert that
				// returns -1.
				for (Long rid : conId) {

					if (CustomListResource.insertListResource(
							getApplicationContext(), list_edit_id, rid, false) == -1) {

					}
				}
			}
			// A constant result; onPostExecute does not branch on it.
			return "result";
		}
	}

	public class ContactListLoaderCallback implements
		LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        String selection = null;
        String selectionArgs[] = null;
        // A loader is built only for this id, and only when the bundle's query_text still equals
        // searchText; otherwise null is returned.
        if (id == CONTACTS_LOADER_ID
                && searchText.equals(args.getString(
                        "query_text", ""))) {

            if (searchText != null && searchText.length() > 0) {

                // For example, a search for "an" becomes "%an%" and matches any contact whose fn
                // contains "an".
                selection = ("fn" + " LIKE ? ");
                selectionArgs = new String[] { "%" + searchText + "%" };
            }

            CursorLoader contactListCursorLoader = new CursorLoader(
                    getApplicationContext(), Contact.CONTENT_URI, null,
                    selection, selectionArgs, "fn"
                            + " COLLATE NOCASE ASC ");
            loader = contactListCursorLoader;
        }

        return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Both branches swap in the new cursor and rebuild the section indexer used by fast
        // scroll.
        if (loader != null) {
            if (CursorUtils.hasValue(data)) {
                getAdapter().swapCursor(data);

                getAdapter().initiateSectionIndexer(true);
            }

            else {

                getAdapter().swapCursor(data);

                getAdapter().initiateSectionIndexer(true);
            }

        }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        if(loader != null ) {
            // Detaching the cursor stops the adapter from holding one that the loader is about to
            // release.
            adapter.swapCursor(null);
        }

        }
	}
}
