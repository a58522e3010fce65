/*
 * Shares a tag from Ann's phone to Bea by name, through ShareTabActivity's users tab, then checks
 * each side's share history. annsDevice gives Ann's main screen. The tag and its one contact are
 * written and resourceSync runs before the share screen opens. beasDevice later moves to Bea's
 * phone, where history reads her incoming page.
 */
package com.pelroza.activities.shareio;

import static com.pelroza.activities.authentication.AuthTests.waitForFinish;
import static com.pelroza.activities.general.ShareTests.*;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.share.online.ShareTabActivity;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The share history of a tag shared by name from ShareTabActivity's users tab: Ann's outgoing
 * history, and Bea's incoming history once her share pull has run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.pelroza.syncadapters.SyncTests.SyncRequests.class)
public class ShareIOTabActivityTest {

    @Test
    public void aTagSharedByNameFromTheUsersTabReachesBothHistories() throws Exception {
        CoreContactListActivity main = annsDevice();
        // The tag "Friends" gets one contact, Cara, so its count reads "(1)".
        long friends = Tags.insertTag(app(), "Friends");
        TagResource.insertTagResource(app(), friends, uid("Cara Diaz"));
        // resourceSync runs after the tag and its member are written and before the share screen
        // opens.
        syncAll("resourceSync");

        // as the tag list's share action starts it
        Intent intent = new Intent(main, ShareTabActivity.class).putExtra("ENTITY", "Tags")
                .putExtra("share_longtapids", new ArrayList<Long>(Arrays.asList(friends)));
        // The extras ENTITY "Tags" and the list of long-tapped tag ids tell the screen what to
        // share.
        ShareTabActivity share = Robolectric.buildActivity(ShareTabActivity.class, intent).setup().get();
        ListView users = (ListView) share.findViewById(R.id.userListView);
        // position finds the index of Bea's row by its listtv text.
        int bea = position(users, R.id.listtv, "Bea Reader");
        // A fresh view for Bea's row is clicked at her position, selecting her as the receiver.
        users.performItemClick(users.getAdapter().getView(bea, null, users), bea, bea);
        share.findViewById(R.id.fab_share).performClick();
        // The share button sends the share; the screen finishes when it is done.
        waitForFinish(share);
        assertEquals("Contact shared successfully", ShadowToast.getTextOfLatestToast());
        // Page 1 of Ann's history is her outgoing page, with the tag name in lower case and its
        // count.
        assertEquals("[Shared with Bea Reader [friends (1)]]", history(main, 1));

        CoreContactListActivity beas = beasDevice();
        // Page 0 of Bea's history is her incoming page, naming Ann as the sender.
        assertEquals("[Shared by Ann Owner [friends (1)]]", history(beas, 0));
    }
}
