/*
 * Runs a series of one-off data migration steps on the background worker thread of an
 * IntentService. Each step is gated by a boolean flag in the "migration_preferences" shared
 * preferences file. startActionUserDataMigration queues an intent, and onHandleIntent passes
 * matching intents to handleActionDataMigration. That method checks the flags in a fixed order,
 * rewrites local contact, telephone, custom list, share and user records or account user data,
 * requests syncs, and clears most flags once their step finishes. Some steps set flags that later
 * steps read in the same pass, so the order of the blocks matters. The service stops itself after
 * every flag has been checked.
 */
package com.pelroza.services.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.helpers.contact.ContactAccountInformation;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.share.Share;
import com.pelroza.models.user.User;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AccountUtils;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.customlist.CustomListUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.util.ArrayList;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the blocking
 * account and registration calls in the migration steps do not run on the main thread.
 */
public class UserDataMigrationService extends IntentService {

    /**
     * onHandleIntent compares this action without regard to case and runs the migration only for
     * intents that carry it.
     */
    private static final String ACTION_DATA_MIGRATION = "com.lantas.services.migration.action.DATA_MIGRATION";

    private static final String EXTRA_PARAM1 = "com.lantas.services.migration.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.lantas.services.migration.extra.PARAM2";

    /**
     * Starts this service to run the pending user data migration steps. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUserDataMigration(Context context) {
        Intent intent = new Intent(context, UserDataMigrationService.class);
        // Without this action the intent would not be treated as a migration request by
        // onHandleIntent.
        intent.setAction(ACTION_DATA_MIGRATION);
        context.startService(intent);
    }

    /**
     * IntentService needs a name, which it gives to its worker thread.
     */
    public UserDataMigrationService() {
        super("UserDataMigrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and nothing runs for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_DATA_MIGRATION)) {
                handleActionDataMigration();
            }
        }
    }

    /**
     * Each step is an independent block that reads its own flag from the same SharedPreferences
     * instance. Because commit writes the in-memory values before it returns, a flag set by an
     * earlier block is seen by a later block in this same call. MODE_MULTI_PROCESS makes the file
     * be reloaded, so flags written by other processes are picked up.
     */
    private void handleActionDataMigration() {
        //runs the migration steps flagged in the migration preferences
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("migration_preferences", Context.MODE_MULTI_PROCESS);
        // Moving the request onto the account re-pull flag means the re-pull block further down
        // sees it as set during this same pass and turns it into an account sync request.
        if (sharedPref.getBoolean("pref_migration_32_33_need_contact_related_info_local_reference", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("pref_migration_31_32_need_existing_account_repull", true);//previous migration step
            editor.putBoolean("pref_migration_32_33_need_contact_related_info_local_reference", false);
            editor.commit();
        }

        // Copies each local contact's device lookup key onto the local record. A local contact's
        // raw contact id is matched against the device Contacts _ID. This block never clears its
        // flag, so it runs again on every pass while the flag stays set.
        if (sharedPref.getBoolean("pref_migration_35_36_need_local_resource_mapping", false)) {
            Cursor cursor = null;

            int matchingResourceCount = 0;
            int noMatchCount = 0;

            // The cursor over device contacts that have a lookup key is only counted and then
            // closed before the same variable is reused for the local contact table.
            cursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.LOOKUP_KEY + " IS NOT NULL", null,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC ");

            if (CursorUtils.hasValue(cursor)) {
                int totalRawContactWithLookup = cursor.getCount();
            }

            CursorUtils.close(cursor);

            // Every local contact is read, sorted by the fn column without regard to case.
            cursor = Contact.query(getApplicationContext(), Contact.CONTENT_URI, null, null, null, "fn COLLATE NOCASE ASC ");

            if (CursorUtils.hasValue(cursor)) {
                int totalMappedContact = cursor.getCount();


                // The loop starts at the first row and stops once the cursor moves past the last
                // one.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Contact contactItem = Contact.fromCursor(cursor);

                    long rawContactId = contactItem.getRaw_contact_id();

                    // The device contact is looked up by its _ID. For example, a local contact
                    // with raw contact id 42 gives the selection "_id=?" with the argument "42",
                    // and any returned row counts as a match.
                    Cursor rawContactCursor = getApplicationContext().getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI, null,
                            ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(rawContactId)},
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC ");

                    if (CursorUtils.hasValue(rawContactCursor)) {
                        matchingResourceCount++;
                        // getColumnIndex returns -1 when the column is missing. With a null
                        // projection the provider returns its full column set, and the key is read
                        // only when the column is present.
                        if (rawContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) > -1) {
                            contactItem.setLocal_lookup_key(rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                            contactItem.save(getApplicationContext(), false);
                        }
                    } else {
                        noMatchCount++;
                        contactItem.getRaw_contact_id();
                    }

                    // The per-contact cursor is closed on every iteration, whether or not it
                    // matched, so only one such cursor is open at a time.
                    CursorUtils.close(rawContactCursor);

                    cursor.moveToNext();
                }
            }

            CursorUtils.close(cursor);
        }

        if (sharedPref.getBoolean("pref_migration_32_33_need_contact_related_info_local_reference", true)) {
        }

        //this migration step iterates over contacts without owner account and tries to find their device account information
        //contacts without any valid device account information are marked as deleted
        if (sharedPref.getBoolean("pref_migration_31_32_need_duplicate_resolve", false)) {
            // Selects local contacts that have no account name, no account type and no social
            // source id, and that are neither shared nor deleted. The selection has no
            // placeholders, so the argument array stays null.
            Cursor cursor = null;

            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();

            // The builder produces "account_name IS  NULL  AND account_type IS  NULL  AND
            // social_source_id IS  NULL  AND is_shared!=1 AND " followed by the Contact.DELETED
            // column and "!=1".
            selection.append("account_name").append(" IS ").append(" NULL ");
            selection.append(" AND ");
            selection.append("account_type").append(" IS ").append(" NULL ");
            selection.append(" AND ");
            selection.append("social_source_id").append(" IS ").append(" NULL ");

            selection.append(" AND ");
            selection.append("is_shared").append("!=").append("1");
            selection.append(" AND ");
            selection.append(Contact.DELETED).append("!=").append("1");

            String selectionStr = selection.toString();
            String[] selArgs = null;

            String sortOrder = "fn COLLATE NOCASE ASC ";

            cursor = Contact.query(getApplicationContext(), Contact.CONTENT_URI, null, selectionStr, selArgs, sortOrder, false);

            if (CursorUtils.hasValue(cursor)) {
                int totalContacts = cursor.getCount();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Contact contactItem = Contact.fromCursor(cursor);

                    if (!TextUtils.isEmpty(String.valueOf(contactItem.getRaw_contact_id()))) {
                        // The device account data is looked up with the contact's raw contact id
                        // as a string.
                        ContactAccountInformation accountInformation = new ContactAccountInformation(getApplicationContext(), String.valueOf(contactItem.getRaw_contact_id()));
                        // A contact that has valid device account data gets its owner fields
                        // filled and is saved. Otherwise it is hidden and deleted, unless it is
                        // already marked deleted.
                        if (ContactResourceUtils.isValidContactAccountInfo(accountInformation)) {
                            //this contact has device account mapping. store it using owner attribute
                            contactItem.loadOwnerAccountInfo(accountInformation);
                            contactItem.save(getApplicationContext(), false);
                        } else {
                            if (!contactItem.isDeleted()) {//skip contacts already marked as deleted
                                contactItem.setIs_visible(false);//mark not visible
                                contactItem.delete(getApplicationContext());//this will put contact at deleted state
                                accountInformation.getAccountName();
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }

            CursorUtils.close(cursor);

            // After the loop, one resource push sync is requested so that the owner changes and
            // deletions are sent. The sync code reads the syncOperation and syncDirection keys of
            // this bundle.
            Bundle loBundle = new Bundle();
            loBundle.putString("syncOperation", "resourceSync");
            loBundle.putString("syncDirection", "syncDirectionPush");

            SyncUtils.TriggerRefresh(getApplicationContext(), loBundle, false);

            // The flag is cleared even when no contact matched, so this step runs only once.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_31_32_need_duplicate_resolve", false);
            editor.commit();
        }

        if (sharedPref.getBoolean("pref_migration_31_32_need_telephone_country_code", false)) {
            Cursor cursor = null;
            //get all telephone where country code or region code is missing

            StringBuilder selection = new StringBuilder();

            ArrayList<String> selectionArgs = new ArrayList<String>();

            // Selects non-deleted telephones whose country code is below the first argument, or
            // whose country or region code is null. With the arguments "0" and "1" the selection
            // reads "( country_code < 0 OR country_code IS NULL OR region_code IS NULL ) AND
            // deleted != 1", using the Telephone column constants. A stored dialing code of -1
            // therefore counts as missing.
            selection.append(" ( ");
            selection.append(Telephone.COUNTRY_CODE).append(" < ").append(" ? ");
            selection.append(" OR ");
            selection.append(Telephone.COUNTRY_CODE).append(" IS ").append(" NULL ");
            selection.append(" OR ");
            selection.append(Telephone.REGION_CODE).append(" IS ").append(" NULL ");
            selection.append(" ) ");
            selection.append(" AND ");
            selection.append(Telephone.DELETED).append("!=").append("?");

            // Arguments follow the placeholder order: the country code bound, then the deleted
            // value.
            selectionArgs.add("0");
            selectionArgs.add(String.valueOf(1));

            String selectionStr = selection.toString();
            String[] selArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
            String sortOrder = null;

            // A null sort order leaves the row order to the provider.
            cursor = Telephone.query(getApplicationContext(), Telephone.CONTENT_URI, null, selectionStr, selArgs, sortOrder);

            if (CursorUtils.hasValue(cursor)) {
                int totalTelephone = cursor.getCount();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Telephone telItem = Telephone.fromCursor(cursor);

                    //check that the owning contact still exists
                    Cursor contactCursor = Contact.query(getApplicationContext(), Contact.CONTENT_ITEM_URI.buildUpon().appendPath(String.valueOf(telItem.getResourceid())).build(), null, null, null, "fn COLLATE NOCASE ASC ");
                    // A telephone whose resource id finds no contact row is skipped and keeps its
                    // old codes.
                    boolean isValid = CursorUtils.hasValue(contactCursor);

                    CursorUtils.close(contactCursor);

                    if (isValid) {
                        //update telephone region code and country dialing code
                        String countryCodeStr = ContactResourceUtils.getCountryCode(telItem.getValue());
                        // The check below treats -1 as "no dialing code found in the number".
                        int countryDialingCode = ContactResourceUtils.getCountryDialingCode(telItem.getValue());

                        if (TextUtils.isEmpty(countryCodeStr) && ContactResourceUtils.isSimCardAvailable(getApplicationContext())) {
                            //no country code could be detected from phone and sim card is available. Let's use the regional setting where app is running
                            countryCodeStr = ContactResourceUtils.getCountryCodeFromSim(getApplicationContext());
                        }

                        if (countryDialingCode == -1 && !TextUtils.isEmpty(countryCodeStr)) {
                            //no country dialing code can not be detected from phone value. use countryCodeStr to get a country dialing code.
                            countryDialingCode = ContactResourceUtils.getCountryDialingCodeFromCountryCode(countryCodeStr);
                        }

                        // An empty region string is stored as null, so a region that was not
                        // detected has a single stored form.
                        if (!TextUtils.isEmpty(countryCodeStr)) {
                            telItem.setRegion_code(countryCodeStr);
                        } else {
                            telItem.setRegion_code(null);
                        }
                        // The dialing code is written even when it is still -1. This happens when
                        // neither the number nor the region yielded one.
                        telItem.setCountry_code(countryDialingCode);

                        telItem.save(getApplicationContext(), false);
                    }

                    cursor.moveToNext();
                }
            }

            CursorUtils.close(cursor);

            // The flag is cleared after the pass, whether or not any telephone was updated.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_31_32_need_telephone_country_code", false);
            editor.commit();
        }

        if (sharedPref.getBoolean("pref_migration_32_33_need_contact_related_info_local_reference", false))
        {
        }

        // The default is true, so this runs whenever the flag has never been written. The flag is
        // cleared after one full pass, even when there are no accounts.
        if (sharedPref.getBoolean("pref_migration_32_33_need_refresh_token", true)) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            // A null or empty account array skips the loop, but the flag is still cleared below.
            Account[] accounts = AccountUtils.getAccount(getApplicationContext());

            if (accounts != null && accounts.length > 0) {

                for (Account account : accounts) {
                    Bundle userInfo = AuthenticationUtils.getTokenizedUserAsBundle(getApplicationContext(), account);

                    //copy the refresh token stored under the old key to the new key
                    if (!userInfo.containsKey("refresh_token")) {
                        String refreshToken = accountManager.getUserData(account, "refreshtoken");
                        // An account with no value under the old key keeps its user data
                        // unchanged.
                        if (!TextUtils.isEmpty(refreshToken)) {
                            accountManager.setUserData(account, "refresh_token", refreshToken);
                        }
                    }
                }
            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_32_33_need_refresh_token", false);
            editor.commit();
        }



        // The re-pull request becomes the account sync flag. The next block reads that flag
        // immediately, and it may have been set by the first block of this same pass.
        if (sharedPref.getBoolean("pref_migration_31_32_need_existing_account_repull", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("pref_need_account_sync", true);
            editor.putBoolean("pref_migration_31_32_need_existing_account_repull", false);
            editor.commit();
        }

        // Accounts of the app's account type that already exist get their auth data re-pulled and
        // written back into their user data. When there is no such account, a new one is added
        // from the re-pulled data.
        if (sharedPref.getBoolean("pref_need_account_sync", false)) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");

            if (accounts != null && accounts.length > 0) {
                // The registration id is fetched once, with a blocking call, before the loop. If
                // it is empty, every account is skipped and the flag stays set, so the step is
                // tried again on the next pass.
                String mRegistrationId = BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().blockingRegisterGCM();
                for (Account account : accounts) {
                    if (!TextUtils.isEmpty(mRegistrationId)) {
                        try {
                            String refreshToken = accountManager.getUserData(account, "refresh_token");
                            // This call blocks until the token is available. Any exception for
                            // this account is caught at the end of the try, and the loop goes on
                            // with the next account.
                            String authToken = accountManager.blockingGetAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, false);
                            String password = accountManager.getPassword(account);

                            Bundle authBundle = AccountUtils.Repull(getApplicationContext());
                            // An empty bundle from Repull means there is nothing to apply, and the
                            // flag stays set.
                            if (authBundle.keySet().size() > 0) {
                                String awesomeAuthToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
                                String authAccount = authBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                String refreshTokenRepull = authBundle.getString("refresh_token");

                                // The data is copied only when the auth token, the account name
                                // and the refresh token are all non-empty.
                                if (!TextUtils.isEmpty(awesomeAuthToken) && !TextUtils.isEmpty(authAccount) && !TextUtils.isEmpty(refreshTokenRepull)) {
                                    for (String key : authBundle.keySet()) {
                                        String userDataValue = null;
                                        try {
                                            // The source id and account_id keys are read as longs
                                            // and stored as strings, because AccountManager user
                                            // data holds strings. For example, 1234L is stored as
                                            // "1234". If reading a key throws, userDataValue stays
                                            // null and null is written for that key.
                                            if (key.equals(AuthenticationUser.SOURCE_ID) || key.equals("account_id")) {
                                                userDataValue = String.valueOf(authBundle.getLong(key));
                                            } else {
                                                userDataValue = authBundle.getString(key);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        accountManager.setUserData(account, key, userDataValue);
                                    }
                                    if (!TextUtils.isEmpty(awesomeAuthToken)) {
                                        // The new token is cached for the full-access token type.
                                        // The sync flag is cleared only here, so a failure for
                                        // every account leaves it set for the next pass.
                                        accountManager.setAuthToken(account, AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, awesomeAuthToken);

                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putBoolean("pref_need_account_sync", false);
                                        editor.commit();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                //create a new account
                String mRegistrationId = BigBangFactory.getInstance(getApplicationContext()).getGCMHelper().blockingRegisterGCM();

                // With no account present, a new account is added only when a registration id was
                // obtained and Repull returned a token and an account name.
                if (!TextUtils.isEmpty(mRegistrationId)) {
                    try {
                        Bundle authBundle = AccountUtils.Repull(getApplicationContext());

                        if (authBundle.keySet().size() > 0) {
                            String awesomeAuthToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
                            String lookupKey = authBundle.getString(AccountManager.KEY_ACCOUNT_NAME);

                            if (!TextUtils.isEmpty(awesomeAuthToken) && !TextUtils.isEmpty(lookupKey)) {
                                // This boolean is added to the options bundle that is passed to
                                // the authenticator along with the re-pulled auth data.
                                authBundle.putBoolean("IS_NINJA_FIX", true);

                                // addAccount returns at once. The callback runs later, on the main
                                // thread because no handler is given, so it may run after this
                                // method has finished and the service has stopped. For that reason
                                // the callback opens the preferences itself instead of using the
                                // local instance.
                                accountManager.addAccount("com.lantas.phonebookbeta.accounts", AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, null, authBundle, null, new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        try {
                                            Bundle bnd = future.getResult();
                                            // Only a result bundle with "isResolved" set to true
                                            // clears the account sync flag and requests the
                                            // initial resource sync and the profile sync. Those
                                            // flags are read by the blocks below in this pass or
                                            // only on a later pass, depending on when the callback
                                            // arrives.
                                            if (bnd.getBoolean("isResolved", false)) {
                                                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("migration_preferences", Context.MODE_MULTI_PROCESS);
                                                SharedPreferences.Editor editor = sharedPref.edit();

                                                editor.putBoolean("pref_need_account_sync", false);
                                                editor.putBoolean("pref_migration_28_29_need_account_sync", true);

                                                //set for new profile sync
                                                editor.putBoolean("pref_users_profile_sync_new", true);

                                                editor.commit();

                                                Intent intent = new Intent(getApplicationContext(), CoreContactListActivity.class);
                                                IntentUtils.getNavigationIntentWithFlags(intent);

                                                // After the flags are committed, the contact list
                                                // screen is opened with the intent prepared by
                                                // IntentUtils.
                                                startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The default is true. Each account without a source id gets one copied from its
        // account_id. If there is no account_id, a profile pull sync is requested for that account
        // instead. The flag is cleared only when at least one account exists, so with no accounts
        // the step repeats on every pass.
        if (sharedPref.getBoolean("pref_migration_31_32_need_account_source_id", true)) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = AccountUtils.getAccount(getApplicationContext());

            if (accounts != null && accounts.length > 0) {
                for (Account mAccount : accounts) {
                    if (TextUtils.isEmpty(accountManager.getUserData(mAccount, AuthenticationUser.SOURCE_ID))) {
                        String accountId = accountManager.getUserData(mAccount, "account_id");
                        if (!TextUtils.isEmpty(accountId)) {
                            accountManager.setUserData(mAccount, AuthenticationUser.SOURCE_ID, accountId);
                        } else {
                            Bundle loBundle = new Bundle();

                            loBundle.putString("syncOperation", "profileSync");
                            loBundle.putString("syncDirection", "syncDirectionPull");

                            SyncUtils.TriggerRefresh(mAccount, loBundle, false);
                        }
                    }
                }

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref_migration_31_32_need_account_source_id", false);
                editor.commit();
            }
        }

        // The default is true, so one contact photo push sync is requested the first time through,
        // and then the flag is cleared.
        if (sharedPref.getBoolean("pref_migration_31_32_need_contact_photo_sync", true)) {
            Bundle loBundle = new Bundle();
            loBundle.putString("syncOperation", "contactPhotoSync");
            loBundle.putString("syncDirection", "syncDirectionPush");

            SyncUtils.TriggerRefresh(getApplicationContext(), loBundle, false);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_31_32_need_contact_photo_sync", false);
            editor.commit();
        }

        // This flag is set by the account creation callback. The request carries initialSync and
        // uses the two-argument TriggerRefresh overload.
        if (sharedPref.getBoolean("pref_migration_28_29_need_account_sync", false)) {
            Bundle loBundle = new Bundle();
            loBundle.putBoolean("initialSync", true);
            loBundle.putString("syncOperation", "resourceSync");
            loBundle.putString("syncDirection", "syncDirectionPush");


            SyncUtils.TriggerRefresh(getApplicationContext(), loBundle);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_28_29_need_account_sync", false);
            editor.commit();
        }

        // The default is true. The block requests a connection pull sync and then a forced user
        // pull sync for every row of the "user_user" table, which is read directly through the
        // native database helper rather than a content provider.
        if (sharedPref.getBoolean("pref_users_profile_sync_new", true)) {
            //start Connection Sync
            Bundle b = new Bundle();
            b.putString("syncOperation", "connectionSync");
            b.putString("syncDirection", "syncDirectionPull");
            SyncUtils.TriggerRefresh(getApplicationContext(), b, false);

            Cursor cursor = BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getReadableDatabase().query(false, "user_user",
                    null,
                    null,
                    null, null, null, null, null
            );

            if (CursorUtils.hasValue(cursor)) {

                while (!cursor.isAfterLast()) {
                    User user = User.fromCursor(cursor);

                    //TriggerRefresh for user
                    Bundle loBundle = new Bundle();
                    loBundle.putString("syncOperation", "userSync");
                    loBundle.putString("syncDirection", "syncDirectionPull");
                    loBundle.putBoolean("force", true);
                    // Each request carries that user's source id under User.SOURCE_ID, so the sync
                    // pulls one user per request.
                    loBundle.putLong(User.SOURCE_ID, user.getUser_source_id());

                    SyncUtils.TriggerRefresh(getApplicationContext(), loBundle, false);
                    cursor.moveToNext();
                }
            }
            CursorUtils.close(cursor);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_users_profile_sync_new", false);
            editor.commit();
        }


        // Custom lists whose source id is 0 are selected, bound through the argument "0" and
        // sorted by name. Their non-shared entries, and the resource mappings of those lists, are
        // marked dirty with a version of at least 1, and then a push sync is requested.
        if (sharedPref.getBoolean("pref_migration_36_37_need_list_sync_share_history_fix", false)) {
            Cursor cursor = null;

            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();

            selection.append(CustomList.SOURCE_ID).append("= ?");

            selectionArgs.add(String.valueOf(0));

            String selectionString = selection.toString();
            String[] selectionValues = selectionArgs.toArray(new String[selectionArgs.size()]);
            String sortOrder = CustomList.NAME;

            cursor = CustomList.query(getApplicationContext(), CustomList.CONTENT_URI, null, selectionString, selectionValues, sortOrder);

            if (CursorUtils.hasValue(cursor)) {
                while (!cursor.isAfterLast()) {
                    CustomList customListItem = CustomList.fromCursor(cursor);
                    // Shared lists are left unchanged.
                    if (!customListItem.isShared()) {
                        if (customListItem.getSource_id() == 0) {
                            customListItem.setDirty(true);
                            // A version of 0 is raised to 1, and any other version is kept.
                            if (customListItem.getVersion() == 0) {
                                customListItem.setVersion(1);
                            }
                            if (customListItem.getRevision_number() == 0) {
                            }

                            customListItem.save(getApplicationContext(), false);

                            // The mappings are fetched by the list's local id. Only mappings with
                            // source id 0 are changed, in the same way as the list.
                            Cursor customListResourceMappingCursor = CustomListUtils.getResourceMappingForCustomList(getApplicationContext(), customListItem.getId());

                            if (CursorUtils.hasValue(customListResourceMappingCursor)) {
                                while (!customListResourceMappingCursor.isAfterLast()) {
                                    CustomListResource customListResourceMappingItem = CustomListResource.fromCursor(customListResourceMappingCursor);
                                    if (customListResourceMappingItem.getSource_id() == 0) {
                                        customListResourceMappingItem.setDirty(true);
                                        if (customListResourceMappingItem.getVersion() == 0) {
                                            customListResourceMappingItem.setVersion(1);
                                        }
                                        customListResourceMappingItem.save(getApplicationContext(), false);
                                    }
                                    customListResourceMappingCursor.moveToNext();
                                }
                            }

                            CursorUtils.close(customListResourceMappingCursor);
                        }
                    }
                    cursor.moveToNext();
                }

                // One custom list resource push sync is requested after the loop, and only when at
                // least one list was selected.
                SyncUtils.triggerCustomListResourceSync(getApplicationContext(), "syncDirectionPush");
            }

            CursorUtils.close(cursor);

            // Shares of resource type "contact_contact" are checked. Their resource id should
            // match a local contact uid, and a share that matches none is remapped to the local id
            // of the contact whose source id equals it.
            Cursor sharedItemCursor = Share.query(getApplicationContext(), Share.CONTENT_URI, null, "resource_type=?", new String[]{String.valueOf("contact_contact")}, null);

            if (CursorUtils.hasValue(sharedItemCursor)) {
                while (!sharedItemCursor.isAfterLast()) {
                    Share sharedItem = Share.fromCursor(sharedItemCursor);

                    Cursor contactCursorByLocalId = Contact.query(getApplicationContext(), Contact.CONTENT_URI, null, "uid=?", new String[]{String.valueOf(sharedItem.getResource_id())}, "fn COLLATE NOCASE ASC ");

                    if (!CursorUtils.hasValue(contactCursorByLocalId)) {
                        //the share references the contact source id, remap it to the local id
                        Cursor contactCursorBySourceId = Contact.query(getApplicationContext(), Contact.CONTENT_URI, null, Contact.SOURCE_ID + "=?", new String[]{String.valueOf(sharedItem.getResource_id())}, "fn COLLATE NOCASE ASC ");

                        if (CursorUtils.hasValue(contactCursorBySourceId)) {
                            Contact contactItem = Contact.fromCursor(contactCursorBySourceId);
                            // For example, a share with resource id 900 and no contact with uid
                            // 900, where a contact with source id 900 has local id 12, is saved
                            // with resource id 12. If no contact matches by either id, the share
                            // stays as it is.
                            sharedItem.setResource_id(contactItem.getId());
                            sharedItem.save(getApplicationContext(), false);
                        }

                        CursorUtils.close(contactCursorBySourceId);
                    }

                    CursorUtils.close(contactCursorByLocalId);

                    sharedItemCursor.moveToNext();
                }
            }

            CursorUtils.close(sharedItemCursor);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_36_37_need_list_sync_share_history_fix", false);
            editor.commit();
        }

        //pull user information for all stored users
        if (sharedPref.getBoolean("pref_migration_37_38_need_pull_user_information", false)) {
            // Every user in the User content table gets a pull sync request with its source id.
            // Unlike the profile step above, this request uses the two-argument overload and sets
            // no force key.
            Cursor userCurssor = User.query(getApplicationContext(), User.CONTENT_URI, null, null, null, null);

            if (CursorUtils.hasValue(userCurssor)) {
                while (!userCurssor.isAfterLast()) {
                    User userItem = User.fromCursor(userCurssor);
                    long userSourceID = userItem.getSource_id();
                    Bundle loBundle = new Bundle();
                    loBundle.putString("syncOperation", "userSync");
                    loBundle.putString("syncDirection", "syncDirectionPull");
                    loBundle.putLong(User.SOURCE_ID, userSourceID);

                    SyncUtils.TriggerRefresh(getApplicationContext(), loBundle);

                    userCurssor.moveToNext();
                }
            }

            CursorUtils.close(userCurssor);

            // The flag is cleared after the requests are queued, even when the table is empty.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("pref_migration_37_38_need_pull_user_information", false);
            editor.commit();
        }

        // The service is stopped after every step has been checked. An account creation callback
        // that has not yet run is not waited for.
        UserDataMigrationService.this.stopSelf();
    }
}
