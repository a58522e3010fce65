/*
 * Binds rows of a system contacts cursor to a list item showing the lookup key and contact id.
 * Each value is set only if its column exists in the cursor; otherwise that text view is left
 * untouched. A context-only constructor starts the adapter with no cursor, so one can be swapped
 * in later.
 */
package com.pelroza.activities.sync;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelroza.yello.R;

public class ContactLookupKeyTestCursorAdapter extends CursorAdapter {

	ContactLookupKeyTestCursorAdapter(Context context) {
		super(context, null);
	}

	ContactLookupKeyTestCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passes false for attachToRoot because the list view adds the row itself.
		View view = inflater.inflate(
				R.layout.activity_contact_lookup_key_item_layout, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView contactLookupKeyTextView = (TextView) view
				.findViewById(R.id.contactLookupKeyListItemLookupKey);
		TextView contactIdTextView = (TextView) view
				.findViewById(R.id.contactLookupKeyListItemContactId);
		if (cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) > -1) {
			contactLookupKeyTextView.setText(cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
		}
		if (cursor.getColumnIndex(ContactsContract.Contacts._ID) > -1) {
			contactIdTextView.setText(cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID)));
		}
	}

}
