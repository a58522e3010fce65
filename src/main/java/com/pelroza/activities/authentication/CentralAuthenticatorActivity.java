/*
 * Entry activity for the account authenticator, which picks a path from its intent extras. A
 * ninja-fix intent registers an account and token directly from extras and finishes. When an
 * account type is passed, it starts sign-up if a new account is being added and AuthHome
 * otherwise, both for a result. A returned RESULT_OK hands the result intent's extras to
 * setAccountAuthenticatorResult through finish(Intent), and RESULT_CANCELED cancels. A launch with
 * neither the ninja-fix flag nor an account type starts nothing and leaves this activity's own
 * layout on screen.
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.utils.analytics.AnalyticsUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

public class CentralAuthenticatorActivity extends AccountAuthenticatorActivity 
{
 private final String TAG = getClass().getSimpleName();
 private AccountManager mAccountManager;
 private String mAuthTokenType;
  // Authtoken type parameter  
 public static final String ARG_AUTH_TYPE = "AUTH_TYPE";  
 // Account type parameter  
 public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"; 
 
 // Account name parameter
 public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
 
 // Ninja fix parameter
 public static final String ARG_IS_NINJA_FIX = "IS_NINJA_FIX";
 // Account is being added
 public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    
 // Account password parameter    
 public static final String PARAM_USER_PASS = "USER_PASS";   
 
//error message parameter    
 public static final String KEY_ERROR_MESSAGE = "ERR_MSG";   
 
 /**
  * These two codes only label the launches: onActivityResult ignores requestCode, so sign-in and
  * sign-up results are handled the same way.
  */
 private final int REQ_SIGNIN = 1;  
 private final int REQ_SIGNUP = 2;
   

 @Override
 protected void onCreate(Bundle savedInstanceState) 
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_central_authenticator);
  
  ReportingSettings.startReporting(this);
  mAccountManager = AccountManager.get(getApplicationContext());
  
  // Default target; it is replaced only on the new-account path.
  Intent intent = new Intent(this,AuthHome.class);
  
  // Opens the writable database up front, before any sign-in or sign-up screen runs.
  BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
  
  if(getIntent() != null)
  {
   // Ninja Fix
   if(getIntent().getBooleanExtra(ARG_IS_NINJA_FIX,false))
   {
    ninjaFix(getIntent());
    this.finish();
   }
   else if(getIntent().getStringExtra(ARG_ACCOUNT_TYPE)!=null)//only when an account type was passed
   {  
    // is a new account
    if(getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false))
      {
       intent = new Intent(this,SignUpActivity.class);
       intent.putExtras(getIntent().getExtras());
       startActivityForResult(intent,REQ_SIGNUP);
      }else
      {
       // Copies every original extra onto the intent for AuthHome, which forwards them in turn to
       // the sign-in or sign-up screen.
       intent.putExtras(getIntent().getExtras());
       startActivityForResult(intent,REQ_SIGNIN);
      }
   }
  }else{
   startActivityForResult(intent,REQ_SIGNIN);
  }
  try {
   // A tracking failure is only logged, so analytics can never stop the authentication flow.
   AnalyticsUtils.track(getApplicationContext(), this);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }
 
 
 public void ninjaFix(Intent intent)
 {
  // resolution -- create account against aunthenticator by adding account and the authtoken
  final String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
  // Every value comes from the intent extras; missing extras arrive as null.
  final String accountType = intent.getStringExtra(ARG_ACCOUNT_TYPE);
  final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
  final String authTokenType = intent.getStringExtra(ARG_AUTH_TYPE);
  final String accountPassword = intent.getStringExtra(AccountManager.KEY_PASSWORD);
  
  final Account account = new Account(accountName,accountType);
  final Bundle userData = new Bundle();
    // All incoming extras, including the token and password entries, are stored as the account's
    // user data.
    userData.putAll(intent.getExtras());
    Account[] accounts = mAccountManager.getAccountsByType(accountType);
    
    // Adds the account and token only when no account of this type exists yet; otherwise the
    // existing account is left as it is and nothing is stored.
    if(accounts == null || accounts.length == 0)
    {
     mAccountManager.addAccountExplicitly(account, accountPassword, userData);
     SyncUtils.makeAutoSyncable(getApplicationContext(), account);
     mAccountManager.setAuthToken(account,authTokenType, authToken);
    }
    // Because finish(Intent) uses these extras as the authenticator result, this flag travels back
    // to the requester.
    intent.putExtra("isResolved", true);
    // Without an account type the result is never set here, and the caller's finish() closes the
    // activity with no authenticator result.
    if(intent != null && intent.getStringExtra(ARG_ACCOUNT_TYPE) != null)  
    {  
     finish(intent);  
    }
 }
 
 @Override
 public void onActivityResult(int requestCode ,int resultCode, Intent data)
 {
  super.onActivityResult(requestCode, resultCode, data);
  // Result codes other than OK and CANCELED fall through both checks and leave this activity open.
  if(resultCode == RESULT_OK)
  {
   finish(data);
  }
  if(resultCode == RESULT_CANCELED)
  {
   setResult(RESULT_CANCELED);
   finish();
  }
 }
 
 /** 
  * Called when the authentication process completes.  
  * @param intent   The intent carrying the authenticator result. 
  */  
 public void finish(Intent intent) 
 {
     // place the authentication result extra 
     // data into the response.
     setAccountAuthenticatorResult(intent.getExtras());
     // The authenticator result is placed before finishing because AccountAuthenticatorActivity
     // delivers it to the waiting response inside finish().
     setResult(RESULT_OK);
     finish();
 }
 
 @Override
 public void onBackPressed()
 {
  // Set before super so the account request sees a cancellation rather than no answer.
  setResult(RESULT_CANCELED);
  super.onBackPressed();
 }


 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Inflate the menu; this adds items to the action bar if it is present.
  getMenuInflater().inflate(R.menu.menu_central_authenticator, menu);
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
