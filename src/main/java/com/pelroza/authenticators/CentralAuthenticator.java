package com.pelroza.authenticators;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelroza.activities.authentication.CentralAuthenticatorActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Account authenticator for this app. getAuthToken tries, in order, the cached token, the refresh
 * grant and the password grant, and only then asks the user to sign in again.
 */
public class CentralAuthenticator extends AbstractAccountAuthenticator {

	private String TAG = this.getClass().getSimpleName();

	private Context mContext;

	/**
	 * @param context
	 */
	public CentralAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.accounts.AbstractAccountAuthenticator#editProperties(android .accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts
	 * .AccountAuthenticatorResponse, java.lang.String, java.lang.String,
	 * java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {

        // Creates no account here. It returns an intent that AccountManager launches, and the
        // activity finishes the sign-up through the passed response.
        final Intent intent = new Intent(getContext(), CentralAuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra("AUTH_TYPE", authTokenType);
        
        // Pass the response and any options on to the activity
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // options may be null. Its entries are copied after the extras above, so a key such as
        // "ACCOUNT_TYPE" in options replaces the value set here.
        if (options != null) {
            intent.putExtras(options);
        }
        
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#confirmCredentials(android
	 * .accounts.AccountAuthenticatorResponse, android.accounts.Account,
	 * android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts
	 * .AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response,
			final Account account, final String authTokenType, final Bundle options) {

        final Bundle resultBundle = new Bundle();
        
        // authTokenType must be non-null. Any other type gets an error message bundle and triggers
        // no network call.
        if (
				authTokenType.equals(AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS)
				||
        		authTokenType.equals(AccountGeneralSettings.AUTHTOKEN_TYPE_READ_ONLY)
        	) {
        	final AccountManager am = AccountManager.get(getContext());
        	
        	// check if we already have the token
            String authToken = am.peekAuthToken(account, authTokenType);
            
            // Lets give another try to authenticate the user
            if (TextUtils.isEmpty(authToken)) {
                // The refresh grant has its own try. If the refresh grant throws, the password
                // grant is still attempted before the user is sent to the activity.
                try {
                	
            		// Try first getting the auth token with the refresh grant (using the refresh token)
            		resultBundle.putAll(getAuthTokenBundleViaRefreshGrant(account, authTokenType));
                } catch (Exception e) {
                	e.printStackTrace();
                }
                try {
            		// An empty bundle from the refresh grant leaves KEY_AUTHTOKEN absent, so this
            		// reads null and the password grant runs.
            		authToken = resultBundle.getString(AccountManager.KEY_AUTHTOKEN);
            		
            		// Try last using the password grant (using the user's credentials)
            		if (TextUtils.isEmpty(authToken)) {
            			// Its KEY_AUTHTOKEN, when present, overwrites the empty one from the
            			// refresh attempt.
            			resultBundle.putAll(getAuthTokenBundleViaPasswordGrant(account, authTokenType));
            		}
                } catch (Exception e) {
                	e.printStackTrace();
                }
            } else {
            	// A cached token is returned without any network call.
            	resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			}
            
            // Account name and type are added only with a non-empty token. Any other outcome falls
            // through to the sign-in intent.
            if (!TextUtils.isEmpty(resultBundle.getString(AccountManager.KEY_AUTHTOKEN))) {
                resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            }
            // If we get here, then we couldn't access the user's password so we
            // need to re-prompt them for their credentials. We do that by
            // creating
            // an intent to display our CentralAuthenticatorActivity panel.
            else {
                // Unlike addAccount, this intent names the existing account and does not set
                // IS_ADDING_ACCOUNT.
                final Intent intent = new Intent(getContext(),
                        CentralAuthenticatorActivity.class);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra("ACCOUNT_TYPE", account.type);
                intent.putExtra("ACCOUNT_NAME", account.name);
                intent.putExtra("AUTH_TYPE", authTokenType);
                resultBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            }
            
        }else{
        	resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid Auth Token Type");
        }
        
        
        return resultBundle;
	}

    /**
     * Get the auth token for an existing account on the AccountManager
     * by using the refresh grant (using the refresh token)
     * @param account 
     * @param authTokenType 
     * @return a bundle holding the auth token, empty if there is no refresh token
     * @throws JSONException 
     * @throws IOException 
     * @throws ParseException 
     */
    public Bundle getAuthTokenBundleViaRefreshGrant(final Account account, final String authTokenType) throws JSONException, IOException, ParseException {
    	// Returns an empty bundle when the account has no "refresh_token" user data. Network and
    	// parse errors propagate to getAuthToken.
    	final Bundle resultBundle = new Bundle();
        String authToken = "";
        final AccountManager am = AccountManager.get(getContext());
        
        /* we should have a refresh token by now so 
			 * use it doing a refresh type of grant
			 */
    	
			String refreshToken = am.getUserData( account, "refresh_token" );

			if(!TextUtils.isEmpty(refreshToken)){
				AuthenticationUser currentUser = AccountGeneralSettings.sSerVerAuthenticate.userRefreshToken(refreshToken);
				Bundle userBundle = AuthenticationUtils.getTokenizedUserAsBundle(currentUser);
				
				// set our localAccount data
				AuthenticationUtils.SetAccountAuthenticationData(getContext(), account, userBundle);
				
				// anything that we could miss previously
				am.setAuthToken(account, authTokenType, currentUser.getAccess_token());
				
				authToken = currentUser.getAccess_token();
				
				resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			}
		
		
		return resultBundle;
	}

    /**
     * Get the auth token for an existing account on the AccountManager
     * by using the password grant (using the user's credentials)
     * @param account 
     * @param authTokenType 
     * @return a bundle holding the auth token, empty if none was obtained
     */
	public Bundle getAuthTokenBundleViaPasswordGrant(Account account, final String authTokenType) {
		// Returns an empty bundle when no password is stored, when sign-in returns an empty token,
		// or on any exception.
		final Bundle resultBundle = new Bundle();
        String authToken = "";
        final AccountManager am = AccountManager.get(getContext());
        
    	final String password = am.getPassword(account);
		if (!TextUtils.isEmpty(password)) {
			try {
				final AuthenticationUser yUser = new AuthenticationUser();
				yUser.setEmail(account.name);
				yUser.setPassword(password);
                
				// add the device id
				yUser.setDevice_id(BigBangFactory.getInstance(getContext()).getGCMHelper().getDeviceId());

				// Will block until we have received the push registration_id
				String registration_id = BigBangFactory.getInstance(getContext()).getGCMHelper().blockingRegisterGCM();
				yUser.setRegistration_id(registration_id);
				
				// userSignIn throws on any status other than 200. The catch below turns that into
				// an empty bundle.
				authToken = AccountGeneralSettings.sSerVerAuthenticate.userSignIn(yUser, authTokenType);
				
				if (!TextUtils.isEmpty(authToken)) {
					// also update our token
	                am.setAuthToken(account, authTokenType, authToken);
					
					// yUser is the same object passed to userSignIn, which hands it with the
					// response body to AuthenticationUtils.getTokenizedUser.
					Bundle userBundle = AuthenticationUtils.getTokenizedUserAsBundle(yUser);
					
	                // new user world configuration
	                AuthenticationUtils.SetAccountAuthenticationData(getContext(), account, userBundle);

	                resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				}
			} catch (Exception e) {
            	e.printStackTrace();
			}
		}
		return resultBundle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang
	 * .String)
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Not implemented.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#updateCredentials(android
	 * .accounts.AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts
	 * .AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}

	/**
	 * @return the mContext
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * @param mContext
	 *            the mContext to set
	 */
	public void setContext(Context mContext) {
		// getAuthToken and both grant helpers read this context for AccountManager.get, so later
		// calls use the new value. The context given to super is unchanged.
		this.mContext = mContext;
	}

}
