/*
 * Fetches a user's profile from the sync server and manages local profile storage: a photo file
 * under the app's external files directory and the device account of a fixed type. getProfileInfo
 * builds a GET URL carrying the token and user id, sends it with OAuth and JSON content-type
 * headers, and returns only full_name in a Bundle. getProfilePhotoFile relies on
 * getProfilePhotoDirectory to create the folder before building the file handle.
 */
package com.pelroza.utils.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.sync.SyncSettings;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUtils {

    /**
     * Throws IOException on network failure, and JSONException when the body is not a JSON object
     * or lacks full_name. The body is parsed before the status code is read, so an error response
     * fails here unless it still carries full_name.
     */
    public static Bundle getProfileInfo(Long id, String authToken) throws IOException, JSONException {
        Bundle resultBundle = new Bundle();
        //Let's call the url with the auth token
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(SyncSettings.ServiceApiDirectory.ProfileApi.PULL_URI.toString());
        urlBuilder.append("?");
        urlBuilder.append("format").append("=").append("json");
        urlBuilder.append("&");
        // The same token is sent as oauth_consumer_key and auth_token, and again in the
        // AUTHORIZATION header.
        urlBuilder.append("oauth_consumer_key").append("=").append(authToken);
        urlBuilder.append("&");
        urlBuilder.append("auth_token").append("=").append(authToken);
        urlBuilder.append("&");
        urlBuilder.append("user_id").append("=").append(id);

        DefaultHttpClient httpClient = null;
        httpClient =  new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlBuilder.toString());
        httpGet.addHeader("AUTHORIZATION", "OAUTH " + authToken);
        httpGet.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE,
                AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);

        HttpResponse httpResponse = httpClient.execute(httpGet);
        String responseString = EntityUtils.toString(httpResponse.getEntity());
        JSONObject result = new JSONObject(responseString);

        resultBundle.putString("full_name", result.getString("full_name"));

        // The status code is not acted upon
        if(httpResponse.getStatusLine().getStatusCode() != HttpsURLConnection.HTTP_OK
                && httpResponse.getStatusLine().getStatusCode() != HttpsURLConnection.HTTP_CREATED ){
        }
        return resultBundle;
    }

    /**
     * Get Profile photo directory path
     */
    public static File getProfilePhotoDirectory(Context ctx){
        // getExternalFilesDir can return null when external storage is unavailable.
        File externalDir = ctx.getExternalFilesDir(null);
        File profilePhotoExternalDir = new File(externalDir, "account_data");
        if(!profilePhotoExternalDir.exists()){
            // mkdir creates only this last folder and its boolean result is ignored, so the
            // returned directory may not exist if creation failed.
            profilePhotoExternalDir.mkdir();
        }
        return profilePhotoExternalDir;
    }

    /**
     * Get Profile photo file handle
     */
    public static File getProfilePhotoFile(Context ctx){
        File profilePhotoExternalDir = getProfilePhotoDirectory(ctx);
        // Only a handle is built; the file itself is not created or checked here.
        File profilePhotoFile = new File(profilePhotoExternalDir, "cover_photo.png");
        return profilePhotoFile;
    }

    public static Account getProfileAccount(Context ctx){
        // With several accounts of this type only the first is used; null means none is
        // registered.
        Account [] accounts  = AccountManager.get(ctx).getAccountsByType("com.lantas.phonebookbeta.accounts");
        if(accounts != null && accounts.length > 0){
            return accounts[0];
        }
        return null;
    }

}
