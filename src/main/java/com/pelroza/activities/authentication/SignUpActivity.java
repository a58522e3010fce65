/*
 * Android sign-up screen that collects name, password, email and phone, checks them, and then
 * creates or updates a device account with an auth token. onCreate wires the form: it suggests
 * emails from accounts already on the device, fills a dial code from the network country, offers a
 * country picker dialog, and picks the auth token type and account type from the launching intent.
 * The sign-up click checks fields in a fixed order, then runs an AsyncTask that does GCM
 * registration and the server sign-up off the main thread and packs the outcome into an Intent.
 * onPostExecute either shows the error or hands the Intent to finish(Intent), which writes to
 * AccountManager, before closing. The fields authTokenType, accountType, user and progressDialog
 * are set on the main thread and read by the task and by finish(Intent).
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.contact.ContactImportActivity;
import com.pelroza.adapters.authentication.CountryCodeAdapter;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.authentication.CountryCodeModel;
import com.pelroza.models.contact.JoinedContactData;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.authentication.CountryMaster;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.gcm.GCMUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends GoogleAnalyticsActivity {

    /**
     * Form values captured afresh on each sign-up click; st5_mobile is only reassigned when the
     * phone field is non-empty, so it can keep the value from an earlier click.
     */
    String st1_fn, st2_ln, st3_pass, st4_email, st5_mobile, st6_did, st7_repass;
    Typeface font_roboto_regular;
    Typeface font_roboto_light;
    Typeface font_roboto_medium;

    CallbackManager callbackManager;
    /**
     * Read once in onCreate from default preferences (false when absent) and consulted by
     * loginBydefault.
     */
    Boolean welcomeScreenShown;
    private AccountManager accountManager;
    /**
     * Every account on the device, read in onCreate only to build the email suggestions.
     */
    Account[] accounts = null;
    SharedPreferences mPrefs;
    private int REQ_SIGNIN = 1;

    final String welcomeScreenShownPref = "welcomeScreenShown";

    /**
     * Both types are non-null once onCreate returns, because defaults are applied after the intent
     * extras are read; the background task and finish(Intent) rely on that.
     */
    private String accountType;
    private String authTokenType;
    /**
     * Created lazily on the first valid submission and reused, so repeated clicks show the same
     * dialog instead of stacking new ones.
     */
    private ProgressDialog progressDialog;

    ArrayList<CountryCodeModel> countries;

    protected Boolean valid_data = true;

    String country_dial_prefix = null;

    /**
     * @return the valid_data
     */
    public Boolean getValid_data() {
        return valid_data;
    }

    /**
     * @param valid_data the valid_data to set
     */
    public void setValid_data(Boolean valid_data) {
        this.valid_data = valid_data;
    }

    /**
     * Built on the main thread just before the AsyncTask starts and then read and updated by
     * doInBackground.
     */
    private AuthenticationUser user;

    private TextView countryPromt;
    static List<JoinedContactData> rawContacts;
    int iCurrentSelection = 0;

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        ReportingSettings.startReporting(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        accountManager = AccountManager.get(getApplicationContext());
        accounts = accountManager.getAccounts();

        welcomeScreenShown = mPrefs.getBoolean(welcomeScreenShownPref, false);

        font_roboto_regular = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "Roboto-Regular.ttf");

        font_roboto_light = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "Roboto-Light-head.ttf");

        font_roboto_medium = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "Roboto-Medium.ttf");

        Button signup = (Button) findViewById(R.id.signup_button);

        signup.setTypeface(font_roboto_light);

        final TextView title = (TextView) findViewById(R.id.textView1);

        title.setTypeface(font_roboto_light);
        final EditText fname_et = (EditText) findViewById(R.id.editText1);

        fname_et.setTypeface(font_roboto_regular);
        final EditText lname_et = (EditText) findViewById(R.id.editText2);

        lname_et.setTypeface(font_roboto_regular);
        final EditText pass_et = (EditText) findViewById(R.id.editText3);

        pass_et.setTypeface(font_roboto_regular);
        final EditText repass_et = (EditText) findViewById(R.id.editText3_2);
        repass_et.setTypeface(font_roboto_regular);
        final AutoCompleteTextView email_et = (AutoCompleteTextView) findViewById(R.id.editText4);

        email_et.setTypeface(font_roboto_regular);
        final EditText mobile_et = (EditText) findViewById(R.id.editText5);

        mobile_et.setTypeface(font_roboto_regular);

        ArrayList<String> accountNames = new ArrayList<String>();

        final TreeSet<String> uniqueAccount = new TreeSet<String>();

        for (Account account : accounts) {
            String accountStr = account.name;
            if (!accountStr.isEmpty() && isValidEmail(accountStr)
                    && !uniqueAccount.contains(accountStr)) {
                accountNames.add(accountStr);
                uniqueAccount.add(accountStr);
            }
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountNames);
        email_et.setAdapter(adapter);
        // Suggestions appear after the first typed character.
        email_et.setThreshold(1);

        countryPromt = (TextView) findViewById(R.id.actionCountryCode);

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Can be empty, e.g. with no network registration, in which case no lookup happens and the
        // prompt keeps its layout text.
        String countryIso = tm.getNetworkCountryIso();
        CountryMaster cm = CountryMaster.getInstance(getApplicationContext());
        countries = cm.getCountries();
        // The ISO code is uppercased before matching the code column of the local country_code
        // table; the cursor is closed whether or not a row matched.
        if (!TextUtils.isEmpty(countryIso)) {
            countryIso = countryIso.toUpperCase();
            SQLiteDatabase db = BigBangFactory.getInstance(getApplicationContext())
                    .getNativeDatabaseHelper().getReadableDatabase();
            Cursor countryCodeCursor = db.query(true, "country_code",
                    null, "code=?", new String[] { countryIso },
                    null, null, null, null);
            if(CursorUtils.hasValue(countryCodeCursor) && countryCodeCursor.getColumnIndex("dial_code") > -1) {
                String dial_code = countryCodeCursor.getString(countryCodeCursor
                        .getColumnIndex("dial_code"));
                // An empty dial code in the matched row falls back to a fixed prefix, so the
                // prompt is never set to empty from this path.
                if (TextUtils.isEmpty(dial_code)) {
                    countryPromt.setText("+88");
                } else {
                    countryPromt.setText(dial_code);
                }
            }
            CursorUtils.close(countryCodeCursor);
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.signup_countrycode_listview_popup);
        dialog.setTitle("Select country code");

        ListView country_listview = (ListView) dialog.findViewById(R.id.country_listview);
        // The adapter is built from this same array, so a list position can index it directly in
        // the click handler below.
        final CountryCodeModel[] resources = countries.toArray(new CountryCodeModel[countries
                .size()]);
        country_listview.setAdapter(new CountryCodeAdapter(this, R.layout.signup_countrycode_listview_item, resources));

        countryPromt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        country_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {

                CountryCodeModel item = resources[position];
                // The picker adds the "+" itself, e.g. a model prefix of "1" shows "+1"; values
                // loaded from the table above are shown as stored.
                countryPromt.setText("+" + item.getmDialPrefix());
                dialog.dismiss();
            }
        });

        // Only when the caller supplies ACCOUNT_TYPE are the extras used: ACCOUNT_NAME prefills
        // the email, AUTH_TYPE and ACCOUNT_TYPE override the defaults. The same extra later
        // decides whether finish(Intent) returns a result.
        if (getIntent() != null && getIntent().getStringExtra(
                "ACCOUNT_TYPE") != null) {
            final String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
            if (accountName != null) {
                email_et.setText(accountName);
            }
            if (getIntent().getStringExtra("AUTH_TYPE") == null) {
                authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
            } else {
                authTokenType =
                        getIntent().getStringExtra("AUTH_TYPE");
            }
            if (getIntent().getStringExtra("ACCOUNT_TYPE") == null) {
                accountType = "com.lantas.phonebookbeta.accounts";
            } else {
                accountType =
                        getIntent().getStringExtra("ACCOUNT_TYPE");
            }
        }
        // Launches without the ACCOUNT_TYPE extra skip the block above, so the defaults are
        // applied here.
        if (authTokenType == null) {
            authTokenType = AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS;
        }
        if (accountType == null) {
            accountType = "com.lantas.phonebookbeta.accounts";
        }

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st1_fn = fname_et.getText().toString();
                st2_ln = lname_et.getText().toString();
                st3_pass = pass_et.getText().toString();
                st7_repass = repass_et.getText().toString();
                st4_email = email_et.getText().toString();

                String nationalNumber = mobile_et.getText().toString();

                // A leading trunk prefix '0' is dropped when the dial code is prepended
                if (nationalNumber.length() > 0) {
                    if(nationalNumber.charAt(0) == '0') {
                        // Example: prompt "+44" and input "07700" give "+447700"; input "7700"
                        // gives the same number.
                        st5_mobile = countryPromt.getText()+nationalNumber.substring(1);
                    } else {
                        st5_mobile = countryPromt.getText()+nationalNumber;
                    }
                }

                st6_did = Settings.Secure
                        .getString(getApplicationContext().getContentResolver(), "android_id");

                // Only the first failing check marks its field and the rest are skipped; first and
                // last name are never checked. Emptiness is tested before format, so a 5-character
                // password that matches its confirmation is reported as too short rather than
                // mismatched.
                if(TextUtils.isEmpty(countryPromt.getText())) {
                    countryPromt.setError("Please select country dial code");
                }
                else if(TextUtils.isEmpty(st3_pass)) {
                    pass_et.setError("Password field is empty!");
                }
                else if (TextUtils.isEmpty(st7_repass)) {
                    repass_et.setError("Please confirm your password");
                }
                else if (TextUtils.isEmpty(st4_email)) {
                    email_et.setError("Please enter a valid email address");
                }
                else if (TextUtils.isEmpty(nationalNumber)) {
                    mobile_et.setError("We need your phone number!");
                }
                else if (!isValidPassword(st3_pass)) {
                    pass_et.setError("A valid password has at least 6 characters");
                }
                else if (!st3_pass.equals(st7_repass)) {
                    // Both password fields are marked so the user sees which pair disagrees.
                    repass_et.setError("Password mismatched");
                    pass_et.setError("Password mismatched");
                }
                else if (!isValidEmail(st4_email)) {
                    email_et.setError("Invalid email address");
                }
                else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Name and phone are committed to preferences before the server call, so they
                    // stay saved even when sign-up later fails.
                    SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(SignUpActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("account_name", st1_fn + " " + st2_ln);
                    editor.putString("account_phone", st5_mobile);
                    editor.commit();
                    user = new AuthenticationUser();
                    user.setFirst_name(st1_fn);
                    user.setLast_name(st2_ln);
                    user.setPassword(st3_pass);
                    user.setEmail(st4_email);
                    user.setPhone(st5_mobile);
                    user.setDevice_id(
                            BigBangFactory.getInstance(getApplicationContext()).getGCMHelper()
                                    .getDeviceId());
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(SignUpActivity.this,
                                ProgressDialog.STYLE_HORIZONTAL);
                    }
                    progressDialog.show();
                    // doInBackground never throws to the caller: every outcome becomes extras on a
                    // plain Intent, with errorMessage present only on failure, and onPostExecute
                    // branches on that key.
                    new AsyncTask<String, Void, Intent>() {

                        @Override
                        protected Intent doInBackground(String... params) {
                            String authtoken = null;
                            Bundle data = new Bundle();
                            try {
                                // blockingRegisterGCM blocks, which is why it runs inside
                                // doInBackground and not on the main thread.
                                String regId = BigBangFactory.getInstance(
                                        getApplicationContext()).getGCMHelper()
                                        .blockingRegisterGCM();
                                // Server sign-up is attempted only after registration reports
                                // complete; otherwise the task ends with the registration error
                                // message.
                                if (GCMUtils.isRegisterationComplete(regId)) {
                                    user.setRegistration_id(regId);
                                    authtoken = AccountGeneralSettings.sSerVerAuthenticate
                                            .userSignUp(user, authTokenType);
                                    // A null or empty token from the server is treated as failure
                                    // and produces no account data.
                                    if (!TextUtils.isEmpty(authtoken)) {
                                        data.putString(AccountManager.KEY_AUTHTOKEN,
                                                authtoken);
                                        data.putString(AccountManager.KEY_ACCOUNT_TYPE,
                                                accountType);
                                        data.putString(AccountManager.KEY_ACCOUNT_NAME,
                                                user.getEmail());
                                        data.putString("deviceId",
                                                user.getDevice_id());
                                        data.putString("registration_id",
                                                BigBangFactory.getInstance(
                                                        getApplicationContext())
                                                        .getGCMHelper()
                                                        .blockingRegisterGCM());
                                        data.putString("password",
                                                user.getPassword());
                                        data.putString("first_name",
                                                user.getFirst_name());
                                        data.putString("last_name",
                                                user.getLast_name());
                                        data.putString("phone",
                                                user.getPhone());
                                        // Added last, so any key it returns with the same name as
                                        // one written above replaces that value.
                                        data.putAll(AuthenticationUtils.
                                                getTokenizedUserAsBundle(user));
                                    } else {
                                        data.putString("errorMessage",
                                                " Auth Token Could not be verified ");
                                    }
                                } else {
                                    data.putString("errorMessage",
                                            "Google GCM Registration Could not be completed "
                                                    + "properly");
                                }
                            } catch (Exception e) {
                                // Falls back to toString when the exception has no message, so the
                                // error extra is never null and the failure branch is always
                                // taken.
                                data.putString("errorMessage", e.getMessage() != null
                                        ? e.getMessage() : e.toString());
                            }

                            final Intent res = new Intent();
                            res.putExtras(data);
                            return res;
                        }

                        @Override
                        protected void onPostExecute(Intent intent) {
                            // A failure while cancelling the dialog is printed and ignored so the
                            // result is still handled.
                            try {
                                progressDialog.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (intent.getStringExtra("errorMessage") != null) {
                                Toast.makeText(getApplicationContext(),
                                        intent.getStringExtra(
                                                "errorMessage"), Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // Stores the account first, then closes the activity; the result
                                // set by finish(Intent) is delivered when it closes.
                                finish(intent);
                                finish();
                            }
                        }
                    }.execute();

                }

               else
               {
                   Toast.makeText(getApplicationContext(),"Oops! Make sure you are connected to internet!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView alreadyHaveAccountText = (TextView) findViewById(R.id.alreadyHaveAccountText);
        alreadyHaveAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving via this link reports RESULT_CANCELED to the caller without touching any
                // account.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
    
    /**
     * Turns the Intent built by the sign-up task into an AccountManager entry, then saves the auth
     * token under the field authTokenType (the local accountType comes from the Intent). User data
     * holds name and phone plus the token fields only when the Intent carries them. If no account
     * of this type exists, the account is added; if one with the same name and type exists, only
     * its password is replaced and its user data is left as is; otherwise it is added and each
     * user-data key is also set explicitly. In every path the account is made auto-syncable.
     */
    public void finish(Intent intent) {
        String userName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String accountPassword = intent.getStringExtra("password");
        final Account account = new Account(userName, accountType);
        Bundle userDataBundle = new Bundle();
        userDataBundle.putString("last_name",
                intent.getStringExtra("last_name"));
        userDataBundle.putString("first_name",
                intent.getStringExtra("first_name"));
        userDataBundle.putString("phone",
                intent.getStringExtra("phone"));
        if (intent.hasExtra("token_type")) {
            userDataBundle.putString("token_type",
                    intent.getStringExtra("token_type"));
        }
        if (intent.hasExtra("refresh_token")) {
            userDataBundle.putString("refresh_token",
                    intent.getStringExtra("refresh_token"));
        }
        if (intent.hasExtra(AuthenticationUser.SCOPE)) {
            userDataBundle.putString(AuthenticationUser.SCOPE,
                    intent.getStringExtra(AuthenticationUser.SCOPE));
        }
        if (intent.hasExtra("expired_date")) {
            userDataBundle.putString("expired_date",
                    intent.getStringExtra("expired_date"));
        }
        Account[] existingAccounts = accountManager.getAccountsByType(
                accountType);
        if (existingAccounts == null || existingAccounts.length == 0) {
            accountManager.addAccountExplicitly(account,
                    accountPassword, userDataBundle);
            SyncUtils.makeAutoSyncable(getApplicationContext(), account);
        } else {
            boolean match = false;
            for (int i = 0; i < existingAccounts.length; i++) {
                // A match needs both name and type equal; entries with an empty name or type never
                // match.
                if (!TextUtils.isEmpty(existingAccounts[i].name)
                        && existingAccounts[i].name.equals(account.name)
                        && !TextUtils.isEmpty(existingAccounts[i].type)
                        && existingAccounts[i].type.equals(account.type)) {
                    match = true;
                    break;
                }
            }

            if (match) {
                accountManager.setPassword(account, accountPassword);
                SyncUtils.makeAutoSyncable(getApplicationContext(), account);
            } else {
                accountManager.addAccountExplicitly(account,
                        accountPassword, userDataBundle);
                for (String key : userDataBundle.keySet()) {
                    accountManager.setUserData(account, key,
                            userDataBundle.getString(key));
                }
                SyncUtils.makeAutoSyncable(getApplicationContext(), account);
            }
        }
        // Runs after either branch, so the new token replaces any earlier one for this account and
        // token type.
        accountManager.setAuthToken(account, authTokenType, authToken);
        // A result is returned only when the caller supplied ACCOUNT_TYPE; a plain launch closes
        // without setting RESULT_OK.
        if (getIntent() != null && getIntent().getStringExtra(
                "ACCOUNT_TYPE") != null) {
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation reports RESULT_CANCELED before the default handling closes the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void startContactListActivity() {
        Intent intent = new Intent(this, ContactImportActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ContactImportActivity
        // instance instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void loginBydefault() {
        // Acts only while the flag read in onCreate is false; it commits the flag before
        // navigating, so in later launches of this activity the flag reads true and nothing
        // happens. The field itself is not updated here, so a second call on the same instance
        // still navigates.
        if (!welcomeScreenShown) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(welcomeScreenShownPref, true);
            editor.commit();
            startContactListActivity();
        }
    }

    public static List<JoinedContactData> getRawContacts() {
        return rawContacts;
    }

    private boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private boolean isValidPassword(final String pass) {
        // Null-safe length check only, with no rule on character types: "abc12" (5 characters)
        // fails, "abc123" passes.
        return (pass != null && pass.length() >= 6);
    }
}
