/*
 * Checks that the settings screen's tutorial check box turns the main screen's contact tutorial on
 * and off. Each call of contactTutorialsOfMainScreen starts a fresh main screen and drains every
 * activity it started, keeping the tutorial overlays. The queue is then empty, so setTutorials
 * reads the settings screen that the drawer row opens.
 */
package com.pelroza.activities.drawer_settings;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.tutorial.overlay.OverlayContactActivity;
import com.pelroza.yello.R;

import java.util.List;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen from the main screen's drawer: its tutorial box brings the tutorials back.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsActivityTest {

    private CoreContactListActivity main;

    @Before
    public void setUp() throws Exception {
        freshApp();
        phone();
        signIn();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
    }

    /** Starts the launcher, waits for the first-run import, and gives the contacts tutorials it showed. */
    private List<Intent> contactTutorialsOfMainScreen() throws Exception {
        main = startAndImport();
        List<Intent> shown = new ArrayList<Intent>();
        // Drains the whole queue, so a stale intent cannot be mistaken for the one the drawer
        // starts next.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(OverlayContactActivity.class.getName())) shown.add(next);
        }
        return shown;
    }

    /** Opens the settings from the drawer's row 3 and ticks or clears its tutorial box. */
    private void setTutorials(boolean on) {
        drawerRow(main, 3);
        DrawerSettingsActivity settings = start(DrawerSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        // The box is taken as the first child of the content view, as the settings screen lays it
        // out.
        CheckBox box = (CheckBox) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // The box must show the opposite state first, so the single click below always lands on
        // the state asked for.
        assertEquals(!on, box.isChecked());
        box.performClick();
        settings.finish();
    }

    /**
     * Off by default, on shows the tutorial exactly once, its OK button closes it, and off keeps
     * it away on the next start.
     */
    @Test
    public void theTutorialBoxShowsTheContactsTutorialOnceAndOffKeepsItAway() throws Exception {
        assertEquals(0, contactTutorialsOfMainScreen().size());

        setTutorials(true);
        List<Intent> shown = contactTutorialsOfMainScreen();
        assertEquals(1, shown.size());
        OverlayContactActivity overlay = start(OverlayContactActivity.class, shown.get(0));
        overlay.findViewById(R.id.ok_clear).performClick();
        assertTrue(overlay.isFinishing());

        setTutorials(false);
        assertEquals(0, contactTutorialsOfMainScreen().size());
    }
}
