/*
 * Robolectric tests drive the sign-in screen and the forgot-password screen against a server where
 * each test first registers the user with signUpOnServer. They then check what AccountManager
 * keeps, which screen starts next and which toasts appear. setUp resets the app and builds the
 * screen with the ACCOUNT_TYPE extra. Server replies arrive later, so tests wait on a finish or on
 * the toast count before asserting.
 */
package com.pelroza.activities.authentication;

import static com.pelroza.activities.authentication.AuthTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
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
 * Sign-in (password grant) and forgot password, from the sign-in screen AuthHome opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class SignInActivityNewTest {

    /**
     * Rebuilt before each test, with the add-account extras that setUp passes.
     */
    private SignInActivityNew signIn;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the screen is created on the state freshApp
        // leaves.
        freshApp();
        // AuthHome hands on the extras of the add-account request.
        signIn = Robolectric.buildActivity(SignInActivityNew.class,
                new Intent().putExtra("ACCOUNT_TYPE", ACCOUNT_TYPE)).setup().get();
    }

    /**
     * Fills both fields and taps the next arrow, which starts the sign-in; callers must wait for
     * its outcome.
     */
    private void signIn(String email, String password) {
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_password, password);
        signIn.findViewById(R.id.iv_next).performClick();
    }

    /**
     * The toast count is cumulative within a test, so a second wait passes 2. The >= check still
     * passes if an extra toast came first.
     */
    private static void waitForToast(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() >= count;
            }
        });
    }

    @Test
    public void signInWithTheRightPasswordSavesTheAccountAndOpensTheList() throws Exception {
        // Registering the user first leaves the password as the only thing that decides the
        // outcome.
        String email = newEmail();
        signUpOnServer(email, "secret1");
        signIn(email, "secret1");
        waitForFinish(signIn);

        // Indexing [0] fails if no account was saved, so reaching the name check already shows one
        // exists.
        Account account = accounts()[0];
        assertEquals(email, account.name);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // A successful sign-in must store both the full-access token and the refresh token as user
        // data.
        assertNotNull(am.peekAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS));
        assertNotNull(am.getUserData(account, "refresh_token"));
        assertEquals(CoreContactListActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndSavesNoAccount() throws Exception {
        String email = newEmail();
        signUpOnServer(email, "secret1");
        signIn(email, "secret2");
        // A refused sign-in never finishes the screen, so the toast is the only signal to wait
        // for.
        waitForToast(1);

        assertEquals("Error in signing in...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
        // The screen stays open so the user can try again.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void backFromAScreenStartedWithoutExtrasOpensAuthHome() {
        // Built without the intent extras that setUp passes.
        SignInActivityNew bare = Robolectric.buildActivity(SignInActivityNew.class).setup().get();
        bare.onBackPressed();

        assertEquals(AuthHome.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderSignInScreenStartedWithoutExtrasOpensForgotPassword() {
        // The typed address must travel to ForgetPasswordActivity as the registeredEmail extra.
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(bare, R.id.editText1, "ann@example.com");
        bare.findViewById(R.id.forgetPasswordText).performClick();

        Intent forget = shadowOf(bare).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), forget.getComponent().getClassName());
        assertEquals("ann@example.com", forget.getStringExtra("registeredEmail"));
    }

    @Test
    public void anEmptyEmailIsStoppedBeforeTheServer() {
        // No wait is needed: the blank field is caught on the spot.
        signIn("", "secret1");

        assertEquals("Please don't leave any blank field", ShadowToast.getTextOfLatestToast());
        // No dialog was shown, so no server request began.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        String email = newEmail();
        signUpOnServer(email, "secret1");
        type(signIn, R.id.et_email, email);
        signIn.findViewById(R.id.tv_forget_password).performClick();
        // The intent that the sign-in screen started carries the typed e-mail into the
        // forgot-password screen.
        Activity forget = start(ForgetPasswordActivity.class, shadowOf(signIn).getNextStartedActivity());
        forget.findViewById(R.id.forgetPasswordSubmissionButton).performClick();
        waitForToast(1);

        // The server's message names the address, and it appears both as a toast and in the status
        // field.
        String sent = "The steps to reset your password were sent to " + email + ".";
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        assertEquals(sent, ((TextView) forget.findViewById(R.id.forgetPasswordStatusTextField)).getText().toString());
        // Success sets RESULT_OK; the refusal below turns the same screen's result to
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());

        // The server's refusal is shown the same way.
        type(forget, R.id.forgetPasswordEmailField, "nobody@example.com");
        forget.findViewById(R.id.forgetPasswordSubmissionButton).performClick();
        // The second toast of this test is the refusal.
        waitForToast(2);

        assertEquals("No account uses the e-mail nobody@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forget).getResultCode());
    }
}
