/*
 * Helpers that drive the list and tag screens and check what their lists show. mainScreen signs
 * in, adds the four CONTACTS to the phone, runs the first import and keeps the Account in the
 * shared static field; serverList later reads that field to fetch the server's copy of a list.
 * createList and createTag open an add screen from the main menu, fill it in through fillIn, and
 * take the screen it opens next. The row helpers read rows through the adapter, so off-screen
 * positions count too, except row, which scans only the views the ListView has laid out.
 */
package com.pelroza.activities.customlist;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.authentication.AuthTests.waitForFinish;
import static com.pelroza.activities.base.MainScreenTests.addPhoneContact;
import static com.pelroza.activities.base.MainScreenTests.phone;
import static com.pelroza.activities.base.MainScreenTests.signIn;
import static com.pelroza.activities.base.MainScreenTests.startAndImport;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.tagging.Tag_Add_New;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.syncadapters.SyncTests;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the list and tag tests: reading and tapping the rows that a screen's list shows.
 */
public class ListTagTests {

    /**
     * The order here is the order fillIn expects the add screen to list them, since assertShown
     * compares ordered text.
     */
    public static final String[] CONTACTS = {"Ann Smith", "Bob Jones", "Cara Diaz", "Dan Wu"};

    /**
     * Set by mainScreen and read by serverList for the auth token, so serverList needs mainScreen
     * to have run first in the same test.
     */
    public static Account account;

    /** A signed-in app with four phone contacts, its main screen started and the first import done. */
    public static CoreContactListActivity mainScreen() throws Exception {
        freshApp();
        phone();
        account = signIn();
        for (int i = 0; i < CONTACTS.length; i++) {
            // Index i gives phone "555-010" + i and an e-mail starting with "c" + i, so the four
            // contacts get phones ending 0100 to 0103.
            addPhoneContact(CONTACTS[i], "555-010" + i, "c" + i + "@example.com");
        }
        CoreContactListActivity main = startAndImport();
        return main;
    }

    /**
     * The server's copy of a list, as its pull hands it to the account's user: "name deleted
     * [its contacts' names]".
     */
    public static String serverList(long sourceId) throws Exception {
        // Peeks the full-access token cached for the account, so no prompt or network call is
        // needed to authorize the pull.
        String token = AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
        // Asks the pull endpoint for this one source id and keeps only the first change set, the
        // list itself.
        JSONObject list = new JSONObject(SyncTests.call("GET", SyncSettings.ServiceApiDirectory.CustomListApi.PULL_URI
                + "?format=json&source_id=" + sourceId, token, null)).getJSONArray("change_sets").getJSONObject(0);
        List<String> names = new ArrayList<String>();
        JSONArray members = list.getJSONArray("resource_set");
        for (int i = 0; i < members.length(); i++) {
            JSONObject contacts = members.getJSONObject(i).getJSONObject("contact_contact").getJSONObject("attributes");
            // Every key of a member's attributes object is a contact, and each one's "fn" is
            // collected, however many there are.
            for (Iterator<String> ids = contacts.keys(); ids.hasNext(); ) {
                names.add(contacts.getJSONObject(ids.next()).getString("fn"));
            }
        }
        // JSONObject keys have no fixed order, so sorting makes the result comparable, e.g. "Team
        // false [A, B]" whatever order the server sent.
        Collections.sort(names);
        JSONObject root = list.getJSONObject("root_resource");
        return root.getString("name") + " " + root.getBoolean("deleted") + " " + names;
    }

    /** On an add screen (list or tag): types the name, taps the contacts and Done. */
    public static void fillIn(Activity add, String name, String... contacts) throws Exception {
        ListView list = (ListView) add.findViewById(R.id.contactListView);
        // Waits until the add screen lists exactly the four contacts in order, so the taps below
        // find loaded rows.
        assertShown(list, R.id.tv_name, CONTACTS);
        // A null name leaves the name field as the screen set it.
        if (name != null) ((EditText) add.findViewById(R.id.listname)).setText(name);
        for (String contact : contacts) {
            tap(list, R.id.tv_name, contact);
        }
        add.findViewById(R.id.done).performClick();
    }

    /** Creates a list from the main menu; returns its details screen, which the add screen opens. */
    public static CustomListDetails createList(Activity main, String name, String... contacts) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_add_list);
        CustomList_Add_New add = start(CustomList_Add_New.class, shadowOf(main).getNextStartedActivity());
        fillIn(add, name, contacts);
        // The add screen must finish before its started activity is read; reading earlier could
        // find no details screen.
        waitForFinish(add);
        return start(CustomListDetails.class, shadowOf(add).getNextStartedActivity());
    }

    /** Creates a tag from the main menu; returns the main screen that the add screen goes back to. */
    public static CoreContactListActivity createTag(Activity main, String name, String... contacts) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_add_tag);
        return doneTag(start(Tag_Add_New.class, shadowOf(main).getNextStartedActivity()), name, contacts);
    }

    /** Fills in the open add-tag screen and taps Done; returns the main screen that it goes back to. */
    public static CoreContactListActivity doneTag(final Tag_Add_New add, String name, String... contacts) throws Exception {
        fillIn(add, name, contacts);
        // Polls with peek, which leaves the queued intent in place, so the get below still
        // receives it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(add).peekNextStartedActivity() != null;
            }
        });
        return start(CoreContactListActivity.class, shadowOf(add).getNextStartedActivity());
    }

    /** Clicks the view of the window that shows this text, such as an action mode's item. */
    public static boolean click(View view, String text) {
        // Matching is on the full, untrimmed text; the first match in depth-first order is
        // clicked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        // The loop condition checks ViewGroup on each pass, so a plain View ends it at once; a
        // false result from a child lets the search go on to its siblings.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The texts of the rows' views with this id, rows without one (section headers) left out. */
    public static List<String> shown(ListView list, int id) {
        List<String> rows = new ArrayList<String>();
        // A list with no adapter yet gives an empty list rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so rows not on screen are read too.
            TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            if (view != null) rows.add(view.getText().toString().trim());
        }
        return rows;
    }

    /** Waits until the list shows these rows, in this order. */
    public static void assertShown(final ListView list, final int id, String... expected) throws Exception {
        // Rows and expected texts are compared as their list text, e.g. "[A, B]", so order and
        // count both matter.
        final String want = Arrays.asList(expected).toString();
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return want.equals(shown(list, id).toString());
                }
            });
        } finally {
            // Runs even when waitFor ends by throwing, so a mismatch reports the expected rows
            // beside those actually shown.
            assertEquals(want, shown(list, id).toString());
        }
    }

    /** The row on screen whose view with this id shows the text. */
    public static View row(final ListView list, final int id, final String text) throws Exception {
        // Single-element array so the anonymous Callable can hand its find back.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the ListView's current children are scanned; if several match, the last one
                // wins.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView view = (TextView) list.getChildAt(i).findViewById(id);
                    if (view != null && text.equals(view.getText().toString().trim())) found[0] = list.getChildAt(i);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Taps the row whose view with this id shows the text, as the user does. */
    public static void tap(ListView list, int id, String text) {
        // Unlike row, this does not wait: the row must already be in the adapter, and the first
        // match is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = (TextView) row.findViewById(id);
            if (view != null && text.equals(view.getText().toString().trim())) {
                // Goes through the list's item click with the adapter's own id for that position,
                // as a real tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // The message lists the rows shown, which helps find a misspelled or not-yet-loaded
        // contact.
        throw new AssertionError("no row " + text + " in " + shown(list, id));
    }
}
