/*
 * Reads this app's accounts from the Android AccountManager and builds Bundles from their stored
 * user data. It can also fetch a profile and tokens from the server for the device's registration
 * id. getAccountSourceIds builds on getAccount and getUid to collect numeric ids. ToBundle reads
 * the same source-id key, falling back to "account_id". Repull blocks on GCM registration and then
 * on an HTTP request before filling its Bundle.
 */
package com.pelroza.utils.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.general.NetworkUtils;

import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtils {
	
	/**
	 * Returns all accounts of this app's account type
	 */
	public static Account[] getAccount(Context context) {
		// AccountManager returns an empty array rather than null when no account of the type
		// exists, so callers can loop without a null check.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.lantas.phonebookbeta.accounts");
		return accounts;
	}
	
	/**
	 * Get the set of source id of all the account exist in the phone
	 */
	public static HashSet<Long> getAccountSourceIds(Context context) {
		Account[] accounts = getAccount(context);
		HashSet<Long> accountSourceIds = new HashSet<Long>();
		// Accounts with no stored source id are skipped. A non-numeric value makes Long.valueOf
		// throw NumberFormatException, which is not caught here. Two accounts both holding "42"
		// collapse to the single entry 42.
		for (Account account : accounts) {
			String accountSourceIdString = getUid(context, account);
			if (!TextUtils.isEmpty(accountSourceIdString)) {
				accountSourceIds.add(Long.valueOf(accountSourceIdString));
			}
		}
		return accountSourceIds;
	}

	/**
	 * get the user account id(source id) stored in the account object
	 */
	public static String getUid(Context context, Account account) {
		AccountManager am = AccountManager.get(context);
		// getUserData returns null when the key was never set for this account.
		String accountSourceId = am.getUserData(account, AuthenticationUser.SOURCE_ID);
		return accountSourceId;
	}
	
	/**
	 * Copies the account's id and token fields into a new Bundle, using the same keys that
	 * SetAccountAuthenticationData writes.
	 */
	public static Bundle ToBundle(Context context, Account account) {
		Bundle result = new Bundle();
		AccountManager am = AccountManager.get(context);
		String accountSourceId = am.getUserData(account, AuthenticationUser.SOURCE_ID);
		if (!TextUtils.isEmpty(accountSourceId)) {
			result.putString(AuthenticationUser.SOURCE_ID, accountSourceId);
		}
		else {
			// When the source id is empty, the value under "account_id" is stored under the
			// SOURCE_ID key even if it is null or empty. The result therefore always contains a
			// SOURCE_ID key.
			accountSourceId = am.getUserData(account, "account_id");
			result.putString(AuthenticationUser.SOURCE_ID, accountSourceId);
		}
		String accountAccessToken = am.getUserData(account, "access_token");
		if (!TextUtils.isEmpty(accountAccessToken)) {
			result.putString("access_token", accountAccessToken);
		}
		String accountRefreshToken = am.getUserData(account, "refresh_token");
		if (!TextUtils.isEmpty(accountRefreshToken)) {
			result.putString("refresh_token", accountRefreshToken);
		}
		
		String accountExpiredDate = am.getUserData(account, "expired_date");
		if (!TextUtils.isEmpty(accountExpiredDate)) {
			result.putString("expired_date", accountExpiredDate);
		}
		
		String accountTokenType = am.getUserData(account, "token_type");
		if (!TextUtils.isEmpty(accountTokenType)) {
			result.putString("token_type", accountTokenType);
		}
		
		String accountScope = am.getUserData(account, AuthenticationUser.SCOPE);
		if (!TextUtils.isEmpty(accountScope)) {
			result.putString(AuthenticationUser.SCOPE, accountScope);
		}		
		return result;
	}
	
	
	/**
	 * Fetches the user profile and tokens from the server for this device's registration id
	 */
	public static Bundle Repull(Context context) throws Exception {
		// Stays empty, and is returned empty, when registration yields no id or the server status
		// is not accepted.
		Bundle result = new Bundle();
		String registration_id = BigBangFactory.getInstance(context).getGCMHelper().blockingRegisterGCM();
		BigBangFactory.getInstance(context).getGCMHelper().getDeviceId();
		String client_id = AuthenticationSettings.ServerApiDirectory.getClientId();
		String client_secret = AuthenticationSettings.ServerApiDirectory.getClientSecret();
		
		if (!TextUtils.isEmpty(registration_id)) {
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			StringBuilder strBuilder = new StringBuilder();
			// The request has the form
			// REPULL_URI?format=json&registration_id=…&client_id=…&client_secret=…, with each
			// value appended as it is.
			strBuilder.append(SyncSettings.ServiceApiDirectory.ProfileApi.REPULL_URI.toString());
			strBuilder.append("?");
			strBuilder.append("format=json");
			strBuilder.append("&");
			strBuilder.append("registration_id").append("=").append(registration_id);
			strBuilder.append("&");
			strBuilder.append("client_id").append("=").append(client_id);
			strBuilder.append("&");
			strBuilder.append("client_secret").append("=").append(client_secret);
			HttpGet request = new HttpGet(strBuilder.toString());
			HttpResponse response = httpClient.execute(request);
			// On a rejected status the body is never read. Missing required keys below make
			// getString or getLong throw JSONException, which propagates to the caller.
			if(NetworkUtils.isValidResponse(response.getStatusLine().getStatusCode())){
				JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
				String first_name = json.getString("first_name");
				String last_name = json.getString("last_name");
				String full_name = json.getString("full_name");
				String email = null;
				// Only the first address is kept. email stays null when "emails" is absent or is
				// an empty array.
				if (json.has("emails")) {
					JSONArray emailsJArray = json.getJSONArray("emails");
					if (emailsJArray != null && emailsJArray.length() > 0) {
						email = emailsJArray.getString(0);
					}
				}
				String phone = null;
				if (json.has("phones")) {
					JSONArray phonesJArray = json.getJSONArray("phones");
					if (phonesJArray != null && phonesJArray.length() > 0) {
						phone = phonesJArray.getString(0);
					}
				}
				String refreshtoken = json.getString("refreshtoken");
				String authtoken = json.getString("authtoken");
				long user_id = json.getLong("user_id");
				
				result.putString("email", email);
				result.putString("phone", phone);
				result.putString("full_name", full_name);
				result.putString("first_name", first_name);
				result.putString("last_name", last_name);
				// The user id is stored as a long under both keys, whereas getUid reads SOURCE_ID
				// from account user data as a string.
				result.putLong("account_id", user_id);
				result.putLong(AuthenticationUser.SOURCE_ID, user_id);
				
				// These are the AccountManager result keys for account name, password and auth
				// token. The email therefore becomes the account name. Tokens are also duplicated
				// under the underscore keys that the account user-data methods use.
				result.putString("authAccount", email);
				result.putString("password", null);
				result.putString("authtoken", authtoken);
				result.putString("access_token", authtoken);				
				result.putString("refreshtoken", refreshtoken);
				result.putString("refresh_token", refreshtoken);
				// token_type and scope are optional and are only added when the server sends them.
				if (json.has("token_type")) {
					result.putString("token_type", json.getString("token_type"));					
				}
				if (json.has(AuthenticationUser.SCOPE)) {
					result.putString(AuthenticationUser.SCOPE, json.getString(AuthenticationUser.SCOPE));					
				}
			}
		}
			
		return result;
	}
}
