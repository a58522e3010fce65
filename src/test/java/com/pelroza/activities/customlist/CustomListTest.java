/*
 * Tests create, edit and delete custom lists through the app's screens. They check the local
 * provider rows with lists() and the server's copy with serverList. The SyncTests.SyncRequests
 * shadow captures the sync requests the screens make, and tests run them with take, sync and
 * syncAll. setUp opens the main screen and runs the import's resource sync first, so the contacts
 * exist on the server before any list refers to them.
 */
package com.pelroza.activities.customlist;

import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.authentication.AuthTests.waitForFinish;
import static com.pelroza.activities.customlist.ListTagTests.*;
import static com.pelroza.syncadapters.SyncTests.sync;
import static com.pelroza.syncadapters.SyncTests.syncAll;
import static com.pelroza.syncadapters.SyncTests.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.syncadapters.SyncTests;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Lists through the app's screens, from the main screen's menu and its Lists tab: create, the
 * add screen's checks, edit and delete; the syncs they ask for run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTests.SyncRequests.class)
public class CustomListTest {

    /**
     * The main screen opened in setUp, from which each test reaches the list screens.
     */
    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        // mainScreen from ListTagTests provides the main screen that every test starts from.
        main = mainScreen();
        // The imported contacts reach the server first, as the import asks.
        sync(take("resourceSync"));
    }

    /**
     * Expects a list with this name to exist: the first match's source_id is returned, the
     * server's id for the list once it has synced.
     */
    private static long sourceId(String list) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CustomList.CONTENT_URI,
                null, "name=?", new String[]{list}, null);
        cursor.moveToFirst();
        long sourceId = cursor.getLong(cursor.getColumnIndex("source_id"));
        cursor.close();
        return sourceId;
    }

    /** Each list as "name deleted [its members' names]", members whose rows are deleted left out. */
    private static String lists() {
        List<String> out = new ArrayList<String>();
        Cursor lists = RuntimeEnvironment.getApplication().getContentResolver().query(CustomList.CONTENT_URI,
                null, null, null, "id");
        while (lists.moveToNext()) {
            List<String> members = new ArrayList<String>();
            Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(CustomListResource.CONTENT_URI,
                    null, "list_id=? AND deleted=0", new String[]{lists.getString(lists.getColumnIndex("id"))}, null);
            while (rows.moveToNext()) members.add(name(rows.getLong(rows.getColumnIndex("resourceid"))));
            rows.close();
            Collections.sort(members);
            out.add(lists.getString(lists.getColumnIndex("name")) + " " + lists.getInt(lists.getColumnIndex("deleted"))
                    + " " + members);
        }
        lists.close();
        return out.toString();
    }

    /**
     * Reads the fn of the first contact with this uid.
     */
    private static String name(long uid) {
        Cursor contact = RuntimeEnvironment.getApplication().getContentResolver().query(Contact.CONTENT_URI,
                null, "uid=?", new String[]{String.valueOf(uid)}, null);
        contact.moveToFirst();
        String name = contact.getString(contact.getColumnIndex("fn"));
        contact.close();
        return name;
    }

    @Test
    public void createAListWithThreeContacts() throws Exception {
        CustomListDetails details = createList(main, "Friends", "Ann Smith", "Bob Jones", "Dan Wu");

        // The typed name "Friends" is stored as "friends".
        assertEquals("[friends 0 [Ann Smith, Bob Jones, Dan Wu]]", lists());
        assertShown((ListView) details.findViewById(R.id.mainListView), R.id.row_tv_fullname,
                "Ann Smith", "Bob Jones", "Dan Wu");
        final TextView count = (TextView) details.findViewById(R.id.tv_list_length);
        // The count is filled in after the members load, so the test waits for it before reading.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().length() > 0;
            }
        });
        assertEquals("Friends (3)", ((TextView) details.findViewById(R.id.tv_list_name)).getText() + "" + count.getText());

        // Runs every queued customlistSync request, which pushes the new list to the server.
        syncAll("customlistSync");
        long sourceId = sourceId("friends");
        assertEquals("friends false [Ann Smith, Bob Jones, Dan Wu]", serverList(sourceId));
        // Opened again, now that the server knows the list, the details screen pulls it.
        details = start(CustomListDetails.class, details.getIntent());
        // The restart queues a pull whose resource_id is the list's server id.
        SyncTests.Request pull = take("customlistSync");
        assertEquals("syncDirectionPull " + sourceId, pull.extras.getString("syncDirection") + " "
                + pull.extras.getString("resource_id"));
        sync(pull);
        assertEquals("[friends 0 [Ann Smith, Bob Jones, Dan Wu]]", lists());
        assertShown((ListView) details.findViewById(R.id.mainListView), R.id.row_tv_fullname,
                "Ann Smith", "Bob Jones", "Dan Wu");
    }

    @Test
    public void theAddScreenAsksForANameAndAContact() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_add_list);
        CustomList_Add_New add = start(CustomList_Add_New.class, shadowOf(main).getNextStartedActivity());

        // A name with no contact picked is refused with a toast.
        fillIn(add, "Friends");
        assertEquals("No contact selected", ShadowToast.getTextOfLatestToast());
        // A blank name is refused even with a contact picked.
        fillIn(add, "  ", "Ann Smith");
        assertEquals("Enter a valid List Name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals("[]", lists());

        // The refused Done kept no picks: Ann, unticked now, is not saved with Bob.
        fillIn(add, "Friends", "Ann Smith", "Bob Jones");
        waitForFinish(add);
        assertEquals("[friends 0 [Bob Jones]]", lists());
    }

    @Test
    public void editTheListAddingOneMemberAndRemovingAnother() throws Exception {
        CustomListDetails details = createList(main, "Friends", "Ann Smith", "Bob Jones", "Dan Wu");
        syncAll("customlistSync");
        details.findViewById(R.id.iv_edit).performClick();
        CustomListEdit edit = start(CustomListEdit.class, shadowOf(details).getNextStartedActivity());
        final ListView members = (ListView) edit.findViewById(R.id.mainListView);
        assertShown(members, R.id.row_tv_fullname, "Ann Smith", "Bob Jones", "Dan Wu");

        edit.findViewById(R.id.fab_add_to_list).performClick();
        CustomList_Add_New add = start(CustomList_Add_New.class, shadowOf(edit).getNextStartedActivity());
        // A null name only picks a contact, adding Cara to the list being edited.
        fillIn(add, null, "Cara Diaz");
        waitForFinish(add);
        assertShown(members, R.id.row_tv_fullname, "Ann Smith", "Bob Jones", "Cara Diaz", "Dan Wu");
        // The delete button on Bob's row removes him from the edit list.
        row(members, R.id.row_tv_fullname, "Bob Jones").findViewById(R.id.row_bt_delete).performClick();
        assertShown(members, R.id.row_tv_fullname, "Ann Smith", "Cara Diaz", "Dan Wu");
        // Done writes the edited members to the local rows checked below.
        edit.findViewById(R.id.lay_done_holder).performClick();

        assertEquals("[friends 0 [Ann Smith, Cara Diaz, Dan Wu]]", lists());
        syncAll("customlistSync");
        assertEquals("friends false [Ann Smith, Cara Diaz, Dan Wu]", serverList(sourceId("friends")));
    }

    @Test
    public void deleteAListByLongTap() throws Exception {
        createList(main, "Friends", "Ann Smith");
        createList(main, "Golf", "Bob Jones");
        syncAll("customlistSync");
        main.findViewById(R.id.tab2).performClick();
        ListView tab = (ListView) main.findViewById(R.id.customlist_ListView);
        assertShown(tab, R.id.listItemName, "Friends (1)", "Golf (1)");

        // A long press on the Golf row shows the delete icon.
        row(tab, R.id.listItemName, "Golf (1)").findViewById(R.id.relative_parent).performLongClick();
        View delete = main.findViewById(R.id.iv_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        assertShown(tab, R.id.listItemName, "Friends (1)");
        // Golf leaves the tab at once but stays locally with deleted = 1 until a sync sends the
        // deletion.
        assertEquals("[friends 0 [Ann Smith], golf 1 [Bob Jones]]", lists());
        syncAll("customlistSync");
        // After the sync the server's copy is marked deleted.
        assertEquals("golf true [Bob Jones]", serverList(sourceId("golf")));
    }

    @Test
    public void leavingTheListBeforeItsSearchEndsIsQuiet() throws Exception {
        CustomListDetails details = createList(main, "Friends", "Ann Smith");
        // A second details screen is built from the same intent, so its lifecycle can be driven
        // directly.
        ActivityController<CustomListDetails> screen = Robolectric.buildActivity(CustomListDetails.class, details.getIntent()).setup();
        // The search runs at once, and its result waits on the main thread until the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        ((EditText) screen.get().findViewById(R.id.search_view)).setText("ann");
        screen.pause().stop().destroy();
        // Idling delivers the search result to the destroyed screen. The test passes if nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
