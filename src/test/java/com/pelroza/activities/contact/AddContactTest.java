/*
 * Robolectric tests of the AddContact screen, opened from the main screen's menu after an import.
 * With no phone contacts added in setUp, the phone's Data table starts empty, so phoneData shows
 * exactly the rows a save writes, in the order they were written. Tests fill the form with type,
 * save, and then check the Data rows and the profile screen the save opens.
 */
package com.pelroza.activities.contact;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.type;
import static com.pelroza.activities.authentication.AuthTests.waitForFinish;
import static com.pelroza.activities.base.MainScreenTests.*;
import static com.pelroza.fragments.contact.tabs.ProfileTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.widget.EditText;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding a contact from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    private CoreContactListActivity main;
    private AddContact add;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        signIn();
        main = startAndImport();
        shadowOf(main).clickMenuItem(R.id.action_add_contact);
        // The intent the menu tap started is used to build the AddContact screen, so the screen
        // receives exactly the extras the main screen sent.
        add = start(AddContact.class, shadowOf(main).getNextStartedActivity());
    }

    /** The phone's data rows of each kind, as "mimetype value", in the order written. */
    private static String phoneData() {
        List<String> rows = new ArrayList<String>();
        // Ordering by _id gives the rows in the order they were written, not the provider's own
        // order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.MIMETYPE, Data.DATA1}, null, null, Data._ID);
        while (c.moveToNext()) rows.add(c.getString(0).replaceAll(".*/", "") + " " + c.getString(1));
        c.close();
        return rows.toString();
    }

    @Test
    public void aContactWithTwoPhonesAndAnEmailIsWrittenToThePhoneAndItsProfileOpens() throws Exception {
        type(add, R.id.et_first_name, "Cara");
        type(add, R.id.et_last_name, "Diaz");
        type(add, R.id.et_phone_1, "555-0102");
        // The second phone field is only used after this tap.
        add.findViewById(R.id.tv_add_another_phone).performClick();
        type(add, R.id.et_phone_2, "555-0103");
        type(add, R.id.et_email_1, "cara@example.com");
        add.findViewById(R.id.tv_save).performClick();
        // Everything is read only after the screen finishes, since the rows are written as part of
        // saving.
        waitForFinish(add);

        assertEquals("[name Cara Diaz, phone_v2 555-0102, phone_v2 555-0103, email_v2 cara@example.com]", phoneData());
        // The profile is built from the intent AddContact started, so it shows the contact the
        // save just created.
        ContactDetailsFragmentActivity profile =
                start(ContactDetailsFragmentActivity.class, shadowOf(add).getNextStartedActivity());
        // fullname_tv is a static field on the profile class, not a view looked up in profile.
        assertEquals("Cara Diaz", ContactDetailsFragmentActivity.fullname_tv.getText().toString());
        assertEquals("[555-0102, 555-0103]", texts(profile.findViewById(R.id.listViewPhone), R.id.textViewData).toString());
    }

    @Test
    public void aSaveWithEveryFieldEmptyAsksForTheFirstNameAndWritesNothing() throws Exception {
        // With every field empty, the save stops at the first name: the error is set, no row
        // reaches the phone, and the screen stays open.
        add.findViewById(R.id.tv_save).performClick();

        assertEquals("Must complete", ((EditText) add.findViewById(R.id.et_first_name)).getError().toString());
        assertEquals("[]", phoneData());
        assertFalse(add.isFinishing());
    }
}
