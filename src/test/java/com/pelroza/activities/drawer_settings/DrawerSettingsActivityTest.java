package com.pelroza.activities.drawer_settings;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.start;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.tutorial.overlay.OverlayContactActivity;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.yello.R;

import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        main = Robolectric.buildActivity(CoreContactListActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, true);
            }
        });
        List<Intent> shown = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(OverlayContactActivity.class.getName())) shown.add(next);
        }
        return shown;
    }

    /** Opens the settings from the drawer's row 3 and ticks or clears its tutorial box. */
    private void setTutorials(boolean on) {
        ListView drawer = (ListView) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView();
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        DrawerSettingsActivity settings = start(DrawerSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        CheckBox box = (CheckBox) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(!on, box.isChecked());
        box.performClick();
        settings.finish();
    }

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
