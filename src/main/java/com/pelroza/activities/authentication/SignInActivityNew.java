/*
 * Signs a user in by email and password, by a Facebook Graph profile plus a typed phone number, or
 * by a Google+ profile, then stores the result as an Android account and opens the contact list.
 * Each path fills an AuthenticationUser, registers with GCM and asks
 * AccountGeneralSettings.sSerVerAuthenticate for an auth token on a background AsyncTask. The task
 * packs its outcome into an Intent's extras, setting "errorMessage" on failure. onPostExecute then
 * either shows a toast or calls saveAccountInfo, startContactListActivity and finish in that
 * order. All three paths and saveAccountInfo read the accountType and authTokenType fields that
 * onCreate resolves, so onCreate has to run before any sign-in result is handled.
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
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
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SignInActivityNew extends GoogleAnalyticsActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final int RC_SIGN_IN = 6666;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;
    private static final String SERVER_BASE_URL = "SERVER_BASE_URL";
    private static final String WEB_CLIENT_ID = "WEB_CLIENT_ID";
    private static final String EXCHANGE_TOKEN_URL = SERVER_BASE_URL + "/exchangetoken";
    private static final String SELECT_SCOPES_URL = SERVER_BASE_URL + "/selectscopes";
    private static final String TAG = "android-plus-quickstart";
    /**
     * copyDatabase reads the asset with this name and writes to DATABASE_PATH followed by this
     * name, so the two fields together form the destination file path.
     */
    public String DATABASE_NAME = "phonebook.db";
    public String DATABASE_PATH = "/data/data/com.lantas.phonebookbeta/databases/";
    Typeface font_roboto_light;
    Typeface font_roboto_regular;
    Typeface font_roboto_medium;
    ImageView ivNext;
    ImageView ivBack;
    /**
     * Filled in onCreate with every account the AccountManager returns, of any type; only its
     * names are used, to build the email suggestion list.
     */
    Account[] accounts = null;
    EditText etEmail, etPassword;
    String st1_email;
    String st2_pass;
    LoginDataBaseAdapter loginDataBaseAdapter;
    private AccountManager accountManager;
    /**
     * Both fields are resolved in onCreate from the launching intent, with defaults. accountType
     * tags the tokens sent back by the background tasks, and authTokenType is passed to the server
     * calls and to setAuthToken in saveAccountInfo.
     */
    private String accountType;
    private String authTokenType;
    /**
     * Shared by the sign-in paths: the email and Google+ paths show it just before starting their
     * task, and each onPostExecute closes it inside a try/catch so a failure while closing does
     * not stop the result handling.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the filtered, de-duplicated device account names built in onCreate.
     */
    private ArrayAdapter<String> adapter;
    TextView tvForgetPassword;
    /**
     * Request codes for activities started for a result; REQ_FORGET_PASSWORD is the one passed
     * when opening ForgetPasswordActivity.
     */
    private final int REQ_SIGNUP = 1;
    private final int REQ_FORGET_PASSWORD = 2;
    /**
     * Read by onConnected and googleplusSignIn to fetch the current Google+ person and the account
     * name used as the email.
     */
    private GoogleApiClient mGoogleApiClient;
    private boolean mRequestServerAuthCode = false;
    private boolean mServerHasToken = true;
    private int mSignInError;

    private SignInButton mSignInButton;
    private int mSignInProgress;

    /**
     * Created in onCreate after the Facebook SDK is initialised.
     */
    CallbackManager callbackManager;
    private SQLiteDatabase database;

    /**
     * Builds the screen, collects device account names for suggestions, resolves the account and
     * token types from the intent, and wires the back, forgot-password and next buttons. Pressing
     * next starts the email/password sign-in task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before setContentView so that Facebook SDK views in the layout, such as the
        // LoginButton looked up later, can be inflated.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_sign_in_new);

        callbackManager = CallbackManager.Factory.create();

        accountManager = AccountManager.get(getApplicationContext());
        accounts = accountManager.getAccounts();

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);

        etEmail.setTypeface(font_roboto_regular);
        etPassword.setTypeface(font_roboto_regular);

        tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);

        ivNext = (ImageView) findViewById(R.id.iv_next);
        ivBack = (ImageView) findViewById(R.id.iv_back);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // The title font is loaded from the app's assets by file name; createFromAsset fails if
        // that asset is not packaged.
        Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");
        tvTitle.setTypeface(myTypeface);

        // Returns to AuthHome, forwarding the extras this activity was started with so the earlier
        // screen gets the same parameters, then finishes this screen.
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(getApplicationContext(), AuthHome.class);
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                finish();
            }
        });

        ArrayList<String> accountNames = new ArrayList<String>();

        TreeSet<String> uniqueAccount = new TreeSet<String>();

        for (Account account : accounts) {
            String accountStr = account.name;
            if (!accountStr.isEmpty() && isValidEmail(accountStr) && !uniqueAccount.contains(accountStr)) {
                accountNames.add(accountStr);
                uniqueAccount.add(accountStr);

            }
        }

        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, accountNames);

        accountManager = AccountManager.get(getApplicationContext());

        // An AUTH_TYPE extra overrides the full-access token type and an ACCOUNT_TYPE extra
        // overrides the built-in account type string; when an extra is absent, the default is
        // used.
        if (getIntent() != null) {

            getIntent().getStringExtra("ACCOUNT_NAME");

            if (null == getIntent().getStringExtra("AUTH_TYPE")) {
                authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
            } else {
                authTokenType = getIntent().getStringExtra("AUTH_TYPE");
            }

            if (null == getIntent().getStringExtra("ACCOUNT_TYPE")) {
                accountType = "com.lantas.phonebookbeta.accounts";
            } else {
                accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
            }

        }

        // Repeats the defaults so both fields are set even when the intent block above was
        // skipped.
        if (authTokenType == null) {
            authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
        }

        if (accountType == null) {
            accountType = "com.lantas.phonebookbeta.accounts";
        }

        // Opens ForgetPasswordActivity for a result. It forwards this screen's extras and adds
        // whatever is typed in the email box as "registeredEmail", so the reset screen can be
        // prefilled.
        tvForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                Intent intent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                String registeredEmail = etEmail.getText().toString();
                if (registeredEmail == null) {
                    registeredEmail = "";
                }
                intent.putExtra("registeredEmail", registeredEmail);
                startActivityForResult(intent, REQ_FORGET_PASSWORD);
            }
        });


        // Email/password sign-in: it checks connectivity, validates the two fields, then does GCM
        // registration and the server sign-in on a background thread.
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Offline, only a toast is shown and no fields are read.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    st1_email = etEmail.getText().toString();
                    final String password = etPassword.getText().toString();
                    st2_pass = password;

                    // Only exact empty strings are rejected, so a field holding just spaces passes
                    // this check and is sent to the server.
                    if (st1_email.equals("") || st2_pass.equals("")) {

                        Toast t = Toast.makeText(getApplicationContext(), "Please don't leave any blank field", Toast.LENGTH_LONG);
                        t.show();


                    }
                    else {

                        final String username = st1_email;
                        final AuthenticationUser user = new AuthenticationUser();
                        user.setEmail(username);
                        user.setPassword(password);

                        // The device id is read on the UI thread before the task starts, and it is
                        // sent as part of the user.
                        user.setDevice_id(BigBangFactory.getInstance(SignInActivityNew.this.getApplicationContext()).getGCMHelper()
                                .getDeviceId());

                        // The dialog has an empty title and message and stays up until
                        // onPostExecute dismisses it.
                        progressDialog = ProgressDialog.show(SignInActivityNew.this, "", "");

                        // Runs in the background because blockingRegisterGCM and userSignIn both
                        // block. The returned Intent is only a carrier for extras and is never
                        // started.
                        new AsyncTask<String, Void, Intent>() {

                            @Override
                            protected Intent doInBackground(String... params) {

                                String authtoken = null;
                                Bundle data = new Bundle();
                                try {

                                    String regId = BigBangFactory.getInstance(
                                            SignInActivityNew.this.getApplicationContext()).getGCMHelper()
                                            .blockingRegisterGCM();
                                    // Sign-in is attempted only after GCM registration is
                                    // complete; otherwise the result carries an errorMessage and
                                    // no token.
                                    if (GCMUtils.isRegisterationComplete(regId)) {
                                        user.setRegistration_id(regId);

                                        // The first_name, last_name and phone copied below are
                                        // read from user after this call; this path does not set
                                        // them itself before it.
                                        authtoken = AccountGeneralSettings.sSerVerAuthenticate.userSignIn(
                                                user, authTokenType);

                                        if (!TextUtils.isEmpty(authtoken)) {
                                            data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                                            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                            data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                                            data.putString("deviceId", BigBangFactory.getInstance(SignInActivityNew.this.getApplicationContext()).getGCMHelper()
                                                    .getDeviceId());
                                            // The registration_id extra comes from a second
                                            // blockingRegisterGCM call instead of from regId
                                            // above.
                                            String regid = BigBangFactory.getInstance(SignInActivityNew.this.getApplicationContext()).getGCMHelper()
                                                    .blockingRegisterGCM();
                                            data.putString("registration_id", regid);

                                            // The plain password travels in the extras because
                                            // saveAccountInfo stores it as the account password.
                                            data.putString(AccountManager.KEY_PASSWORD, password);
                                            data.putString("first_name", user.getFirst_name());
                                            data.putString("last_name", user.getLast_name());
                                            data.putString("phone", user.getPhone());
                                            // In this path, this merged bundle is the only source
                                            // of the optional keys that saveAccountInfo copies
                                            // (token_type, refresh_token, scope and expired_date).
                                            data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
                                        } else {
                                            data.putString("errorMessage", " Auth Token Empty or Null From Server ");
                                        }

                                    } else {
                                        data.putString("errorMessage",
                                                "Google GCM Registration Could not be completed properly");
                                    }
                                } catch (Exception e) {
                                    // Any exception thrown during registration or sign-in ends up
                                    // as the error message, so the UI thread never sees it thrown.
                                    data.putString("errorMessage", e.getMessage());
                                }

                                final Intent res = new Intent();
                                res.putExtras(data);
                                return res;

                            }

                            @Override
                            protected void onPostExecute(Intent intent) {
                                try {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Success needs both conditions: no errorMessage and a non-null
                                // auth token. Anything else gives the same generic toast, and the
                                // user stays on this screen.
                                if (intent.getStringExtra("errorMessage") == null
                                        && intent.getStringExtra(AccountManager.KEY_AUTHTOKEN) != null) {
                                    saveAccountInfo(intent);

                                    startContactListActivity();
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Error in signing in...", Toast.LENGTH_LONG).show();

                                }

                            }
                        }.execute();

                    }

                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "Make sure your device with internet connectivity for authentication",
                            Toast.LENGTH_LONG).show();
                }

            }
        });


    }

    /**
     * Opens the private preferences file "deviceAuthentication" through this activity.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences("deviceAuthentication", Context.MODE_PRIVATE);

    }

    public void saveAccountInfo(Intent data) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // These locals shadow the accountType and accounts fields, so the existence check uses the
        // type carried in the extras.
        String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String accountPassword = data.getStringExtra(AccountManager.KEY_PASSWORD);
        Account account = new Account(accountName, accountType);
        Bundle userData = new Bundle();
        userData.putString(
                "last_name",
                data.getStringExtra("last_name"));
        userData.putString(
                "first_name",
                data.getStringExtra("first_name"));
        userData.putString("phone",
                data.getStringExtra("phone"));
        // Optional keys are copied only when present, so a missing key is left out of userData
        // instead of being stored as null.
        if (data.hasExtra("token_type")) {
            userData.putString("token_type",
                    data.getStringExtra("token_type"));
        }
        if (data.hasExtra("refresh_token")) {
            userData.putString("refresh_token",
                    data.getStringExtra("refresh_token"));
        }
        if (data.hasExtra(AuthenticationUser.SCOPE)) {
            userData.putString(AuthenticationUser.SCOPE,
                    data.getStringExtra(AuthenticationUser.SCOPE));
        }
        if (data.hasExtra("expired_date")) {
            userData.putString("expired_date",
                    data.getStringExtra("expired_date"));
        }

        Account[] accounts = accountManager.getAccountsByType(accountType);
        // A null or empty account list skips the scan and goes straight to the add branch at the
        // end.
        if (null != accounts && accounts.length != 0) {
            boolean isAccountExists = false;
            for (int i = 0; i < accounts.length; i++) {
                // Both name and type have to match, so an account with the same email but a
                // different type counts as new.
                if (!TextUtils.isEmpty(accounts[i].name)
                        && accounts[i].name.equals(account.name)
                        && !TextUtils.isEmpty(accounts[i].type)
                        && accounts[i].type.equals(account.type)) {
                    isAccountExists = true;
                    break;
                }
            }
            // For an existing account, userData is not written again; names, phone and token
            // fields from this sign-in are not applied to it.
            if (isAccountExists) {
                accountManager.setPassword(account, accountPassword);

                SyncUtils.makeAutoSyncable(getApplicationContext(), account);
            } else {
                accountManager.addAccountExplicitly(account, accountPassword,
                        userData);
                // After the explicit add, every userData entry is also written again one key at a
                // time through setUserData.
                for (String key : userData.keySet()) {
                    accountManager.setUserData(account, key,
                            userData.getString(key));
                }

                SyncUtils.makeAutoSyncable(getApplicationContext(), account);
            }
        } else {

            accountManager.addAccountExplicitly(account, accountPassword,
                    userData);

            SyncUtils.makeAutoSyncable(getApplicationContext(), account);
        }

        // Runs on every branch. The token is stored under the authTokenType field, not under a
        // type taken from the extras.
        accountManager.setAuthToken(account, authTokenType, authToken);
    }

    /**
     * Marks sign-in as complete in the default preferences and opens the contact list. CLEAR_TOP
     * removes any activities above an existing contact-list instance in the task. The callers
     * finish this screen afterwards.
     */
    public void startContactListActivity() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, true);
        // commit writes synchronously, so the flag is saved before the contact-list activity is
        // started.
        editor.commit();
        Intent intent = new Intent(getApplicationContext(), CoreContactListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Reports only whether a file exists at the given path; an empty or corrupt file still counts
     * as present.
     */
    private static boolean checkDataBase(String DB_FULL_PATH) {

        File dbFile = new File(DB_FULL_PATH);
        return dbFile.exists();

    }

    /**
     * Copies the packaged database asset to DATABASE_PATH plus DATABASE_NAME in 1024-byte chunks.
     * An IOException during the copy is logged and not rethrown, so callers do not get an
     * exception when the copy fails.
     */
    private void copyDatabase() throws IOException {
        Log.i("Database", "New database is being copied to device!");
        byte[] buffer = new byte[1024];
        OutputStream myOutput = null;
        int length;
        // Open your local db as the input stream
        InputStream myInput = null;
        try {
            myInput = getApplicationContext().getAssets().open(DATABASE_NAME);
            // Path to the just created empty db
            String outFileName = DATABASE_PATH + DATABASE_NAME;
            // Open the empty db as the output stream
            myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the input file to the output file
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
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


    /**
     * Starts AuthHome with this screen's extras before the default handling finishes this
     * activity, so back always leads to AuthHome.
     */
    @Override
    public void onBackPressed() {
        Intent toAuthHome = new Intent(getApplicationContext(), AuthHome.class);
        if (getIntent().getExtras() != null) {
            toAuthHome.putExtras(getIntent().getExtras());
        }
        startActivity(toAuthHome);
        super.onBackPressed();
    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    //Facebook Login
    public void FacebookLogin(final LoginResult loginResult) {

        // Asks the Graph API for the signed-in user's own profile using the login's access token.
        // The whole response is passed on, and createUserFromFacebookResponse later reads
        // first_name, last_name and email from its JSON.
        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, final GraphResponse response) {
                createFacebookPhoneUI(response);
                Log.v("LoginActivity", response.toString());
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender, birthday");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();

    }

    /**
     * Runs when the Graph request completes. It prefills the dial code from the network country,
     * hides the email and password widgets and animates the login button up. It then slides in the
     * phone-number row and the create-account button, whose click sends the profile and the full
     * number on to FacebookToYelloLogin.
     */
    public void createFacebookPhoneUI(final GraphResponse response) {
        final TextView countryPromt = (TextView) findViewById(R.id.actionCountryCode);

        // fetches Country
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // getNetworkCountryIso returns a lowercase two-letter code, which is uppercased below to
        // match the code column of the country_code table.
        String country_code = tm.getNetworkCountryIso();
        CountryMaster cMaster = CountryMaster.getInstance(getApplicationContext());
        cMaster.getCountries();

        // With no network country, the query is skipped and the prompt keeps the text it had.
        if (!TextUtils.isEmpty(country_code)) {
            country_code = country_code.toUpperCase();

            SQLiteDatabase db = BigBangFactory.getInstance(getApplicationContext())
                    .getNativeDatabaseHelper().getReadableDatabase();   // Native db

            Cursor countryCodeCursor = db.query(true, "country_code", null,
                    "code=?", new String[]{country_code}, null, null, null, null);
            // dial_code is read only when CursorUtils.hasValue accepts the cursor and the column
            // exists. An empty dial_code falls back to "+88", and when no row matches, the prompt
            // text is left unchanged.
            if (CursorUtils.hasValue(countryCodeCursor) && countryCodeCursor.getColumnIndex("dial_code") > -1) {
                String dial_code = countryCodeCursor.getString(countryCodeCursor.getColumnIndex("dial_code"));
                if (TextUtils.isEmpty(dial_code)) {
                    countryPromt.setText("+88");
                } else {
                    countryPromt.setText(dial_code);
                }

            }

            // The cursor is closed whether or not a dial code was found.
            CursorUtils.close(countryCodeCursor);

        }


        final Button btnNext = (Button) findViewById(R.id.button1);
        btnNext.setVisibility(View.INVISIBLE);
        countryPromt.setVisibility(View.VISIBLE);
        final AutoCompleteTextView et_1 = (AutoCompleteTextView) findViewById(R.id.editText1);
        et_1.setVisibility(View.INVISIBLE);
        final EditText et_2 = (EditText) findViewById(R.id.editText2);
        et_2.setVisibility(View.INVISIBLE);
        final TextView tv_nm = (TextView) findViewById(R.id.tv_nm);
        tv_nm.setVisibility(View.INVISIBLE);
        final TextView tv_ps = (TextView) findViewById(R.id.tv_ps);
        tv_ps.setVisibility(View.INVISIBLE);
        final LoginButton loginbutton = (LoginButton) findViewById(R.id.login_button);
        loginbutton.setText("Logged In");
        // Moves the login button 335 pixels up over 500 ms. fillAfter keeps it drawn at the end
        // point, but its layout position does not change.
        Animation anim = new TranslateAnimation(0, 0, 0, -335);
        anim.setDuration(500);
        anim.setFillAfter(true);
        loginbutton.startAnimation(anim);
        // The listener is set right after startAnimation on the UI thread, and the animation only
        // runs on later frames, so onAnimationEnd still fires.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both views slide in from 1000 pixels to the left, the phone row in 500 ms and
                // the create-account button in 1000 ms. Each is made visible in its own
                // onAnimationEnd.
                final Animation inanimation1 = new TranslateAnimation(-1000, 0, 0, 0);
                inanimation1.setDuration(1000);
                final Animation inanimation2 = new TranslateAnimation(-1000, 0, 0, 0);
                inanimation2.setDuration(500);
                inanimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((LinearLayout) findViewById(R.id.phonenumberholder)).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ((LinearLayout) findViewById(R.id.phonenumberholder)).setAnimation(inanimation2);
                ((Button) findViewById(R.id.createaccount)).setAnimation(inanimation1);
                inanimation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ((Button) findViewById(R.id.createaccount)).setVisibility(View.VISIBLE);
                        ((EditText) findViewById(R.id.mobilenumber)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.createaccount)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String st5_mobile;
                                String mNumber = ((EditText) findViewById(R.id.mobilenumber)).getText().toString();

                                // An empty number shows a toast and nothing is sent.
                                if (mNumber.length() > 0) {
                                    // A leading zero is dropped before the dial code is added in
                                    // front. For example, a prompt of "+44" and a typed "0123"
                                    // give "+44123", while "123" also gives "+44123".
                                    if (mNumber.charAt(0) == '0') {
                                        st5_mobile = countryPromt.getText() + mNumber.substring(1);
                                    } else {
                                        st5_mobile = countryPromt.getText() + mNumber;
                                    }

                                    FacebookToYelloLogin(response, st5_mobile);
                                } else {
                                    Toast.makeText(SignInActivityNew.this, "please enter phone number", Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Starts the social sign-up; the user returned by createUserFromFacebookResponse is not used.
     */
    private void FacebookToYelloLogin(GraphResponse response, String mobileNumber) {

        createUserFromFacebookResponse(response, mobileNumber);

    }

    /**
     * Builds a user from the Graph JSON and the full phone number, then, when online, registers
     * with GCM and signs up on a background task. If first_name, last_name or email is missing,
     * getString throws, the exception is logged, and no sign-up starts. When offline, nothing
     * happens and no message is shown.
     */
    private AuthenticationUser createUserFromFacebookResponse(final GraphResponse response, String mobileNumber) {

        Log.v("LoginActivity", response.getJSONObject().toString());

        final AuthenticationUser user = new AuthenticationUser();

        try {
            user.setFirst_name(response.getJSONObject().getString("first_name"));
            user.setLast_name(response.getJSONObject().getString("last_name"));
            user.setEmail(response.getJSONObject().getString("email"));
            user.setScope(AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);
            user.setPhone(mobileNumber);

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                user.setDevice_id(BigBangFactory.getInstance(
                        getApplicationContext()).getGCMHelper().getDeviceId());

                new AsyncTask<String, Void, Intent>() {

                    @Override
                    protected Intent doInBackground(String... params) {
                        Bundle data = new Bundle();
                        try {

                            String regId = BigBangFactory.getInstance(getApplicationContext()).getGCMHelper()
                                    .blockingRegisterGCM();
                            if (GCMUtils.isRegisterationComplete(regId)) {
                                user.setRegistration_id(regId);
                                // Both social paths use userSocialSignUp instead of userSignIn;
                                // the user carries the scope, names, email and phone set here.
                                String authToken = AccountGeneralSettings.sSerVerAuthenticate.userSocialSignUp(user, authTokenType);

                                if (!TextUtils.isEmpty(authToken)) {
                                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                    // The Facebook email becomes the Android account name, so a
                                    // later email sign-in with the same address matches this
                                    // account in saveAccountInfo.
                                    data.putString(AccountManager.KEY_ACCOUNT_NAME, user.getEmail());
                                    data.putString("deviceId", user.getDevice_id());
                                    data.putString("registration_id", BigBangFactory.getInstance(
                                            getApplicationContext()).getGCMHelper().blockingRegisterGCM());
                                    data.putString("first_name", user.getFirst_name());
                                    data.putString("last_name", user.getLast_name());
                                    data.putString("phone", user.getPhone());
                                    data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
                                } else {
                                    data.putString("errorMessage", " Auth Token Could not be verified ");
                                }

                            } else {
                                data.putString("errorMessage",
                                        "Google GCM Registration Could not be completed properly");
                            }
                        } catch (Exception e) {
                            // Falls back to toString when the message is null, so a caught
                            // exception always leaves a non-null errorMessage and is reported as a
                            // failure.
                            data.putString("errorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
                        }

                        final Intent res = new Intent();
                        res.putExtras(data);
                        return res;

                    }

                    @Override
                    protected void onPostExecute(Intent intent) {
                        try {
                            // cancel is wrapped in try/catch because this path never shows the
                            // dialog itself; a failure here is only printed.
                            progressDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Here success is judged only by the absence of errorMessage, and the
                        // error text itself is shown to the user.
                        if (intent.getStringExtra("errorMessage") != null) {

                            Toast.makeText(getApplicationContext(), intent.getStringExtra("errorMessage").toString(), Toast.LENGTH_LONG).show();

                        } else {
                            saveAccountInfo(intent);

                            startContactListActivity();
                            finish();
                        }

                    }
                }.execute();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Returns as soon as the task is started, before GCM registration or sign-up has finished;
        // the task sets registration_id on this same object later.
        return user;
    }


    /**
     * Called once the Google API client connects; the current Google+ person is read and passed
     * straight to googleplusSignIn.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Person mCurrentPerson;
        mCurrentPerson= Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        googleplusSignIn(mCurrentPerson);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Same flow as the Facebook path, but the names come from the Google+ Person and the email
     * from the Plus account name. The phone is never set, so the phone extra holds whatever the
     * new user object returns. Any exception on the UI thread, such as a null person, is caught
     * and printed, and nothing is shown. When offline, nothing happens.
     */
    private void googleplusSignIn(Person mCurrentPerson){
         final AuthenticationUser user = new AuthenticationUser();
        try {
            user.setFirst_name(mCurrentPerson.getName().getGivenName());
            user.setLast_name(mCurrentPerson.getName().getFamilyName());
            user.setEmail(Plus.AccountApi.getAccountName(mGoogleApiClient));
            user.setScope(AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS);

            if(NetworkUtils.isNetworkAvailable(getApplicationContext())){

                user.setDevice_id(BigBangFactory.getInstance(this.getApplicationContext()).getGCMHelper()
                        .getDeviceId());

                // Shown before the task starts and dismissed in onPostExecute only if it is still
                // showing.
                progressDialog = ProgressDialog.show(SignInActivityNew.this, "", "");
                new AsyncTask<String, Void, Intent>() {

                    @Override
                    protected Intent doInBackground(String... params) {
                        final Bundle data = new Bundle();
                        try {

                            String regId = BigBangFactory.getInstance(SignInActivityNew.this.getApplicationContext())
                                    .getGCMHelper().blockingRegisterGCM();
                            if (GCMUtils.isRegisterationComplete(regId)) {
                                user.setRegistration_id(regId);
                                // Signs up with the same social endpoint and token type as the
                                // Facebook path.
                                String authToken = AccountGeneralSettings.sSerVerAuthenticate
                                        .userSocialSignUp(user, authTokenType);

                                if (!TextUtils.isEmpty(authToken)) {
                                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                                    data.putString(AccountManager.KEY_ACCOUNT_TYPE,
                                            accountType);
                                    data.putString(AccountManager.KEY_ACCOUNT_NAME,
                                            user.getEmail());
                                    data.putString("deviceId", user.getDevice_id());
                                    data.putString("registration_id",
                                            BigBangFactory
                                                    .getInstance(
                                                            SignInActivityNew.this
                                                                    .getApplicationContext())
                                                    .getGCMHelper().blockingRegisterGCM());
                                    data.putString("first_name", user.getFirst_name());
                                    data.putString("last_name", user.getLast_name());
                                    data.putString("phone", user.getPhone());
                                    data.putAll(AuthenticationUtils.getTokenizedUserAsBundle(user));
                                } else {
                                    data.putString("errorMessage",
                                            " Auth Token Could not be verified ");
                                }

                            } else {
                                data.putString("errorMessage",
                                        "Google GCM Registration Could not be completed properly");
                            }
                        } catch (Exception e) {
                            data.putString("errorMessage", e.getMessage() != null ? e.getMessage() : e.toString());
                        }

                        final Intent res = new Intent();
                        res.putExtras(data);
                        return res;

                    }

                    @Override
                    protected void onPostExecute(Intent intent) {

                        try {
                            if (progressDialog.isShowing()) {

                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A non-null errorMessage shows that text; otherwise the account is saved,
                        // the contact list opens and this screen finishes, in that order.
                        if (intent.getStringExtra("errorMessage") != null) {

                            Toast.makeText(getApplicationContext(), intent.getStringExtra("errorMessage").toString(),
                                    Toast.LENGTH_LONG).show();
                        } else

                        {
                            saveAccountInfo(intent);
                            startContactListActivity();
                            finish();
                        }
                    }

                }.execute();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


}
