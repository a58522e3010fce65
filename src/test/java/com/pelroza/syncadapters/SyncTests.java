/*
 * Helpers the sync tests share for driving sync end to end under Robolectric. The SyncRequests
 * shadow records each requestSync, with a copy of its extras, in a static list. next and take
 * remove matching requests from that list, and sync runs one through SyncService's bound adapter,
 * blocking until the adapter reports it has finished. signUp creates users on the server and
 * signIn puts them on the device, while call speaks HTTP to the server with a user's token, and
 * rows and newDevice read and wipe the app's database. Because the recorded list is static,
 * clearRequests or newDevice must run before a test's own requests are taken.
 */
package com.pelroza.syncadapters;

import static com.pelroza.activities.authentication.AuthTests.ACCOUNT_TYPE;
import static com.pelroza.activities.authentication.AuthTests.newEmail;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.services.gcm.GcmIntentService;
import com.pelroza.services.migration.UserDataMigrationService;
import com.pelroza.services.sync.SyncService;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.sync.SyncSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Shared steps of the sync tests: the sync requests the app makes, run through SyncService's
 * adapter as the system runs them, users on the stand-in server, and a device handed to another
 * user.
 */
public class SyncTests {

    /** A sync the app asked for. */
    public static class Request {
        /**
         * The account the sync was requested for, with a copy of its extras, so later changes the
         * app makes to its Bundle do not change what gets run.
         */
        public final Account account;
        public final Bundle extras;

        Request(Account account, Bundle extras) {
            this.account = account;
            this.extras = extras;
        }
    }

    /** Keeps every requestSync call, where Robolectric keeps only the last extras. */
    @Implements(ContentResolver.class)
    public static class SyncRequests extends ShadowContentResolver {
        /**
         * Static, so it is shared with the helpers no matter which shadow instance records; every
         * read and write locks on it.
         */
        static final List<Request> made = new ArrayList<Request>();

        @Implementation
        protected static void requestSync(Account account, String authority, Bundle extras) {
            synchronized (made) {
                // The extras are copied before storing, and the call still goes on to
                // Robolectric's own requestSync, so ShadowContentResolver's status keeps counting
                // requests.
                made.add(new Request(account, new Bundle(extras)));
            }
            ShadowContentResolver.requestSync(account, authority, extras);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void clearRequests() {
        synchronized (SyncRequests.made) {
            SyncRequests.made.clear();
        }
    }

    /** The first sync the app asked for with this operation, or null. */
    public static Request next(String operation) {
        synchronized (SyncRequests.made) {
            for (Request request : SyncRequests.made) {
                // Requests are kept in call order, so the oldest match is returned.
                if (operation.equals(request.extras.getString("syncOperation"))) {
                    // Removing and then returning at once means the loop never iterates again over
                    // the list it has just changed.
                    SyncRequests.made.remove(request);
                    return request;
                }
            }
        }
        return null;
    }

    /** Waits for the app to ask for a sync with this operation and takes it. */
    public static Request take(final String operation) throws Exception {
        // A one-element array lets the callback hand out what it removed, and since each poll both
        // finds and removes, a request is taken only once.
        final Request[] found = new Request[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = next(operation);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Runs the request as the system does: binds SyncService and starts the sync on its adapter. */
    public static void sync(Request request) throws Exception {
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        // The adapter is reached as the system reaches it, through onBind with the sync adapter
        // action, so the service's own binding is exercised.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.get().onBind(new Intent("android.content.SyncAdapter")));
        final boolean[] finished = new boolean[1];
        // The calling uid is set to the system's, as it would be when the platform's sync manager
        // calls the adapter.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The context only records that onFinished was called; heartbeats are ignored and the
        // SyncResult counts are not checked.
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished[0] = true;
            }
        }, BaseAbstractContentProvider.AUTHORITY, request.account, request.extras);
        // startSync hands the work off and returns before it is done, so the flag is polled; the
        // service is destroyed only after that, and the next sync builds a fresh one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return finished[0];
            }
        });
        service.destroy();
    }

    /** Takes and runs every sync asked for with this operation, and those they ask for in turn. */
    public static void syncAll(String operation) throws Exception {
        // Uses next rather than take, so it never waits: requests a run adds are picked up by the
        // loop, which stops once none is queued, and an operation never requested does nothing.
        for (Request request = next(operation); request != null; request = next(operation)) {
            sync(request);
        }
    }

    /** A user signed up on the server. */
    public static AuthenticationUser signUp(String firstName, String lastName) throws Exception {
        AuthenticationUser user = new AuthenticationUser();
        user.setEmail(newEmail());
        user.setPassword("secret1");
        user.setFirst_name(firstName);
        user.setLast_name(lastName);
        user.setRegistration_id("test-registration");
        // Registers the user on the server under the full-access token type.
        AccountGeneralSettings.sSerVerAuthenticate.userSignUp(user, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
        return user;
    }

    /** The user's account on this device, as sign-in saves it. */
    public static Account signIn(AuthenticationUser user) {
        AccountManager am = AccountManager.get(app());
        Account account = new Account(user.getEmail(), ACCOUNT_TYPE);
        // The account is named by the e-mail and given the user's token directly, so no
        // authenticator or login screen runs.
        am.addAccountExplicitly(account, user.getPassword(), null);
        am.setAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, user.getAccess_token());
        return account;
    }

    /** Runs the data migration the import started. */
    public static void runMigration() {
        Intent intent;
        do {
            // Started services are read in order, and those ahead of the migration service are
            // discarded from the queue.
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(UserDataMigrationService.class.getName()));
        Robolectric.buildService(UserDataMigrationService.class, intent).create().startCommand(0, 1);
    }

    /** Hands a push message to the app as GCM does, e.g. "channel", "share", "operation", "pull". */
    static void receive(String... extras) {
        // The intent targets GcmIntentService directly, skipping the broadcast receiver; extras
        // come as string key/value pairs.
        Intent intent = new Intent(app(), GcmIntentService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The device as another user gets it: no app data, settings, accounts or sync requests. */
    public static void newDevice() {
        SQLiteDatabase db = BigBangFactory.getInstance(app()).getNativeDatabaseHelper().getWritableDatabase();
        // Every app table is emptied but kept; SQLite's own tables, FTS tables, android_metadata
        // and country_code are left alone, so the schema and country codes survive.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' "
                + "AND name NOT LIKE 'FTS%' AND name NOT IN ('android_metadata', 'country_code')", null);
        while (tables.moveToNext()) {
            db.delete(tables.getString(0), null, null);
        }
        tables.close();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        // The default preferences and migration_preferences are both cleared, so settings and
        // migration state from the previous user do not carry over.
        app().getSharedPreferences("migration_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        AccountManager am = AccountManager.get(app());
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            am.removeAccountExplicitly(account);
        }
        clearRequests();
    }

    /** The rows of a query on the app's database, each as its values joined by spaces. */
    public static String rows(String sql, String... args) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = BigBangFactory.getInstance(app()).getNativeDatabaseHelper().getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Appending a NULL column gives the text "null", and columns are joined by single
                // spaces.
                row.append(i > 0 ? " " : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        // List.toString wraps the rows in brackets and joins them with ", ", so two rows give
        // "[Cara Diaz 1, Dan Ford 1]" and no rows give "[]".
        return rows.toString();
    }

    /** A user's server id, from the profile pull by e-mail. */
    public static long userId(AuthenticationUser user) throws Exception {
        // The user's own token is sent, and user_id is read from the JSON answer.
        return new JSONObject(call("GET", SyncSettings.ServiceApiDirectory.ProfileApi.PULL_URI + "?format=json&email="
                + user.getEmail(), user.getAccess_token(), null)).getLong("user_id");
    }

    /** The share push as the share screen sends it. */
    static void share(AuthenticationUser sender, long recipient, String type, Object resourceId) throws Exception {
        // The JSON is built by hand: a String id is quoted, so friends is sent as "friends", while
        // a number such as 42 is written bare.
        String body = "{\"recipients\":[" + recipient + "],\"resources\":[{\"resource_type\":\"" + type
                + "\",\"resource_id\":" + (resourceId instanceof String ? JSONObject.quote((String) resourceId) : resourceId) + "}]}";
        // The sender's token goes both as oauth_consumer_key in the query string and, through
        // call, in the AUTHORIZATION header.
        call("POST", SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PUSH_URI + "?format=json&oauth_consumer_key="
                + sender.getAccess_token(), sender.getAccess_token(), body);
    }

    public static String call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("AUTHORIZATION", "OAUTH " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Any status of 300 or more throws with the method, URL and code, so a refused share or
        // fetch fails the test at once.
        if (connection.getResponseCode() >= 300) {
            throw new IllegalStateException(method + " " + url + ": " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        // The \A delimiter matches only at the start of input, so next returns the whole body as
        // one token; an empty body makes next throw.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return answer;
    }
}
