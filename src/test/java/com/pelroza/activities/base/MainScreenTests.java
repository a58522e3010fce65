/*
 * Static helpers shared by the main-screen tests: they register the contacts and call-log
 * providers, write phone contacts the way the device does, sign in an account, start the launcher
 * through its import, and tap drawer rows. phone() must run before addPhoneContact, which writes
 * through the authority it registers. signIn must run before startAndImport, since the import runs
 * for a stored account. startAndImport returns only once the import's preference flag is cleared,
 * so callers can read imported data right away.
 */
package com.pelroza.activities.base;

import static com.pelroza.activities.authentication.AuthTests.ACCOUNT_TYPE;
import static com.pelroza.activities.authentication.AuthTests.newEmail;
import static com.pelroza.activities.authentication.AuthTests.signUpOnServer;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.phone.CallLogStandIn;
import standin.phone.ContactsStandIn;

/**
 * Shared steps of the main screen's tests and of the start: the phone stand-ins with contacts put in
 * the way the device's apps write them, and an account signed in on the stand-in server.
 */
public class MainScreenTests {

    /** Registers the phone's contacts and call log stand-ins and grants the app their permissions. */
    public static void phone() {
        // Registering under the platform ContactsContract and CallLog authorities sends the app's
        // own resolver queries to these providers without any change in the app.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
        // Read and write grants for both providers, plus GET_ACCOUNTS, are given up front so the
        // app's permission checks pass without dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.GET_ACCOUNTS);
    }

    /** A phone contact as AddContact writes one: a raw contact with name, phone and e-mail rows. */
    public static void addPhoneContact(String name, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A raw contact with a null account type and name is a contact stored on the device, not
        // tied to any synced account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id returned by operation 0, so
        // all three data rows attach to the raw contact created in this same batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email)
                .withValue(Email.TYPE, Email.TYPE_HOME).build());
        // All four inserts go through one applyBatch call, because the back references only
        // resolve between operations in the same batch.
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A user signed up on the server, saved as sign-in saves the account: account and auth token. */
    public static Account signIn() throws Exception {
        String email = newEmail();
        // The same password is used for the server sign-up and for the local account.
        AuthenticationUser user = signUpOnServer(email, "secret1");
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, "secret1", null);
        // The server's access token is stored under the full-access token type, which lets the app
        // skip a login round trip.
        am.setAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, user.getAccess_token());
        return account;
    }

    /** Starts the launcher and waits for the first-run import to finish. */
    public static CoreContactListActivity startAndImport() throws Exception {
        // setup() takes the activity through create, start and resume, so the import has begun
        // before the wait below.
        CoreContactListActivity main = Robolectric.buildActivity(CoreContactListActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The preference defaults to true, so an unset flag counts as import still
                // pending, and the wait only ends once the import has written false.
                return !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true);
            }
        });
        return main;
    }

    /** Taps this row of the main screen's navigation drawer. */
    public static void drawerRow(CoreContactListActivity main, int position) {
        // The drawer fragment's root view is cast straight to the ListView whose rows are tapped.
        ListView drawer = (ListView) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView();
        // The row view is built fresh from the adapter, and the position doubles as the item id in
        // the click.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }
}
