/*
 * Tests of the local data layer through the app's own model classes: contacts with phones and
 * e-mails, lists, tags and groups with their members, the provider's answers to URIs it does not
 * know, the sync requests and retry count that a change triggers, and the photo link written when
 * a download finishes. setUp clears BigBangFactory's static instance, so each test builds the
 * factory again on its own application.
 */
package com.pelroza.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.contact.SharedImageDownloadReceiver;
import com.pelroza.utils.sync.SyncUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The local data jobs through content://com.pelroza.provider/..., the way the app's models call
 * it, on the database that NativeDatabaseHelper builds from res/raw/initial_create.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseContentProviderTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // BigBangFactory is a process singleton; each test has a fresh app and database.
        Field instance = BigBangFactory.class.getDeclaredField("instance");
        // The field is private and static. Making it accessible and setting it to null drops the
        // instance left over from the previous test.
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    private long saveContact(String name) {
        Contact contact = new Contact(name);
        contact.setIs_visible(true);
        // Returns the new contact's uid. The contact is marked visible when saved, which these
        // tests need to read it back.
        return contact.save(context, false);
    }

    private Contact readContact(long uid, boolean raw) {
        // With raw false, soft-deleted rows are hidden; with raw true, they are returned. Returns
        // null when no row matches the uid.
        Cursor cursor = Contact.query(context, Contact.CONTENT_URI, null, "uid=?",
                new String[]{String.valueOf(uid)}, null, raw);
        Contact contact = cursor.moveToFirst() ? Contact.fromCursor(cursor) : null;
        cursor.close();
        return contact;
    }

    private int count(Uri uri, String selection, long arg) {
        // Counts the rows that match one bound argument, for example the number of members of one
        // list id.
        Cursor cursor = SyncableModel.query(context, uri, null, selection, new String[]{String.valueOf(arg)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void contactWithPhonesAndEmailsIsSavedReadUpdatedAndSoftDeleted() {
        long uid = saveContact("Ann Lee");
        assertTrue(uid > 0);
        ContentValues phone = new ContentValues();
        phone.put(Telephone.RESOURCE_ID, uid);
        phone.put(Telephone.VALUE, "+44 20 7946 0000");
        phone.put(Telephone.TYPE, "Home");
        Telephone.insert(context, Telephone.CONTENT_URI, phone);
        ContentValues email = new ContentValues();
        email.put(Email.RESOURCE_ID, uid);
        email.put(Email.DATA, "ann@example.com");
        Email.insert(context, Email.CONTENT_URI, email);

        Contact contact = readContact(uid, false);
        assertEquals("Ann Lee", contact.getFn());
        assertTrue(contact.isDirty());
        // A new contact starts dirty at version 1 and is not deleted.
        assertEquals(1, contact.getVersion());
        assertFalse(contact.isDeleted());
        Cursor phones = Telephone.query(context, Telephone.CONTENT_URI, null, "resourceid=?",
                new String[]{String.valueOf(uid)}, null);
        assertTrue(phones.moveToFirst());
        assertEquals("+44 20 7946 0000", Telephone.fromCursor(phones).getValue());
        phones.close();
        assertEquals(1, count(Email.CONTENT_URI, "resourceid=?", uid));

        // A contact synced at the server's version 4, edited in the app, is dirty at that version.
        ContentValues clean = new ContentValues();
        clean.put(Contact.DIRTY, false);
        clean.put(Contact.VERSION, 4);
        // Version 4 and not dirty are written as if by a sync. The readback shows the row is left
        // clean.
        Contact.update(context, Contact.CONTENT_URI, clean, "uid=?", new String[]{String.valueOf(uid)}, true);
        contact = readContact(uid, false);
        assertFalse(contact.isDirty());
        contact.setFn("Ann Smith");
        contact.save(context, false);
        contact = readContact(uid, false);
        assertEquals("Ann Smith", contact.getFn());
        // A local edit marks the contact dirty again but keeps the version at 4.
        assertTrue(contact.isDirty());
        assertEquals(4, contact.getVersion());

        contact.delete(context, true, false);
        // The delete is soft: a normal query no longer finds the contact, but the raw query still
        // returns it, deleted and dirty so that the deletion can be pushed.
        assertNull(readContact(uid, false));
        Contact deleted = readContact(uid, true);
        assertTrue(deleted.isDeleted());
        assertTrue(deleted.isDirty());
    }

    @Test
    public void listTagAndGroupKeepTheirMembers() {
        long ann = saveContact("Ann Lee");
        long bob = saveContact("Bob Ray");

        long listId = CustomList.insertList(context, "Friends");
        // List names are matched without regard to case: inserting friends returns the id of
        // Friends.
        assertEquals(listId, CustomList.insertList(context, "friends"));
        CustomListResource.insertMultipleListResource(context, Arrays.asList((int) listId),
                Arrays.asList((int) ann, (int) bob));
        long first = CustomListResource.insertListResource(context, listId, ann, false);
        assertEquals(2, count(CustomListResource.CONTENT_URI, "list_id=?", listId));
        // Adding a member who is already in the list returns the existing row's id, and the member
        // count stays 2.
        assertEquals(first, CustomListResource.insertListResource(context, listId, ann, false));

        // Tagging a contact marks the contact changed for the next push.
        ContentValues clean = new ContentValues();
        clean.put(Contact.DIRTY, false);
        // Every contact is marked clean first, so the dirty flag checked below can only come from
        // the tagging.
        Contact.update(context, Contact.CONTENT_URI, clean, null, null, true);
        long tagId = Tags.insertTag(context, "Work");
        assertTrue(TagResource.insertMultipleTagResource(context, Arrays.asList(tagId), Arrays.asList(ann, bob)));
        assertEquals(2, count(TagResource.CONTENT_URI, "tagging_id=?", tagId));
        assertTrue(readContact(ann, false).isDirty());

        long groupId = Group.insertGroup(context, "Family", false);
        GroupResource.insertGroupResource(context, groupId, ann);
        GroupResource.insertGroupResource(context, groupId, bob);
        GroupResource.insertGroupResource(context, groupId, bob);
        // Bob is added twice, but the group still holds 2 members.
        assertEquals(2, count(GroupResource.CONTENT_URI, "group_id=?", groupId));

        // The group member picker closes the parenthesis its selection is wrapped in, to get one
        // row per user.
        ContentValues user = new ContentValues();
        user.put(Contact.USER_SOURCE_ID, 7);
        // Ann and Bob both get user_source_id 7, so grouping by that column must collapse them
        // into one row.
        Contact.update(context, Contact.CONTENT_URI, user, null, null, true);
        Cursor users = context.getContentResolver().query(Contact.CONTENT_URI, null,
                "user_source_id >? ) GROUP BY (user_source_id", new String[]{"0"}, null);
        assertEquals(1, users.getCount());
        users.close();
    }

    @Test
    public void unknownUrisAreAnsweredAsTheProviderDoes() {
        ContentResolver resolver = context.getContentResolver();
        Uri unknownModule = Uri.parse("content://com.pelroza.provider/nothing/here");
        Uri nonNumericItem = Contact.CONTENT_URI.buildUpon().appendPath("abc").build();
        for (Uri uri : new Uri[]{unknownModule, nonNumericItem}) {
            // For a module the provider does not know, and for an item URI whose id is not
            // numeric: query, type and insert give null, while update and delete change 0 rows.
            assertNull(resolver.query(uri, null, null, null, null));
            assertNull(resolver.getType(uri));
            assertNull(resolver.insert(uri, new ContentValues()));
            assertEquals(0, resolver.update(uri, new ContentValues(), null, null));
            assertEquals(0, resolver.delete(uri, null, null));
        }
        try {
            // Insert on a URI that names one item is rejected with an exception, not a null.
            resolver.insert(Contact.CONTENT_URI.buildUpon().appendPath("1").build(), new ContentValues());
            fail("insert on an item uri");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void changesAskEachAccountForASyncAndFailedSyncsRetryThreeTimes() {
        Account account = new Account("ann@example.com", "com.lantas.phonebookbeta.accounts");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        // After this call, the account is syncable (1) with automatic sync on for the provider.
        SyncUtils.makeAutoSyncable(context, account);
        assertEquals(1, ContentResolver.getIsSyncable(account, "com.pelroza.provider"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.pelroza.provider"));

        Tags.insertTag(context, "Work");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.pelroza.provider");
        // Inserting one tag asks once for a resource push on that account.
        assertEquals(1, status.syncRequests);
        assertEquals("resourceSync", status.syncExtras.getString("syncOperation"));
        assertEquals("syncDirectionPush", status.syncExtras.getString("syncDirection"));

        Bundle extras = new Bundle();
        assertTrue(SyncUtils.ShouldRetry(extras));
        assertTrue(SyncUtils.ShouldRetry(extras));
        assertTrue(SyncUtils.ShouldRetry(extras));
        // The retry count is kept in the extras Bundle itself: the same Bundle allows three
        // retries, and the fourth call says no.
        assertFalse(SyncUtils.ShouldRetry(extras));
    }

    @Test
    public void aFinishedPhotoDownloadIsLinkedToItsPhotoRow() {
        File file = new File(context.getExternalFilesDir(null), "photo.jpg");
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://media.example/photo.jpg"))
                .setDestinationUri(Uri.fromFile(file));
        long downloadId = downloads.enqueue(request);
        // The download is marked successful before the receiver runs, so that the receiver treats
        // it as finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ContentValues photo = new ContentValues();
        photo.put(Photo.RESOURCE_ID, saveContact("Ann Lee"));
        photo.put(Photo.DOWNLOADER_ENQUEUE_ID, downloadId);
        Photo.insert(context, Photo.CONTENT_URI, photo);

        // The broadcast carries only the download id. The receiver finds the photo row through the
        // enqueue id stored on it.
        new SharedImageDownloadReceiver().onReceive(context,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));

        Cursor cursor = Photo.query(context, Photo.CONTENT_URI, null, Photo.DOWNLOADER_ENQUEUE_ID + "=?",
                new String[]{String.valueOf(downloadId)}, null);
        assertTrue(cursor.moveToFirst());
        Photo stored = Photo.fromCursor(cursor);
        cursor.close();
        assertEquals(file.getPath(), stored.getThumbLink());
        // Both the thumbnail link and the display link are set to the downloaded file's path.
        assertEquals(file.getPath(), stored.getLink_display());
    }
}
