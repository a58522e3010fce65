/*
 * Shows the details of one system contact, found by the lookup key passed in the "lookup" intent
 * extra. The key is appended to the Contacts lookup URI and queried with all columns. The lookup
 * key, display name and contact id are copied into their text views only when the cursor has each
 * column. Nothing is queried if the extra is missing or empty.
 */
package com.pelroza.activities.sync;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

public class ContactLookupKeyDetailsActivity extends ActionBarActivity {

	/**
	 * Stays null when the intent has no "lookup" extra, which skips the query in onCreate.
	 */
	String lookupKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_lookup_key_details);

		TextView lookupDetailsLookupKeyTextView = (TextView) findViewById(R.id.contactLookupDetailsLookupKeyTextView);
		TextView lookupDetailsContactIdTextView = (TextView) findViewById(R.id.contactLookupDetailsContactIdTextView);
		TextView lookupDetailsFnTextView = (TextView) findViewById(R.id.contactLookupDetailsFnTextView);
		TextView lookupDetailsRawIdsTextView = (TextView) findViewById(R.id.contactLookupDetailsRawIdsTextView);

		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("lookup")) {
			lookupKey = getIntent().getStringExtra("lookup");
		}

		if (!TextUtils.isEmpty(lookupKey)) {
			// appendEncodedPath adds the key as it is, without encoding it again.
			Uri lookupUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI
					.buildUpon().appendEncodedPath(lookupKey).build();
			Cursor cursor = getContentResolver().query(lookupUri, null, null,
					null, null);
			if (CursorUtils.hasValue(cursor)) {
				if (cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) > -1) {
					lookupDetailsLookupKeyTextView.setText(cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
				}

				if (cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) > -1) {
					lookupDetailsFnTextView.setText(cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				}
				if (cursor.getColumnIndex(ContactsContract.Contacts._ID) > -1) {
					lookupDetailsContactIdTextView.setText(cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID)));
				}
			}
			// Runs whether or not the cursor had a value, so the cursor is released on both paths.
			CursorUtils.close(cursor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contact_lookup_key_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is reported as handled and does nothing else; other items go to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
