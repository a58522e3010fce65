/*
 * Runs the older SignUpActivity the way the system's add-account does: the authenticator's intent
 * opens CentralAuthenticatorActivity, which starts the sign-up screen. The test picks a dial code,
 * fills the form, waits for the screen to finish and checks the saved account. It then feeds the
 * sign-up's result back to the authenticator to check what it returns.
 */
package com.pelroza.activities.authentication;

import static com.pelroza.activities.authentication.AuthTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.authenticators.CentralAuthenticator;
import com.pelroza.models.authentication.CountryCodeModel;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.yello.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older sign-up, which the authenticator opens for the system's "Add account".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class SignUpActivityTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @Test
    public void signUpForTheSystemsAddAccountReturnsTheNewAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the screen opens, so its first dial code comes from this country: "us" gives
        // +1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // No options and no token type here, unlike the newer flow.
        Intent toAuthenticator = new CentralAuthenticator(app).addAccount(null, ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        Activity authenticator = start(CentralAuthenticatorActivity.class, toAuthenticator);
        // Kept so the sign-up's result can be handed back as the answer to this same request.
        Intent toSignUp = shadowOf(authenticator).getNextStartedActivity();
        Activity signUp = start(SignUpActivity.class, toSignUp);

        // The network's country gives the first dial code; the picker changes it.
        TextView dialCode = (TextView) signUp.findViewById(R.id.actionCountryCode);
        assertEquals("+1", dialCode.getText().toString());
        dialCode.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView countries = (ListView) picker.findViewById(R.id.country_listview);
        // Searches the adapter for the row whose ISO code is BD, rather than assuming its
        // position.
        int position = 0;
        while (!"BD".equals(((CountryCodeModel) countries.getAdapter().getItem(position)).getmCountryIso())) {
            position++;
        }
        // Clicking the row with its rendered view makes the picker set the dial code and dismiss
        // itself.
        countries.performItemClick(countries.getAdapter().getView(position, null, countries), position, position);
        assertEquals("+880", dialCode.getText().toString());
        assertFalse(picker.isShowing());

        String email = newEmail();
        type(signUp, R.id.editText1, "Ada");
        type(signUp, R.id.editText2, "Lovelace");
        type(signUp, R.id.editText4, email);
        type(signUp, R.id.editText3, "secret1");
        type(signUp, R.id.editText3_2, "secret1");
        // The saved phone drops the local leading 0: +880 and 01712345678 give +8801712345678.
        type(signUp, R.id.editText5, "01712345678");
        signUp.findViewById(R.id.signup_button).performClick();
        waitForFinish(signUp);

        AccountManager am = AccountManager.get(app);
        Account account = accounts()[0];
        assertEquals(email, account.name);
        assertEquals("+8801712345678", am.getUserData(account, "phone"));
        assertEquals("Ada", am.getUserData(account, "first_name"));
        // Read now to compare with the token the authenticator hands back.
        String token = am.peekAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        // The authenticator hands the new account back to the system.
        shadowOf(authenticator).receiveResult(toSignUp, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertTrue(authenticator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(authenticator).getResultCode());
        // The token in the result intent must be the one the account stores.
        assertEquals(token, shadowOf(signUp).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
    }
}
