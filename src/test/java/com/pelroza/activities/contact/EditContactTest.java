/*
 * Tests edit a contact from its profile through EditContact and ContactFormActivity. They check
 * each store the edit touches: the phone's ContactsContract data, the app's contact_contact and
 * contact_tel tables, the FTSContact and FTSTelephone search tables, and the resync's mapping
 * table. setUp imports Ann Smith and Bob Jones, who get uids 1 and 2 in the expected strings. The
 * helpers render query results as strings such as "[1 Ann Lee, 2 Bob Jones]", so one assertEquals
 * covers a whole table.
 */
package com.pelroza.activities.contact;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.type;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.authentication.AuthTests.waitForFinish;
import static com.pelroza.activities.base.MainScreenTests.*;
import static com.pelroza.fragments.contact.tabs.ProfileTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.Data;
import android.widget.EditText;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.services.localresync.LocalResyncService;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a contact from its profile: a phone contact, which the resync brings into the app, and a received one. */
@RunWith(RobolectricTestRunner.class)
public class EditContactTest {

    /**
     * Application context used for content-resolver queries.
     */
    private Context app;
    /**
     * Started and imported before each test.
     */
    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        signIn();
        app = RuntimeEnvironment.getApplication();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
        // The import runs in setUp, so every test starts with both contacts in the app's tables.
        main = startAndImport();
    }

    /** The app's database. */
    private SQLiteDatabase db() {
        return BigBangFactory.getInstance(app).getNativeDatabaseHelper().getWritableDatabase();
    }

    /** The rows of a query, each as its columns' values joined by spaces. */
    private static String rows(Cursor c) {
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? " " : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows.toString();
    }

    /** The app's contacts and phones: uid and name, contact and number. */
    private String appRows() {
        return rows(db().rawQuery("SELECT uid, fn FROM contact_contact ORDER BY uid", null))
                + rows(db().rawQuery("SELECT resourceid, value FROM contact_tel WHERE deleted = 0 ORDER BY resourceid", null));
    }

    /** The search tables' rows: uid and name, contact and number. */
    private String searchRows() {
        return rows(db().rawQuery("SELECT uid, fn FROM FTSContact ORDER BY uid", null))
                + rows(db().rawQuery("SELECT resourceid, value FROM FTSTelephone ORDER BY resourceid", null));
    }

    /** The resync's mapping of phone contacts: contact id, lookup key and raw contact id. */
    private String mappings() {
        return rows(db().rawQuery("SELECT local_contact_id, local_lookup_key, local_raw_contact_id"
                + " FROM contact_local_resource_mapping ORDER BY _id", null));
    }

    /** Opens the contact's profile from a list of the main screen, edits its name and first number, and saves. */
    private void edit(int listId, String name, String newName, String newNumber) throws Exception {
        ContactDetailsFragmentActivity profile = openProfile(main, listId, name);
        profile.findViewById(R.id.iv_edit).performClick();
        final EditContact edit = start(EditContact.class, shadowOf(profile).getNextStartedActivity());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) edit.findViewById(R.id.et_phone_1)).getText().length() > 0;
            }
        });
        type(edit, R.id.et_first_name, newName);
        type(edit, R.id.et_phone_1, newNumber);
        edit.findViewById(R.id.tv_save).performClick();
        waitForFinish(edit);
    }

    @Test
    public void aPhoneContactsEditReachesThePhoneAndTheResyncMatchesItIntoTheAppsRows() throws Exception {
        // The resync service is started before the edit so it can pick up the phone-side change.
        Robolectric.buildService(LocalResyncService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        edit(R.id.mainListView, "Ann Smith", "Ann Lee", "555-0199");

        // The phone's data rows in _id order show Ann's renamed contact and new number. Her e-mail
        // and Bob's rows are unchanged.
        assertEquals("[1 Ann Lee, 1 555-0199, 1 ann@example.com, 2 Bob Jones, 2 555-0101, 2 bob@example.com]",
                rows(app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.DATA1}, null, null, Data._ID)));
        // The resync finds each contact through the mapping the import made of its raw contact.
        final String expected = "[1 Ann Lee, 2 Bob Jones][1 555-0199, 2 555-0101][1 0r1001 1001, 2 0r1002 1002]";
        // If waitFor gives up, the assertEquals in finally still runs. It reports the actual rows
        // against the expected string.
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return expected.equals(appRows() + mappings());
                }
            });
        } finally {
            assertEquals(expected, appRows() + mappings());
        }
    }

    @Test
    public void aReceivedContactsEditReachesTheAppsRowsAndTheSearchTables() throws Exception {
        // A contact another user shared, as the app keeps one: its rows and search rows, and no phone contact.
        ContentValues values = new ContentValues();
        values.put("fn", "Dan Ray");
        values.put("is_shared", 1);
        // The provider returns the new contact's URI, and its id is the uid, 3 after Ann and Bob.
        long uid = ContentUris.parseId(app.getContentResolver().insert(Contact.CONTENT_URI, values));
        values.clear();
        values.put(Telephone.RESOURCE_ID, uid);
        values.put(Telephone.VALUE, "555-0150");
        app.getContentResolver().insert(Telephone.CONTENT_URI, values);
        values.clear();
        values.put("uid", uid);
        values.put("fn", "Dan Ray");
        // The search rows go straight into the database through db(), not through a provider.
        db().insert("FTSContact", null, values);
        values.clear();
        values.put("resourceid", uid);
        values.put("value", "555-0150");
        db().insert("FTSTelephone", null, values);

        // Received switches to the app list, where the shared contact is shown.
        main.findViewById(R.id.tv_received_text).performClick();
        edit(R.id.appListView, "Dan Ray", "Dan Roe", "555-0151");

        // Only contact 3 changed, in both its name and its number.
        assertEquals("[1 Ann Smith, 2 Bob Jones, 3 Dan Roe][1 +1 555 0100, 2 555-0101, 3 555-0151]", appRows());
        // The search tables carry the same change, so search stays in step with the contact rows.
        assertEquals("[1 Ann Smith, 2 Bob Jones, 3 Dan Roe][1 +1 555 0100, 2 555-0101, 3 555-0151]", searchRows());
    }

    @Test
    public void theContactFormSavesEveryField() throws Exception {
        // uid 2 is Bob Jones from setUp.
        ContactFormActivity form = start(ContactFormActivity.class, new Intent(app, ContactFormActivity.class).putExtra("uid", 2L));
        type(form, R.id.middleNameEditText, "Q");
        type(form, R.id.familyNameEditText, "Jonas");
        type(form, R.id.telephoneValueEditText, "555-0199");
        form.findViewById(R.id.submitButton).performClick();

        // The given name stays Bob Jones, the middle and family names are added, and the one
        // number is replaced.
        assertEquals("[2 Bob Jones Q Jonas][2 555-0199]",
                rows(db().rawQuery("SELECT uid, fn, middle_name, family_name FROM contact_contact WHERE uid = 2", null))
                + rows(db().rawQuery("SELECT resourceid, value FROM contact_tel WHERE resourceid = 2", null)));
    }
}
