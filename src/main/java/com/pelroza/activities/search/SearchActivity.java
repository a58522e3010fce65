/*
 * Provides a contact search screen backed by two sources: a full-text table in a local SQLite
 * database and the app's contact content providers. The search button looks up names only, through
 * getSimilarFNs and query, and lists every matching fn. Each text change runs a wider search.
 * Input that starts with '+' or a digit matches phone numbers. Other input matches names, email
 * prefixes and organization names. All matches are gathered as uids, duplicates are dropped, and
 * each remaining uid is resolved to its fn through the Contact provider.
 */
package com.pelroza.activities.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class SearchActivity extends GoogleAnalyticsActivity {

	/**
	 * Readable handle to the database that holds the FTSContact table, opened once in onCreate and
	 * used by every name lookup in query().
	 */
	SQLiteDatabase db;

	EditText searchbar;
	TextView searchres;
	Button search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_demo);

		db = BigBangFactory.getInstance(getApplicationContext())
				.getNativeDatabaseHelper().getReadableDatabase();

		searchbar = (EditText) findViewById(R.id.searchbar);
		searchres = (TextView) findViewById(R.id.searchresult);
		search = (Button) findViewById(R.id.btnsearch);

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String searchtext = searchbar.getText().toString();

				// Only fn is read below, but uid is also projected.
				Cursor nameCursor = getSimilarFNs(searchtext, new String[] {
						"uid", "fn" });
				StringBuilder sb = new StringBuilder();
				// A null cursor means either no cursor or no matching rows, because query() closes
				// and nulls empty results; the result text is then cleared to "".
				if (nameCursor != null) {
					for (nameCursor.moveToFirst(); !nameCursor.isAfterLast(); nameCursor
							.moveToNext()) {
						sb.append(nameCursor.getString(nameCursor
								.getColumnIndex("fn")));
						sb.append("\n\n");
					}
					nameCursor.close();
				}
				searchres.setText(sb.toString());

			}
		});

		// TextWatcher calls beforeTextChanged, onTextChanged and then afterTextChanged. When the
		// box is cleared, onTextChanged sets the result to "" and afterTextChanged then replaces
		// it with "No search result".
		searchbar.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (searchbar.getText().length() == 0) {
					searchres.setText("No search result");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (searchbar.getText().length() == 0) {
					searchres.setText("No search result");
				}
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				Log.d("OnTextChanged", "Text Changed");
				searchres.setText("");
				String searchtext = searchbar.getText().toString();
				ArrayList<Long> uids = new ArrayList<Long>();

				// An empty search leaves uids empty, so the block after this shows nothing.
				if (searchtext.length() > 0) {
					// Picks the search mode by the first character, for example "+49" or "07"
					// searches phone numbers while "ann" searches names, emails and organizations.
					if (searchtext.charAt(0) == '+'
							|| (searchtext.charAt(0) >= '0' && searchtext
									.charAt(0) <= '9')) {
						// search for number
						Cursor telcursor = getApplicationContext()
								.getContentResolver()
								.query(Telephone.CONTENT_URI,
										new String[] { Telephone.RESOURCE_ID },
										Telephone.VALUE + " LIKE ?",
										new String[] { "%" + searchtext + "%" },
										null);
						if (telcursor != null) {
							for (telcursor.moveToFirst(); !telcursor
									.isAfterLast(); telcursor.moveToNext()) {
								uids.add(telcursor.getLong(telcursor
										.getColumnIndex(Telephone.RESOURCE_ID)));
							}
							telcursor.close();
						}
					} else {

						// search name + email + Org name
						Cursor nameCursor = getSimilarFNs(searchtext,
								new String[] { "uid"});

						if (nameCursor != null) {
							for (nameCursor.moveToFirst(); !nameCursor
									.isAfterLast(); nameCursor.moveToNext()) {
								uids.add(nameCursor.getLong(nameCursor
										.getColumnIndex("uid")));
							}
							
							nameCursor.close();
						}

						// Emails must start with the text, for example "ann" matches "anna@…" but
						// not "joann@…", whereas phone numbers above may contain it anywhere.
						Cursor ecursor = getApplicationContext()
								.getContentResolver()
								.query(Email.CONTENT_URI,
										new String[] { Email.RESOURCE_ID },
										Email.DATA + " LIKE ?",
										new String[] { searchtext + "%" }, null);
						if (ecursor != null) {
							for (ecursor.moveToFirst(); !ecursor.isAfterLast(); ecursor
									.moveToNext()) {
								uids.add(ecursor.getLong(ecursor
										.getColumnIndex(Email.RESOURCE_ID)));
							}
							ecursor.close();
						}

						// Org Name
						Cursor orgCursor = getApplicationContext()
								.getContentResolver()
								.query(Organization.CONTENT_URI,
										new String[] { Organization.RESOURCE_ID },
										Organization.NAME + " LIKE ? OR "+Organization.NAME + " LIKE ?",
										new String[] { searchtext + "%" , "%" + searchtext + "%"},
										null);
						if (orgCursor != null) {
							for (orgCursor.moveToFirst(); !orgCursor
									.isAfterLast(); orgCursor.moveToNext()) {
								uids.add(orgCursor
										.getLong(orgCursor
												.getColumnIndex(Organization.RESOURCE_ID)));
							}
							orgCursor.close();
						}
					}
				}
				StringBuilder sb = new StringBuilder();
				// Records uids already shown, so a contact found by both name and email appears
				// once, in the order of its first match: names, then emails, then organizations.
				Set<Long> allids = new TreeSet<Long>();

				for (long ids : uids) {
					if (!allids.contains(ids)) {
						Cursor conCursor = getApplicationContext()
								.getContentResolver()
								.query(Contact.CONTENT_URI,
										new String[] { "fn" },
										"uid=?",
										new String[] { String.valueOf(ids) },
										null);
						if (conCursor != null) {
							// Takes fn from the first row returned for this uid.
							conCursor.moveToFirst();
							sb.append(conCursor.getString(conCursor
									.getColumnIndex("fn")));
							sb.append("\n\n");
							conCursor.close();
						}
						allids.add(ids);
					}
				}

				searchres.setText(sb.toString());
			}
		});
	}

	/**
	 * Runs a full-text MATCH on fn; QueryUtils.prefixMatch prepares the argument from the raw
	 * search text.
	 */
	private Cursor getSimilarFNs(String query, String[] projection) {
		String selection = "fn MATCH ?";
		String[] selectionArgs = { QueryUtils.prefixMatch(query) };
		return query(selection, selectionArgs, projection);
	}

	/**
	 * Queries the FTSContact table ordered by fn. An empty result is closed and returned as null,
	 * so callers need only a null check, and a non-null cursor is already at its first row.
	 */
	private Cursor query(String selection, String[] selectionArgs,
			String[] columns) {
		Cursor cursor = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("FTSContact");
		cursor = builder.query(db, columns, selection, selectionArgs, null,
				null, "fn");
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}
}
