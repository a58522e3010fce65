/*
 * Signs in on a phone holding two contacts, runs the first-run import, then starts the search
 * screen from its intent and types queries into its search bar. Each query replaces the bar's
 * text, and the result view holds each matching name followed by a blank line, or nothing.
 */
package com.pelroza.activities.search;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.type;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelroza.yello.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search screen, started from its intent as the system would, over the contacts the first run
 * imported: names through FTSContact, numbers through contact_tel.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void findsContactsByPartOfANameOrOfANumber() throws Exception {
        freshApp();
        phone();
        signIn();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
        final Context app = RuntimeEnvironment.getApplication();
        // The import must finish before the search screen starts, so the search finds both
        // contacts.
        startAndImport();

        // setup() takes the new screen through create, start and resume.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class)).setup().get();
        TextView result = (TextView) search.findViewById(R.id.searchresult);
        // "jon" is part of a name, so it finds Bob Jones.
        type(search, R.id.searchbar, "jon");
        assertEquals("Bob Jones\n\n", result.getText().toString());
        // "555 01" finds Ann, whose number is "+1 555 0100", and not Bob's "555-0101".
        type(search, R.id.searchbar, "555 01");
        assertEquals("Ann Smith\n\n", result.getText().toString());
        // The digits "0101" find Bob by his number.
        type(search, R.id.searchbar, "0101");
        assertEquals("Bob Jones\n\n", result.getText().toString());
        // A bracket or a quote is plain text, and the words may come in any order.
        type(search, R.id.searchbar, "(smith \"ann");
        assertEquals("Ann Smith\n\n", result.getText().toString());
        // A query that matches nothing leaves the result empty.
        type(search, R.id.searchbar, "zed");
        assertEquals("", result.getText().toString());
    }
}
