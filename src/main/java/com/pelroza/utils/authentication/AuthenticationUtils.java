/*
 * Moves token fields among a server token response, AuthenticationUser objects, Bundles and an
 * account's AccountManager user data. getTokenizedUser parses the JSON into a user and turns a
 * relative lifetime into an absolute expiry. The user-based getTokenizedUserAsBundle then formats
 * that expiry as a UTC string. SetAccountAuthenticationData writes such a Bundle onto the account,
 * and the account-based getTokenizedUserAsBundle reads it back. handleAuthenticationErrorResponse
 * discards the cached auth token after an authorization failure.
 */
package com.pelroza.utils.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelroza.contracts.authentication.AuthenticationContract;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.general.NetworkUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationUtils {
	public static String SIGNED_IN_COMPLETE = "signed_in_complete";
	public static String BACKGROUND_IMPORT_RUNNING = "need_background_import";
	public static String BACKGROUND_IMPORT_NEED = "need_background_import";
	
	/**
	 * Writes only the keys present in the Bundle, so absent keys keep their stored values, and a
	 * null Bundle changes nothing. The "refreshtoken" key is not copied; only "refresh_token" is.
	 */
	public static void SetAccountAuthenticationData(Context context, Account account, Bundle authenticationBundle) {
		if (authenticationBundle != null) {			
			AccountManager am = AccountManager.get(context);
			if (authenticationBundle.containsKey("access_token")) {
				am.setUserData(account, "access_token", authenticationBundle.getString("access_token"));
			}
			if (authenticationBundle.containsKey("expired_date")) {
				am.setUserData(account, "expired_date", authenticationBundle.getString("expired_date"));
			}
			if (authenticationBundle.containsKey("token_type")) {
				am.setUserData(account, "token_type", authenticationBundle.getString("token_type"));
			}
			if (authenticationBundle.containsKey(AuthenticationUser.SCOPE)) {
				am.setUserData(account, AuthenticationUser.SCOPE, authenticationBundle.getString(AuthenticationUser.SCOPE));
			}
			if (authenticationBundle.containsKey("refresh_token")) {
				am.setUserData(account, "refresh_token", authenticationBundle.getString("refresh_token"));
			}	
		}
	}
	
	/**
	 * Mutates and returns the given user. Only fields present in the JSON overwrite it, and any
	 * others keep their earlier values. Text that is not a JSON object throws JSONException.
	 */
	public static AuthenticationUser getTokenizedUser(AuthenticationUser user, String tokenResponse) throws JSONException, ParseException {
		JSONObject jObject = new JSONObject(tokenResponse);
		if (jObject != null) {
			if (jObject.has("access_token")) {
				user.setAccess_token(jObject.getString("access_token"));
			}
			if (jObject.has("refresh_token")) {
				user.setRefresh_token(jObject.getString("refresh_token"));
			}
			if (jObject.has("token_type")) {
				user.setToken_type(jObject.getString("token_type"));
			}
			if (jObject.has(AuthenticationContract.ResponseContract.KEY_SCOPE)) {
				user.setScope(jObject.getString(AuthenticationContract.ResponseContract.KEY_SCOPE));
			}
			if (jObject.has("expires_in")) {
				int sDefaultSecondsToExpire = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.DEFAULT_SECONDS_TO_EXPIRE;
				// If "expires_in" is present but not an int, the configured default lifetime is
				// kept.
				try {
					sDefaultSecondsToExpire = jObject.getInt("expires_in");					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// Expiry is the current instant plus the lifetime, for example 10:00:00 UTC plus
				// 3600 seconds gives 11:00:00 UTC. Date is an instant, so the zone setting does
				// not shift it.
				Calendar now = Calendar.getInstance();
				now.setTimeZone(TimeZone.getTimeZone("UTC"));
				now.getTime();
				now.add(Calendar.SECOND, sDefaultSecondsToExpire);
				Date expiredDate = now.getTime();
				user.setExpired_date(expiredDate);
			}
		}
		return user;
	}
	
	/**
	 * Each key is read from account user data, and only non-empty values are added. expired_date
	 * is passed on in the string form it was stored in.
	 */
	public static Bundle getTokenizedUserAsBundle(Context context, Account account) {
		Bundle result = new Bundle();
		AccountManager am = AccountManager.get(context);
		if (!TextUtils.isEmpty(am.getUserData(account, "access_token"))) {
			result.putString("access_token", am.getUserData(account, "access_token"));
		}
		if (!TextUtils.isEmpty(am.getUserData(account, "token_type"))) {			
			result.putString("token_type", am.getUserData(account, "token_type"));
		}
		if (!TextUtils.isEmpty(am.getUserData(account, "expired_date"))) {			
			result.putString("expired_date", am.getUserData(account, "expired_date"));
		}
		if (!TextUtils.isEmpty(am.getUserData(account, "refresh_token"))) {			
			result.putString("refresh_token", am.getUserData(account, "refresh_token"));
		}
		if (!TextUtils.isEmpty(am.getUserData(account, AuthenticationUser.SCOPE))) {			
			result.putString(AuthenticationUser.SCOPE, am.getUserData(account, AuthenticationUser.SCOPE));
		}
		
		return result;
	}
	
	/**
	 * Builds the Bundle that SetAccountAuthenticationData consumes. The refresh token goes under
	 * both "refreshtoken" and "refresh_token".
	 */
	public static Bundle getTokenizedUserAsBundle(AuthenticationUser authenticationUser) {
		Bundle result = new Bundle();
		if (!TextUtils.isEmpty(authenticationUser.getAccess_token())) {
			result.putString("access_token", authenticationUser.getAccess_token());
		}
		if (!TextUtils.isEmpty(authenticationUser.getRefresh_token())) {	
			result.putString("refreshtoken", authenticationUser.getRefresh_token());
			result.putString("refresh_token", authenticationUser.getRefresh_token());
		}
		if (!TextUtils.isEmpty(authenticationUser.getToken_type())) {	
			result.putString("token_type", authenticationUser.getToken_type());
		}
		if (!TextUtils.isEmpty(authenticationUser.getScope())) {			
			result.putString(AuthenticationUser.SCOPE, authenticationUser.getScope());
		}
		if (authenticationUser.getExpired_date() != null) {
			// With the zone set to UTC, the Z pattern renders the offset as "+0000". The pattern
			// yields date, time to milliseconds and offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", DateSettings.LOCALE);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			result.putString("expired_date", sdf.format(authenticationUser.getExpired_date()));
		}
		
		return result;
	}
	
	/**
	 * Acts only on the authorization-error status and ignores every other status. It fetches the
	 * currently cached full-access token without a user notification, then invalidates it.
	 * AccountManager must then ask the authenticator again on the next token request.
	 */
	public static void handleAuthenticationErrorResponse(Context context, Account account, Bundle BundleResult, String authority, HttpResponse response) throws AuthenticatorException, OperationCanceledException, IOException {
		if (response.getStatusLine().getStatusCode() == NetworkUtils.CODE_AUTHORIZATION_ERROR) {
			AccountManager accountManager = AccountManager.get(context);
			boolean notifyAuthFailure = false;				
			String authtoken = accountManager
					.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, notifyAuthFailure);	
			// An empty token means nothing is cached, so there is nothing to invalidate.
			if (!TextUtils.isEmpty(authtoken)) {
				accountManager.invalidateAuthToken(account.type, authtoken);
			}				
		}
	}
}
