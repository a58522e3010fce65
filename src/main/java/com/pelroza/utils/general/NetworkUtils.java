/*
 * Checks connectivity and HTTP status codes, and routes authorization failures from sync-style
 * requests to AuthenticationUtils along with the account, extras and authority. Any status other
 * than 401 gets no handling here and is left to the caller.
 */
package com.pelroza.utils.general;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelroza.settings.general.NetworkSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class NetworkUtils {
  public static int RESPONSE_OK = 200;
  public static int RESPONSE_OK_ALIAS = 201;

  public static int CODE_AUTHORIZATION_ERROR = 401;
  public static int CODE_INTERNAL_ERROR = 501;

  public static boolean isNetworkAvailable(Context ctx) {
    ConnectivityManager connectivityManager = (ConnectivityManager) ctx
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when there is no active network, which is reported as offline.
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected())
      return true;
    return false;
  }

  public static boolean isValidResponse(int statusCode) {
    // Only 200 and 201 count as success, so other 2xx codes such as 204 return false.
    return (statusCode == RESPONSE_OK || statusCode == RESPONSE_OK_ALIAS);
  }
  
  public  static String getOfflineMessage(){
    return NetworkSettings.OFFLINE_MESSAGE;
  }
  
  public static void handleNetworkErrorResponse(Context context,
      Account account, Bundle extras, String authority,
      HttpResponse response) throws AuthenticatorException,
      OperationCanceledException, IOException {
    // Only a 401 status triggers authentication handling; other statuses return without action.
    if (response.getStatusLine().getStatusCode() == CODE_AUTHORIZATION_ERROR) {
      AuthenticationUtils.handleAuthenticationErrorResponse(context, account,
          extras, authority, response);
    }
  }
}
