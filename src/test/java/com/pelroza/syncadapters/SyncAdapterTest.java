/*
 * Drives the app's sync operations end to end. Each test sets up data as the screens would, lets
 * the app request a sync, and picks that request up with take or syncAll. The request then runs
 * through SyncService by way of the SyncTests helpers, and the test asserts on rows of the local
 * database or on the server's answers. Two users are signed up before every test, and newDevice
 * moves the device from one user to the other by wiping local data, so anything one user pushed
 * reaches the other only through the server. The SyncRequests shadow named in Config records every
 * requestSync call, which take and syncAll depend on.
 */
package com.pelroza.syncadapters;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.addPhoneContact;
import static com.pelroza.activities.base.MainScreenTests.phone;
import static com.pelroza.activities.base.MainScreenTests.startAndImport;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelroza.activities.sync.SyncTestActivity;
import com.pelroza.backendtask.GroupPush;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.services.localresync.LocalResyncService;
import com.pelroza.services.migration.UserDataMigrationService;
import com.pelroza.utils.sync.ProfileUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync operations, each from the sync request the app makes, run through SyncService's
 * adapter against the stand-in server, with two users: Ann, who owns the contacts, and Bea.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTests.SyncRequests.class)
public class SyncAdapterTest {

    /**
     * Both users are signed up on the server in setUp, but neither is on the device until a test
     * calls signIn.
     */
    private AuthenticationUser ann;
    private AuthenticationUser bea;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        // Requests made during freshApp or phone are dropped, so take finds only the ones the test
        // itself causes.
        clearRequests();
        ann = signUp("Ann", "Owner");
        bea = signUp("Bea", "Reader");
    }

    /**
     * Reads a one-value query: rows gives "[42]" for one row of one column, and the brackets are
     * cut off before parsing; more rows or columns, or a NULL, give text that does not parse and
     * throw.
     */
    private static long number(String sql, String... args) {
        String rows = rows(sql, args);
        return Long.parseLong(rows.substring(1, rows.length() - 1));
    }

    /**
     * The local uid of the contact with this full name, which list and tag links use as their
     * resource id.
     */
    private static long uid(String name) {
        return number("SELECT uid FROM contact_contact WHERE fn = ?", name);
    }

    /** Ann's device: two phone contacts imported and pushed. */
    private void annImportsAndPushes() throws Exception {
        signIn(ann);
        addPhoneContact("Cara Diaz", "555-0102", "cara@example.com");
        addPhoneContact("Dan Ford", "555-0103", "dan@example.com");
        startAndImport();
        // The import requests a resourceSync, and running it pushes both contacts and gives them
        // server source ids.
        sync(take("resourceSync"));
    }

    /** A list as the add-list screen makes it, pushed; its source id. */
    private long annMakesTeamList() throws Exception {
        long list = CustomList.insertList(app(), "Team");
        CustomListResource.insertListResource(app(), list, uid("Dan Ford"), false);
        // The push for lists is requested explicitly; syncAll then runs every queued
        // customlistSync, including any a run requests in turn.
        SyncUtils.triggerCustomListResourceSync(app(), "syncDirectionPush");
        syncAll("customlistSync");
        // The server id the push stored on the list, which share and the pull message refer to.
        return number("SELECT source_id FROM custom_list WHERE id = ?", String.valueOf(list));
    }

    /** Bea's device, with her server id learnt by the profile pull of the first-run migration. */
    private void beasDevice() throws Exception {
        newDevice();
        signIn(bea);
        UserDataMigrationService.startActionUserDataMigration(app());
        runMigration();
        // The profile pull stores the second user's server id on the device, ahead of the share or
        // resource pulls the tests send next.
        sync(take("profileSync"));
        // Requests the migration queued are dropped, so the test's next take sees only what its
        // pull message causes.
        clearRequests();
    }

    @Test
    public void importedContactsArePushedAndAnEditIsPushedAgain() throws Exception {
        annImportsAndPushes();
        // Each row reads name, version, dirty flag, and 1 when a server source id is set; after
        // the first push both contacts are version 1 and clean.
        String pushed = "SELECT fn, version, dirty, source_id > 0 FROM contact_contact ORDER BY fn";
        assertEquals("[Cara Diaz 1 0 1, Dan Ford 1 0 1]", rows(pushed));
        assertEquals("[555-0102 0 1, 555-0103 0 1]", rows("SELECT value, dirty, source_id > 0 FROM contact_tel ORDER BY value"));

        clearRequests();
        Cursor cursor = app().getContentResolver().query(Contact.CONTENT_URI, null, "fn = ?", new String[]{"Dan Ford"}, null);
        cursor.moveToFirst();
        Contact dan = Contact.fromCursor(cursor);
        cursor.close();
        // The contact is loaded through the model and saved, the same way an edit screen would
        // save it.
        dan.setFn("Dan Ford Jr");
        dan.save(app());
        // The edit alone sets dirty to 1 and leaves version at 1; saving must also have requested
        // a resourceSync, which take waits for.
        assertEquals("[Cara Diaz 1 0 1, Dan Ford Jr 1 1 1]", rows(pushed));
        sync(take("resourceSync"));
        // After the push the edited contact is at version 2 and clean again, while the untouched
        // contact stays at version 1.
        assertEquals("[Cara Diaz 1 0 1, Dan Ford Jr 2 0 1]", rows(pushed));
    }

    @Test
    public void aListIsPushedAndPulledOnTheDeviceOfAUserItIsSharedWith() throws Exception {
        annImportsAndPushes();
        long team = annMakesTeamList();
        // Both the list and its contact link are clean after the push, and the name reads back in
        // lower case.
        assertEquals("[team 0 0]", rows("SELECT l.name, l.dirty, r.dirty FROM custom_list l JOIN custom_list_resources r ON r.list_id = l.id"));
        // The share goes straight to the server API, so nothing on the owner's device takes part.
        share(ann, userId(bea), "custom_list", team);

        newDevice();
        signIn(bea);
        // The second device learns of the list only through this pull message naming its server
        // id; receive runs GcmIntentService, which requests the customlistSync taken next.
        receive("channel", "resource", "operation", "pull", "resource_type", "custom_list", "resource_id", String.valueOf(team));
        sync(take("customlistSync"));
        // The pulled list is marked shared and keeps the owner's server id as its source id, and
        // its linked contact was pulled along and is marked shared too.
        assertEquals("[team 1 " + team + " Dan Ford 1]", rows("SELECT l.name, l.is_shared, l.source_id, c.fn, c.is_shared "
                + "FROM custom_list l JOIN custom_list_resources r ON r.list_id = l.id JOIN contact_contact c ON c.uid = r.resourceid"));
    }

    @Test
    public void contactsAListAndATagSharedWithAUserReachItAsReceivedRowsWithANotification() throws Exception {
        annImportsAndPushes();
        long friends = Tags.insertTag(app(), "Friends");
        TagResource.insertTagResource(app(), friends, uid("Cara Diaz"));
        // Tag links go up with the resourceSync, so every queued one runs before the list is made.
        syncAll("resourceSync");
        long team = annMakesTeamList();
        long beaId = userId(bea);
        // A contact is shared by its server source id, a list by the source id annMakesTeamList
        // returns, and the tag by its name.
        share(ann, beaId, "contact_contact", number("SELECT source_id FROM contact_contact WHERE fn = 'Cara Diaz'"));
        share(ann, beaId, "custom_list", team);
        share(ann, beaId, "tagging_tagging", "friends");

        beasDevice();
        // num_resources is the count the push carries, and the notification text checked below
        // repeats it.
        receive("channel", "share", "operation", "pull", "sender_source_id", String.valueOf(userId(ann)), "num_resources", "3");
        sync(take("shareSync"));
        // Dan Ford was shared only as a member of the list, yet he arrives too; each contact has
        // its phone number, the shared flag and the sharer's full name.
        assertEquals("[Cara Diaz 555-0102 1 Ann Owner, Dan Ford 555-0103 1 Ann Owner]", rows("SELECT c.fn, t.value, c.is_shared, "
                + "c.shared_by_name FROM contact_contact c JOIN contact_tel t ON t.resourceid = c.uid ORDER BY c.fn"));
        assertEquals("[team 1 Dan Ford]", rows("SELECT l.name, l.is_shared, c.fn FROM custom_list l "
                + "JOIN custom_list_resources r ON r.list_id = l.id JOIN contact_contact c ON c.uid = r.resourceid"));
        assertEquals("[friends 1 Cara Diaz]", rows("SELECT t.name, t.is_shared, c.fn FROM tagging_tagging t "
                + "JOIN tagging_resources r ON r.tagging_id = t.id JOIN contact_contact c ON c.uid = r.resourceid"));
        // The share notification is looked up by the id the app posts it under, not by its order
        // among notifications.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals("Ann Owner shared 3 tags with you ", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void connectionSyncFindsWhichContactsAreAppUsers() throws Exception {
        // The second user is signed in without newDevice, so the phone contacts added next are
        // imported under that account.
        signIn(bea);
        // This contact carries the first user's sign-up e-mail, which is what connectionSync can
        // match to an app user; the other contact's e-mail matches nobody.
        addPhoneContact("Ann O", "555-0104", ann.getEmail());
        addPhoneContact("Zed Yu", "555-0105", "zed@example.com");
        startAndImport();
        sync(take("resourceSync"));
        // The migration requests connectionSync, so it runs only after the import's resourceSync
        // has pushed the contacts.
        runMigration();
        sync(take("connectionSync"));

        long annId = userId(ann);
        // Exactly one user row, holding the matched server id; the unmatched contact keeps
        // user_source_id 0, and user_contact links the match by the contact's source id.
        assertEquals("[" + annId + "]", rows("SELECT user_source_id FROM user_user"));
        assertEquals("[Ann O " + annId + ", Zed Yu 0]", rows("SELECT fn, user_source_id FROM contact_contact ORDER BY fn"));
        assertEquals("[" + annId + " Ann O]", rows("SELECT u.user_source_id, c.fn FROM user_contact u "
                + "JOIN contact_contact c ON c.source_id = u.contact_id"));
    }

    @Test
    public void profileSyncStoresTheAccountsServerIdThatRequestResponseUses() throws Exception {
        signIn(ann);
        startAndImport();
        runMigration();
        sync(take("profileSync"));
        // The id GroupPush reports must equal the server's id for the user, which the profile pull
        // stored on the device.
        assertEquals(userId(ann), new GroupPush(app()).getMyUserId(app()));
    }

    private static byte[] picture() {
        // An 8 by 8 solid red PNG; the profile photo test calls it again and compares the result
        // with what the server returns.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void aContactsPhotoIsUploadedAndDownloadedOnTheDeviceOfAUserItIsSharedWith() throws Exception {
        annImportsAndPushes();
        // A phone contact with a photo, added after the import, reaches the app through the resync.
        Intent resync;
        while (!(resync = shadowOf(app()).getNextStartedService()).getComponent().getClassName().equals(LocalResyncService.class.getName())) ;
        Robolectric.buildService(LocalResyncService.class, resync).create().startCommand(0, 1);
        addPhoneContact("Eve Gray", "555-0106", "eve@example.com");
        // Sorting by descending id makes the first raw contact the one just added, and its photo
        // goes in as a Data row of the photo MIME type.
        Cursor raw = app().getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, null, null, RawContacts._ID + " DESC");
        raw.moveToFirst();
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        raw.close();
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, picture());
        app().getContentResolver().insert(Data.CONTENT_URI, photo);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // rows gives "[]" when there are no rows, so a length above 2 means the resync has
                // written at least one contact_photo row.
                return rows("SELECT id FROM contact_photo").length() > 2;
            }
        });
        // The resync's queued resourceSyncs run first; the migration then requests the photo sync.
        syncAll("resourceSync");
        runMigration();
        sync(take("contactPhotoSync"));
        // An uploaded photo row is clean and has an http server URL; link_display is a local file
        // path, with rows' brackets cut off before the file is read whole.
        String path = rows("SELECT link_display FROM contact_photo WHERE dirty = 0 AND server_url LIKE 'http%'");
        String uploaded = new String(Files.readAllBytes(Paths.get(path.substring(1, path.length() - 1))), "UTF-8");
        share(ann, userId(bea), "contact_contact", number("SELECT source_id FROM contact_contact WHERE fn = 'Eve Gray'"));

        // On Bea's device the first-run migration's photo sync runs after the share pull.
        newDevice();
        signIn(bea);
        UserDataMigrationService.startActionUserDataMigration(app());
        runMigration();
        sync(take("profileSync"));
        receive("channel", "share", "operation", "pull", "sender_source_id", String.valueOf(userId(ann)), "num_resources", "1");
        // The share pull runs before the photo sync, so the shared contact's photo row exists to
        // download.
        sync(take("shareSync"));
        sync(take("contactPhotoSync"));
        // The photo row stores the DownloadManager enqueue id, and the request kept under that id
        // gives the URL the download uses.
        DownloadManager.Request download = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(number("SELECT downloader_enqueue_id FROM contact_photo WHERE server_url LIKE 'http%'"));
        // Fetching that URL with the second user's token must return the same bytes the first
        // device uploaded.
        assertEquals(uploaded, call("GET", shadowOf(download).getUri().toString(), bea.getAccess_token(), null));
    }

    @Test
    public void theProfilePhotoPushStoresTheSourceIdTheServerAnswers() throws Exception {
        final Account account = signIn(ann);
        // The photo is written to the file ProfileUtils names for the profile photo, before the
        // push reads it.
        File cover = ProfileUtils.getProfilePhotoFile(app());
        FileOutputStream out = new FileOutputStream(cover);
        out.write(picture());
        out.close();
        // The sync-test screen's button is the only caller of the profile photo push.
        Robolectric.buildActivity(SyncTestActivity.class).setup().get().findViewById(R.id.profilePhotoSyncButton).performClick();
        // The click leads to a profileSync request, which is taken and run here.
        sync(take("profileSync"));
        final AccountManager am = AccountManager.get(app());
        // Polls until the account's user data holds a source id, then compares it with the
        // server's id for the user.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return am.getUserData(account, AuthenticationUser.SOURCE_ID) != null;
            }
        });
        assertEquals(String.valueOf(userId(ann)), am.getUserData(account, AuthenticationUser.SOURCE_ID));
        // mugshot_url holds the uploaded photo's URL; both sides are decoded as UTF-8 text, so
        // equal bytes give equal strings.
        assertEquals(new String(picture(), "UTF-8"), call("GET", am.getUserData(account, "mugshot_url"), ann.getAccess_token(), null));
    }

    @Test
    public void anOperationTheServerRefusesIsRetriedUpToTheLimit() throws Exception {
        signIn(ann);
        SyncUtils.triggerUserSync(app(), "syncDirectionPull", 987654321L);
        List<Integer> retries = new ArrayList<Integer>();
        // take waits for the first request; next then gathers each retry without waiting, so the
        // loop ends once a run requests no further userSync.
        for (Request request = take("userSync"); request != null; request = next("userSync")) {
            // retryCount is read before the run, so the list holds the count each request carried:
            // 0 for the first and one more for each retry.
            retries.add(request.extras.getInt("retryCount"));
            sync(request);
        }
        // the unknown user's profile is 404: the request, then three retries
        assertEquals("[0, 1, 2, 3]", retries.toString());
    }
}
