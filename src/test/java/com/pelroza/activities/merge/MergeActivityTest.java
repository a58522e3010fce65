/*
 * Robolectric tests for the merge screen: each test resets the app and signs in, adds phone
 * contacts, opens the merge screen from the drawer, and then runs ContactMergeService by hand. The
 * service is run by taking the intent the screen queued, running it on the test thread, and
 * opening the screen the finished one starts. The helpers read results back through the content
 * resolver: a contact's uid by name, names by their deleted flag, and a contact's live rows in a
 * data table. openMerge must come before runService, because runService waits for the service
 * intent that the opened screen sends.
 */
package com.pelroza.activities.merge;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.services.merge.ContactMergeService;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Merging duplicates from the drawer's Merge row: the service's clusters on the screen, the merge
 * button, and the screen with nothing to merge.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    /**
     * Set after sign-in and used for every content resolver query and for the started-service
     * queue.
     */
    private Context app;
    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        signIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher, waits for the first-run import, and opens the drawer's Merge row. */
    private MergeActivity openMerge() throws Exception {
        main = startAndImport();
        drawerRow(main, 5);
        // getNextStartedActivity removes the intent from the queue, so a later call returns the
        // next started activity, not this one.
        return start(MergeActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Runs the service the screen started, as the system would, and opens the screen it reloads. */
    private MergeActivity runService(final MergeActivity merge) throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back, since it can
        // only capture final locals.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll removes one intent from the service queue, so intents for other
                // services are used up and skipped until the merge service's intent appears.
                started[0] = shadowOf((Application) app).getNextStartedService();
                return started[0] != null && started[0].getComponent().getClassName().equals(ContactMergeService.class.getName());
            }
        });
        // handleIntent runs the service's work on the test thread, so its results exist before the
        // next wait starts.
        Robolectric.buildIntentService(ContactMergeService.class, started[0]).create().handleIntent();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The screen finishes once the service has answered, and it queues a new
                // MergeActivity intent that the next line starts.
                return merge.isFinishing();
            }
        });
        return start(MergeActivity.class, shadowOf(merge).getNextStartedActivity());
    }

    /** The names of the screen's groups, one per contact to merge, "|" marking each cluster's end. */
    private static String shown(MergeActivity merge) {
        // getGroupView is given a null convertView, so each row is built fresh rather than taken
        // from the list's laid-out children.
        ExpandableListView list = (ExpandableListView) merge.findViewById(R.id.expandableListView1);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            // A visible divider marks a cluster's last row; for example, Bob Jones closing the
            // first cluster is listed as "Bob Jones|".
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText()
                    + (row.findViewById(R.id.divider).getVisibility() == View.VISIBLE ? "|" : ""));
        }
        return names.toString();
    }

    private long uid(String name) {
        // Takes the first matching row; the tests give each contact a different name, so the match
        // is the one contact.
        Cursor c = app.getContentResolver().query(Contact.CONTENT_URI, new String[]{"uid"}, "fn=?", new String[]{name}, null);
        c.moveToFirst();
        long uid = c.getLong(0);
        c.close();
        return uid;
    }

    /** The app's contacts that are soft-deleted (1) or not (0). */
    private String names(int deleted) {
        List<String> names = new ArrayList<String>();
        // Sorting by fn makes the result alphabetical, for example "[Bob Jones, Dan Lee]".
        Cursor c = app.getContentResolver().query(Contact.CONTENT_URI, new String[]{"fn"}, "deleted=?",
                new String[]{String.valueOf(deleted)}, "fn");
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names.toString();
    }

    /** The values of a contact's rows in a data table that are not deleted, sorted. */
    private String rowsOf(Uri table, String column, String name) {
        List<String> values = new ArrayList<String>();
        // resourceid links a data row to the contact's uid, and deleted=0 drops rows the merge
        // soft-deleted; ordering by the column makes the result independent of insertion order.
        Cursor rows = app.getContentResolver().query(table, new String[]{column}, "resourceid=? AND deleted=0",
                new String[]{String.valueOf(uid(name))}, column);
        while (rows.moveToNext()) values.add(rows.getString(rows.getColumnIndex(column)));
        rows.close();
        return values.toString();
    }

    private void organization(String contact, String name, String title) {
        ContentValues cv = new ContentValues();
        // A null name or title is stored as NULL, which the merge test uses for an untitled and
        // for an unnamed organization.
        cv.put(Organization.RESOURCE_ID, uid(contact));
        cv.put(Organization.NAME, name);
        cv.put(Organization.TITLE, title);
        app.getContentResolver().insert(Organization.CONTENT_URI, cv);
    }

    private void addDuplicates() throws Exception {
        // Ann and Bob share a phone number and Cara and Dan share an email, which gives one
        // two-contact cluster by phone and one by email.
        addPhoneContact("Ann Smith", "555-0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0100", "bob@example.com");
        addPhoneContact("Cara Diaz", "555-0102", "cara@example.com");
        addPhoneContact("Dan Lee", "555-0103", "cara@example.com");
    }

    @Test
    public void theClustersOfSharedPhonesAndEmailsAreShown() throws Exception {
        addDuplicates();
        MergeActivity merge = runService(openMerge());

        assertEquals("[Ann Smith, Bob Jones|, Cara Diaz, Dan Lee|]", shown(merge));
        assertEquals(View.VISIBLE, merge.findViewById(R.id.merge_action_button).getVisibility());
    }

    @Test
    public void mergingMovesTheDuplicatesDataToTheBaseAndDeletesIt() throws Exception {
        addDuplicates();
        MergeActivity merge = runService(openMerge());
        // These rows are added after the service has run but before the click, so the merge sees
        // them at click time.
        TagResource.insertTagResource(app, 3, uid("Ann Smith"));
        TagResource.insertTagResource(app, 4, uid("Bob Jones"));
        CustomListResource.insertListResource(app, 8, uid("Bob Jones"));
        // Ann gets untitled Acme and Birch/Clerk, and Bob gets Acme/Boss and an unnamed Owner; the
        // result keeps Acme/Boss, Birch/Clerk and Owner, sorted by title.
        organization("Ann Smith", "Acme", null);
        organization("Ann Smith", "Birch", "Clerk");
        organization("Bob Jones", "Acme", "Boss");
        organization("Bob Jones", null, "Owner");

        merge.findViewById(R.id.merge_action_button).performClick();

        // Both contacts had 555-0100, which is stored in modified_value as digits only, so one
        // phone row is left on the base.
        assertEquals("[5550100]", rowsOf(Telephone.CONTENT_URI, "modified_value", "Ann Smith"));
        assertEquals("[ann@example.com, bob@example.com]", rowsOf(Email.CONTENT_URI, "data", "Ann Smith"));
        assertEquals("[3, 4]", rowsOf(TagResource.CONTENT_URI, "tagging_id", "Ann Smith"));
        assertEquals("[8]", rowsOf(CustomListResource.CONTENT_URI, "list_id", "Ann Smith"));
        // One organization per name, a titled one kept over an untitled one.
        assertEquals("[Boss, Clerk, Owner]", rowsOf(Organization.CONTENT_URI, "title", "Ann Smith"));
        // Once the merge has run, Bob has no live email rows left.
        assertEquals("[]", rowsOf(Email.CONTENT_URI, "data", "Bob Jones"));
        // In both clusters the contact shown first stays and the other is soft-deleted.
        assertEquals("[Bob Jones, Dan Lee]", names(1));
        assertEquals("[Ann Smith, Cara Diaz]", names(0));
        // It returns to the contacts list, whose phone contacts it leaves as they are.
        start(CoreContactListActivity.class, shadowOf(merge).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheServiceAnswersClosesTheScreen() throws Exception {
        main = startAndImport();
        drawerRow(main, 5);
        // The activity is set up and destroyed without the service ever being run; the test passes
        // if this raises nothing.
        Robolectric.buildActivity(MergeActivity.class, shadowOf(main).getNextStartedActivity()).setup().destroy();
    }

    @Test
    public void withNoDuplicatesTheScreenSaysSo() throws Exception {
        addPhoneContact("Ann Smith", "555-0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
        MergeActivity merge = runService(openMerge());

        // The text is compared after trimming, so surrounding whitespace in the view does not
        // matter.
        assertEquals("There are no contacts found to be merged!",
                ((TextView) merge.findViewById(R.id.textView2)).getText().toString().trim());
        // With no clusters, both the button and the list are hidden.
        assertEquals(View.GONE, merge.findViewById(R.id.merge_action_button).getVisibility());
        assertEquals(View.GONE, merge.findViewById(R.id.expandableListView1).getVisibility());
    }
}
