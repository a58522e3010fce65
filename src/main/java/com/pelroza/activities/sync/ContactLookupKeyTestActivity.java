/*
 * Queries the id and lookup key of every contact on the main thread. The rows are shown through a
 * cursor adapter in a ListView built in code, and a tap passes that row's lookup key to the
 * details screen. The adapter owns the cursor until onDestroy.
 */
package com.pelroza.activities.sync;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Sync test screen listing every contact's lookup key and id. Tapping a row opens
 * ContactLookupKeyDetailsActivity for that lookup key.
 */
public class ContactLookupKeyTestActivity extends ActionBarActivity {

	private ContactLookupKeyTestCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		// With no selection and no sort order, every contact comes back in the provider's default
		// order. _ID must be projected because CursorAdapter requires a column named _id.
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY },
				null, null, null);
		adapter = new ContactLookupKeyTestCursorAdapter(this, cursor);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter.getItem returns the shared cursor moved to that position, so
				// reading it now gives the tapped row.
				Cursor row = (Cursor) adapter.getItem(position);
				Intent intent = new Intent(ContactLookupKeyTestActivity.this, ContactLookupKeyDetailsActivity.class);
				// Only the lookup key is passed, under "lookup", not the row id.
				intent.putExtra("lookup", row.getString(row.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
				startActivity(intent);
			}
		});
		setContentView(list);
	}

	@Override
	protected void onDestroy() {
		// changeCursor closes the old cursor.
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
