/*
 * Sends account requests to a remote authentication server over HTTP POST and turns its JSON
 * replies into access tokens or filled user objects. Each method builds its own DefaultHttpClient
 * and posts one request carrying the client id and client secret from AuthenticationSettings plus
 * the user's fields. It then reads the whole response body into a string. On a failing status it
 * parses an error object from that body and throws; otherwise it takes the access token and hands
 * the same body to AuthenticationUtils.getTokenizedUser. Nothing is shared between calls;
 * CentralAuthenticator uses sign-in for its password grant and refresh for its refresh grant.
 */
package com.pelroza.authenticators;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.authentication.CentralServerAuthenticationError;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.general.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * The actual authentication of requesting user will be done online here
 */
public class CentralServerAuthenticate implements ServerAuthenticate {


	/**
	 * User signup authentication; sends the user as json
	 * and retrieves the access token from the response
	 */
	public String userSignUp(AuthenticationUser currentUser, String authType) throws Exception {
		// Stays null unless the success branch parses a reply; a failing status throws rather than
		// returning here.
		String authToken = null;
		
		// Sign-up has its own endpoint, separate from the sign-in address used by both token
		// grants below.
		String registerUrl = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SIGNUP_URI.toString();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost preferredVersionHttpPost = new HttpPost(registerUrl);
		// Only this method sends JSON, so only it sets the content type by hand; the form-encoded
		// methods rely on UrlEncodedFormEntity to carry its own content type.
		preferredVersionHttpPost.addHeader(AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE, AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);
		
		// add Json format date parser
		GsonBuilder gsonb = new GsonBuilder();
		// Six fractional-second digits, applied to date fields when the success reply is parsed
		// into AuthenticationUser.
		gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
		Gson gson = gsonb.create(); 
		
		// add our serial object X
		HashMap<String, String> authenticationParams = new HashMap<String, String>();
		// A map is used so Gson writes the request as one flat JSON object, one key per field.
		authenticationParams.put( AuthenticationUser.FIRST_NAME, currentUser.getFirst_name() );
		authenticationParams.put( AuthenticationUser.LAST_NAME, currentUser.getLast_name() );
		authenticationParams.put( AuthenticationUser.EMAIL, currentUser.getEmail() );
		authenticationParams.put( AuthenticationUser.PASSWORD, currentUser.getPassword() );
		
		// The email is sent twice, here as the identification value and above under its own key,
		// while the name is the combined full name.
		authenticationParams.put( AuthenticationUser.NAME, currentUser.getFullName() );
		authenticationParams.put( AuthenticationUser.IDENTIFICATION, currentUser.getEmail() );
		authenticationParams.put( AuthenticationUser.PHONE, currentUser.getPhone() );
		
		authenticationParams.put( AuthenticationUser.DEVICE_ID , currentUser.getDevice_id() );
		authenticationParams.put( "registration_id", currentUser.getRegistration_id() );
		
		authenticationParams.put( "client_id", AuthenticationSettings.ServerApiDirectory.getClientId() ); 
		authenticationParams.put( "client_secret", AuthenticationSettings.ServerApiDirectory.getClientSecret() );
		
		// The requested auth token type travels to the server as the scope value.
		authenticationParams.put( AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SCOPE, authType );
		
		// convert to a json user formatted string
		String userCredentialJsonBundle = gson.toJson(authenticationParams);
		// UTF-8 keeps non-ASCII names and passwords intact in the JSON body.
		HttpEntity postDataEntity = new StringEntity( userCredentialJsonBundle, "UTF-8" );
		preferredVersionHttpPost.setEntity(postDataEntity );

		// Blocks until the server answers; connection failures propagate out through the throws
		// clause.
		HttpResponse httpResponse = httpClient.execute(preferredVersionHttpPost);
		// The body is read once and reused by both branches, since the entity stream can only be
		// consumed once.
		String responseString = EntityUtils.toString(httpResponse.getEntity());
		
        final int RESPONSE_OK_ = 201;
        final int RESPONSE_OK = 200;
        
        // Both 200 and 201 count as success here; for example a 409 reply goes to the error branch
        // and throws.
        if (httpResponse.getStatusLine().getStatusCode() != RESPONSE_OK_ && httpResponse.getStatusLine().getStatusCode() != RESPONSE_OK ) {

            // A failing reply is expected to hold a JSON object with a code and a message for the
            // exception text.
            CentralServerAuthenticationError error = gson.fromJson(responseString, CentralServerAuthenticationError.class);
            throw new Exception("Error creating user[" + error.getCode() + "] - " + error.getMessage());
        }else{
        	// read the response
        	// and store the response to our serialized user object
    		AuthenticationUser yallaUser = gson.fromJson(responseString, AuthenticationUser.class);
    		// The token comes from one parse of the body, while getTokenizedUser fills the
    		// caller's currentUser from the same body so it leaves with the server's data.
    		authToken = yallaUser.getAccess_token();
    		
    		// method desc: Interpret and get valuable information from response
    		AuthenticationUtils.getTokenizedUser(currentUser, responseString);
        }
		
		return authToken;
	}
	
	/**
	 * 
	 * method desc: user Social Network signup authentication 
	 * and retrieve the user object from the response json body
	 *
	 *
	 * @param yallaUser
	 * @param authType
	 * @return 
	 * @throws Exception 
	 */
	public String userSocialSignUp(AuthenticationUser yallaUser, String authType) throws Exception {
		String authToken = null;
		
		// Social sign-up posts to its own address and sends no password.
		String registerUrl = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SocialSIGNUP_URI.toString();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		// No content-type header is added; the form entity set below supplies it.
		HttpPost preferredVersionHttpPost = new HttpPost(registerUrl);
		
		// add Json format date parser
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
		Gson gson = gsonb.create(); 
		
		// add our serial object X
		HashMap<String, String> authenticationParams = new HashMap<String, String>();
		List<NameValuePair> authenticationNameValuePairs = new ArrayList<NameValuePair>();
		// Unlike plain sign-up, these fields go as a URL-encoded form, and the platform is always
		// sent as android.
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.EMAIL, yallaUser.getEmail() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.FIRST_NAME, yallaUser.getFirst_name() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.LAST_NAME, yallaUser.getLast_name() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.DEVICE_ID, yallaUser.getDevice_id() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.PHONE, yallaUser.getPhone() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "device_platform", "android" ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "registration_id", yallaUser.getRegistration_id() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "client_id", AuthenticationSettings.ServerApiDirectory.getClientId() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "client_secret", AuthenticationSettings.ServerApiDirectory.getClientSecret() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SCOPE, authType ));
		
		UrlEncodedFormEntity postDataUrlEntity = new UrlEncodedFormEntity( authenticationNameValuePairs );
		preferredVersionHttpPost.setEntity( postDataUrlEntity );

		HttpResponse httpResponse = httpClient.execute(preferredVersionHttpPost);
		String responseString = EntityUtils.toString(httpResponse.getEntity());
		
        final int RESPONSE_OK_ = 201;
        final int RESPONSE_OK = 200;
        
        if (httpResponse.getStatusLine().getStatusCode() != RESPONSE_OK_ && httpResponse.getStatusLine().getStatusCode() != RESPONSE_OK ) {

            CentralServerAuthenticationError error = gson.fromJson(responseString, CentralServerAuthenticationError.class);
            // The status code is appended so a failing reply can be told apart even when its error
            // body is sparse.
            throw new Exception("Error creating user[" + error.getCode() + "] - " + error.getMessage() + "response code :" + httpResponse.getStatusLine().getStatusCode());
        }else{
        	// read the response
        	// and store the response to our serialized user object
        	AuthenticationUser centralUser = gson.fromJson(responseString, AuthenticationUser.class);
    		// As in sign-up, the caller's yallaUser is filled from the reply while the access
    		// token is returned.
    		authToken = centralUser.getAccess_token();
    		
    		// method desc: Interpret and get valuable information from response
    		AuthenticationUtils.getTokenizedUser(yallaUser, responseString);
        }
		
		return authToken;
	}
	

	/**
	 * User signin with the password grant; returns the new access token
	 */
	public String userSignIn(AuthenticationUser currentUser, String authType) throws Exception {
		String authToken = null;
		// The email doubles as the username for the password grant.
		String username = currentUser.getEmail();
		String password = currentUser.getPassword();
		
		final String signinApiUrl = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SIGNIN_URI.toString();
		

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost preferredVersionHttpPost = new HttpPost(signinApiUrl);
		new BasicHttpParams();
		
		// add our serial object X
		List<NameValuePair> authenticationNameValuePairs = new ArrayList<NameValuePair>();
		// Password, username, device and push registration fields plus client credentials form the
		// password grant request.
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.PASSWORD, password ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.USERNAME, username ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.PHONE, currentUser.getPhone() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "registration_id", currentUser.getRegistration_id() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationUser.DEVICE_ID, currentUser.getDevice_id() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "client_id",
				AuthenticationSettings.ServerApiDirectory.getClientId() ));
		authenticationNameValuePairs.add(new BasicNameValuePair( "client_secret", 
				AuthenticationSettings.ServerApiDirectory.getClientSecret() ));
		// The grant type tells the shared sign-in endpoint this is a password grant rather than a
		// refresh.
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.GRANT_TYPE,
				AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.PASSWORD_GRANT_TYPE ));
		// Scope carries the auth token type, which CentralAuthenticator later stores the token
		// under.
		authenticationNameValuePairs.add(new BasicNameValuePair( AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SCOPE, authType ));
		
		UrlEncodedFormEntity postDataUrlEntity = new UrlEncodedFormEntity( authenticationNameValuePairs );
		preferredVersionHttpPost.setEntity(postDataUrlEntity );

		HttpResponse httpResponse = httpClient.execute(preferredVersionHttpPost);
		String responseString = EntityUtils.toString(httpResponse.getEntity());
		
        Gson gson = new Gson();
        // Only 200 counts as success here, so a 201 that sign-up would accept throws in this
        // method.
        final int RESPONSE_SUCCEED = 200;
        
        if (httpResponse.getStatusLine().getStatusCode() != RESPONSE_SUCCEED) {

            CentralServerAuthenticationError error = gson.fromJson(responseString, CentralServerAuthenticationError.class);
            throw new Exception("Error signing-in [" + error.getCode() + "] - " + error.getMessage());
        }else{

    		// A plain Gson is used, without the date pattern set up in the sign-up methods.
    		AuthenticationUser loggedUser = gson.fromJson(responseString, AuthenticationUser.class);

    		// this is the new Token
    		authToken = loggedUser.getAccess_token();
    		
    		// method desc: Interpret and get valuable information from response
    		AuthenticationUtils.getTokenizedUser(currentUser, responseString);
        	
        	

        }
		
		// this is the new Token
		return authToken;
	}

	
	/**
	 * 
	 * method desc: Get an access token given a refresh token. 
	 * When you request this token, 
	 * you will also receive a new refresh token that you 
	 * can store for future use. 
	 *
	 *
	 * @param refreshToken
	 * @return 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 * @throws JSONException 
	 * @throws ParseException 
	 */
	public AuthenticationUser userRefreshToken(String refreshToken) throws UnsupportedEncodingException, ClientProtocolException, IOException, JSONException, ParseException {
		// Starts empty and is filled from the reply by getTokenizedUser; CentralAuthenticator
		// reads the new access token from it and stores the rest as account data.
		AuthenticationUser mUser = new AuthenticationUser();
		
		// Same address as sign-in; the grant type sent below selects refresh instead of password.
		String url = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SIGNIN_URI.toString();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> refreshTokenParams = new ArrayList<NameValuePair>();
		refreshTokenParams.add(new BasicNameValuePair("client_id",
				AuthenticationSettings.ServerApiDirectory.getClientId()));
		refreshTokenParams.add(new BasicNameValuePair("client_secret",
				AuthenticationSettings.ServerApiDirectory.getClientSecret()));
		refreshTokenParams.add(new BasicNameValuePair(AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.GRANT_TYPE,
				AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.REFRESH_TOKEN_GRANT_TYPE));
		// The stored refresh token is the only user value sent; no username or password is needed.
		refreshTokenParams.add(new BasicNameValuePair("refresh_token",
				refreshToken));
		
		
		UrlEncodedFormEntity postDataUrlEntity = new UrlEncodedFormEntity(refreshTokenParams);
		httpPost.setEntity(postDataUrlEntity);
		
		HttpResponse httpResponse = httpClient.execute(httpPost);
		String responseString = EntityUtils.toString(httpResponse.getEntity());
		
        Gson gson = new Gson();
        
        // Which status codes pass is decided by NetworkUtils.isValidResponse rather than a fixed
        // code as in the other methods.
        if ( !NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode()) ) {

            CentralServerAuthenticationError error = gson.fromJson(responseString, CentralServerAuthenticationError.class);
            // ClientProtocolException is an IOException, so it fits the declared throws;
            // CentralAuthenticator catches it and then tries the password grant.
            throw new ClientProtocolException("Error signing-in [" + error.getCode() + "] - " + error.getMessage());
            
        }else{
        	// method desc: Interpret and get valuable information from response
    		AuthenticationUtils.getTokenizedUser(mUser, responseString);
        	
        }
		 
		// Returned object carries whatever getTokenizedUser parsed, including the access token.
		return mUser;
	}

}
