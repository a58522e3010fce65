/*
 * Checks SignUpActivityNew against the shared server. One test follows the real path from the
 * launcher through the authenticator, AuthHome and the sign-up screen. Two build the sign-up
 * screen directly, for a short password caught in the app and an e-mail the server already holds.
 * Every form is filled the same way, with a fixed phone number.
 */
package com.pelroza.activities.authentication;

import static com.pelroza.activities.authentication.AuthTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.authenticators.CentralAuthenticator;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.yello.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up from AuthHome, starting at the launcher with no account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class SignUpActivityNewTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    private static void signUp(Activity signUp, String email, String password) {
        type(signUp, R.id.et_email, email);
        // The same phone every time; the first test reads it back from the account's phone user
        // data.
        type(signUp, R.id.et_phone, "+15559876");
        type(signUp, R.id.et_password, password);
        signUp.findViewById(R.id.iv_next).performClick();
    }

    /**
     * Built with the ACCOUNT_TYPE extra, as AuthHome passes it, skipping the launcher path.
     */
    private static Activity signUpScreen() {
        return Robolectric.buildActivity(SignUpActivityNew.class,
                new Intent().putExtra("ACCOUNT_TYPE", ACCOUNT_TYPE)).setup().get();
    }

    @Test
    public void signUpFromTheLauncherSavesTheAccountAndOpensTheList() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Activity launcher = Robolectric.buildActivity(CoreContactListActivity.class).setup().get();
        // With no account yet, the launcher finishes at once after asking for one to be added.
        assertTrue(launcher.isFinishing());
        // The system hands the launcher's add-account request to the app's authenticator.
        Bundle options = shadowOf(am).getNextAddAccountOptions();
        // Calls the authenticator directly, as the system would; the KEY_INTENT in its result is
        // the screen to show.
        Intent toAuthenticator = new CentralAuthenticator(RuntimeEnvironment.getApplication()).addAccount(null,
                ACCOUNT_TYPE, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, null, options)
                .getParcelable(AccountManager.KEY_INTENT);
        // Each start() checks that the previous screen's intent names the expected next class:
        // authenticator, AuthHome, then sign-up.
        Activity authenticator = start(CentralAuthenticatorActivity.class, toAuthenticator);
        Activity home = start(AuthHome.class, shadowOf(authenticator).getNextStartedActivity());
        home.findViewById(R.id.tv_sign_up).performClick();
        Activity signUp = start(SignUpActivityNew.class, shadowOf(home).getNextStartedActivity());
        String email = newEmail();
        signUp(signUp, email, "secret1");
        waitForFinish(signUp);

        Account account = accounts()[0];
        assertEquals(email, account.name);
        // The phone typed on the form is saved as user data on the account.
        assertEquals("+15559876", am.getUserData(account, "phone"));
        assertNotNull(am.peekAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS));
        assertNotNull(am.getUserData(account, "refresh_token"));
        assertEquals(CoreContactListActivity.class.getName(),
                shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortPasswordIsStoppedBeforeTheServer() {
        Activity signUp = signUpScreen();
        // Five characters, one short of the six the app requires.
        signUp(signUp, newEmail(), "12345");

        // The error is set on the password field itself, not shown as a toast.
        assertEquals("A valid password has at least 6 characters",
                ((EditText) signUp.findViewById(R.id.et_password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anEmailAlreadyUsedShowsTheServersRefusal() throws Exception {
        String email = newEmail();
        // Claims the e-mail first, so the sign-up through the UI is refused.
        signUpOnServer(email, "secret1");
        Activity signUp = signUpScreen();
        signUp(signUp, email, "secret2");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });

        // The toast joins the app's prefix with the server's error code and message.
        assertEquals("Error creating user[email_taken] - A user with the e-mail " + email + " already exists.",
                ShadowToast.getTextOfLatestToast());
        // Nothing is stored, and the screen stays open for another try.
        assertEquals(0, accounts().length);
        assertFalse(signUp.isFinishing());
    }
}
