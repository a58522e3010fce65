/*
 * Runs the sign-in screen, which authenticates a user by email and password, through Facebook with
 * an added phone number, or from a connected Google+ profile, and saves the outcome as an Android
 * AccountManager account. onCreate wires the views, fills email suggestions from device accounts
 * and resolves authTokenType and accountType from the launching intent. Each sign-in path shows
 * the shared progressDialog and runs an AsyncTask that does a blocking GCM registration, calls the
 * server and packs the result or an error message into an Intent. On success that Intent goes to
 * finish(Intent), which adds or updates the account and stores the token, and then finish() closes
 * the screen. A stored welcome flag sends the user straight to the contact list.
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.adapters.authentication.LoginDataBaseAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.authentication.CountryMaster;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.gcm.GCMUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also receives Google API client connection callbacks, so a successful connection
 * in onConnected starts the Google+ sign-in path.
 */
@SuppressLint("NewApi")
public class MainActivity extends GoogleAnalyticsActivity implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener{

	LoginDataBaseAdapter loginDataBaseAdapter;
	/**
	 * Raw email and password text, read on each sign-in click and then copied into final locals
	 * for the background task.
	 */
	String st1_email,st2_pass;
	private SQLiteDatabase database;
	public String DATABASE_NAME = "phonebook.db";
	public String DATABASE_PATH = "/data/data/com.lantas.phonebookbeta/databases/";
	private ArrayAdapter<String> adapter;
	private AccountManager accountManager;
	Account[] accounts = null;
	/**
	 * Token type requested from the server and stored with setAuthToken; onCreate guarantees it is
	 * non-null, from the AUTH_TYPE extra or the full-access default.
	 */
	private String authTokenType;
	/**
	 * Account type for the stored account, taken from the ACCOUNT_TYPE extra or a fixed default;
	 * finish(Intent) reads the type from the result extras, which every sign-in path fills from
	 * this field.
	 */
	private String accountType;
	/**
	 * Dialog shared by all sign-in paths and created lazily; startContactListActivity replaces it,
	 * so later sign-in attempts reuse that instance.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Receives Facebook login results; onActivityResult must forward the matching request code to
	 * it or the FacebookCallback never fires.
	 */
	CallbackManager callbackManager;

	/**
	 * Loaded from default preferences in onCreate; once true, onCreate jumps to the contact list
	 * and loginBydefault and dologinPref do nothing.
	 */
	Boolean welcomeScreenShown;
	final String welcomeScreenShownPref = "welcomeScreenShown";
	SharedPreferences mPrefs;

	Typeface font_roboto_regular;
	Typeface font_roboto_light;
	Typeface font_roboto_medium;

	/**
	 * Request codes for the sign-up and forgot-password screens, told apart in onActivityResult.
	 */
	private final int REQ_SIGNUP = 1;
	private final int REQ_FORGET_PASSWORD = 2;

	private boolean mRequestServerAuthCode = false;
	private boolean mServerHasToken = true;
	private static final String WEB_CLIENT_ID = "WEB_CLIENT_ID";
	private static final String SERVER_BASE_URL = "SERVER_BASE_URL";
	private static final String EXCHANGE_TOKEN_URL = SERVER_BASE_URL
			+ "/exchangetoken";
	private static final String SELECT_SCOPES_URL = SERVER_BASE_URL
			+ "/selectscopes";

	private static final String TAG = "android-plus-quickstart";
	/**
	 * Google sign-in progress states; only STATE_SIGN_IN is assigned here, when the RC_SIGN_IN
	 * request returns RESULT_OK.
	 */
	private static final int STATE_DEFAULT = 0;

	private static final int STATE_SIGN_IN = 1;

	private static final int STATE_IN_PROGRESS = 2;

	private static final int RC_SIGN_IN = 6666;

	/**
	 * Client read by onConnected and googleplusSignIn to get the current person and the account
	 * email.
	 */
	private GoogleApiClient mGoogleApiClient;
	private SignInButton mSignInButton;
	private int mSignInProgress;
	private int mSignInError;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialized before setContentView so the layout's Facebook LoginButton can be
		// inflated.
		FacebookSdk.sdkInitialize(this);
		setContentView(R.layout.activity_main);
		// Created before registerCallback, because the callback is bound to this manager and
		// onActivityResult feeds results into it.
		callbackManager = CallbackManager.Factory.create();

		LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
		// The Facebook button starts hidden; createFacebookPhoneUI later relabels and animates it.
		loginButton.setVisibility(View.GONE);
		loginButton.setReadPermissions(Arrays.asList("public_profile, email, user_birthday, user_friends"));
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {


				// A successful login hands off to FacebookLogin to fetch the profile; cancel and
				// error leave the screen unchanged.
				FacebookLogin(loginResult);

			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {

			}
		});




		ReportingSettings.startReporting(this);
		accountManager = AccountManager.get(getApplicationContext());
		// Snapshot of all device accounts, used only to build the email suggestions below.
		accounts = accountManager.getAccounts();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to false, so a first launch always shows the sign-in form.
		welcomeScreenShown = mPrefs.getBoolean(welcomeScreenShownPref, false);

		// The contact list is started, but the rest of setup still runs, so this screen is fully
		// built behind it.
		if(welcomeScreenShown){
			startContactListActivity();
		}	


		// load font and set for all

		font_roboto_regular = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Regular.ttf");
		font_roboto_light = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Light-head.ttf");
		font_roboto_medium = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Medium.ttf");
		Button signin = (Button) findViewById(R.id.button1);
		signin.setTypeface(font_roboto_light);

		final AutoCompleteTextView email_et = (AutoCompleteTextView) findViewById(R.id.editText1);
		email_et.setTypeface(font_roboto_regular);
		final EditText pass_et = (EditText) findViewById(R.id.editText2);
		pass_et.setTypeface(font_roboto_regular);

		TextView tv_title = (TextView) findViewById(R.id.textView1);
		tv_title.setTypeface(font_roboto_light);

		TextView tv1 = (TextView) findViewById(R.id.tv_nm);
		// The name and password labels are hidden; createFacebookPhoneUI also hides them.
		tv1.setVisibility(View.GONE);

		TextView tv2 = (TextView) findViewById(R.id.tv_ps);
		tv2.setVisibility(View.GONE);

		TextView tv_title_welcome = (TextView) findViewById(R.id.textViewD);
		tv_title_welcome.setTypeface(font_roboto_medium);

		TextView tv_title_adv = (TextView) findViewById(R.id.textView2);
		tv_title_adv.setTypeface(font_roboto_medium);

		TextView tv_title_notreg = (TextView) findViewById(R.id.textView3);
		tv_title_notreg.setTypeface(font_roboto_medium);

		ArrayList<String> accountNames = new ArrayList<String>();
		TreeSet<String> uniqueAccount = new TreeSet<String>();
		for (Account account : accounts) {
			String accountStr = account.name;
			// A name is kept only when non-empty, shaped like an email by isValidEmail and not
			// already added.
			if (!accountStr.isEmpty() && isValidEmail(accountStr) && (!uniqueAccount.contains(accountStr))) {
				accountNames.add(accountStr);
				uniqueAccount.add(accountStr);
			}
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountNames);
		email_et.setAdapter(adapter);
		// A threshold of 1 shows suggestions as soon as one character is typed.
		email_et.setThreshold(1);
		accountManager = AccountManager.get(getApplicationContext());

		// ACCOUNT_NAME pre-fills the email box; AUTH_TYPE and ACCOUNT_TYPE override the defaults
		// when present.
		if (getIntent() != null) {
			String accountName = getIntent().getStringExtra("ACCOUNT_NAME");

			if (accountName != null) {
				email_et.setText(accountName);
			}
			if (getIntent().getStringExtra("AUTH_TYPE") == null) {
				authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
			} else {
				authTokenType = getIntent().getStringExtra("AUTH_TYPE");
			}
			if (getIntent().getStringExtra("ACCOUNT_TYPE") == null) {
				accountType = "com.lantas.phonebookbeta.accounts";
			} else {
				accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
			}
		}
		// Fallbacks make authTokenType and accountType non-null even if the intent block above did
		// not run.
		if (authTokenType == null) {
			authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
		}
		if (accountType == null) {
			accountType = "com.lantas.phonebookbeta.accounts";
		}


		final TextView forgetPasswordText = (TextView) findViewById(R.id.forgetPasswordText);
		forgetPasswordText.setTypeface(font_roboto_medium);
		// Forgot-password forwards all launching extras plus the current email text as
		// registeredEmail; onActivityResult closes this screen when it returns, whatever its
		// result.
		forgetPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
				if (getIntent() != null && getIntent().getExtras() != null) {
				Bundle bundle = getIntent().getExtras();
				intent.putExtras(bundle);
				}
				intent.putExtra("registeredEmail", email_et.getText().toString());
				startActivityForResult(intent, REQ_FORGET_PASSWORD);
			}
		});
		TextView undtxt = (TextView)findViewById(R.id.textView3);
		// The whole not-registered text is underlined; tv_title_notreg and undtxt are the same
		// view, so the click listener below applies to this text.
		SpannableString content = new SpannableString(getResources().getString(R.string.not_registered_link));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		undtxt.setText(content);

		tv_title_notreg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sign-up gets the launching extras; if it returns RESULT_OK, onActivityResult
				// stores the account from its result data the same way as a normal sign-in.
				final Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
				Intent iIntent = getIntent();
				if (iIntent != null) {
					Bundle bundle = iIntent.getExtras();
					if (bundle != null) {
						intent.putExtras(bundle);	
					}
				}
				startActivityForResult(intent, REQ_SIGNUP);

			}
		});

		signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked first; without it only a toast is shown and nothing is
				// sent.
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					st1_email = email_et.getText().toString();
					st2_pass = pass_et.getText().toString();
					// Both fields must be non-empty; text is not trimmed, so a field of spaces
					// passes this check.
					if (!st1_email.equals("") && !st2_pass.equals("")) {
						final AuthenticationUser user = new AuthenticationUser();
						final String username = st1_email;
						final String password = st2_pass;
						user.setEmail(username);
						user.setPassword(password);
						// The device id is set on the UI thread before the background task starts.
						user.setDevice_id(BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().getDeviceId());
						// One dialog is kept, so repeated taps reuse it instead of stacking new
						// ones.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(MainActivity.this,1);
						}
						progressDialog.show();
						//=========================================================================================================

						new AsyncTask<String, Void, Intent>() {

							@Override
							protected Intent doInBackground(String... params) {
								String authtoken = null;
								Bundle data = new Bundle();
								try {
									String regId =
											BigBangFactory.getInstance(getApplicationContext()).
											getGCMHelper().blockingRegisterGCM();
									// The server is contacted only after GCM registration reports
									// completion; otherwise an error message is returned.
									if (GCMUtils.isRegisterationComplete(regId)) {
										user.setRegistration_id(regId);
										authtoken = AccountGeneralSettings.sSerVerAuthenticate
												.userSignIn(user, authTokenType);
										// A null or empty token from the server counts as failure
										// and is reported as an error message.
										if (!TextUtils.isEmpty(authtoken)) {
											data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
											data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
											data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
											data.putString("deviceId",
													(BigBangFactory.getInstance(getApplicationContext()).getGCMHelper()).getDeviceId());
											// This registration id comes from a second
											// blockingRegisterGCM call, not from regId above.
											data.putString("registration_id", 
													(BigBangFactory.getInstance(getApplicationContext()).getGCMHelper()).blockingRegisterGCM());
											// The password is carried in the result so
											// finish(Intent) can hand it to AccountManager.
											data.putString(AccountManager.KEY_PASSWORD,
													password);
											data.putString("first_name", 
													user.getFirst_name());
											data.putString("last_name",
													user.getLast_name());
											data.putString("phone",
													user.getPhone());
											// Merged last, so any key it shares with the extras
											// above replaces them; finish(Intent) looks here for
											// token_type, refresh_token, scope and expired_date.
											data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
										} else {
											data.putString(AccountManager.KEY_ERROR_MESSAGE, 
													" Auth Token Empty or Null From Server ");
										}

									} else {
										data.putString(AccountManager.KEY_ERROR_MESSAGE, 
												"Google GCM Registration Could not be completed properly");
									}
								} catch (Exception e) {

									// getMessage() can be null, which is why onPostExecute also
									// treats a missing token as failure.
									data.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
								}
								final Intent res = new Intent();
								res.putExtras(data);
								return res;
							}

							@Override
							protected void onPostExecute(Intent intent) {

								try {
									// Any exception from cancelling the dialog is only printed, so
									// the result below is still handled.
									progressDialog.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Failure means an error message is present or the token is
								// missing; the toast shows the message text.
								if (intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE) != null
										|| intent.getStringExtra(AccountManager.KEY_AUTHTOKEN) == null) {
									Toast.makeText(getApplicationContext(), intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
								} else {
									// The account is stored before the activity closes, and
									// finish(Intent) may set the result that finish() then
									// delivers.
									finish(intent);
									finish();
								}
							}
						}.execute();



						//=========================================================================================================

					} else {
						Toast t = Toast.makeText(getApplicationContext(), "Please don't leave any blank field", Toast.LENGTH_LONG);
						t.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Make sure your device with internet connectivity for authentication", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}

	private SharedPreferences getGCMPreferences(Context context) {	
		return getSharedPreferences("deviceAuthentication" , Context.MODE_PRIVATE);
	}


	/**
	 * Stores a sign-in result: builds an Account from the name and type extras, copies profile
	 * fields and any token metadata into user data, then adds the account or updates its password,
	 * and always saves the auth token under authTokenType. Every sign-in path and a successful
	 * sign-up result end here.
	 */
	public void finish(Intent intent) {
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
		String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		String accountPassword = intent.getStringExtra(AccountManager.KEY_PASSWORD);
		final Account account = new Account(accountName, accountType);
		final Bundle userData = new Bundle();
		userData.putString("last_name", 
				intent.getStringExtra("last_name"));
		userData.putString("first_name", 
				intent.getStringExtra("first_name"));
		userData.putString("phone", 
				intent.getStringExtra("phone"));
		
		// Token type param will be added now
		if (intent.hasExtra("token_type")) {
			userData.putString("token_type", 
					intent.getStringExtra("token_type"));	
		}
		
		// Refresh token parameter will be added now
		if (intent.hasExtra("refresh_token")) {
			userData.putString("refresh_token", 
					intent.getStringExtra("refresh_token"));
		}
		
		// Scope param will be added now
		if (intent.hasExtra(AuthenticationUser.SCOPE)) {
			userData.putString(AuthenticationUser.SCOPE,
					intent.getStringExtra(AuthenticationUser.SCOPE));
		}
		
		// Expired date string
		if (intent.hasExtra("expired_date")) {
			userData.putString("expired_date", intent.getStringExtra("expired_date"));
		}
		// Existing accounts are looked up only by the result's account type.
		Account[] accounts = accountManager.getAccountsByType(accountType);
		// No account of this type yet: the account is added with its password and user data and
		// made auto-syncable.
		if (accounts == null || accounts.length == 0) {
			accountManager.addAccountExplicitly(account, accountPassword, userData);
			SyncUtils.makeAutoSyncable(getApplicationContext(), account);
		} else {
			//If it already has some account we need to match it with the 
			//new account
			boolean accountExists = false;
			// A match needs both the name and the type to be non-empty and equal to the new
			// account's.
			for (int i = 0; i < accounts.length; i++) {
				if (!TextUtils.isEmpty(accounts[i].name) && accounts[i].name.equals(account.name) 
						&& !TextUtils.isEmpty(accounts[i].type) && accounts[i].type.equals(account.type)) {
					accountExists = true;
					break;
				}
			}
			// For an existing account only the password changes; stored user data such as names
			// and phone is left as it was.
			if (accountExists) {
				accountManager.setPassword(account, accountPassword);
				SyncUtils.makeAutoSyncable(getApplicationContext(), account);
			} else {
				// A new name under an existing type is added, and each user data key is also
				// written with setUserData, e.g. first_name, last_name and phone.
				accountManager.addAccountExplicitly(account, accountPassword, userData);
				Set<String> userDataParams = userData.keySet();
				for (String item : userDataParams) {
					accountManager.setUserData(account, item, userData.getString(item));
				}
				SyncUtils.makeAutoSyncable(getApplicationContext(), account);
			}
		}
		// The token is stored in every branch, under the activity's authTokenType.
		accountManager.setAuthToken(account, authTokenType, authToken);
		// RESULT_OK with the full result Intent is set only when the caller passed ACCOUNT_TYPE,
		// so a plain launch returns no result data.
		if (getIntent() != null 
				&& getIntent().getStringExtra("ACCOUNT_TYPE") != null) {
			setResult(RESULT_OK, intent);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 64206 goes to the Facebook callback manager so its login callback runs.
		if (requestCode == 64206){
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == RC_SIGN_IN) {
            // Only RESULT_OK moves the Google sign-in state forward; other results leave it
            // unchanged.
            if (resultCode == RESULT_OK) {
                mSignInProgress = STATE_SIGN_IN;
            }
             
        } else {
			// Returning from forgot-password cancels and closes this screen; if that result was
			// RESULT_OK, the block below also runs and stores an account from its data.
			if (requestCode == REQ_FORGET_PASSWORD) {
				setResult(RESULT_CANCELED);
				finish();
			}
			// Any other RESULT_OK, such as from sign-up, is expected to carry the same extras
			// finish(Intent) reads.
			if (resultCode == RESULT_OK) {
				// We need to return from the activity here as our user has
				// successfully registered.
				finish(data);
				finish();
			}
		}
	}
	/**
	 * On the first successful login, sets the welcome flag and opens the contact list; commit()
	 * writes synchronously, so the flag is saved before navigation.
	 */
	public void loginBydefault(){
		if(!welcomeScreenShown){
			// Logged on susesfully so that is why tere is no error in this
			// login information
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(welcomeScreenShownPref, true);
			editor.commit();
			startContactListActivity();
		}
	}
	/**
	 * Asks once whether to save the login; "Yes" stores the welcome flag and "Not Now" only opens
	 * the contact list, so the next onCreate shows this screen again.
	 */
	public void dologinPref(){
		if(!welcomeScreenShown){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);   
			builder.setIcon(R.drawable.logo1);
			builder.setTitle("");
			// Not cancelable, so the user must choose one of the two buttons.
			builder.setMessage("Do you want to save your password for email?")
			.setCancelable(false)

			.setPositiveButton("Yes",new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					//Logged on susesfully so that is why tere is no error in this
					// login information
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean(welcomeScreenShownPref, true);
					editor.commit();
					startContactListActivity();
				}		      
			}) 
			.setNegativeButton("Not Now",new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					//NO or dont know
					startContactListActivity();

				}
			}); 

			// Built and shown only while the welcome flag is still false.
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Shows a modal loading dialog, starts the contact list with FLAG_ACTIVITY_CLEAR_TOP from a
	 * new thread and dismisses the dialog, replacing the shared progressDialog field.
	 */
	public void startContactListActivity(){


		progressDialog = new ProgressDialog(this);
		progressDialog = ProgressDialog.show(this, "Loading data", "Please wait...");
		new Thread(){
			public void run(){


				Intent intent = new Intent(getApplicationContext(), CoreContactListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				progressDialog.dismiss();
			}
		}.start();

	}

	private static boolean checkDataBase(String path) {
		File dbFile = new File(path);
		return dbFile.exists();
	}

	// ============================================================================================
	// Method to copy database from phonebook database folder in our application and copies it to
	// our new android device database folder.
	private void copyDatabase() throws IOException{
		Log.i("Database", "New database is being copied to device!");
		byte[] buffer = new byte[1024];
		OutputStream myOutput = null;
		int length;
		InputStream myInput = null;;
		try {
			myInput = getApplicationContext().getAssets().open(DATABASE_NAME);
			myOutput = new FileOutputStream(DATABASE_PATH + DATABASE_NAME);
			while((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			System.out.println("Copying database ...");
			
			myOutput.flush();
			myOutput.close();
			myInput.close();
			Log.i("Database", "New database has been copied to device!");
		} catch (IOException e) {
			Log.e("Copy Error", "Copy may have been aborted");
			e.printStackTrace();
		}
	}
	// ============================================================================================

	@Override
	public void onBackPressed() {
		// Sets RESULT_CANCELED before leaving so a caller waiting for a result sees a cancel.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	//Validating email address
	private boolean isValidEmail(String email) {
		String EMAIL_PATTERN = 
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();			
	}



	/**
	 * Sends an asynchronous Graph /me request with the listed fields; the completed response goes
	 * to createFacebookPhoneUI.
	 */
	public void FacebookLogin(LoginResult loginResult) {
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {

						createFacebookPhoneUI(response);
						Log.v("LoginActivity", response.toString());

					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email,gender, birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Switches the screen to phone entry after Facebook login: picks a dial code from the network
	 * country, hides the email form, slides the Facebook button up, then slides in the phone row
	 * and create-account button. Their click builds the full number and starts the social sign-up.
	 */
	public void createFacebookPhoneUI(final GraphResponse response){
		final TextView countryPromt = (TextView)findViewById(R.id.actionCountryCode);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The network country code can be empty; then the lookup is skipped and the prompt keeps
		// its layout text.
		String countryIso = tm.getNetworkCountryIso();
		CountryMaster cm = CountryMaster.getInstance(getApplicationContext());
		cm.getCountries();
		if (!TextUtils.isEmpty(countryIso)) {
			// Upper-cased before matching the code column, e.g. "us" becomes "US".
			countryIso = countryIso.toUpperCase();
			SQLiteDatabase db = BigBangFactory.getInstance(getApplicationContext()).
					getNativeDatabaseHelper().getReadableDatabase();
			String dialCodeQuery = "code=?";
			Cursor countryCodeCursor = db.query(true, 
					"country_code", 
					null, dialCodeQuery, new String[]{countryIso}, null, 
					null, null, null);
			// The prompt changes only if a row exists and has a dial_code column.
			if (CursorUtils.hasValue(countryCodeCursor)
					&& countryCodeCursor.getColumnIndex("dial_code") > -1) {
				String dial_code =  countryCodeCursor.getString(countryCodeCursor.getColumnIndex("dial_code"));
				if (TextUtils.isEmpty(dial_code)) {
					// An empty dial_code falls back to "+88".
					dial_code = "+88";
					countryPromt.setText(dial_code);
				} else {
					countryPromt.setText(dial_code);
				}
			}
			// The cursor is closed whether or not a row was found.
			CursorUtils.close(countryCodeCursor);
		}

		Button b1 =(Button)findViewById(R.id.button1);
		b1.setVisibility(View.INVISIBLE);
		countryPromt.setVisibility(View.VISIBLE);
		final AutoCompleteTextView email_et = (AutoCompleteTextView) findViewById(R.id.editText1);
		email_et.setVisibility(View.INVISIBLE);
		final EditText pass_et = (EditText) findViewById(R.id.editText2);
		pass_et.setVisibility(View.INVISIBLE);
		TextView tv1 =(TextView)findViewById(R.id.tv_nm);
		tv1.setVisibility(View.INVISIBLE);
		TextView tv2 =(TextView)findViewById(R.id.tv_ps);
		tv2.setVisibility(View.INVISIBLE);
		LoginButton l =(LoginButton)findViewById(R.id.login_button);
		l.setText("Logged In");
		// Moves the Facebook button 335 pixels up over 500 ms; setFillAfter keeps it there after
		// the animation ends.
		Animation animation = new TranslateAnimation(0.0f, 0.0f , 0.0f, -335.0f); 
		animation.setDuration(500); // animation duration
		animation.setFillAfter(true);

		l.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			// After the button settles, the phone row (500 ms) and create-account button (1000 ms)
			// both slide in from 1000 pixels to the left.
			public void onAnimationEnd(Animation animation) {
				Animation horizontalanimation1 = new TranslateAnimation(-1000.0f,0.0f, 0.0f, 0.0f);
				horizontalanimation1.setDuration(1000);
				Animation horizontalanimation2 = new TranslateAnimation(-1000.0f, 0.0f, 0.0f, 0.0f);
				horizontalanimation2.setDuration(500);
				horizontalanimation2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					// The phone row becomes visible only when its slide-in ends.
					public void onAnimationEnd(Animation animation) {
						LinearLayout l = (LinearLayout)findViewById(R.id.phonenumberholder);
						l.setVisibility(View.VISIBLE);
					}
				}); 
				((LinearLayout)findViewById(R.id.phonenumberholder)).setAnimation(horizontalanimation2);
				((Button)findViewById(R.id.createaccount)).setAnimation(horizontalanimation1);
				horizontalanimation1.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					// The create-account button, mobile field and click handler become active only
					// after the longer slide-in ends.
					public void onAnimationEnd(Animation animation) {

						((Button)findViewById(R.id.createaccount)).setVisibility(View.VISIBLE);
						((EditText)findViewById(R.id.mobilenumber)).setVisibility(View.VISIBLE);


						((Button)findViewById(R.id.createaccount)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								EditText mob = (EditText)findViewById(R.id.mobilenumber);
								String nationalNumber = mob.getText().toString();
								if (nationalNumber.length() > 0) {
									String st5_mobile;
									// A leading zero is dropped before the dial code is added,
									// e.g. prompt "+1" with "0555" gives "+1555", the same as
									// typing "555".
									if (nationalNumber.charAt(0) == '0') {
										st5_mobile = countryPromt.getText()+nationalNumber.substring(1);
									} else {
										st5_mobile = countryPromt.getText()+nationalNumber;	
									}
									FacebookToYelloLogin(response, st5_mobile);

								} else {
									// An empty number only shows a toast and sends nothing.
									Toast.makeText(MainActivity.this, "please enter phone number", Toast.LENGTH_LONG).show();

								}
							}
						});
					}

				});


			}
		});
	}
	/**
	 * Delegates to createUserFromFacebookResponse; the returned user is not used.
	 */
	private void FacebookToYelloLogin(GraphResponse response, String st5_mobile){
		createUserFromFacebookResponse(response,st5_mobile); 
	}
	/**
	 * Builds a user from the Graph JSON and the entered phone, then runs a background social
	 * sign-up that ends in finish(Intent). getString throws JSONException when a field such as
	 * email is absent; it is caught and printed, so no request is sent.
	 */
	private AuthenticationUser createUserFromFacebookResponse(GraphResponse response, String st5_mobile) {


		Log.v("LoginActivity", response.getJSONObject().toString());

		final AuthenticationUser user = new AuthenticationUser();

		try {
			user.setFirst_name(response.getJSONObject().getString("first_name"));

			user.setLast_name(response.getJSONObject().getString("last_name"));
			user.setEmail(response.getJSONObject().getString("email"));
			user.setScope(AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
			user.setPhone(st5_mobile);
			// Without connectivity nothing happens and no message is shown.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				user.setDevice_id(BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().getDeviceId());
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(MainActivity.this,1);
				}
				progressDialog.show();
				//=========================================================================================================

				new AsyncTask<String, Void, Intent>() {

					@Override
					protected Intent doInBackground(String... params) {
						String authtoken = null;
						Bundle data = new Bundle();
						try {
							String regId =
									BigBangFactory.getInstance(getApplicationContext()).
									getGCMHelper().blockingRegisterGCM();
							if (GCMUtils.isRegisterationComplete(regId)) {
								user.setRegistration_id(regId);
								authtoken = AccountGeneralSettings.sSerVerAuthenticate
										.userSocialSignUp(user, authTokenType);
								if (!TextUtils.isEmpty(authtoken)) {
									data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
									data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
									data.putString(AccountManager.KEY_ACCOUNT_NAME,
											user.getEmail());
									data.putString("deviceId",
											user.getDevice_id());
									data.putString("registration_id", 
											(BigBangFactory.getInstance(getApplicationContext()).
													getGCMHelper()).blockingRegisterGCM());
									data.putString("first_name", 
											user.getFirst_name());
									data.putString("last_name",
											user.getLast_name());
									data.putString("phone",
											user.getPhone());
									data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
								} else {
									data.putString(AccountManager.KEY_ERROR_MESSAGE, 
											" Auth Token Could not be verified ");
								}

							} else {
								data.putString(AccountManager.KEY_ERROR_MESSAGE, 
										"Google GCM Registration Could not be completed properly");
							}
						} catch (Exception e) {

							data.putString(AccountManager.KEY_ERROR_MESSAGE, 
									e.getMessage());
						}
						final Intent res = new Intent();
						res.putExtras(data);
						return res;
					}

					@Override
					protected void onPostExecute(Intent intent) {

						try {
							progressDialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Here only an error message marks failure; a null exception message with
						// no token would reach finish(Intent).
						if (intent.getStringExtra(
								AccountManager.KEY_ERROR_MESSAGE) != null) {
							Toast.makeText(getApplicationContext(), 
									intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE)
									, Toast.LENGTH_LONG).show();
						} else {
							finish(intent);
							finish();
						}
					}
				}.execute();

			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}



	//for google plus
	@Override
    public void onConnected(Bundle connectionHint) {
		Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		googleplusSignIn(currentUser);
    }

    /**
     * Suspension and connection failure are ignored; the screen stays as it is.
     */
    @Override
    public void onConnectionSuspended(int i) {}
   
    @Override
    public void onConnectionFailed(ConnectionResult result) {}
 
    
    /**
     * Google+ variant of the Facebook sign-up: name from the person, email from the signed-in
     * account name and no phone, so the phone extra is null. Any exception, including from a
     * missing name, is caught and printed without a message to the user.
     */
    private void googleplusSignIn(Person currentUser){
    	
    	final AuthenticationUser user = new AuthenticationUser();

		try {
			user.setFirst_name(currentUser.getName().getGivenName());
			user.setLast_name(currentUser.getName().getFamilyName());
			user.setEmail(Plus.AccountApi.getAccountName(mGoogleApiClient));
			user.setScope(AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				user.setDevice_id(BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().getDeviceId());
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(MainActivity.this,1);
				}
				progressDialog.show();
				// Same background flow as createUserFromFacebookResponse: GCM registration,
				// userSocialSignUp, then finish(Intent) and finish() on success or a toast on
				// error.
				new AsyncTask<String, Void, Intent>() {

					@Override
					protected Intent doInBackground(String... params) {
						String authtoken = null;
						Bundle data = new Bundle();
						try {
							String regId =
									BigBangFactory.getInstance(getApplicationContext()).
									getGCMHelper().blockingRegisterGCM();
							if (GCMUtils.isRegisterationComplete(regId)) {
								user.setRegistration_id(regId);
								authtoken = AccountGeneralSettings.sSerVerAuthenticate
										.userSocialSignUp(user, authTokenType);
								if (!TextUtils.isEmpty(authtoken)) {
									data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
									data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
									data.putString(AccountManager.KEY_ACCOUNT_NAME,
											user.getEmail());
									data.putString("deviceId",
											user.getDevice_id());
									data.putString("registration_id", 
											(BigBangFactory.getInstance(getApplicationContext()).
													getGCMHelper()).blockingRegisterGCM());
									data.putString("first_name", 
											user.getFirst_name());
									data.putString("last_name",
											user.getLast_name());
									data.putString("phone",
											user.getPhone());
									data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
								} else {
									data.putString(AccountManager.KEY_ERROR_MESSAGE, 
											" Auth Token Could not be verified ");
								}

							} else {
								data.putString(AccountManager.KEY_ERROR_MESSAGE, 
										"Google GCM Registration Could not be completed properly");
							}
						} catch (Exception e) {

							data.putString(AccountManager.KEY_ERROR_MESSAGE, 
									e.getMessage());
						}
						final Intent res = new Intent();
						res.putExtras(data);
						return res;
					}

					@Override
					protected void onPostExecute(Intent intent) {

						try {
							progressDialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (intent.getStringExtra(
								AccountManager.KEY_ERROR_MESSAGE) != null) {
							Toast.makeText(getApplicationContext(), 
									intent.getStringExtra(AccountManager.KEY_ERROR_MESSAGE)
									, Toast.LENGTH_LONG).show();
						} else {
							finish(intent);
							finish();
						}
					}
				}.execute();
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
}
