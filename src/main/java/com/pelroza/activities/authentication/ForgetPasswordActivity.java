/*
 * Password-reset screen that posts the typed email to the forgot-password endpoint on a background
 * thread and shows the server's message. It records RESULT_OK or RESULT_CANCELED for its caller,
 * but stays open so the user can retry. The sign-in button returns to the caller straight away
 * with RESULT_CANCELED and the original intent. The AsyncTask passes the HTTP status code and body
 * from doInBackground to onPostExecute inside an Intent, which then parses the JSON and updates
 * the views on the main thread.
 */
package com.pelroza.activities.authentication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.contracts.authentication.ForgetPasswordContract;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ForgetPasswordActivity extends GoogleAnalyticsActivity 
{
 @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        
        final EditText emailEditText = (EditText) findViewById(R.id.forgetPasswordEmailField);
        final TextView statusTextView = (TextView) findViewById(R.id.forgetPasswordStatusTextField);
        Button submissionButton = (Button) findViewById(R.id.forgetPasswordSubmissionButton);
        Button signInButton = (Button) findViewById(R.id.forgetPasswordSignInButton);
        
        // Pre-fills the email when the caller passed one under "registeredEmail", for example a
        // sign-in screen forwarding what the user already typed.
        if(getIntent() != null && getIntent().getStringExtra("registeredEmail") != null)
        {
        	emailEditText.setText(getIntent().getStringExtra("registeredEmail"));
        }
        
        signInButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Returns the intent that launched this screen so the caller gets its own extras
                // back.
                setResult(RESULT_CANCELED,getIntent());
                finish();
            }
        });
        
        submissionButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Offline taps only show a toast; no request is made.
            	if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
            	{
            		// Only a null Editable is skipped, so an empty email is still sent.
            		if(emailEditText.getText() != null)
            		{
            			final String emailText = emailEditText.getText().toString();
            			// Keeps the HTTP call off the main thread; each tap starts a new
            			// independent task.
            			new AsyncTask<Void, Void, Intent>() 
            			{
            				@Override
            				protected Intent doInBackground(Void... params) 
            				{
            					Intent intent = new Intent();
            					try
            					{
            						HttpClient httpClient = new DefaultHttpClient();
            						//Adding Parameters to URI
            						StringBuilder urlBuilder = new StringBuilder();
            						// The format=json flag goes in the query string, while the
            						// email goes in the form-encoded POST body.
            						urlBuilder.append(AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.FORGET_PASSWORD_URI.toString()).append("?")
                	 											  .append("format").append("=").append("json");
            						HttpPost httpPost = new HttpPost(urlBuilder.toString());
            						//Adding Parameters
            						List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            						requestParams.add(new BasicNameValuePair(ForgetPasswordContract.KEY_EMAIL, emailText));
            						
            						UrlEncodedFormEntity requestedParamsUrlEntity = new UrlEncodedFormEntity(requestParams);
            		                httpPost.setEntity(requestedParamsUrlEntity);
            		                
            		                HttpResponse httpResponse = httpClient.execute(httpPost);
            		                
            						String responseString = EntityUtils.toString(httpResponse.getEntity());
            						
            						// The status code and raw body are copied into the intent so
            						// onPostExecute can read them on the main thread.
            						intent.putExtra("statusCode", httpResponse.getStatusLine().getStatusCode());
            						intent.putExtra("responseString", responseString); 
                	 		                 		 		                
            						Log.d(getClass().getSimpleName(), responseString);
            					}
            					catch(Exception ex)
            					{
            						// Status 0 marks a failed request, and the exception message
            						// takes the place of the body.
            						intent.putExtra("statusCode", 0);
            						intent.putExtra("responseString", ex.getMessage());
            						// String.valueOf keeps the log call working when the exception
            						// has no message.
            						Log.e(getClass().getSimpleName(),String.valueOf(ex.getMessage()),ex);
            					}
            					return intent;
            				}

            				@Override
            				protected void onPostExecute(Intent intent) 
            				{
            					super.onPostExecute(intent);
            					try
            					{
            						String responseString = intent.getStringExtra("responseString");
            						int statusCode = intent.getIntExtra("statusCode", 0);
            						JSONObject responseJsonString = null;
            						// A null body leaves responseJsonString null, so the getString
            						// call below throws and the catch shows the generic text.
            						if(responseString != null)
            						{
            							responseJsonString = new JSONObject(responseString);
            						}
            						// The status code alone picks the result code; both branches
            						// show the server's "message" field.
            						if(NetworkUtils.isValidResponse(statusCode))
            						{
            							statusTextView.setText(responseJsonString.getString("message"));
            							Toast.makeText(getApplicationContext(), statusTextView.getText().toString(), Toast.LENGTH_LONG).show();
            							// Only the result is recorded; the screen stays open until
            							// the user leaves it.
            							setResult(RESULT_OK,getIntent());
            						}
            						else
            						{
            							statusTextView.setText(responseJsonString.getString("message"));
            							Toast.makeText(getApplicationContext(), statusTextView.getText().toString(), Toast.LENGTH_LONG).show();
            							setResult(RESULT_CANCELED,getIntent());
            						}
            					}
            					catch(Exception ex)
            					{
            						// Reached when the body is not JSON, has no "message" field,
            						// or is null. For example, a network failure gives status 0
            						// and an exception message that fails to parse here, so the
            						// user sees the generic retry text.
            						Log.e(getClass().getSimpleName(),String.valueOf(ex.getMessage()),ex);
            						statusTextView.setText("Unable to process the request. Please try again.");
            						Toast.makeText(getApplicationContext(), statusTextView.getText().toString(), Toast.LENGTH_LONG).show();
            						setResult(RESULT_CANCELED,getIntent());
            					}
            				}		
            			}.execute();
            		}
            	}
            	else
            	{
            		// The offline text comes from NetworkUtils, so every screen that uses it shows
            		// the same message.
            		Toast.makeText(getApplicationContext(), NetworkUtils.getOfflineMessage(), Toast.LENGTH_LONG).show();
            	}
            }
        });
    }
 
 @Override
 public void onBackPressed()
 {
  super.onBackPressed();
  setResult(RESULT_CANCELED,getIntent());
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Inflate the menu; this adds items to the action bar if it is present.
  getMenuInflater().inflate(R.menu.menu_forget_password, menu);
  return true;
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  // Handle action bar item clicks here. The action bar will
  // automatically handle clicks on the Home/Up button, so long
  // as you specify a parent activity in AndroidManifest.xml.
  int id = item.getItemId();

  //noinspection SimplifiableIfStatement
  if (id == R.id.action_settings) {
   return true;
  }

  return super.onOptionsItemSelected(item);
 }
}
