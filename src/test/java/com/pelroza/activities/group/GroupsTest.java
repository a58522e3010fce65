/*
 * Drives two or three signed-in users through the group screens of one Robolectric app, then
 * checks both the local provider rows and the server's JSON answers. Each test starts with a fresh
 * app holding three users, with A's phone current and holding B and C as phone contacts.
 * createGroupOnA builds the shared starting group and leaves `main` as A's running main screen.
 * switchTo tears `main` down, so it may only follow a step that set it. settle() is called after
 * each action whose effects the next assertion reads.
 */
package com.pelroza.activities.group;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.addPhoneContact;
import static com.pelroza.activities.group.GroupTests.*;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.customlist.CustomListDetails;
import com.pelroza.activities.customlist.CustomList_Add_New;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.syncadapters.SyncTests;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups between two users on the stand-in server: A makes a group with B on A's phone, and B's
 * phone follows it through its group sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTests.SyncRequests.class)
public class GroupsTest {

    /**
     * One Device per user; c is only ever picked as a member, never made current.
     */
    private Device a, b, c;
    /**
     * The main screen now running on the current phone; startMain sets it and switchTo replaces
     * it.
     */
    private ActivityController<CoreContactListActivity> main;

    @Before
    public void setUp() throws Exception {
        // Runs before any user is made, so the users and contacts below start from an empty app.
        freshApp();
        a = user("Ann", "Smith");
        b = user("Bob", "Jones");
        c = user("Cara", "Diaz");
        // A's phone is made current before the contacts are added, so both contacts end up in A's
        // address book.
        use(a);
        // Each contact carries the other user's email, and the tests expect picking that contact
        // as a member to reach that user on the server.
        addPhoneContact("Bob Jones", "555-0101", b.email);
        addPhoneContact("Cara Diaz", "555-0102", c.email);
    }

    @After
    public void tearDown() throws Exception {
        // Also runs when a test fails part way through.
        settle(); // the next test's screens use the same background threads
    }

    /** A makes the group "Friends" with B, from the main menu, and comes back to the main screen. */
    private long createGroupOnA() throws Exception {
        main = startMain();
        // Opens the add screen from the main menu, names the group "Friends" and picks Bob as its
        // only member.
        Group_Add_New add = add(main.get(), R.id.action_add_group, Group_Add_New.class, "Friends", "Bob Jones");
        // Saving opens the group's details screen; finishing it returns to the main screen.
        GroupDetails details = next(GroupDetails.class, add);
        details.finish();
        // The pause-resume cycle replays the return to the main screen, and settle comes after it
        // because callers read the server next.
        main.pause().resume();
        settle();
        // column gives a bracketed list such as "[42]", and dropping every non-digit leaves 42;
        // with two groups "[41, 42]" would become 4142, so this only works while one group exists.
        return Long.parseLong(column(Group.CONTENT_URI, Group.SOURCE_ID, null).replaceAll("\\D", ""));
    }

    @Test
    public void aGroupMadeOnAsPhoneIsOnTheServerWithItsMembers() throws Exception {
        long sourceId = createGroupOnA();

        // B's group ids must be exactly this group, for example "[42]" for source id 42.
        assertEquals("[" + sourceId + "]", server("contactgroup/user_groups/?user_id=" + b.userId)
                .getJSONArray("group_ids").toString());
        JSONObject group = server("contactgroup/group_details/?group_id=" + sourceId).getJSONArray("groups").getJSONObject(0);
        // The name typed as "Friends" is read back lower-cased, and the owner is A.
        assertEquals("friends " + a.userId, group.getString("group_name") + " " + group.getLong("owner_id"));
        // The two members are A and B.
        assertEquals(2, group.getJSONArray("members").length());
        // The SQL joins each GroupResource row's dirty flag and sync status into one string, so
        // "[0 complete]" means exactly one row, not dirty and with status complete.
        assertEquals("[0 complete]", column(GroupResource.CONTENT_URI, GroupResource.DIRTY + " || ' ' || "
                + GroupResource.SYNC_STATUS, null));
    }

    /** Leaves this phone for the other user's, and starts its main screen. */
    private void switchTo(Device from, Device to) throws Exception {
        // The old main screen is fully destroyed before the user changes, so the next startMain
        // builds a new screen for the other user.
        main.pause().stop().destroy();
        leave(from);
        use(to);
        main = startMain();
    }

    /** The main screen's Groups tab, which pulls the groups, until it lists this one; its row is tapped. */
    private GroupDetails openFromGroupsTab(String shown) throws Exception {
        // R.id.tab3 is the Groups tab; tapping it makes the list pull the groups.
        main.get().findViewById(R.id.tab3).performClick();
        // row finds the list row whose tv_name reads `shown`, such as "Friends (2)" for a group of
        // two; the tap goes to that row's R.id.parent child.
        row((ListView) main.get().findViewById(R.id.group_ListView), R.id.tv_name, shown).findViewById(R.id.parent).performClick();
        // The tap starts GroupDetails through an intent that the shadow application records, and
        // start builds that activity from it.
        return start(GroupDetails.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bsGroupSyncShowsTheGroupWithAAsItsOwner() throws Exception {
        createGroupOnA();
        switchTo(a, b);

        GroupDetails details = openFromGroupsTab("Friends (2)");
        // B sees the name in lower case, as the server holds it.
        assertEquals("friends", ((TextView) details.findViewById(R.id.tv_list_name)).getText().toString());
        // Page 1 of the details adapter holds the group log, whose first name is the group's
        // creator, A.
        View log = details.mAdapter.getItem(1).getView();
        assertEquals("Ann Smith", ((TextView) log.findViewById(R.id.tv_name)).getText().toString());
    }

    /** The share button of a contact's profile or a list's screen, to the groups in the picker's Groups tab. */
    private void shareToGroup(Activity from, int shareButton, String... groups) throws Exception {
        // The share button starts the picker, which the shadow application records.
        from.findViewById(shareButton).performClick();
        AnySelectionActivity picker = start(AnySelectionActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ViewPager tabs = (ViewPager) picker.findViewById(R.id.pager_share);
        // Page 1 is selected before its fragment's view is searched.
        tabs.setCurrentItem(1);
        Fragment groupsTab = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(1);
        // Each named group's row is tapped once, ticking it for the share.
        for (String group : groups) {
            row((ListView) groupsTab.getView().findViewById(R.id.group_ListView), R.id.tv_name, group)
                    .findViewById(R.id.parent).performClick();
        }
        // One tap of the share menu item shares to every ticked group, and settle lets the share
        // finish before callers read the server.
        shadowOf(picker).clickMenuItem(R.id.general_share_action);
        settle();
    }

    @Test
    public void aContactSharedToTwoGroupsIsSharedInBoth() throws Exception {
        createGroupOnA();
        // A second group, "Family", is made with Cara only, and the detail screen its save opens
        // is closed at once.
        next(GroupDetails.class, add(main.get(), R.id.action_add_group, Group_Add_New.class, "Family", "Cara Diaz")).finish();
        main.pause().resume();
        settle();
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsFragmentActivity.class);
        // Bob's uid is read back from the contacts table by full name, and the non-digit stripping
        // turns "[7]" into 7.
        profile.putExtra("uid", Long.parseLong(column(Contact.CONTENT_URI, "uid", "fn=?", "Bob Jones").replaceAll("\\D", "")));
        shareToGroup(start(ContactDetailsFragmentActivity.class, profile), R.id.fab_edit_profile, "Friends (1)", "Family (1)");

        // The bracketed source-id list, for example "[41, 42]", loses its brackets and spaces and
        // splits into "41" and "42".
        for (String sourceId : column(Group.CONTENT_URI, Group.SOURCE_ID, null).replaceAll("[\\[\\] ]", "").split(",")) {
            // Each group on the server must hold exactly one shared contact, namely Bob.
            assertEquals(1, server("contactgroup/group_details/?group_id=" + sourceId).getJSONArray("groups")
                    .getJSONObject(0).getJSONArray("shared_contacts").length());
        }
    }

    /** The texts of the group log's rows, sorted, once both are filled (its parser may answer twice). */
    private static String log(GroupDetails details) throws Exception {
        // The log's ListView sits inside page 1's view of the details adapter.
        final ListView rows = (ListView) details.mAdapter.getItem(1).getView().findViewById(R.id.lv_activity);
        final List<String> texts = new ArrayList<String>();
        // waitFor calls the Callable again until it answers true.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Cleared on each try, so rows from an earlier, partly filled pass are not counted
                // twice.
                texts.clear();
                // The adapter may still be null on early tries, and then no rows are read.
                for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                    // Row views are built fresh from the adapter, so their texts are read even
                    // though the list is never laid out.
                    View row = rows.getAdapter().getView(i, null, rows);
                    texts.add(((TextView) row.findViewById(R.id.tv_name)).getText() + ":"
                            + ((TextView) row.findViewById(R.id.tv_shared_text)).getText());
                }
                // Done once there are exactly two rows and neither has both texts empty, since
                // such a row reads ":".
                return texts.size() == 2 && !texts.contains(":");
            }
        });
        // Sorting makes the order the rows arrived in irrelevant: "'" sorts before "l", so the
        // contact share comes before the list share.
        Collections.sort(texts);
        return texts.toString();
    }

    @Test
    public void aContactAndAListSharedToTheGroupShowInItsLogOnBothPhones() throws Exception {
        createGroupOnA();
        Application app = RuntimeEnvironment.getApplication();
        Intent profile = new Intent(app, ContactDetailsFragmentActivity.class);
        // Cara's uid, read back from the contacts table by full name.
        profile.putExtra("uid", Long.parseLong(column(Contact.CONTENT_URI, "uid", "fn=?", "Cara Diaz").replaceAll("\\D", "")));
        shareToGroup(start(ContactDetailsFragmentActivity.class, profile), R.id.fab_edit_profile, "Friends (1)");
        // A new list "Work" is made with Cara, opened from the main menu.
        CustomList_Add_New addList = add(main.get(), R.id.action_add_list, CustomList_Add_New.class, "Work", "Cara Diaz");
        sync(take("customlistSync")); // the list push that the new list asks for
        shareToGroup(next(CustomListDetails.class, addList), R.id.fab_share_custom_list, "Friends (2)"); // A is a member too, since the share's pull

        // element_id is the local group id; the non-digit stripping again needs exactly one group.
        Intent group = new Intent(app, GroupDetails.class).putExtra("element_id",
                Long.parseLong(column(Group.CONTENT_URI, Group.ID, null).replaceAll("\\D", "")));
        // Both log rows are A's, and the list name appears in lower case.
        String shared = "[Ann Smith: shared 'Cara Diaz', Ann Smith: shared list 'work']";
        assertEquals(shared, log(start(GroupDetails.class, group)));

        switchTo(a, b);
        sync(take("shareSync")); // the share pull that B's first-run import asks for
        // B's phone must show the very same two log rows.
        assertEquals(shared, log(openFromGroupsTab("Friends (2)")));
    }

    @Test
    public void aMemberThatARemovesIsNoLongerInTheGroupOnBsNextSync() throws Exception {
        createGroupOnA();
        switchTo(a, b);
        // B opens the group once, so B's phone holds it locally before A removes B.
        openFromGroupsTab("Friends (2)").finish();

        // Back to A's phone, where the group is opened from the Groups tab again.
        switchTo(b, a);
        GroupDetails details = openFromGroupsTab("Friends (2)");
        // The edit icon starts GroupEdit, which the details' shadow records.
        details.findViewById(R.id.iv_edit).performClick();
        GroupEdit edit = start(GroupEdit.class, shadowOf(details).getNextStartedActivity());
        // Bob's row is found by full name, and its delete button removes him from the member list.
        row((ListView) edit.findViewById(R.id.mainListView), R.id.row_tv_fullname, "Bob Jones")
                .findViewById(R.id.row_bt_delete).performClick();
        settle();
        // The done area saves the edit, and settle lets the change reach the server.
        edit.findViewById(R.id.lay_done_holder).performClick();
        settle();
        // The only GroupResource left carries A's user id as its source id.
        assertEquals("[" + a.userId + "]", column(GroupResource.CONTENT_URI, GroupResource.SOURCE_ID, null));
        // The server no longer lists any group for B.
        assertEquals("[]", server("contactgroup/user_groups/?user_id=" + b.userId).getJSONArray("group_ids").toString());

        switchTo(a, b);
        // B's phone still holds the group until its Groups tab pulls again.
        assertEquals("[friends]", column(Group.CONTENT_URI, Group.NAME, null));
        main.get().findViewById(R.id.tab3).performClick();
        settle();
        // After the Groups tab pull, B's phone holds no group.
        assertEquals("[]", column(Group.CONTENT_URI, Group.NAME, null));
    }

    @Test
    public void aMemberAddedOnTheEditScreenJoinsTheGroupOnTheServer() throws Exception {
        long sourceId = createGroupOnA();
        // The local group id, with digit stripping that again needs exactly one group.
        Intent group = new Intent(RuntimeEnvironment.getApplication(), GroupDetails.class).putExtra("element_id",
                Long.parseLong(column(Group.CONTENT_URI, Group.ID, null).replaceAll("\\D", "")));
        GroupDetails details = start(GroupDetails.class, group);
        details.findViewById(R.id.iv_edit).performClick();
        GroupEdit edit = start(GroupEdit.class, shadowOf(details).getNextStartedActivity());
        // The add button on the edit screen opens Group_Add_New to pick more members.
        edit.findViewById(R.id.fab_add_to_list).performClick();
        Group_Add_New add = start(Group_Add_New.class, shadowOf(edit).getNextStartedActivity());
        // Cara's row is tapped on the contact list, picking her.
        tapRow((ListView) add.findViewById(R.id.contactListView), R.id.tv_name, "Cara Diaz");
        // Done returns the pick to the edit screen; the edit screen's own done area then saves it.
        add.findViewById(R.id.done).performClick();
        settle();
        edit.findViewById(R.id.lay_done_holder).performClick();
        settle();

        // Cara's user id now lists this group on the server.
        assertEquals("[" + sourceId + "]", server("contactgroup/user_groups/?user_id=" + c.userId)
                .getJSONArray("group_ids").toString());
        // Two GroupResource rows, and neither is dirty after the save.
        assertEquals("[0, 0]", column(GroupResource.CONTENT_URI, GroupResource.DIRTY, null));
    }

    @Test
    public void aGroupWithNoNameIsLeftToBeNamed() throws Exception {
        main = startMain();
        // A name of one space counts as no name.
        Group_Add_New add = add(main.get(), R.id.action_add_group, Group_Add_New.class, " ", "Bob Jones");
        settle();

        // The refusal is shown as a toast.
        assertEquals("Enter a valid Group Name", ShadowToast.getTextOfLatestToast());
        // The add screen stays open for a new name.
        assertFalse(add.isFinishing());
        // No group row was written.
        assertEquals("[]", column(Group.CONTENT_URI, Group.NAME, null));

        // The refused Save kept no picks: Bob, unticked now, is not a member.
        ((TextView) add.findViewById(R.id.listname)).setText("Friends");
        // Bob's row is tapped again after the refused save, and Cara's row is tapped for the first
        // time.
        tapRow((ListView) add.findViewById(R.id.contactListView), R.id.tv_name, "Bob Jones");
        tapRow((ListView) add.findViewById(R.id.contactListView), R.id.tv_name, "Cara Diaz");
        add.findViewById(R.id.done).performClick();
        next(GroupDetails.class, add).finish();
        main.pause().resume();
        settle();
        // After the save and the return to the main screen, B has no group on the server.
        assertEquals("[]", server("contactgroup/user_groups/?user_id=" + b.userId).getJSONArray("group_ids").toString());
        // C has exactly one group on the server.
        assertEquals(1, server("contactgroup/user_groups/?user_id=" + c.userId).getJSONArray("group_ids").length());
    }

    @Test
    public void theMainScreenWithNoGroupChangeMeetsNoError() throws Exception {
        // The main screen goes through a pause-resume cycle with no group change in between.
        main = startMain();
        main.pause().resume();
        settle();
        // Any log line tagged "Invalid Response", or whose message contains "Error", fails the
        // test and shows that line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Invalid Response") || item.msg.contains("Error")) {
                throw new AssertionError(item.tag + ": " + item.msg);
            }
        }
    }
}
