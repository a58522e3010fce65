/*
 * Robolectric tests of a contact's profile. setUp signs in, adds one phone contact, runs the main
 * screen's import and opens that contact's profile. The tests tap the profile's buttons and check
 * the intents they start: call, message, e-mail and invite. They also work the tag and list
 * dialogs and check the stored links through the TagResource and CustomListResource models.
 * ProfileTests' openProfile and texts do the row finding and the view-text collecting.
 */
package com.pelroza.fragments.contact.tabs;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static com.pelroza.activities.base.MainScreenTests.*;
import static com.pelroza.fragments.contact.tabs.ProfileTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.EditText;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.ui.TagChipAutoComplete;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A contact's profile, opened from the main screen's contact list. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsFragmentActivityTest {

    private Context app;
    private CoreContactListActivity main;
    private ContactDetailsFragmentActivity profile;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        // The signed-in account is not kept; these tests only need to be signed in.
        signIn();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        app = RuntimeEnvironment.getApplication();
        main = startAndImport();
        // openProfile waits for Ann's row to appear in the main list before tapping it, so the
        // import can finish first.
        profile = openProfile(main, "Ann Smith");
    }

    /** Taps the dialog's SAVE, whose handler runs on the main looper. */
    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the save finish before the caller asserts. Without it, the
        // links would be read before they are written.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the tags that link the profile's contact. */
    private String tagsOfContact() {
        List<String> names = new ArrayList<String>();
        for (TagResource link : TagResource.getTagResourceByResourceID(app, profile.getResourceid())) {
            names.add(Tags.getTagByID(app, link.getTagging_id()).getName());
        }
        return names.toString();
    }

    /** The names of the lists that hold the profile's contact. */
    private String listsOfContact() {
        List<String> names = new ArrayList<String>();
        for (CustomListResource link : CustomListResource.getListResourceByResourceID(app, profile.getResourceid())) {
            names.add(CustomList.getListByID(app, link.getList_id()).getName());
        }
        return names.toString();
    }

    @Test
    public void theProfileShowsTheContactsPhonesAndEmails() throws Exception {
        // The full name is read from a static view on the activity class, not from the profile
        // instance.
        assertEquals("Ann Smith", ContactDetailsFragmentActivity.fullname_tv.getText().toString());
        assertEquals("[+1 555 0100]", texts(profile.findViewById(R.id.listViewPhone), R.id.textViewData).toString());
        assertEquals("[ann@example.com]", texts(profile.findViewById(R.id.listViewEmail), R.id.textViewData).toString());

        // A phone's call button dials it.
        ListView phones = (ListView) profile.findViewById(R.id.listViewPhone);
        // getView with a null convertView builds a fresh row from the adapter. Its first action
        // button is tapped directly.
        phones.getAdapter().getView(0, null, phones).findViewById(R.id.buttonAction1).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        // The tel: data keeps the number exactly as stored, spaces included.
        assertEquals(Intent.ACTION_CALL + " tel:+1 555 0100", call.getAction() + " " + call.getData());
        // Its message button addresses the message to it.
        phones.getAdapter().getView(0, null, phones).findViewById(R.id.buttonAction2).performClick();
        // The started intent wraps the message intent under EXTRA_INTENT, so the address is read
        // from the inner intent.
        Intent message = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+1 555 0100", message.getStringExtra("address"));
        // An e-mail's button writes to it.
        ListView emails = (ListView) profile.findViewById(R.id.listViewEmail);
        emails.getAdapter().getView(0, null, emails).findViewById(R.id.buttonAction1).performClick();
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mailto data carries a fixed subject and an empty body after the address.
        assertEquals(Intent.ACTION_SENDTO + " mailto:ann@example.com?subject=Subject&body=", mail.getAction() + " " + mail.getData());
    }

    @Test
    public void inviteStartsAMessageThatCarriesTheInviteText() throws Exception {
        profile.findViewById(R.id.button_invite_profile).performClick();
        Intent invite = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("Get Yello for Android"));
        // The invite is addressed to the contact's first phone, and lists its e-mail in
        // EXTRA_EMAIL.
        assertEquals("+1 555 0100", invite.getStringExtra("address"));
        assertEquals("[ann@example.com]", Arrays.toString(invite.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void theTagChipsAddAndRemoveTheContactsTags() throws Exception {
        profile.findViewById(R.id.buttonETag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.mac_tv_tag)).setText("Work");
        save(dialog);
        // The link is stored under the lower-cased name work, but the chip still shows Work as it
        // was typed.
        assertEquals("[work]", tagsOfContact());
        assertEquals("[Work]", texts(profile.findViewById(R.id.store_tag), R.id.b_text).toString());

        // Opened again, the profile shows the tag as a chip; removing the chip removes the link.
        profile = openProfile(main, "Ann Smith");
        // Once reopened, the profile builds its chips from the stored tag, so the chip now reads
        // work.
        assertEquals("[work]", texts(profile.findViewById(R.id.store_tag), R.id.b_text).toString());
        profile.findViewById(R.id.buttonETag).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        TagChipAutoComplete chips = (TagChipAutoComplete) dialog.findViewById(R.id.mac_tv_tag);
        // The looper is idled before the chips are read, so the dialog has loaded the contact's
        // existing tag as a chip.
        shadowOf(Looper.getMainLooper()).idle();
        chips.removeObject(chips.getObjects().get(0));
        save(dialog);
        // Removing the only chip and saving leaves no link.
        assertEquals("[]", tagsOfContact());
    }

    @Test
    public void theListChipsPutTheContactInANewList() throws Exception {
        profile.findViewById(R.id.buttonEList).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Friends");
        save(dialog);
        // The list link is not in place yet when save returns, so the test polls until the contact
        // is in the lower-cased list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listsOfContact().equals("[friends]");
            }
        });
        // The profile opens again, with the list as a chip.
        profile = start(ContactDetailsFragmentActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("[friends]", texts(profile.findViewById(R.id.store_list), R.id.b_text).toString());
    }
}
