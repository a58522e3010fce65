/*
 * Robolectric tests for the sync-test screen that the main screen's drawer opens. setUp builds a
 * signed-in app with two phone contacts, imports them, taps drawer row 4 and starts the activity
 * that tap launched. Each test then taps buttons on that screen and checks the shadowed result:
 * sync requests recorded against the signed-in account, started activities and services, a
 * database copy written to external storage, an account recovered through AccountManager, and the
 * lookup-key list and details screens. `syncOf` needs `account` and `screen`, so setUp must finish
 * before any click.
 */
package com.pelroza.activities.sync;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.newEmail;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.authentication.AuthHome;
import com.pelroza.activities.authentication.SignUpActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.contact.ContactImportActivity;
import com.pelroza.activities.drawer_settings.DrawerSettingsActivity;
import com.pelroza.activities.tagging.Tag_Add_New;
import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.user.User;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.services.contact.InvisibleContactService;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.yello.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The sync-test screen from the main screen's drawer row 4: each button starts its operation.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTestActivityTest {

    private Context app;
    /**
     * The account from signIn. syncOf reads the sync status kept for this account and the provider
     * authority, so a click only counts if it requests a sync on this exact account.
     */
    private Account account;
    private SyncTestActivity screen;

    @Before
    public void setUp() throws Exception {
        // freshApp runs before anything is added, so that contacts and accounts from an earlier
        // test don't leak into this one.
        freshApp();
        phone();
        account = signIn();
        app = RuntimeEnvironment.getApplication();
        // These two contacts are what later tests count on: the backup copy must hold 2 rows, and
        // the lookup list must have 2 rows with Bob Jones second.
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
        CoreContactListActivity main = startAndImport();
        drawerRow(main, 4);
        Intent next;
        // The main screen may start other activities before the drawer's, so started intents are
        // popped until one targets SyncTestActivity. If the queue empties first,
        // getNextStartedActivity returns null and the loop throws, so setUp fails rather than
        // spinning.
        while (!(next = shadowOf(main).getNextStartedActivity()).getComponent().getClassName()
                .equals(SyncTestActivity.class.getName())) ;
        screen = start(SyncTestActivity.class, next);
    }

    /** The button's click, and the operation and direction of the sync it requested. */
    private Bundle syncOf(int button) {
        // Passing true creates the status record if none exists yet. The same record is read
        // before and after the click.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, BaseAbstractContentProvider.AUTHORITY, true);
        int before = status.syncRequests;
        screen.findViewById(button).performClick();
        // Exactly one new request per click: a button that asks twice, or not at all, fails here.
        // syncExtras holds the extras of the latest request only.
        assertEquals(before + 1, status.syncRequests);
        return status.syncExtras;
    }

    private void assertSync(String operation, String direction, Bundle extras) {
        // Operation and direction are joined into one string, so a failure message shows both
        // values at once.
        assertEquals(operation + " " + direction, extras.getString("syncOperation") + " " + extras.getString("syncDirection"));
    }

    @Test
    public void theSyncButtonsRequestTheirSyncs() throws Exception {
        Bundle initial = syncOf(R.id.initialSync);
        assertSync("resourceSync", "syncDirectionPush", initial);
        // The initial and incremental buttons ask for the same operation and direction. Only the
        // initialSync flag tells them apart.
        assertTrue(initial.getBoolean("initialSync"));
        assertSync("resourceSync", "syncDirectionPush", syncOf(R.id.incrementalSync));
        assertSync("connectionSync", "syncDirectionPull", syncOf(R.id.connectionSyncButton));
        assertSync("customlistSync", "syncDirectionPush", syncOf(R.id.button_customlist));
        assertSync("contactPhotoSync", "syncDirectionPush", syncOf(R.id.photoSyncTest));
        assertSync("profileSync", "syncDirectionPush", syncOf(R.id.profilePhotoSyncButton));

        ContentValues user = new ContentValues();
        user.put(User.USER_SOURCE_ID, 7);
        // A user row with source id 7. The profile button reads it back, so the insert must come
        // before the click.
        app.getContentResolver().insert(User.CONTENT_URI, user);
        Bundle profile = syncOf(R.id.userProfileSyncButton);
        assertSync("userSync", "syncDirectionPull", profile);
        // The 7 written under USER_SOURCE_ID comes back in the extras under SOURCE_ID, as a long.
        assertEquals(7, profile.getLong(User.SOURCE_ID));
    }

    @Test
    public void theOtherButtonsStartTheirScreensAndService() throws Exception {
        // This array and screens are parallel: index i pairs a button with the class it must
        // start. Each getNextStartedActivity pops one intent, so the order of the two arrays must
        // match.
        int[] buttons = {R.id.signInButton, R.id.button_settings, R.id.btn_opensignup, R.id.tokenBalanceButton,
                R.id.duplicateContactButton, R.id.accountIdSyncButton, R.id.tagAddButton, R.id.importButton,
                R.id.contactLookupKeyButton};
        Class<?>[] screens = {AuthHome.class, DrawerSettingsActivity.class, SignUpActivity.class,
                CoreContactListActivity.class, CoreContactListActivity.class, CoreContactListActivity.class,
                Tag_Add_New.class, ContactImportActivity.class, ContactLookupKeyTestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        while (shadowOf(screen).getNextStartedService() != null) ; // the main screen's
        screen.findViewById(R.id.invisibleImportButton).performClick();
        assertEquals(InvisibleContactService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theBackupButtonsWriteACopyOfTheDatabase() throws Exception {
        // Both backup buttons must write the copy to this one path: the app's external files
        // directory plus the database's own name.
        File copy = new File(app.getExternalFilesDir(null), NativeDatabaseHelper.DATABASE_NAME);
        for (int button : new int[]{R.id.databaseBackupButton, R.id.dbBackUpButton}) {
            // The copy is removed before each button is tapped, so the second button can't pass on
            // the first one's file.
            copy.delete();
            screen.findViewById(button).performClick();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor names = db.rawQuery("SELECT fn FROM contact_contact ORDER BY fn", null);
            // Two rows, one for each contact added in setUp. This shows the copy holds real data
            // and not just an empty schema.
            assertEquals(2, names.getCount());
            names.close();
            db.close();
        }
    }

    @Test
    public void theGcmRegistrationAndTheRepullRecoverThisDevicesAccount() throws Exception {
        screen.findViewById(R.id.gcmRegistration).performClick();
        final TextView shown = (TextView) screen.findViewById(R.id.gcmRegistrationId);
        // The screen fills the id in later, so the test polls until the text view is no longer
        // empty.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown.getText().length() > 0;
            }
        });
        // A second, blocking registration through the factory's helper must give the same id that
        // the screen shows.
        String registrationId = BigBangFactory.getInstance(app).getGCMHelper().blockingRegisterGCM();
        assertEquals(registrationId, shown.getText().toString());

        // The user who signed up from this device, as the server knows it.
        AuthenticationUser user = new AuthenticationUser();
        user.setEmail(newEmail());
        user.setPassword("secret1");
        user.setRegistration_id(registrationId);
        // The server now knows a user whose registration id is this device's. The recovery button
        // is expected to find that user.
        AccountGeneralSettings.sSerVerAuthenticate.userSignUp(user, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);

        screen.findViewById(R.id.ninjaFixTestButton).performClick();
        final AccountManager am = AccountManager.get(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the options queued, so the getNextAddAccountOptions call that
                // follows still finds them.
                return shadowOf(am).peekNextAddAccountOptions() != null;
            }
        });
        Bundle recovered = shadowOf(am).getNextAddAccountOptions();
        assertEquals(user.getEmail(), recovered.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertNotNull(recovered.getString(AccountManager.KEY_AUTHTOKEN));
        // The recovered account must carry the new user's e-mail and a token, and must be flagged
        // IS_NINJA_FIX.
        assertTrue(recovered.getBoolean("IS_NINJA_FIX"));
    }

    @Test
    public void theLookupKeyScreenListsContactsAndOpensOnesDetails() throws Exception {
        screen.findViewById(R.id.contactLookupKeyButton).performClick();
        ContactLookupKeyTestActivity list = start(ContactLookupKeyTestActivity.class, shadowOf(screen).getNextStartedActivity());
        // The screen's ListView is read as the first child of the content root, because it is not
        // looked up by id.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, rows.getAdapter().getCount());
        View second = rows.getAdapter().getView(1, null, rows);
        // Row 1's lookup key is read from the row view that the adapter builds. The click below
        // must pass on this same value.
        String lookup = ((TextView) second.findViewById(R.id.contactLookupKeyListItemLookupKey)).getText().toString();

        rows.performItemClick(second, 1, rows.getAdapter().getItemId(1));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(lookup, open.getStringExtra("lookup"));
        ContactLookupKeyDetailsActivity details = start(ContactLookupKeyDetailsActivity.class, open);
        // Row 1 opens Bob Jones, so the list puts Bob after Ann.
        assertEquals("Bob Jones", ((TextView) details.findViewById(R.id.contactLookupDetailsFnTextView)).getText().toString());
    }
}
