/*
 * Robolectric tests for tags, driven through the screens with helpers from ListTagTests: making a
 * tag from the main screen's menu, seeing tags and lists on the Lists & Tags screen, and sharing a
 * tag. setUp supplies the main screen, listsAndTags opens it from drawer row 1, and tag() reads
 * the provider back as "id: uid uid…". Assertions on tags go through the provider, while the
 * screen state is checked through views, intents and fragments.
 */
package com.pelroza.activities.tagging;

import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.customlist.ListTagTests.*;
import static com.pelroza.activities.base.MainScreenTests.drawerRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.drawer.ListTagTabsActivity;
import com.pelroza.activities.share.online.ShareTabActivity;
import com.pelroza.fragments.share.NonUserFragment;
import com.pelroza.fragments.share.UserFragment;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.yello.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Tags through the app's screens: create one from the main menu, the Lists & Tags screen from the
 * drawer, and a tag's share.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /**
     * Replaced by the screen that doneTag returns, so later intent checks read that screen's
     * queue.
     */
    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        main = mainScreen();
    }

    /** Drawer row 1. */
    private ListTagTabsActivity listsAndTags() {
        drawerRow(main, 1);
        // Takes the intent that the drawer click queued and starts the screen it names.
        return start(ListTagTabsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The tag's id and the uids of the contacts it tags. */
    private static String tag(String name) {
        // A null projection returns every column, so the id is found by column name.
        Cursor tag = RuntimeEnvironment.getApplication().getContentResolver().query(Tags.CONTENT_URI, null,
                "name=?", new String[]{name}, null);
        tag.moveToFirst();
        long id = tag.getLong(tag.getColumnIndex("id"));
        tag.close();
        // Builds "id:" followed by " uid" for each tagged contact, sorted by resourceid; two
        // contacts on tag 1 give "1: 2 3".
        StringBuilder out = new StringBuilder(id + ":");
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(TagResource.CONTENT_URI, null,
                "tagging_id=?", new String[]{String.valueOf(id)}, "resourceid");
        while (rows.moveToNext()) out.append(" ").append(rows.getLong(rows.getColumnIndex("resourceid")));
        rows.close();
        return out.toString();
    }

    @Test
    public void createATagOnTwoContacts() throws Exception {
        // Fires the options item as if it were chosen from the menu, which queues the Tag_Add_New
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_add_tag);
        Tag_Add_New add = start(Tag_Add_New.class, shadowOf(main).getNextStartedActivity());
        // A blank name is refused, and the only feedback is the toast checked next.
        fillIn(add, " ", "Ann Smith");
        assertEquals("Enter a valid tag", ShadowToast.getTextOfLatestToast());
        // The refused Done kept no picks: Ann, unticked now, is not tagged.
        main = doneTag(add, "Golf", "Ann Smith", "Bob Jones", "Cara Diaz");

        // The import numbered the contacts 1 to 4 in the order they were added.
        assertEquals("1: 2 3", tag("golf"));
        // The screen that doneTag returns carries a "navigation" extra saying which section to
        // show.
        assertEquals("Tags", main.getIntent().getStringExtra("navigation"));
        // The main screen has no Tags page: it opens the Tags screen over itself.
        Intent tags = shadowOf(main).getNextStartedActivity();
        assertEquals(ListTagTabsActivity.class.getName(), tags.getComponent().getClassName());
        assertEquals("Tags", tags.getStringExtra("navigation"));
    }

    @Test
    public void theListsAndTagsScreenShowsTheListAndTheTag() throws Exception {
        createTag(main, "golf", "Bob Jones", "Cara Diaz");
        createList(main, "Friends", "Ann Smith");
        ListTagTabsActivity screen = listsAndTags();

        // The tag tab's list can be read first; tab 0 is selected below before the custom list
        // view is read.
        assertShown((ListView) screen.findViewById(R.id.tagListView), R.id.tagItemName, "golf");
        assertShown((ListView) screen.findViewById(R.id.tagListView), R.id.tagItemCount, "2");
        screen.getSupportActionBar().setSelectedNavigationItem(0);
        // A list row shows its name with the member count in brackets.
        assertShown((ListView) screen.findViewById(R.id.customlist_ListView), R.id.listItemName, "Friends (1)");
    }

    @Test
    public void aTagsShareOpensTheShareScreen() throws Exception {
        createTag(main, "golf", "Bob Jones", "Cara Diaz");
        ListTagTabsActivity screen = listsAndTags();
        ListView tags = (ListView) screen.findViewById(R.id.tagListView);
        View golf = row(tags, R.id.tagItemName, "golf");

        // A long press selects the tag; the selection's Share item opens the share screen.
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, 5 pixels inside the row's top-left corner; idling the looper
        // for a second lets the long-press timeout pass, so the press counts as long.
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, golf.getLeft() + 5, golf.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Looks for a view with the text "Share" in the whole window, where the selection's menu
        // item is drawn.
        click(screen.getWindow().getDecorView(), "Share");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ShareTabActivity share = start(ShareTabActivity.class, intent);

        // The expected id is taken from tag()'s text before the colon and wrapped in a list, so
        // that its toString matches the serialized extra.
        assertEquals("Tags " + Arrays.asList(Long.valueOf(tag("golf").split(":")[0])),
                intent.getStringExtra("ENTITY") + " " + intent.getSerializableExtra("share_longtapids"));
        assertEquals("Users Contacts", share.getActionBar().getTabAt(0).getText() + " "
                + share.getActionBar().getTabAt(1).getText());
        // The fragment order matches the tabs: users first, non-users second.
        assertEquals(UserFragment.class, share.getSupportFragmentManager().getFragments().get(0).getClass());
        assertEquals(NonUserFragment.class, share.getSupportFragmentManager().getFragments().get(1).getClass());
        // Contacts who are not users get the tagged contacts as text.
        assertEquals("Contact 1:\nBob Jones\n555-0101\n\nContact 2:\nCara Diaz\n555-0102\n\n",
                ((NonUserFragment) share.getSupportFragmentManager().getFragments().get(1)).getNonuser_adapter().getSharedDataString());
    }
}
