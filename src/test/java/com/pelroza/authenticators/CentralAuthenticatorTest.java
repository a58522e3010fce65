/*
 * Tests of CentralAuthenticator.getAuthToken, called directly with no response or options, under
 * the AccountManagerShadow config. Each test signs a user up on the server, then adds a local
 * account holding some mix of password and refresh token, and checks the returned Bundle and what
 * is left in AccountManager. The cases are: a refresh grant after the cached token was
 * invalidated, a password grant when the refresh token is absent or refused, a sign-in intent when
 * neither grant works, and an error for an unknown token type.
 */
package com.pelroza.authenticators;

import static com.pelroza.activities.authentication.AuthTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelroza.activities.authentication.CentralAuthenticatorActivity;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AccountGeneralSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CentralAuthenticator.getAuthToken as the system calls it for blockingGetAuthToken: the cached
 * token, else the refresh grant, else the password grant, else a sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class CentralAuthenticatorTest {

    private static final String FULL_ACCESS = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;

    /**
     * Obtained after freshApp, and shared by the account helper and the assertions, which read
     * tokens and user data from it.
     */
    private Context context;
    private AccountManager am;

    @Before
    public void setUp() throws Exception {
        freshApp();
        context = RuntimeEnvironment.getApplication();
        am = AccountManager.get(context);
    }

    /** An account as sign-in saves it, with the password and refresh token given (or none). */
    private Account account(String email, String password, String refreshToken) {
        // Saved the way sign-in saves it. When no refresh token is given, the refresh_token key is
        // left out entirely, and that absence is what makes the authenticator skip the refresh
        // grant.
        Account account = new Account(email, ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        if (refreshToken != null) {
            userData.putString("refresh_token", refreshToken);
        }
        am.addAccountExplicitly(account, password, userData);
        return account;
    }

    @Test
    public void anInvalidatedTokenIsRenewedThroughTheRefreshGrant() throws Exception {
        String email = newEmail();
        AuthenticationUser user = signUpOnServer(email, "secret1");
        Account account = account(email, null, user.getRefresh_token());
        am.setAuthToken(account, FULL_ACCESS, user.getAccess_token());
        // The token is set and then invalidated, so nothing is cached and getAuthToken has to go
        // to the server.
        am.invalidateAuthToken(ACCOUNT_TYPE, user.getAccess_token());

        Bundle result = new CentralAuthenticator(context).getAuthToken(null, account, FULL_ACCESS, null);

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        // A new access token, not the one sign-up gave. It is also written to the AccountManager
        // cache, which the next check reads.
        assertNotEquals(user.getAccess_token(), token);
        assertEquals(email, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(token, am.peekAuthToken(account, FULL_ACCESS));
        String refreshToken = am.getUserData(account, "refresh_token");
        assertNotNull(refreshToken);
        // The refresh grant also replaces the stored refresh token with a different one.
        assertNotEquals(user.getRefresh_token(), refreshToken);
        // A second call takes the cached token.
        assertEquals(token, new CentralAuthenticator(context).getAuthToken(null, account, FULL_ACCESS, null)
                .getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void withoutARefreshTokenThePasswordGrantSignsInAgain() throws Exception {
        String email = newEmail();
        signUpOnServer(email, "secret1");
        // There is no refresh token, only the password, so the password grant is the only way
        // left.
        Account account = account(email, "secret1", null);

        String token = new CentralAuthenticator(context).getAuthToken(null, account, FULL_ACCESS, null)
                .getString(AccountManager.KEY_AUTHTOKEN);

        assertNotNull(token);
        assertEquals(token, am.peekAuthToken(account, FULL_ACCESS));
        assertNotNull(am.getUserData(account, "refresh_token"));

        // So does one whose refresh token the server refuses.
        String other = newEmail();
        signUpOnServer(other, "secret1");
        // The server refuses this refresh token, and the password still yields a token.
        Account stale = account(other, "secret1", "stale-token");
        assertNotNull(new CentralAuthenticator(context).getAuthToken(null, stale, FULL_ACCESS, null)
                .getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void whenNoGrantWorksTheUserIsAskedToSignIn() throws Exception {
        String email = newEmail();
        signUpOnServer(email, "secret1");
        // The wrong password and no refresh token leave no grant that can succeed.
        Account account = account(email, "wrong-password", null);

        Bundle result = new CentralAuthenticator(context).getAuthToken(null, account, FULL_ACCESS, null);

        // There is no token. Instead, the Bundle holds an intent to the sign-in activity, carrying
        // the account name and the requested token type.
        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(CentralAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(email, intent.getStringExtra("ACCOUNT_NAME"));
        assertEquals(FULL_ACCESS, intent.getStringExtra("AUTH_TYPE"));
        // A token type the app doesn't know is refused without a server call.
        assertEquals("Invalid Auth Token Type", new CentralAuthenticator(context)
                .getAuthToken(null, account, "other", null).getString(AccountManager.KEY_ERROR_MESSAGE));
    }
}
