/*
 * Checks that the connection sync finds which phone contacts are app users and reports them. Two
 * of three contacts carry e-mails of users signed up on the server, so the sync's notification
 * counts two. Its content intent, and the drawer's first row, both open the users screen, whose
 * list must come to show just those two, each with name and phone.
 */
package com.pelroza.activities.drawer.user_group;

import static com.pelroza.activities.authentication.AuthTests.assertSoon;
import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.base.MainScreenTests.*;
import static com.pelroza.activities.group.GroupTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.syncadapters.SyncTests;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Users & Groups screen, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTests.SyncRequests.class)
public class UserGroupFromDrawerActivityTest {

    /**
     * The first contact's e-mail belongs to no server user, so it must appear neither in the count
     * nor in the list.
     */
    @Test
    public void theUsersTabListsTheContactsWhoAreAppUsers() throws Exception {
        freshApp();
        phone();
        signIn();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", user("Bob", "Jones").email);
        addPhoneContact("Cara Diaz", "555-0102", user("Cara", "Diaz").email);
        CoreContactListActivity main = startMain().get(); // its connection sync finds the users, and tells of them
        // The notification is looked up by its tag and id, as the connection sync posts it.
        Notification found = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("ConnectionApi", 1);
        // The text keeps its trailing space exactly as the app builds it.
        assertEquals("2 users identified ", found.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the same users screen that the drawer opens.
        assertEquals(UserGroupFromDrawerActivity.class.getName(), shadowOf(found.contentIntent).getSavedIntent().getComponent().getClassName());

        drawerRow(main, 0);
        UserGroupFromDrawerActivity users = start(UserGroupFromDrawerActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = (ListView) users.findViewById(R.id.userListView);
        // assertSoon polls until the rows match, since the users list is filled in the background.
        assertSoon("[Bob Jones 555-0101, Cara Diaz 555-0102]", new Callable<String>() {
            public String call() {
                List<String> names = new ArrayList<String>();
                ListAdapter rows = list.getAdapter();
                for (int i = 0; i < rows.getCount(); i++) {
                    View row = rows.getView(i, null, list);
                    // Each row gives "name phone", so a wrong number on the right name still
                    // fails.
                    names.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " "
                            + ((TextView) row.findViewById(R.id.tv_phone)).getText());
                }
                return names.toString();
            }
        });
    }
}
