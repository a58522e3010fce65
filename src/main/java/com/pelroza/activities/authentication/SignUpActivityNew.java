/*
 * Collects an email, phone and password, checks them locally, then on a background thread gets a
 * push registration id and asks the server sign-up call for an auth token. The worker returns an
 * Intent holding either the token and user fields or an "errorMessage" extra. On success,
 * saveAccountInfo creates or updates the Android account, and startContactListActivity marks
 * sign-in complete and opens the contact list. authTokenType and accountType are resolved in
 * onCreate and must be set before the worker and saveAccountInfo read them.
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.JoinedContactData;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.gcm.GCMUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-up screen that registers a new user and stores the resulting account.
 */
public class SignUpActivityNew extends GoogleAnalyticsActivity {
	static List<JoinedContactData> rawContacts;
	private AccountManager accountManager;
	Account accounts[] = null;
	ImageView ivNext, ivBack;
	String phone, password, email;
	EditText etPhone, etPassword, etEmail;
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt on each click that passes validation, then read by the background task, so it holds
	 * the most recent submission.
	 */
	private AuthenticationUser user;
	private String authTokenType;
	private String accountType;
	private int REQ_SIGNIN = 1;
	protected Boolean valid_data = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_new);
		ivNext = (ImageView) findViewById(R.id.iv_next);
		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		etPhone = (EditText) findViewById(R.id.et_phone);
		ivBack = (ImageView) findViewById(R.id.iv_back);

		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						AuthHome.class);
				if (getIntent().getExtras() != null) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();

			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		Typeface openSansSemiBold = Typeface.createFromAsset(
				getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");
		tvTitle.setTypeface(openSansSemiBold);

		ReportingSettings.startReporting(this);

		accountManager = AccountManager.get(getApplicationContext());
		accounts = accountManager.getAccounts();
		// Collect the distinct account names that look like email addresses
		ArrayList<String> accountNames = new ArrayList<String>();
		TreeSet<String> uniqueAccount = new TreeSet<String>();
		for (Account account : accounts) {
			String possibleEmail = account.name;
			// The TreeSet only answers membership while accountNames keeps device order, so two
			// accounts sharing one email name add that name once.
			if (!possibleEmail.isEmpty()
					&& isValidEmail(possibleEmail.toString())) {
				if (!uniqueAccount.contains(possibleEmail)) {
					accountNames.add(possibleEmail);
					uniqueAccount.add(possibleEmail);
				}
			}
		}

		accountManager = AccountManager.get(getApplicationContext());

		if (getIntent() != null) {
			getIntent().getStringExtra("ACCOUNT_NAME");
			// Intent extras override the defaults; a missing extra falls back to the full-access
			// token type or the built-in account type.
			if (getIntent().getStringExtra("AUTH_TYPE") == null) {
				authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
			} else {
				authTokenType = getIntent().getStringExtra("AUTH_TYPE");
			}

			if (getIntent().getStringExtra("ACCOUNT_TYPE") == null) {
				accountType = "com.lantas.phonebookbeta.accounts";
			} else
				accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
		}
		// Repeats the defaults for the case where the intent block above was skipped.
		if (authTokenType == null) {
			authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
		}
		if (accountType == null) {
			accountType = "com.lantas.phonebookbeta.accounts";
		}

		ivNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				phone = etPhone.getText().toString();
				password = etPassword.getText().toString();
				email = etEmail.getText().toString();
				// Checks run in order and stop at the first failure, so only one field shows an
				// error per click; with both email and phone empty, only the email error appears.
				if (TextUtils.isEmpty(email)) {
					etEmail.setError("Please enter a valid email address");
				} else if (!isValidEmail(email)) {
					etEmail.setError("Invalid email address");

				} else if (TextUtils.isEmpty(phone)) {
					etPhone.setError("We need your phone number!");
				} else if (TextUtils.isEmpty(password)) {
					etPassword.setError("Password field is empty!");

				} else if (!isValidPassword(password)) {
					etPassword
							.setError("A valid password has at least 6 characters");

				} else if (NetworkUtils
						.isNetworkAvailable(getApplicationContext())) {
					// The phone and a single-space account name are committed synchronously before
					// the request starts, so they stay stored even if sign-up later fails.
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(SignUpActivityNew.this);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("account_name", " ");
					editor.putString("account_phone", phone);
					editor.commit();

					// This screen collects no names, so empty strings are sent and later copied
					// into the result and the account's user data.
					user = new AuthenticationUser();
					user.setFirst_name("");
					user.setLast_name("");

					user.setPassword(password);

					user.setEmail(email);
					user.setPhone(phone);
					user.setDevice_id(BigBangFactory
							.getInstance(getApplicationContext())
							.getGCMHelper().getDeviceId());
					// Shown with an empty title and message; onPostExecute dismisses it.
					progressDialog = ProgressDialog.show(
							SignUpActivityNew.this, "", "");
					new AsyncTask<String, Void, Intent>() {

						@Override
						protected Intent doInBackground(String... params) {

							Bundle bundle = new Bundle();
							try {
								// This call blocks, which is why it runs inside doInBackground;
								// sign-up is attempted only when GCMUtils accepts the returned id.
								String regId = BigBangFactory
										.getInstance(getApplicationContext())
										.getGCMHelper().blockingRegisterGCM();
								if (GCMUtils.isRegisterationComplete(regId)) {
									user.setRegistration_id(regId);
									String authToken = AccountGeneralSettings.sSerVerAuthenticate
											.userSignUp(user, authTokenType);
									// A null or empty token becomes an error result; only a
									// non-empty token leads to the success keys.
									if (!TextUtils.isEmpty(authToken)) {
										bundle.putString("authtoken",
												authToken);
										bundle.putString("accountType",
												accountType);
										bundle.putString("authAccount",
												user.getEmail());
										bundle.putString("deviceId",
												user.getDevice_id());
										bundle.putString(
												"registration_id",
												BigBangFactory
														.getInstance(
																getApplicationContext())
														.getGCMHelper()
														.blockingRegisterGCM());
										bundle.putString("password",
												user.getPassword());
										bundle.putString("first_name",
												user.getFirst_name());
										bundle.putString("last_name",
												user.getLast_name());
										bundle.putString("phone",
												user.getPhone());
										// Any token_type, refresh_token, scope or expired_date
										// keys this bundle supplies are the optional extras that
										// saveAccountInfo copies into the account.
										bundle.putAll(AuthenticationUtils
												.getTokenizedUserAsBundle(user));

									} else {
										bundle.putString("errorMessage",
												" Auth Token Could not be verified ");
									}
								} else {
									bundle.putString("errorMessage",
											"Google GCM Registration Could not be completed properly");

								}

							} catch (Exception e) {
								// Every exception from registration or sign-up becomes the error
								// text, with toString as the fallback when the message is null, so
								// a failed attempt always carries a non-null errorMessage.
								bundle.putString("errorMessage",
										e.getMessage() != null ? e.getMessage() : e.toString());
							}
							Intent intent = new Intent();
							intent.putExtras(bundle);
							return intent;
						}

						@Override
						protected void onPostExecute(Intent result) {
							// Dismissal is guarded so that an exception from the dialog, for
							// example when its window is gone, is logged instead of skipping the
							// result handling below.
							try {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The presence of errorMessage is the only failure signal. On success
							// the account is saved before the contact list starts and this screen
							// finishes.
							if (result.getStringExtra("errorMessage") != null) {
								Toast.makeText(
										getApplicationContext(),
										result.getStringExtra("errorMessage"),
										Toast.LENGTH_LONG).show();
							} else {
								saveAccountInfo(result);
								startContactListActivity();
								finish();
							}
						}
					}.execute();

				} else {
					Toast.makeText(
							getApplicationContext(),
							"Oops! Make sure you are connected to internet!",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Start Contact list activity
	 */
	public void startContactListActivity() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = mPref.edit();
		// The signed-in flag is committed before the contact list is launched.
		edit.putBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, true);
		edit.commit();
		Intent intent = new Intent(getApplicationContext(),
				CoreContactListActivity.class);
		// If a contact list activity is already in the task, the activities above it are cleared
		// rather than a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Save account info
	 */
	public void saveAccountInfo(Intent result) {
		String name = result.getStringExtra("authAccount");
		String type = result.getStringExtra("accountType");
		String token = result.getStringExtra("authtoken");
		String password = result.getStringExtra("password");

		// The account is named by the email sent in the success bundle and typed by the resolved
		// accountType.
		final Account account = new Account(name, type);
		Bundle bundle = new Bundle();

		bundle.putString("last_name", result.getStringExtra("last_name"));
		bundle.putString("first_name", result.getStringExtra("first_name"));
		bundle.putString("phone", result.getStringExtra("phone"));

		// Optional token fields are copied only when present, so absent keys are not stored as
		// nulls.
		if (result.hasExtra("token_type"))
			bundle.putString("token_type",
					result.getStringExtra("token_type"));
		if (result.hasExtra("refresh_token"))
			bundle.putString("refresh_token",
					result.getStringExtra("refresh_token"));
		if (result.hasExtra(AuthenticationUser.SCOPE))
			bundle.putString(AuthenticationUser.SCOPE,
					result.getStringExtra(AuthenticationUser.SCOPE));
		if (result.hasExtra("expired_date"))
			bundle.putString("expired_date",
					result.getStringExtra("expired_date"));
		// There are three outcomes. With no account of this type, the account is added. With a
		// matching name and type, only the password is replaced and the user data is left as it
		// was. Otherwise the account is added and each user-data key is also written. Every
		// outcome makes the account auto-syncable.
		Account[] accounts = accountManager.getAccountsByType(type);

		if (accounts == null || accounts.length == 0) {
			accountManager.addAccountExplicitly(account, password, bundle);
			// Add the newly added account to the synctables so that we can sync
			// it automatically
			SyncUtils.makeAutoSyncable(getApplicationContext(), account);
		} else {

			// ensure existence of password and user data
			boolean accountExists = false;
			// A match needs both a non-empty name equal to the email and a non-empty type equal to
			// accountType.
			for (int i = 0; i < accounts.length; i++) {
				if (!TextUtils.isEmpty(accounts[i].name)
						&& accounts[i].name.equals(account.name)) {
					if (!TextUtils.isEmpty(accounts[i].type)
							&& accounts[i].type.equals(account.type)) {
						accountExists = true;
						break;
					}
				}
			}
			if (accountExists) {
				accountManager.setPassword(account, password);
				SyncUtils.makeAutoSyncable(getApplicationContext(), account);
			} else {
				accountManager.addAccountExplicitly(account, password, bundle);

				// Every value in the bundle is a string, so getString reads each entry back for
				// setUserData.
				for (String key : bundle.keySet()) {
					String value = bundle.getString(key);
					accountManager.setUserData(account, key, value);
				}
				SyncUtils.makeAutoSyncable(getApplicationContext(), account);
			}
		}

		// Runs after every branch, so the new token is always stored on the account under
		// authTokenType.
		accountManager.setAuthToken(account, authTokenType, token);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), AuthHome.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		// AuthHome is started first, and then the default handling finishes this screen.
		super.onBackPressed();
	}

	/**
	 * Checking the validity of an email address
	 * 
	 * @param email
	 * @return true if valid else false
	 */
	private boolean isValidEmail(String email) {

		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	private boolean isValidPassword(String pass) {
		// Only length is checked, and null is rejected: "abcde" with 5 characters fails, while
		// "abcdef" passes.
		if (pass != null && pass.length() >= 6) {
			return true;
		}
		return false;
	}
}
