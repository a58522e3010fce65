/*
 * Builds a developer screen of buttons, each running one maintenance or diagnostic action when
 * tapped. The actions start sync runs through SyncUtils.TriggerRefresh with a Bundle whose
 * "syncOperation" and "syncDirection" keys pick the work, open other screens, write flags to the
 * "migration_preferences" shared preferences, edit database tables directly, or log or show
 * diagnostic data. All wiring happens in onCreate, and the listeners share almost no state beyond
 * the account fields and the download fields. UserDataMigrationAsyncTask runs three
 * preference-gated steps in a fixed order: rebuild the account from the server profile, then push
 * an initial resource sync, then pull connection and per-user data.
 */
package com.pelroza.activities.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelroza.activities.authentication.AuthHome;
import com.pelroza.activities.authentication.SignUpActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.contact.ContactImportActivity;
import com.pelroza.activities.drawer_settings.DrawerSettingsActivity;
import com.pelroza.activities.tagging.Tag_Add_New;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.factories.LocalContactFactory;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.sync.SyncHistory;
import com.pelroza.models.user.User;
import com.pelroza.services.contact.InvisibleContactService;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.authentication.AccountUtils;
import com.pelroza.utils.contact.ImageResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.db.DB_Backup;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each listener is an anonymous class that captures the activity, so the activity supplies the
 * context for intents and dialogs while the application context is used for data and sync calls.
 */
public class SyncTestActivity extends Activity {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;


    /**
     * Holds every account visible to the app, read once in onCreate. The account picker dialog
     * lists this snapshot, so accounts added later do not appear until the activity is recreated.
     */
    Account[] accounts = null;
    /**
     * Assigned in onCreate and assigned again by the incremental sync listener and by the account
     * info task's background thread; each assignment gets the same AccountManager.get result for
     * this app.
     */
    AccountManager accountManager ;
    Account account ;


    Button pickAccountButton = null;
    TextView selectedAccountNameTextView = null;
    Button invisibleImportButton = null;
    Button userProfileSyncButton = null;
    Button ownProfilePullButton = null;
    Button ninjaFixTestButton = null;
    Button photoSyncTestButton = null;
    Button photoSyncInitialStateButton = null;
    Button signInButton = null;
    Button imageShare;
    Button accountInfoButton = null;
    Button validateButton ;
    Button tokenBalanceButton = null;
    Button duplicateContactButton = null;
    Button unsyncedDataButton = null;
    Button tagAddButton = null;
    Button accountIdSyncButton = null;
    Button profilePhotoSyncButton = null;
    Button dbBackupButton = null;
    Button usertable;
    Button importButton = null;
    Button databaseBackupButton;
    Button contactLookupKeyButton = null;
    Button syncRequestButton = null;
    EditText et,phone;

    /**
     * Set on each image share tap; enqueue keeps the id that DownloadManager.enqueue returns for
     * the last queued download.
     */
    private DownloadManager dm;
    private long enqueue ;
    /**
     * Binds every listener in one pass after the layout is set. Each id looked up must exist in
     * activity_sync_test, because findViewById gives null for a missing id and the
     * setOnClickListener call that follows would throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reporting starts before the layout is inflated, so it is already running when the first
        // button is tapped.
        ReportingSettings.startReporting(this);


        setContentView(R.layout.activity_sync_test);
        et = (EditText)findViewById(R.id.uid);
        Button initialSyncButton = (Button)findViewById(R.id.initialSync);
        Button incrementalSync = (Button)findViewById(R.id.incrementalSync);
        Button connectionSyncButton = (Button)findViewById(R.id.connectionSyncButton);
        Button button = (Button)findViewById(R.id.gcmRegistration);
        Button customListResourceTest = (Button)findViewById(R.id.customlistresourcechangetest);
        imageShare = (Button)findViewById(R.id.btn_image_share);
        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name comes from the fixed id 999, so every tap targets the same name in
                // the external image directory.
                String filename = ImageResourceUtils.generateImageName(999L);
                dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://media.example/media/property/site_pics/1._View_of_Garden-display_2.png"));
                // Roaming is disallowed, so the system service holds the download until a
                // non-roaming network is available. The title and description show in the download
                // notification, and the destination puts the file in the app's external image
                // directory under the generated name.
                request.setAllowedOverRoaming(false)
                        .setTitle("Demo")
                        .setDescription("Something useful. No, really.")
                        .setDestinationUri(LocalContactFactory.getExternalImageDirectoryUri(getApplicationContext(), filename));
                // enqueue returns as soon as the request is queued; the download then runs in the
                // system service, and no completion is observed here beyond logging the id.
                enqueue = dm.enqueue(request);

                Log.d("SyncTestActivity", "Queued "+enqueue);

            }
        });
        photoSyncTestButton = (Button)findViewById(R.id.photoSyncTest);
        photoSyncTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a push of contact photos. This uses the three-argument TriggerRefresh
                // with false, like the other push triggers on this screen that take that form.
                Bundle bundle = new Bundle();
                bundle.putString("syncOperation","contactPhotoSync");
                bundle.putString("syncDirection","syncDirectionPush");
                SyncUtils.TriggerRefresh(getApplicationContext(), bundle, false);
            }
        });

        signInButton = (Button)findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncTestActivity.this, AuthHome.class);
                startActivity(intent);
            }
        });

        photoSyncInitialStateButton = (Button)findViewById(R.id.syncInitialStateButton);
        photoSyncInitialStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the sync state of every photo: the row is marked dirty, its server URL is
                // set to the empty string and its source id to 0. Because the selection and its
                // arguments are null, update touches every row under Photo.CONTENT_URI, and count
                // is the number of rows changed.
                ContentValues cv = new ContentValues();
                cv.put(Photo.DIRTY, true);
                cv.put(Photo.SERVER_URL, "");
                cv.put(Photo.SOURCE_ID, 0);
                int count = Photo.update(getApplicationContext(), Photo.CONTENT_URI, cv, null, null);
                Log.d(" Sync Initial State ", String.valueOf(count) + " Items updated " );
            }
        });

        ownProfilePullButton = (Button)findViewById(R.id.ownProfilePullButton);


        userProfileSyncButton = (Button)findViewById(R.id.userProfileSyncButton);
        userProfileSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads every user row through the content resolver, with no projection, selection
                // or sort.
                Cursor userCursor = getApplicationContext().getContentResolver().query(
                        User.CONTENT_URI
                        , null
                        , null
                        , null
                        , null
                );
                // The loop reads from the cursor's current position without moving to the first
                // row, so it depends on hasValue leaving the cursor on the first row when there is
                // data.
                if ( CursorUtils.hasValue(userCursor)){
                    while(!userCursor.isAfterLast()){
                        User userItem = User.fromCursor(userCursor);

                        Bundle bundle = new Bundle();
                        bundle.putString("syncOperation","userSync");
                        bundle.putString("syncDirection","syncDirectionPull");
                        // Each user gets its own forced pull, keyed by its source id. Three user
                        // rows therefore queue three separate userSync requests, one per source
                        // id.
                        bundle.putBoolean("force",true);
                        bundle.putLong(User.SOURCE_ID,userItem.getUser_source_id());
                        SyncUtils.TriggerRefresh(getApplicationContext(), bundle);


                        userCursor.moveToNext();
                    }
                }
                CursorUtils.close(userCursor);

            }
        });


        // Account lookup runs once at creation; the picker below builds its list from this array,
        // not from a fresh query.
        accountManager = AccountManager.get(this);
        accounts = accountManager.getAccounts();

        pickAccountButton = (Button)findViewById(R.id.pickAccountButton);

        invisibleImportButton = (Button)findViewById(R.id.invisibleImportButton);
        ninjaFixTestButton = (Button)findViewById(R.id.ninjaFixTestButton);

        invisibleImportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncTestActivity.this, InvisibleContactService.class);

                // startService hands the intent to InvisibleContactService and returns the
                // component it resolved, which the next lines log.
                ComponentName name = SyncTestActivity.this.startService(intent);
                Log.d(SyncTestActivity.class.getSimpleName(), "Service Started");
                Log.d(SyncTestActivity.class.getSimpleName(), name.toString());

            }
        });

        usertable = (Button) findViewById(R.id.usertable);
        usertable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gets the writable database straight from the native helper, bypassing content
                // providers, so these inserts send no content change notifications.
                SQLiteDatabase db = BigBangFactory.getInstance(SyncTestActivity.this.getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
                Cursor checkCursor;
                // Checks whether user_user already has rows. If it has any, the rebuild below is
                // skipped, so the rebuild runs only against an empty table.
                checkCursor = db.rawQuery("SELECT * FROM user_user", null);
                if (CursorUtils.hasValue(checkCursor)) {

                    CursorUtils.close(checkCursor);
                } else {
                    // Rebuild the user table from the distinct users referenced by contacts
                    CursorUtils.close(checkCursor);
                    StringBuilder sbq = new StringBuilder();
                    sbq.append("SELECT DISTINCT ")
                            .append("user_source_id")
                            .append(",")
                            .append("uid");
                    // Builds SELECT DISTINCT user_source_id,uid FROM contact_contact WHERE
                    // user_source_id!=?. The bound argument 0 excludes contacts with no user
                    // attached.
                    sbq.append(" FROM ").append("contact_contact").append(" WHERE ").append("user_source_id").append("!=?");

                    // DISTINCT covers the pair, so a user linked to several contacts returns one
                    // row per contact. For example, user 7 on contacts 10 and 11 gives two rows:
                    // two inserts of user 7 into user_user, and user_contact rows (7,10) and
                    // (7,11).
                    Cursor userCursor = db.rawQuery(sbq.toString(), new String[]{String.valueOf(0)});

                    if (CursorUtils.hasValue(userCursor)) {
                        while (!userCursor.isAfterLast()) {
                            long user_source_id = userCursor.getLong(userCursor.getColumnIndex("user_source_id"));
                            long contact_id = userCursor.getLong(userCursor.getColumnIndex("uid"));

                            ContentValues cv = new ContentValues();

                            cv.put("user_source_id", user_source_id);
                            db.insert("user_user", null, cv);
                            // The values object is reused, so it is cleared before the second
                            // insert; the user_contact row then carries only the user id and the
                            // contact id.
                            cv.clear();
                            cv.put("user_source_id", user_source_id);
                            cv.put("contact_id", contact_id);
                            db.insert("user_contact", null, cv);
                            userCursor.moveToNext();

                        }

                    }

                    CursorUtils.close(userCursor);


                }
            }
        });


        ninjaFixTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Setting pref_need_account_sync to true turns on the first step of the migration
                // task. commit writes synchronously, so the flag is stored before the background
                // task reads it. MODE_MULTI_PROCESS makes other processes reload the file when
                // they read it.
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                        "migration_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref_need_account_sync", true);
                editor.commit();


                // A new task instance is created on every tap, because an AsyncTask can be
                // executed only once.
                UserDataMigrationAsyncTask userDataMigrationAsyncTask = new UserDataMigrationAsyncTask();
                userDataMigrationAsyncTask.execute();

            }
        });


        ownProfilePullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs a full save, update and delete cycle on a throwaway contact. The contact is
                // saved first so it has an id for the telephone row to reference.
                Contact citem = new Contact();
                citem.setFn("Testing Item1");
                citem.save(getApplicationContext(),false);

                Telephone telephone = new Telephone();
                try {

                    // The telephone is linked through the contact's local id, which the first save
                    // is expected to have assigned.
                    telephone.setResourceid(citem.getId());
                    telephone.setValue("01700000000");
                    telephone.setModified_value(telephone.getValue());
                    telephone.setCountry_code(880);
                    telephone.setRegion_code("BD");
                    telephone.save(getApplicationContext(),false);
                    citem.setFamily_name("Testo");
                    // The second save passes true, unlike the first saves, after the family name
                    // changes, so the update path runs with the phone row already attached.
                    citem.save(getApplicationContext(),true);
                    telephone.delete(getApplicationContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The contact delete sits outside the try, so the test contact is removed even
                // when one of the telephone steps throws.
                citem.delete(getApplicationContext());
            }
        });

        pickAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Names are copied in the order of the accounts array, so the index "which" in the
                // choice callback maps straight back to the same position.
                final ArrayList<String> accountNames = new ArrayList<String>();

                for (Account account:accounts){
                    accountNames.add(account.name);
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SyncTestActivity.this);
                // Passing -1 as the checked item means no row is preselected when the dialog
                // opens.
                dialogBuilder.setSingleChoiceItems(accountNames.toArray(new String[accountNames.size()]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is written only when the text view has been bound; otherwise a
                        // choice just closes the dialog.
                        if (selectedAccountNameTextView != null) {
                            selectedAccountNameTextView.setText(accountNames.get(which));
                        }
                        try {
                            // Dismissing inside the choice callback closes the dialog on the first
                            // tap, so there is no separate confirm button.
                            dialog.dismiss();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();


            }
        });

        final TextView view = (TextView)findViewById(R.id.gcmRegistrationId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration blocks, so it runs off the main thread; the id is shown.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // blockingRegisterGCM blocks while it waits, so it runs in doInBackground.
                        // onPostExecute then shows whatever string it returned on the UI thread.
                        return BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().blockingRegisterGCM();
                    }

                    @Override
                    protected void onPostExecute(String regid) {
                        view.setText(regid);
                    }
                }.execute();
            }
        });

        customListResourceTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onPostSave directly on a resource that was never saved, with list id 1, to
                // exercise the post-save hook on its own.
                CustomListResource clResource = new CustomListResource();
                clResource.setList_id(1L);
                clResource.onPostSave(getApplicationContext());
            }
        });

        Button settings_pref = (Button) findViewById(R.id.button_settings);

        settings_pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SyncTestActivity.this, DrawerSettingsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP means that if the settings activity is already in this
                // task, the activities above it are finished and that instance is reused.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
            }
        });



        initialSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Same bundle as the migration task's second step: an initial resource
                        // push, sent through the two-argument TriggerRefresh.
                        Bundle b = new Bundle();
                        b.putBoolean("initialSync", true);
                        b.putString("syncOperation", "resourceSync");
                        b.putString("syncDirection", "syncDirectionPush");
                SyncUtils.TriggerRefresh(getApplicationContext(), b);
            }
        });


        incrementalSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountManager = AccountManager.get(getApplicationContext());
                // Only accounts of this app's account type are counted. The bundle never names the
                // account, so two matching accounts queue two identical resource pushes, and no
                // matching account queues none.
                Account[] accounts = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
                if (accounts != null && accounts.length > 0) {
                    for (Account account : accounts) {
                        Bundle b = new Bundle();
                        b.putString("syncOperation", "resourceSync");
                        b.putString("syncDirection", "syncDirectionPush");
                        SyncUtils.TriggerRefresh(getApplicationContext(), b, false);
                    }
                }
            }
        });


        connectionSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pulls connection data, using the same operation the migration task starts before
                // its per-user pulls.
                Bundle b = new Bundle();
                b.putString("syncOperation", "connectionSync");
                b.putString("syncDirection", "syncDirectionPull");
                SyncUtils.TriggerRefresh(getApplicationContext(), b);
            }
        });

        Button listsync_bt = (Button)findViewById(R.id.button_customlist);


        listsync_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes custom lists, again through the three-argument form with false.
                Bundle bundle = new Bundle();
                bundle.putString("syncOperation","customlistSync");
                bundle.putString("syncDirection","syncDirectionPush");
                SyncUtils.TriggerRefresh(getApplicationContext(), bundle, false);
            }
        });
        validateButton = (Button) findViewById(R.id.validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty default region means the parser cannot fill in a country, so each entry
                // must carry its own country code. An entry the library cannot place raises
                // NumberParseException, which is printed, and the loop moves on to the next
                // number.
                String phoneNumberCountry = "";
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // The array size matches the seven assignments below, so every slot holds a number
                // and none is null when the loop runs.
                String[] numbers = new String[7];
                numbers[0] ="00 1 (902) 555-0100";
                numbers[1]="+212 600-000000";
                numbers[2]="+8801700000001";

                numbers[3]= "+1(301)555-0123";
                numbers[4]="+1 301-555-0123";
                numbers[5]="+491700000000";
                numbers[6]="+940700000000";
                for(String num:numbers) {
                    try {
                        Log.d("PhoneNumber", "====" + num );
                        // One parse feeds all the checks below: validity, three output formats,
                        // the region, and a country code looked up from that region rather than
                        // read from the parsed number.
                        Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse(num, phoneNumberCountry);
                        boolean isValid = phoneUtil.isValidNumber(swissNumberProto);
                        Log.d("PhoneNumber", "isvalid " + isValid);
                        Log.d("PhoneNumber", "International " + phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                        Log.d("PhoneNumber", "National " + phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                        Log.d("PhoneNumber", "E164 " + phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164));
                        Log.d("PhoneNumber", "country short " + phoneUtil.getRegionCodeForNumber(swissNumberProto));
                        Log.d("PhoneNumber", "country code " + phoneUtil.getCountryCodeForRegion(phoneUtil.getRegionCodeForNumber(swissNumberProto)));
                        Log.d("PhoneNumber", "====");
                    } catch (NumberParseException ex) {
                        System.err.println("NumberParseException was thrown: " + ex.toString());
                    }

                }
            }
        });



        Button openSignUp = (Button) findViewById(R.id.btn_opensignup);
        openSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inte = new Intent(SyncTestActivity.this, SignUpActivity.class);
                startActivity(inte);
            }
        });

        accountInfoButton = (Button)findViewById(R.id.accountInfo);
        accountInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh on each tap. onPreExecute runs on the UI thread, so the dialog
                // builder is created there with the activity as its context, and the list it fills
                // starts out empty.
                AsyncTask<Void, Void, ArrayList<String>> accountInfoAsyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {

                    private ArrayList<String> bundleStringArray;

                    private AlertDialog.Builder dialogBuilder;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        dialogBuilder = new AlertDialog.Builder(SyncTestActivity.this);
                        bundleStringArray = new ArrayList<String>();

                    }

                    @Override
                    protected ArrayList<String> doInBackground(Void... params) {

                        // Each account adds a header line, one key:value line per entry of its
                        // bundle, the token and password lines, and a closing marker.
                        // Bundle.getString gives null for a value that is not a string, so such
                        // entries show as key:null.
                        Account[] accounts = AccountUtils.getAccount(getApplicationContext());
                        if (accounts != null && accounts.length > 0){
                            for (Account account : accounts){
                                bundleStringArray.add("------ "+account.name+"-------");
                                Bundle accountBundle = AccountUtils.ToBundle(getApplicationContext(),account);
                                for (String accountBundleKey : accountBundle.keySet()){
                                    bundleStringArray.add(accountBundleKey+":"+accountBundle.getString(accountBundleKey));
                                }

                                try {
                                    accountManager = AccountManager.get(getApplicationContext());
                                    // blockingGetAuthToken waits for the authenticator, so it has
                                    // to run off the main thread. Passing false for the notify
                                    // flag means that when user action is needed it does not post
                                    // a notification.
                                    String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, false);
                                    bundleStringArray.add("Current Auth Token: "+authToken);
                                    String password = accountManager.getPassword(account);
                                    bundleStringArray.add(AuthenticationUser.PASSWORD+" : "+password);

                                } catch (OperationCanceledException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (AuthenticatorException e) {
                                    e.printStackTrace();
                                }



                                bundleStringArray.add("------ -------");
                            }
                        }
                        return bundleStringArray;

                    }

                    @Override
                    protected void onPostExecute(ArrayList<String> bundleStringArray) {
                        super.onPostExecute(bundleStringArray);
                        // Runs on the UI thread after the background work. The collected lines
                        // become plain dialog items with no click listener, and an empty list
                        // still shows an empty dialog.
                        dialogBuilder.setItems(bundleStringArray.toArray(new String[bundleStringArray.size()]), null);
                        dialogBuilder.create().show();

                    }
                };



                accountInfoAsyncTask.execute();



            }
        });

        tokenBalanceButton = (Button)findViewById(R.id.tokenBalanceButton);
        tokenBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                        "migration_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The flag is committed before navigating, so it is already stored when the
                // contact list screen starts.
                editor.putBoolean("pref_migration_31_32_need_existing_account_repull", true);
                editor.commit();
                // getNavigationIntentWithFlags returns the intent to start, and it is assigned
                // back before startActivity.
                Intent redirectIntent = new Intent(SyncTestActivity.this, CoreContactListActivity.class);
                redirectIntent = IntentUtils.getNavigationIntentWithFlags(redirectIntent);
                startActivity(redirectIntent);

            }
        });

        databaseBackupButton = (Button)findViewById(R.id.databaseBackupButton);
        databaseBackupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call as the dbBackUpButton handler further down; both buttons run the
                // identical backup.
                DB_Backup.TO_SD_CARD(getApplicationContext());
            }
        });

        duplicateContactButton = (Button)findViewById(R.id.duplicateContactButton);
        duplicateContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                        "migration_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Sets the duplicate-resolve flag, then opens the contact list the same way the
                // token balance button does.
                editor.putBoolean("pref_migration_31_32_need_duplicate_resolve", true);
                editor.commit();
                Intent intent = new Intent(SyncTestActivity.this, CoreContactListActivity.class);
                intent = IntentUtils.getNavigationIntentWithFlags(intent);
                startActivity(intent);
            }
        });

        unsyncedDataButton = (Button)findViewById(R.id.unsyncedDataButton);
        unsyncedDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sorting by revision number descending puts the highest revision on the first
                // row, which is the only row read.
                Cursor syncHistoryCursor = getApplicationContext().getContentResolver().query(
                        SyncHistory.CONTENT_URI,
                        null,
                        null,
                        null,
                        SyncHistory.REVISION_NUMBER+" DESC "
                );

                int revisionNumber;

                if (CursorUtils.hasValue(syncHistoryCursor)) {
                    // The column index is checked first, because getColumnIndex returns -1 for a
                    // missing column and getInt would fail with it.
                    if (syncHistoryCursor.getColumnIndex(SyncHistory.REVISION_NUMBER) > -1) {
                        revisionNumber = syncHistoryCursor.getInt((syncHistoryCursor.getColumnIndex(SyncHistory.REVISION_NUMBER)));
                    }
                }
                CursorUtils.close(syncHistoryCursor);

                // A fixed list of contact source ids. Each one is looked up, and its telephone
                // rows are walked.
                long[] unsyncedDataIds = new long[]{182354};

                for (long unsyncedDataId : unsyncedDataIds){
                    // The contact is found by its source id. The telephones are then found by the
                    // contact's local id, because Telephone.RESOURCE_ID refers to that id and not
                    // to the source id.
                    Cursor unsyncedDataCursor = Contact.query(getApplicationContext(),Contact.CONTENT_ITEM_URI, null, Contact.SOURCE_ID+"=?", new String[]{String.valueOf(unsyncedDataId)}, "fn COLLATE NOCASE ASC ");
                    if (CursorUtils.hasValue(unsyncedDataCursor)){
                        Contact contactItem = Contact.fromCursor(unsyncedDataCursor);
                        Cursor telCursor = Telephone.query(
                                getApplicationContext(),
                                Telephone.CONTENT_URI,
                                null,
                                Telephone.RESOURCE_ID+"=?",
                                new String[]{
                                        String.valueOf(contactItem.getId())
                                },
                                null
                        );
                        if (CursorUtils.hasValue(telCursor)){
                            while(!telCursor.isAfterLast()){
                                Telephone telItem = Telephone.fromCursor(telCursor);
                                long rawReferenceVersion = telItem.getRawReferenceVersion();
                                long rawReferenceId = telItem.getRawReferenceId();
                                long source_id = telItem.getSource_id();
                                long version = 0;
                                String region_code = null;
                                int country_code = 0;
                                // Only the telephone whose source id matches this fixed value has
                                // its version, region and country code read; for every other row
                                // these stay at 0, null and 0.
                                if (source_id == 109071){
                                    version = telItem.getVersion();
                                    region_code = telItem.getRegion_code();
                                    country_code = telItem.getCountry_code();
                                }
                                telCursor.moveToNext();
                            }
                        }
                        CursorUtils.close(telCursor);
                    }
                    CursorUtils.close(unsyncedDataCursor);
                }
            }
        });

        tagAddButton = (Button)findViewById(R.id.tagAddButton);
        tagAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncTestActivity.this, Tag_Add_New.class);
                intent = IntentUtils.getNavigationIntentWithFlags(intent);
                startActivity(intent);
            }
        });

        accountIdSyncButton = (Button)findViewById(R.id.accountIdSyncButton);
        accountIdSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                        "migration_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Sets the account source id flag, then starts the contact list; the intent passed
                // to startActivity is the one built on the line above.
                editor.putBoolean("pref_migration_31_32_need_account_source_id", true);
                editor.commit();
                Intent intent = new Intent(SyncTestActivity.this, CoreContactListActivity.class);
                IntentUtils.getNavigationIntentWithFlags(intent);
                startActivity(intent);
            }
        });

        profilePhotoSyncButton = (Button)findViewById(R.id.profilePhotoSyncButton);
        profilePhotoSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Pushes profile data through the two-argument TriggerRefresh.
                bundle.putString("syncOperation","profileSync");
                bundle.putString("syncDirection","syncDirectionPush");
                SyncUtils.TriggerRefresh(getApplicationContext(), bundle);
            }
        });

        dbBackupButton = (Button)findViewById(R.id.dbBackUpButton);
        dbBackupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DB_Backup.TO_SD_CARD(getApplicationContext());
            }
        });

        importButton = (Button)findViewById(R.id.importButton);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application context, and startActivity is then
                // called on the activity itself.
                Intent intent = new Intent(SyncTestActivity.this.getApplicationContext(), ContactImportActivity.class);
                intent = IntentUtils.getNavigationIntentWithFlags(intent);
                startActivity(intent);
            }
        });
        contactLookupKeyButton = (Button)findViewById(R.id.contactLookupKeyButton);
        contactLookupKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens the lookup key test screen, passing the same intent to startActivity that
                // was built on the line above.
                Intent intent = new Intent(SyncTestActivity.this.getApplicationContext(), ContactLookupKeyTestActivity.class);
                IntentUtils.getNavigationIntentWithFlags(intent);
                startActivity(intent);
            }
        });


    }


    /**
     * Returning true makes the menu inflated from menu_sync_test appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sync_test, menu);
        return true;
    }

    /**
     * The settings item is consumed and does nothing more; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the migration steps in order on a background thread. Its Bundle result is always null,
     * and no onPostExecute is defined.
     */
    private class UserDataMigrationAsyncTask extends AsyncTask<Void, Void, Bundle>{
        @Override
        protected Bundle doInBackground(Void... params) {
            // Every step reads and writes the same multi-process preferences file, so a flag
            // cleared in one run stays cleared in the next.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    "migration_preferences", Context.MODE_MULTI_PROCESS);
            boolean needAccountSync = sharedPref.getBoolean("pref_need_account_sync", false);
            if (needAccountSync) {
                // Create the account from the profile data fetched from the server
                AccountManager accountManager = AccountManager.get(getApplicationContext());
                Account accounts[] = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");

                // Registration blocks, which is acceptable here because doInBackground runs off
                // the main thread. The client id and secret come from the authentication settings
                // and are sent with the request.
                String regid = BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().blockingRegisterGCM();
                String deviceId = BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().getDeviceId();
                String client_id = AuthenticationSettings.ServerApiDirectory.getClientId();
                String client_secret = AuthenticationSettings.ServerApiDirectory.getClientSecret();
                // An empty registration id skips the whole server step. pref_need_account_sync
                // then stays true, so the next run tries again.
                if (!TextUtils.isEmpty(regid)) {
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        StringBuilder apiUrlBuilder = new StringBuilder();
                        // Builds
                        // REPULL_URI?format=json&registration_id=…&client_id=…&client_secret=… by
                        // joining the values directly into the query string.
                        apiUrlBuilder.append(SyncSettings.ServiceApiDirectory.ProfileApi.REPULL_URI);
                        apiUrlBuilder.append("?");
                        apiUrlBuilder.append("format").append("=").append("json");
                        apiUrlBuilder.append("&");
                        apiUrlBuilder.append("registration_id").append("=").append(regid);
                        apiUrlBuilder.append("&");
                        apiUrlBuilder.append("client_id").append("=").append(client_id);
                        apiUrlBuilder.append("&");
                        apiUrlBuilder.append("client_secret").append("=").append(client_secret);

                        HttpGet httpGet = new HttpGet(apiUrlBuilder.toString());
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        // Only a status that NetworkUtils accepts leads to parsing; any other
                        // status skips account creation and leaves the flag set.
                        if (NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode())) {
                            JSONObject responseJsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

                            // getString and getLong throw JSONException when a key is missing, and
                            // the outer catch then ends this step. The name fields, both tokens
                            // and user_id are required; emails and phones are optional.
                            String first_name = responseJsonObject.getString("first_name");
                            String last_name = responseJsonObject.getString("last_name");
                            String full_name = responseJsonObject.getString("full_name");
                            String email = null;
                            String phone = null;
                            String refreshToken;
                            String authtoken;
                            long userId;

                            // Only the first email and the first phone are kept. A missing key or
                            // an empty array leaves the value null.
                            if (responseJsonObject.has("emails")) {
                                JSONArray emailJsonArray = responseJsonObject.getJSONArray("emails");
                                if (emailJsonArray != null && emailJsonArray.length() > 0) {
                                    email = emailJsonArray.getString(0);
                                }
                            }
                            if (responseJsonObject.has("phones")) {
                                JSONArray phoneJsonArray = responseJsonObject.getJSONArray("phones");
                                if (phoneJsonArray != null && phoneJsonArray.length() > 0) {
                                    phone = phoneJsonArray.getString(0);
                                }
                            }
                            refreshToken = responseJsonObject.getString("refreshtoken");
                            authtoken = responseJsonObject.getString("authtoken");
                            userId = responseJsonObject.getLong("user_id");

                            Bundle userDataBundle = new Bundle();
                            userDataBundle.putString("email", email);
                            userDataBundle.putString("phone", phone);
                            userDataBundle.putString("full_name", full_name);
                            userDataBundle.putString("first_name", first_name);
                            userDataBundle.putString("last_name", last_name);
                            userDataBundle.putLong("account_id", userId);
                            // The account name is the first email, so it is null when the profile
                            // has no email.
                            userDataBundle.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                            userDataBundle.putString(AccountManager.KEY_PASSWORD, null);
                            userDataBundle.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                            userDataBundle.putString("refreshtoken", refreshToken);
                            // The options bundle carries the profile, both tokens and the
                            // IS_NINJA_FIX marker to the authenticator. The password is set to
                            // null.
                            userDataBundle.putBoolean("IS_NINJA_FIX", true);



                            // addAccount receives the activity so the authenticator can start its
                            // own screen. With a null handler, AccountManager runs the callback on
                            // the main thread once the authenticator finishes.
                            accountManager.addAccount("com.lantas.phonebookbeta.accounts", AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, null, userDataBundle, SyncTestActivity.this, new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle bnd = future.getResult();
                                        // isResolved defaults to false. Only a result that sets it
                                        // to true clears pref_need_account_sync and turns on the
                                        // two later steps, so a failure or an exception leaves the
                                        // first step enabled for the next run.
                                        boolean isResolved = bnd.getBoolean("isResolved", false);
                                        if (isResolved) {
                                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                                                    "migration_preferences", Context.MODE_MULTI_PROCESS);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putBoolean("pref_need_account_sync", false);
                                            editor.putBoolean("pref_migration_28_29_need_account_sync", true);
                                            editor.putBoolean("pref_users_profile_sync_new", true);
                                            editor.commit();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, null);


                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }


            // Step two starts the initial resource push and then clears its own flag, so it runs
            // once for each time the flag is set.
            boolean need28_29AccountSync = sharedPref.getBoolean("pref_migration_28_29_need_account_sync", false);
            if (need28_29AccountSync){
                Bundle b = new Bundle();
                b.putBoolean("initialSync", true);
                b.putString("syncOperation", "resourceSync");
                b.putString("syncDirection", "syncDirectionPush");
                SyncUtils.TriggerRefresh(getApplicationContext(), b);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref_migration_28_29_need_account_sync", false);
                editor.commit();
            }

            // Defaults to true, so the profile sync step runs when the key has never been written
            // and runs again only after something sets it back to true.
            boolean usersProfileSync = sharedPref.getBoolean("pref_users_profile_sync_new", true);

            if (usersProfileSync) {
                Bundle b = new Bundle();
                b.putString("syncOperation", "connectionSync");
                b.putString("syncDirection", "syncDirectionPull");
                // The connection pull is queued first, and one forced user pull is then queued for
                // each row of user_user.
                SyncUtils.TriggerRefresh(getApplicationContext(), b, false);
                {
                // Reads user_user straight from the readable database, not through the provider
                // that the userProfileSyncButton handler uses. The arguments select every column
                // and every row, with no distinct, grouping or order.
                Cursor userCursor = BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getReadableDatabase().query(false, "user_user", null, null, null,null,null,null,null);
                if ( CursorUtils.hasValue(userCursor)){
                    while(!userCursor.isAfterLast()){
                        User userItem = User.fromCursor(userCursor);

                        Bundle bundle = new Bundle();
                        bundle.putString("syncOperation","userSync");
                        bundle.putString("syncDirection","syncDirectionPull");
                        bundle.putBoolean("force", true);
                        bundle.putLong(User.SOURCE_ID, userItem.getUser_source_id());
                        SyncUtils.TriggerRefresh(getApplicationContext(), bundle, false);


                        userCursor.moveToNext();
                    }
                }
                CursorUtils.close(userCursor);
                    }

                // The flag is cleared whether or not any user rows were found.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref_users_profile_sync_new", false);
                editor.commit();


            }
            return null;
        }

    }
}
