/*
 * Wraps one account's credentials and a reusable HTTP client call against the server API. The
 * constructor resolves the first account of a fixed type and reads its user id and a full-access
 * auth token. Callers then set the path suffix and the JSON body and call doPostRequest; the
 * response body is kept for getResponseString. Each call reuses the fields, so requests through
 * one instance must run one after another.
 */
package com.pelroza.backendtask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.utils.general.NetworkUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RequestResponse {
    /**
     * Every request URL is this base plus urlExtention, for example the base followed by
     * "contactgroup/share_lists/".
     */
    String baseUrl = AuthenticationSettings.ServerApiDirectory.getServerUriWithVersion() + "/";
    String responseString;
    String requestString;
    String urlExtention = "";
    Context context;
    String authToken;
    Account account;
    /**
     * Parsed from the account's SOURCE_ID user data; it stays 0 if reading or parsing fails.
     */
    long userId = 0;

    public RequestResponse(Context context) {
        this.context = context;
        AccountManager accountManager = AccountManager.get(context);
        // getAccounts runs outside the try, so at least one account of the type must exist or the
        // constructor throws.
        account = getAccounts(accountManager);
        try {
            userId = Long.valueOf(accountManager.getUserData(account, AuthenticationUser.SOURCE_ID));
            Log.d("User Id", "" + userId);
            // Blocks until a token is available, so construct this off the main thread. On any
            // failure the token is set to "", and requests then carry "OAUTH " with no token.
            authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);
        } catch (Exception e) {
            authToken = "";
        }
    }

    public Account getAccounts(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
        // Only the first matching account is used; an empty array throws
        // ArrayIndexOutOfBoundsException.
        Account account = accounts[0];
        return account;
    }

    public void setUrlExtention(String urlExtention) {
        this.urlExtention = urlExtention;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }


    public String getResponseString() {
        return responseString;
    }

    /**
     * Posts requestString as UTF-8 JSON with the OAuth header to baseUrl plus urlExtention.
     */
    public String doPostRequest() {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpPost request = new HttpPost(baseUrl + urlExtention);
            Log.d(getClass().getSimpleName(), "requsetString:" + requestString);
            Log.d(getClass().getSimpleName(), "requsetUrl:" + baseUrl + urlExtention);
            request.addHeader("AUTHORIZATION", "OAUTH " + authToken);
            request.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE + "; charset=UTF-8");
            request.setEntity(new StringEntity(requestString, "UTF-8"));
            HttpResponse response = httpClient.execute(request);
            // A non-success status is only logged; the body is still read and returned.
            if (!NetworkUtils.isValidResponse(response.getStatusLine().getStatusCode())) {
                Log.d("Invalid Response", "" + response.getStatusLine().getStatusCode());
            }
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.d(getClass().getSimpleName(), "----------------------------");
            Log.d(getClass().getSimpleName(), "response:" + responseString);
            Log.d(getClass().getSimpleName(), "----------------------------");
        } catch (Exception e) {
            Log.d("Error:", e.toString());
        }

        return responseString;
    }

    /**
     * Sends a plain GET with no auth header and no body; status and failure handling match
     * doPostRequest.
     */
    public String doGetRequest() {

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpGet request = new HttpGet(baseUrl + urlExtention);
            Log.d(getClass().getSimpleName(), "requsetUrl:" + baseUrl + urlExtention);
            HttpResponse response = httpClient.execute(request);
            if (!NetworkUtils.isValidResponse(response.getStatusLine().getStatusCode())) {
                Log.d("Invalid Response", "" + response.getStatusLine().getStatusCode());
            }
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.d(getClass().getSimpleName(), "----------------------------");
            Log.d(getClass().getSimpleName(), "response:" + responseString);
            Log.d(getClass().getSimpleName(), "----------------------------");
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Error in get request" + e.toString());
        }

        return responseString;
    }
}
