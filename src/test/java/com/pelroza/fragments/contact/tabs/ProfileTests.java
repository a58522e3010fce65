/*
 * Shared steps for the profile tests. openProfile polls a list on the main screen until a row's
 * full name matches, taps that row's profile area and starts the profile activity that the tap
 * queued. texts collects, in order, the text of every TextView with a given id under a view. It
 * reaches into a ListView's rows through its adapter, so openProfile and the profile tests can
 * read rows and chips without a laid-out screen.
 */
package com.pelroza.fragments.contact.tabs;

import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the contact screens' tests: the main screen after its first-run import, and a
 * contact's profile opened from its row in the contact list.
 */
public class ProfileTests {

    /** Taps the contact's row in the main screen's list of phone contacts and starts the profile that it opens. */
    public static ContactDetailsFragmentActivity openProfile(CoreContactListActivity main, String name) throws Exception {
        // Uses the main list, which holds the phone contacts.
        return openProfile(main, R.id.mainListView, name);
    }

    /** Taps the contact's row in one of the main screen's lists and starts the profile that it opens. */
    public static ContactDetailsFragmentActivity openProfile(CoreContactListActivity main, int listId, final String name)
            throws Exception {
        final ListView list = (ListView) main.findViewById(listId);
        // A one-slot array, because the polling callback can only capture final variables. It
        // keeps the matching row for the click after waitFor.
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter may not be set yet while the main screen loads, so a null adapter
                // counts as no match and the poll tries again.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    row[0] = list.getAdapter().getView(i, null, list);
                    // contains is on the list of texts, so the name must equal a row's full-name
                    // text exactly.
                    if (texts(row[0], R.id.row_tv_fullname).contains(name)) return true;
                }
                return false;
            }
        });
        // The tap goes to the row's profile layout, not to the row itself, because that layout is
        // what opens the profile.
        row[0].findViewById(R.id.row_layout_for_profile).performClick();
        return start(ContactDetailsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The texts of the views with this id under the parent, in order. */
    public static List<String> texts(View parent, int id) {
        List<String> out = new ArrayList<String>();
        // The parent itself counts when it has the id and is a TextView, so a single matching view
        // gives a one-item list.
        if (parent.getId() == id && parent instanceof TextView) out.add(((TextView) parent).getText().toString());
        // A ListView is tested before ViewGroup, which it also is. Its rows come from the adapter
        // through fresh getView calls, so rows that are not attached are read too. Example: a
        // phone list with two rows gives the two textViewData texts, in row order.
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list), id));
        } else if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) out.addAll(texts(((ViewGroup) parent).getChildAt(i), id));
        }
        return out;
    }
}
