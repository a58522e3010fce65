/*
 * Lets several users take turns on one emulated phone. A Device is made once per server user; use
 * signs it in and brings back the database and preferences that leave stored for it, so each use
 * after the first must follow a leave of that same device. leave waits for background work, then
 * moves the database aside and empties the preferences so the next device starts fresh. startMain,
 * settle and the row helpers wait on the app's background tasks and lists before a test reads
 * them.
 */
package com.pelroza.activities.group;

import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.phone;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.yello.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the group tests: users on the stand-in server, each with a phone of its own
 * (its account, and the app's database and preferences, put away while another phone is in use),
 * the main screen after its first-run import, and the group screens as the app opens them.
 */
public class GroupTests {

    /** A user on the server and the phone they use. */
    public static class Device {
        /**
         * The fields below are fixed when the device is made; the package-private ones are filled
         * in by leave and read back by use.
         */
        public final AuthenticationUser user;
        public final String email;
        public final long userId;
        Account account;
        /**
         * The account's source id as the profile sync stored it, kept here while the account is
         * removed.
         */
        String sourceId;
        /**
         * Where leave moved the app's database; null until the device has been left once.
         */
        File database;
        /**
         * A copy of each preference file's values, keyed by the file names from preferenceFiles.
         */
        Map<String, Map<String, ?>> prefs;

        Device(AuthenticationUser user) throws Exception {
            this.user = user;
            email = user.getEmail();
            // Looks up the server id once, which leave also uses to name the saved database file.
            userId = userId(user);
        }
    }

    /** A user signed up on the server. */
    public static Device user(String firstName, String lastName) throws Exception {
        return new Device(signUp(firstName, lastName));
    }

    /** A GET of the stand-in server's API, as JSON. */
    public static JSONObject server(String path) throws Exception {
        InputStream in = new URL(System.getProperty(AuthenticationSettings.SERVER_PROPERTY) + "/api/v1/" + path).openStream();
        // The "\A" delimiter makes next() return the whole stream; an empty response would make
        // next() throw.
        Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = all.next();
        in.close();
        return new JSONObject(text);
    }

    /** The preference files that the app keeps for one user: the default ones and the migration's. */
    private static String[] preferenceFiles() {
        return new String[]{PreferenceManager.getDefaultSharedPreferencesName(RuntimeEnvironment.getApplication()),
                "migration_preferences"};
    }

    /**
     * Picks up the device: its phone, its signed-in account with the server id that its profile
     * sync stored, and the app's data it had, if any.
     */
    public static void use(Device device) {
        Application app = RuntimeEnvironment.getApplication();
        phone();
        // A device never left has no saved data, so it starts with whatever the app holds.
        if (device.database != null) {
            move(device.database, app.getDatabasePath(NativeDatabaseHelper.DATABASE_NAME));
            for (String file : preferenceFiles()) {
                // Each file is cleared first, so values from the previous device never mix with
                // the restored ones.
                SharedPreferences.Editor editor = app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear();
                for (Map.Entry<String, ?> pref : device.prefs.get(file).entrySet()) {
                    Object value = pref.getValue();
                    // Each value is written back with the setter for its type; anything not
                    // matched here is taken to be a String.
                    if (value instanceof Boolean) editor.putBoolean(pref.getKey(), (Boolean) value);
                    else if (value instanceof Integer) editor.putInt(pref.getKey(), (Integer) value);
                    else if (value instanceof Long) editor.putLong(pref.getKey(), (Long) value);
                    else if (value instanceof Float) editor.putFloat(pref.getKey(), (Float) value);
                    else if (value instanceof Set) editor.putStringSet(pref.getKey(), (Set<String>) value);
                    else editor.putString(pref.getKey(), (String) value);
                }
                editor.commit();
            }
        }
        device.account = signIn(device.user);
        // Restoring the source id gives the signed-in account its server id back without a new
        // profile sync.
        if (device.sourceId != null) {
            AccountManager.get(app).setUserData(device.account, AuthenticationUser.SOURCE_ID, device.sourceId);
        }
    }

    /** Puts the device away: its account, the app's database, its preferences and its sync requests. */
    public static void leave(Device device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Background tasks must be done before the database is closed and moved under them.
        settle();
        AccountManager am = AccountManager.get(app);
        // Read before the account is removed, as it is stored on that account.
        device.sourceId = am.getUserData(device.account, AuthenticationUser.SOURCE_ID);
        am.removeAccountExplicitly(device.account);
        // The helper is closed so the database file is no longer held open when it is renamed.
        BigBangFactory.getInstance(app).getNativeDatabaseHelper().close();
        // One file per user id in the cache directory, so devices never overwrite each other's
        // data.
        device.database = new File(app.getCacheDir(), "phonebook-" + device.userId + ".db");
        move(app.getDatabasePath(NativeDatabaseHelper.DATABASE_NAME), device.database);
        device.prefs = new HashMap<String, Map<String, ?>>();
        for (String file : preferenceFiles()) {
            SharedPreferences prefs = app.getSharedPreferences(file, Context.MODE_PRIVATE);
            // Copied into a new map before the file is cleared, so the stored values survive the
            // clear.
            device.prefs.put(file, new HashMap<String, Object>(prefs.getAll()));
            prefs.edit().clear().commit();
        }
        // Pending sync requests belong to this device and must not run for the next one.
        clearRequests();
    }

    /** Moves a database file with its write-ahead log, if it has one. */
    private static void move(File from, File to) {
        for (String part : new String[]{"", "-wal", "-shm"}) {
            // A missing part makes renameTo return false, which is ignored, so a database with no
            // log moves too.
            new File(from.getPath() + part).renameTo(new File(to.getPath() + part));
        }
    }

    /**
     * The launcher's main screen, after its first-run import, if it makes one, and the syncs that
     * this asks for: the contacts' push, and the migration's profile and connection pulls.
     */
    public static ActivityController<CoreContactListActivity> startMain() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Read before setup because the first-run import clears the flag; a missing flag counts as
        // a first run.
        boolean firstRun = prefs.getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true);
        ActivityController<CoreContactListActivity> main = Robolectric.buildActivity(CoreContactListActivity.class).setup();
        // Returns only once the import has cleared the flag, which a later launch does at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !prefs.getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true);
            }
        });
        // Only a first run queues these syncs, in this order: contact push, migration, profile
        // pull, connection pull.
        if (firstRun) {
            sync(take("resourceSync"));
            runMigration();
            sync(take("profileSync"));
            sync(take("connectionSync"));
        }
        settle();
        return main;
    }

    /** Waits until the app's background tasks are done (the group syncs that they start too). */
    public static void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Counts polls in a row that found the pool idle and its queue empty; any busy
                // poll resets the count to zero.
                quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
                // More than five, so six idle polls in a row, are needed, so a task queued just
                // after one idle poll is not missed.
                return quiet[0] > 5;
            }
        });
    }

    /** The values of one column of a table's rows, e.g. "[1, 0]". */
    public static String column(Uri table, String column, String selection, String... args) {
        List<String> values = new ArrayList<String>();
        // Reads through the app's content resolver; each value is read as a string, e.g. "[1, 0]".
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[]{column},
                selection, args, null);
        while (rows.moveToNext()) values.add(rows.getString(rows.getColumnIndex(column)));
        rows.close();
        return values.toString();
    }

    /** The position of the list's row that shows this text in the view with this id, or -1. */
    private static int rowOf(ListView list, int id, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView view = (TextView) adapter.getView(i, null, list).findViewById(id);
            // The text must match exactly, untrimmed, and the first match is returned.
            if (view != null && text.equals(view.getText().toString())) return i;
        }
        return -1;
    }

    /** Waits for the list to show the row, and gives its view as the list binds it. */
    public static View row(final ListView list, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, id, text) >= 0;
            }
        });
        // The position is looked up again after the wait, and the view is built fresh from the
        // adapter.
        return list.getAdapter().getView(rowOf(list, id, text), null, list);
    }

    /** Waits for the list to show the row, then taps it. */
    public static void tapRow(ListView list, int id, String text) throws Exception {
        View row = row(list, id, text);
        // Recomputed, as row returns only the view.
        int position = rowOf(list, id, text);
        // Uses the adapter's id for the position, as a real tap would.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /**
     * The main menu's new group or list: its name, and its members chosen among the contacts;
     * done saves it and opens it. The adding screen is returned.
     */
    public static <T extends Activity> T add(Activity main, int menuItem, Class<T> screen, String name, String... members) throws Exception {
        shadowOf(main).clickMenuItem(menuItem);
        T add = start(screen, shadowOf(main).getNextStartedActivity());
        ((TextView) add.findViewById(R.id.listname)).setText(name);
        for (String member : members) {
            tapRow((ListView) add.findViewById(R.id.contactListView), R.id.tv_name, member);
        }
        // Done saves and opens the new screen; callers get that screen through next.
        add.findViewById(R.id.done).performClick();
        return add;
    }

    /** The screen that the activity starts next, once it starts one. */
    public static <T extends Activity> T next(Class<T> type, final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeks so the intent stays queued for the get below.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return start(type, shadowOf(from).getNextStartedActivity());
    }
}
