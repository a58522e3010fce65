/*
 * Robolectric tests cover the main contact screen with a signed-in account and two phone contacts
 * added in setUp. They check both the app's provider tables, through rowsOf, and the rendered list
 * rows, through shown and assertShown. Imports, filters and services finish later than the
 * triggering call, so checks go through assertSoon, which retries until the value matches. Most
 * tests start the screen with startAndImport. The last tests run LocalResyncService and
 * UserDataMigrationService by hand.
 */
package com.pelroza.activities.base;

import static com.pelroza.activities.authentication.AuthTests.assertSoon;
import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.drawer.ListTagTabsActivity;
import com.pelroza.activities.drawer.user_group.UserGroupFromDrawerActivity;
import com.pelroza.activities.drawer_settings.DrawerSettingsActivity;
import com.pelroza.activities.shareio.ShareIOTabActivity;
import com.pelroza.activities.sync.SyncTestActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Telephone;
import com.pelroza.services.localresync.LocalResyncService;
import com.pelroza.services.migration.UserDataMigrationService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The main screen from the launcher with a signed-in account: the first-run import, the contact
 * list with its search box and filters, the call-log tab, the drawer, and the resync of later
 * phone changes.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreContactListActivityTest {

    /**
     * Application context used for content-resolver queries and preferences.
     */
    private Context app;
    /**
     * Set by each test that starts the screen.
     */
    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        freshApp();
        // Order matters: a fresh app, the phone, a signed-in account, then two phone contacts.
        // This leaves them on the phone but not yet in the app until a test starts the screen.
        phone();
        signIn();
        app = RuntimeEnvironment.getApplication();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
    }

    /** The texts of each row's views with these ids, rows that have none left out. */
    private static String shown(ListView list, int... ids) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                TextView view = (TextView) row.findViewById(id);
                // The space goes in only after text already collected, so a missing first view
                // leaves no leading space.
                if (view != null) text.append(text.length() > 0 ? " " : "").append(view.getText());
            }
            if (text.length() > 0) rows.add(text.toString());
        }
        return rows.toString();
    }

    private static void assertShown(String expected, final ListView list, final int... ids) throws Exception {
        // Wraps shown in assertSoon, so the list may update after the triggering action.
        assertSoon(expected, new Callable<String>() {
            public String call() {
                return shown(list, ids);
            }
        });
    }

    /** Each app contact with the values of its rows in a data table, e.g. "Ann Smith [ann@example.com]" (the provider puts _id first). */
    private String rowsOf(Uri table, String column) {
        List<String> out = new ArrayList<String>();
        Cursor contacts = app.getContentResolver().query(Contact.CONTENT_URI, new String[]{"uid", "fn"}, null, null, "fn");
        while (contacts.moveToNext()) {
            List<String> values = new ArrayList<String>();
            Cursor rows = app.getContentResolver().query(table, new String[]{column}, "resourceid=?",
                    new String[]{contacts.getString(contacts.getColumnIndex("uid"))}, column);
            while (rows.moveToNext()) values.add(rows.getString(rows.getColumnIndex(column)));
            rows.close();
            out.add(contacts.getString(contacts.getColumnIndex("fn")) + " " + values);
        }
        contacts.close();
        return out.toString();
    }

    /** A call as the phone logs it. */
    private void addCall(String number, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 60);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * Matches on fn, so every contact with that name gets the value.
     */
    private void setContact(String name, String column, int value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        app.getContentResolver().update(Contact.CONTENT_URI, cv, "fn=?", new String[]{name});
    }

    @Test
    public void firstStartImportsThePhoneContactsAndListsThem() throws Exception {
        // The database is taken before the screen starts, so the check below covers whatever the
        // import does to it.
        SQLiteDatabase db = BigBangFactory.getInstance(app).getNativeDatabaseHelper().getWritableDatabase();
        main = startAndImport();
        // The app's one shared database stays open for those that hold it.
        assertTrue(db.isOpen());

        // The import copies each phone number into Telephone and each address into Email, linked
        // to the app contact.
        assertEquals("[Ann Smith [+1 555 0100], Bob Jones [555-0101]]", rowsOf(Telephone.CONTENT_URI, "value"));
        assertEquals("[Ann Smith [ann@example.com], Bob Jones [bob@example.com]]", rowsOf(Email.CONTENT_URI, "data"));
        assertShown("[Ann Smith, Bob Jones]", (ListView) main.findViewById(R.id.mainListView), R.id.row_tv_fullname);
    }

    @Test
    public void theSearchBoxAndTheFiltersNarrowTheList() throws Exception {
        main = startAndImport();
        ListView list = (ListView) main.findViewById(R.id.mainListView);
        assertShown("[Ann Smith, Bob Jones]", list, R.id.row_tv_fullname);

        ((EditText) main.findViewById(R.id.search_view)).setText("ann");
        assertShown("[Ann Smith]", list, R.id.row_tv_fullname);
        ((EditText) main.findViewById(R.id.search_view)).setText("");
        assertShown("[Ann Smith, Bob Jones]", list, R.id.row_tv_fullname);

        // Users: contacts the server has matched to an app user.
        setContact("Bob Jones", "user_source_id", 7);
        // The Users tab shows only Bob, the contact given a user_source_id above.
        main.findViewById(R.id.tv_users).performClick();
        assertShown("[Bob Jones]", list, R.id.row_tv_fullname);
        main.findViewById(R.id.tv_all).performClick();
        assertShown("[Ann Smith, Bob Jones]", list, R.id.row_tv_fullname);

        // Received: contacts other users shared, from the app's own table.
        setContact("Ann Smith", "is_shared", 1);
        main.findViewById(R.id.tv_received_text).performClick();
        assertShown("[Ann Smith]", (ListView) main.findViewById(R.id.appListView), R.id.row_tv_fullname);
        // Received shows its own list view and hides the main one.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void theCallLogTabShowsThePhonesCalls() throws Exception {
        // The calls are logged before the screen is built, so its first load sees them.
        long now = System.currentTimeMillis();
        // The missed call is a minute older. The expected text lists the newer dialed call first,
        // with a known number shown by contact name and an unknown one by number.
        addCall("+1 555 0100", CallLog.Calls.MISSED_TYPE, now - 60000);
        addCall("555-0199", CallLog.Calls.OUTGOING_TYPE, now);
        ActivityController<CoreContactListActivity> screen = Robolectric.buildActivity(CoreContactListActivity.class).setup();
        main = screen.get();
        // tab4 opens the call-log list.
        main.findViewById(R.id.tab4).performClick();

        assertShown("[555-0199 Dialed, Ann Smith Missed]", (ListView) main.findViewById(R.id.lv_callog),
                R.id.tv_name, R.id.tv_type);
        // Cleared on the phone, the log is empty when the screen comes back.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        // Pausing and resuming reloads the log from the phone.
        screen.pause().resume();
        assertShown("[]", (ListView) main.findViewById(R.id.lv_callog), R.id.tv_name);
    }

    @Test
    public void eachDrawerRowStartsItsScreen() throws Exception {
        main = startAndImport();
        // Drawer row i must start screens[i], so this order follows the drawer's rows.
        Class<?>[] screens = {UserGroupFromDrawerActivity.class, ListTagTabsActivity.class,
                ShareIOTabActivity.class, DrawerSettingsActivity.class, SyncTestActivity.class};
        for (int i = 0; i < screens.length; i++) {
            drawerRow(main, i);
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<Activity>) screens[i], shadowOf(main).getNextStartedActivity());
            // Each screen must stay open after starting.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aPhoneContactAddedAfterTheImportReachesTheAppThroughTheResync() throws Exception {
        main = startAndImport();
        // startAndImport leaves a start request for LocalResyncService, which the test runs
        // itself.
        Intent resync = shadowOf(main).getNextStartedService();
        assertEquals(LocalResyncService.class.getName(), resync.getComponent().getClassName());
        ServiceController<LocalResyncService> service =
                Robolectric.buildService(LocalResyncService.class, resync).create().startCommand(0, 1);

        // Added after the service started, so only the resync can bring Cara into the app.
        addPhoneContact("Cara Diaz", "555-0102", "cara@example.com");
        // Its scan takes the phone's contacts by name, and a new one's phone after its e-mail.
        assertSoon("[Ann Smith [+1 555 0100], Bob Jones [555-0101], Cara Diaz [555-0102]]", new Callable<String>() {
            public String call() {
                return rowsOf(Telephone.CONTENT_URI, "value");
            }
        });
        // Destroyed only after the wait, so the scan had time to run.
        service.destroy();
        // The imported contacts' rows are matched again, not copied a second time.
        assertEquals("[Ann Smith [ann@example.com], Bob Jones [bob@example.com], Cara Diaz [cara@example.com]]",
                rowsOf(Email.CONTENT_URI, "data"));
        assertShown("[Ann Smith, Bob Jones, Cara Diaz]", (ListView) main.findViewById(R.id.mainListView),
                R.id.row_tv_fullname);
    }

    @Test
    public void anAccountSyncThatTheServerRefusesIsTriedAgainOnTheNextStart() throws Exception {
        // The pending-sync flag is set before the migration runs.
        SharedPreferences migration = app.getSharedPreferences("migration_preferences", Context.MODE_PRIVATE);
        migration.edit().putBoolean("pref_need_account_sync", true).commit();
        // The server knows no user by this device's new registration id, so its repull fails.
        UserDataMigrationService.startActionUserDataMigration(app);
        // The intent that startActionUserDataMigration queued is taken from the application's
        // shadow and handled on this thread.
        Robolectric.buildIntentService(UserDataMigrationService.class, shadowOf((Application) app).getNextStartedService())
                .create().handleIntent();

        // The flag stays true after the refused repull, which is what makes the next start try
        // again.
        assertTrue(migration.getBoolean("pref_need_account_sync", false));
    }
}
