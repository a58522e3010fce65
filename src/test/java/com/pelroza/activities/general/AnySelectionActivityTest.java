/*
 * Covers the share picker that opens from a contact row, the lists tab and a profile. pick waits
 * for the picker's list, selects receivers and presses share, clearing earlier dialogs so that
 * result sees only the dialog this share raises. Sharing with an app user ends in a server share,
 * checked in the local share table and in both users' share histories. A receiver without the app
 * is offered a text carrying a vCard, and choosing nobody only shows a toast.
 */
package com.pelroza.activities.general;

import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.general.ShareTests.*;
import static com.pelroza.syncadapters.SyncTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The share picker, from the share buttons of the contacts list, the lists tab and the profile:
 * app users get a server share that their next share pull brings in; contacts who aren't are
 * offered a text or an e-mail with a vCard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.pelroza.syncadapters.SyncTests.SyncRequests.class)
public class AnySelectionActivityTest {

    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the device set up for the first of two server users, with the
        // second one among its contacts.
        main = annsDevice();
    }

    /** The picker the app started; taps these receivers, then the share action. */
    private static AnySelectionActivity pick(String... receivers) throws Exception {
        // The picker is taken from the app-wide started-activity queue, as several screens open
        // it.
        AnySelectionActivity picker = start(AnySelectionActivity.class, shadowOf(app()).getNextStartedActivity());
        ListView list = (ListView) picker.findViewById(R.id.mainListView);
        // Waits until the receiving user's row appears, so the list is loaded before any receiver
        // is tapped.
        position(list, R.id.row_tv_fullname, "Bea Reader");
        for (String receiver : receivers) {
            row(list, R.id.row_tv_fullname, receiver).findViewById(R.id.grid_parent).performClick();
        }
        // Clears earlier dialogs so result waits for one raised by this share action.
        ShadowAlertDialog.reset();
        shadowOf(picker).clickMenuItem(R.id.general_share_action);
        return picker;
    }

    /** The dialog that ends a share, once the share push is answered. */
    private static AlertDialog result() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Progress dialogs shown while the push runs are skipped; only the final dialog
                // counts.
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button's handler posted before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longTap(ListView list, int id, String text, int view) throws Exception {
        // Long-clicks the given subview of the row, which selects the row rather than opening it.
        row(list, id, text).findViewById(view).performLongClick();
    }

    @Test
    public void twoContactsAndAListSharedWithAUserReachItsIncomingHistory() throws Exception {
        // Creates a list with one member and pushes it first, so the list exists on the server
        // when it is shared.
        long team = CustomList.insertList(app(), "Team");
        CustomListResource.insertListResource(app(), team, uid("Dan Ford"), false);
        SyncUtils.triggerCustomListResourceSync(app(), "syncDirectionPush");
        syncAll("customlistSync");

        ListView contacts = (ListView) main.findViewById(R.id.mainListView);
        // Two long taps select two contacts for the global share button.
        longTap(contacts, R.id.row_tv_fullname, "Cara Diaz", R.id.row_layout_for_profile);
        longTap(contacts, R.id.row_tv_fullname, "Dan Ford", R.id.row_layout_for_profile);
        main.findViewById(R.id.share_bt_global).performClick();
        pick("Bea Reader");
        AlertDialog done = result();
        assertEquals("2 contacts shared successfully with users using Yello!", shadowOf(done).getTitle().toString());
        // Pressing the negative button leaves the result dialog.
        press(done, DialogInterface.BUTTON_NEGATIVE);

        main.findViewById(R.id.tab2).performClick();
        ListView lists = (ListView) main.findViewById(R.id.customlist_ListView);
        longTap(lists, R.id.listItemName, "Team (1)", R.id.relative_parent);
        ((View) lists.getParent().getParent()).findViewById(R.id.share_bt_global).performClick();
        pick("Bea Reader");
        press(result(), DialogInterface.BUTTON_NEGATIVE);

        String beaId = String.valueOf(userId(bea));
        // Joins each share row to its contact or list name; actor -1 and the receiver's server id
        // select the shares made here, ordered by that name.
        assertEquals("[contact_contact Cara Diaz, contact_contact Dan Ford, custom_list team]", rows("SELECT s.resource_type, "
                + "coalesce(c.fn, l.name) FROM share_share s LEFT JOIN contact_contact c ON s.resource_type = 'contact_contact' "
                + "AND c.uid = s.resource_id LEFT JOIN custom_list l ON s.resource_type = 'custom_list' AND l.id = s.resource_id "
                + "WHERE s.actor_object_id = -1 AND s.recipient_object_id = ? ORDER BY 2", beaId));
        // Tab 1 of the history holds outgoing shares, grouped by receiver.
        assertEquals("[Shared with Bea Reader [Cara Diaz, Dan Ford, team (1)]]", history(main, 1));

        CoreContactListActivity beas = beasDevice();
        // On the receiver's device, shares pulled at its first import appear under tab 0, grouped
        // by sender.
        assertEquals("[Shared by Ann Owner [Cara Diaz, Dan Ford, team (1)]]", history(beas, 0));
    }

    @Test
    public void aContactSharedWithSomeoneWhoIsNotAUserGoesByTextWithItsVCard() throws Exception {
        ListView contacts = (ListView) main.findViewById(R.id.mainListView);
        // Tapping the row's profile area opens the profile, whose floating button opens the picker
        // here.
        row(contacts, R.id.row_tv_fullname, "Cara Diaz").findViewById(R.id.row_layout_for_profile).performClick();
        ContactDetailsFragmentActivity profile = start(ContactDetailsFragmentActivity.class, shadowOf(app()).getNextStartedActivity());
        profile.findViewById(R.id.fab_edit_profile).performClick();
        pick("Dan Ford");
        AlertDialog offer = result();
        assertEquals("Some of the people you want to share the contacts with don't have Yello installed. Contacts can be "
                + "still shared using options like Email or Text.", shadowOf(offer).getMessage().toString());
        press(offer, DialogInterface.BUTTON_POSITIVE);

        Intent text = shadowOf(app()).getNextStartedActivity();
        // The receiver is the third phone contact, whose number ends in 0104 because device steps
        // its index by two.
        assertEquals("vnd.android-dir/mms-sms 555-0104", text.getType() + " " + text.getStringExtra("address"));
        String card = text.getStringExtra("sms_body");
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Cara Diaz\r\nN:;;;;\r\nTEL;TYPE=CELL:555-0102\r\nEMAIL;TYPE=HOME:cara@example.com\r\nEND:VCARD",
                card.substring(0, card.indexOf("END:VCARD") + 9));
        // Text or e-mail offers store no share rows.
        assertEquals("[]", rows("SELECT * FROM share_share"));
    }

    @Test
    public void theShareActionWithNoReceiverChosenAsksForOne() throws Exception {
        ListView contacts = (ListView) main.findViewById(R.id.mainListView);
        row(contacts, R.id.row_tv_fullname, "Cara Diaz").findViewById(R.id.row_bt_share).performClick();
        // pick with no receivers only presses share.
        final AnySelectionActivity picker = pick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Please select user to share with", ShadowToast.getTextOfLatestToast());
        // The picker stays open so a receiver can still be chosen.
        assertFalse(picker.isFinishing());
        assertEquals("[]", rows("SELECT * FROM share_share"));
    }
}
