/*
 * Static helpers the sign-in tests share. freshApp resets process-wide state, newEmail and
 * signUpOnServer make unique users on the shared server, start and type drive screens, and
 * waitFor, assertSoon and waitForFinish poll the main looper until background work lands.
 * AccountManagerShadow, installed through each test's Config, lets accounts whose user data holds
 * nulls be stored.
 */
package com.pelroza.activities.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.pelroza.asynctasks.contact.AsyncContentFetcher;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseContentProvider;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.syncadapters.SyncTests;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Shared steps of the sign-in tests, which all use the one stand-in server
 * (StandInServerListener): a fresh app, users made on the server, the screens the app starts,
 * and waiting for their background round trips.
 */
public class AuthTests {

    /**
     * The account type the app's authenticator is asked for; accounts() filters by it.
     */
    public static final String ACCOUNT_TYPE = "com.lantas.phonebookbeta.accounts";

    /**
     * Counts the e-mails handed out in this process; only newEmail changes it, under the class
     * lock.
     */
    private static int lastEmail;

    /**
     * The process statics of a fresh start, with the app's permissions: a BigBangFactory (a process
     * singleton) made on this test's app at once, and the app's provider made on it anew, since a
     * background thread of an earlier test may have reached the provider before and left it on
     * that test's database; and no import marked as running.
     */
    public static void freshApp() throws Exception {
        // Clears the private static singleton by reflection, so the getInstance below builds one
        // on this test's application.
        Field instance = BigBangFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BigBangFactory.getInstance(RuntimeEnvironment.getApplication());
        // Registers a new provider instance under the app's authority for this test.
        Robolectric.setupContentProvider(BaseContentProvider.class, BaseAbstractContentProvider.AUTHORITY);
        // The flag is static, so without this a value from an earlier test in the same process
        // would carry over.
        AsyncContentFetcher.isRunning = false;
        SyncTests.clearRequests(); // an earlier test's sync requests, made with its account
        // Granted on the shadow application, so the app's permission checks for phone state,
        // network state and accounts pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_ACCOUNTS);
    }

    /** An e-mail no other test has used on the shared server. */
    public static synchronized String newEmail() {
        return "user" + (++lastEmail) + "." + System.nanoTime() + "@example.com";
    }

    /** Makes a user on the server through the app's own sign-up call; it holds the first tokens. */
    public static AuthenticationUser signUpOnServer(String email, String password) throws Exception {
        AuthenticationUser user = new AuthenticationUser();
        user.setEmail(email);
        user.setPassword(password);
        user.setRegistration_id("test-registration");
        // Calls the server through the app's own client on the test thread, without any screen, so
        // the user exists before the test's UI steps.
        AccountGeneralSettings.sSerVerAuthenticate.userSignUp(user, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
        return user;
    }

    /** Runs the main looper until the condition holds (the server answers within seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline counts from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task already posted to the main looper, such as results handed back by
            // background threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is always checked at least once, and the test fails only after it is
            // still false past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short pause gives background threads time to make progress between idles.
            Thread.sleep(20);
        }
    }

    /** Waits until the value is as expected (loaders, lookups and scans finish in the background). */
    public static void assertSoon(final String expected, final Callable<String> actual) throws Exception {
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return expected.equals(actual.call());
                }
            });
        } finally {
            // Runs even after a timeout, so the failure shows the expected and last actual values
            // instead of only "timed out"; if the value matched just after the deadline, the
            // timeout itself is thrown.
            assertEquals(expected, actual.call());
        }
    }

    public static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Starts the screen that an intent of the app names, after checking that it names this one. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails at once when the intent names another class, instead of building the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Sets the text directly, with no key events; the view must be an EditText or the cast fails.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static Account[] accounts() {
        // Only accounts of the app's type, from the test application's AccountManager.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE);
    }

    /**
     * The device's AccountManager keeps a user-data key given a null value (read back as null);
     * Robolectric's fails on it, so the null values are left out before it stores the rest.
     */
    @Implements(AccountManager.class)
    public static class AccountManagerShadow extends ShadowAccountManager {
        @Implementation
        @Override
        protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
            // Works on a copy, so the caller's bundle is unchanged; a null bundle stays null.
            Bundle kept = userdata == null ? null : new Bundle(userdata);
            // Walks the original's keys while removing from the copy, so the set being iterated
            // never changes; a null bundle gives an empty loop. E.g. {phone: +1, refresh_token:
            // null} is stored as {phone: +1}.
            for (String key : userdata == null ? new HashSet<String>() : userdata.keySet()) {
                if (userdata.get(key) == null) {
                    kept.remove(key);
                }
            }
            return super.addAccountExplicitly(account, password, kept);
        }
    }
}
