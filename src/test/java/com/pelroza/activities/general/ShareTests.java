/*
 * Sets up two devices that share with each other, each signed in as one of two users signed up on
 * the server. annsDevice must run first: it creates both users and leaves them in the static
 * fields, which beasDevice needs to sign in the receiver and to list the sender in its phone.
 * device runs each device's first-run steps in a fixed order, and the list helpers find rows by
 * their text.
 */
package com.pelroza.activities.general;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.addPhoneContact;
import static com.pelroza.activities.base.MainScreenTests.phone;
import static com.pelroza.activities.base.MainScreenTests.drawerRow;
import static com.pelroza.activities.base.MainScreenTests.startAndImport;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.shareio.ShareIOTabActivity;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the share tests, with two users on the stand-in server: Ann's device, where Bea
 * is a phone contact that the server knows as a user, then Bea's device, where Ann is one.
 */
public class ShareTests {

    /**
     * Set by annsDevice; beasDevice and the tests read them afterwards.
     */
    public static AuthenticationUser ann;
    public static AuthenticationUser bea;

    /** A fresh app signed in as the user, these phone contacts imported and pushed, app users found. */
    public static CoreContactListActivity device(AuthenticationUser user, String... contacts) throws Exception {
        phone();
        signIn(user);
        // Arguments come in name and e-mail pairs; phones come from the pair's index, so contacts
        // at 0, 2 and 4 get numbers ending 0100, 0102 and 0104.
        for (int i = 0; i < contacts.length; i += 2) {
            addPhoneContact(contacts[i], "555-010" + i, contacts[i + 1]);
        }
        CoreContactListActivity main = startAndImport();
        // Takes the pending sync requests by name and runs them in the order the first run asks
        // for them: contact push, migration, profile pull, connection pull.
        sync(take("resourceSync"));
        runMigration();
        sync(take("profileSync"));
        sync(take("connectionSync"));
        return main;
    }

    /** Ann's device, with Bea (a user), Cara and Dan in its phone. */
    public static CoreContactListActivity annsDevice() throws Exception {
        freshApp();
        ann = signUp("Ann", "Owner");
        bea = signUp("Bea", "Reader");
        // The receiver is listed under her server e-mail, so the connection sync marks that
        // contact as an app user.
        return device(ann, "Bea Reader", bea.getEmail(), "Cara Diaz", "cara@example.com", "Dan Ford", "dan@example.com");
    }

    /** Bea's device, handed over fresh, with Ann in its phone; its first import pulls the shares. */
    public static CoreContactListActivity beasDevice() throws Exception {
        newDevice();
        CoreContactListActivity main = device(bea, "Ann Owner", ann.getEmail());
        // The share pull runs last, after the receiver's device exists, so it brings in what the
        // sender shared.
        sync(take("shareSync"));
        return main;
    }

    /** The uid of the app's contact with this name. */
    public static long uid(String name) {
        // All non-digits of the query's text are dropped, so exactly one matching contact is
        // needed for the digits to form its uid.
        return Long.parseLong(rows("SELECT uid FROM contact_contact WHERE fn = ?", name).replaceAll("\\D", ""));
    }

    /** The position of the list's row whose view with this id shows the text, once it shows. */
    public static int position(final ListView list, final int id, final String text) throws Exception {
        final int[] found = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A list with no adapter yet counts as not shown.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
                    if (view != null && text.equals(view.getText().toString().trim())) {
                        // The last matching position is kept, and -1 stays until one is found,
                        // which ends the wait.
                        found[0] = i;
                    }
                }
                return found[0] >= 0;
            }
        });
        return found[0];
    }

    /** That row's view. */
    public static View row(ListView list, int id, String text) throws Exception {
        // The row is built fresh from the adapter, outside the list, but clicks on its subviews
        // still reach their listeners.
        return list.getAdapter().getView(position(list, id, text), null, list);
    }

    /** The share history from the drawer's row 2: its tab's groups, each as "header [child names]". */
    public static String history(CoreContactListActivity main, int tab) {
        // Drawer row 2 opens the share history; tab picks that screen's fragment by index.
        drawerRow(main, 2);
        ShareIOTabActivity history = start(ShareIOTabActivity.class, shadowOf(main).getNextStartedActivity());
        ExpandableListView list = (ExpandableListView) history.getSupportFragmentManager().getFragments().get(tab)
                .getView().findViewById(R.id.expandableListViewShareIO);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> children = new ArrayList<String>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                children.add(text(adapter.getChildView(g, c, false, null, list), R.id.textView_shared_name));
            }
            // Sorting makes a group's children comparable whatever order the adapter gives.
            Collections.sort(children);
            groups.add(text(adapter.getGroupView(g, false, null, list), R.id.textView_sharedby) + " " + children);
        }
        return groups.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
