/*
 * Seeds a fresh app with three phone contacts and an account, launches the contact list, and polls
 * until its last row shows a number. It then draws the window's decor view into a bitmap and saves
 * that as a PNG.
 */
package com.pelroza;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.yello.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app from its launcher, CoreContactListActivity, in Robolectric with
 * the stand-in server (StandInServerListener), the phone stand-ins holding a few contacts, and a
 * signed-in account, then writes the screen it shows to target/screen.png (to -Dbuild.dir if given).
 * Surefire's default names leave it out of the tests: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Clears the process statics and rebuilds the provider before anything is seeded, so
        // nothing an earlier test left behind reaches this screen.
        freshApp();
        phone();
        signIn();
        addPhoneContact("Ann Smith", "+1 555 0100", "ann@example.com");
        addPhoneContact("Bob Jones", "555-0101", "bob@example.com");
        addPhoneContact("Cara Diaz", "555-0102", "cara@example.com");

        // setup() takes the activity through create, start and resume, so its views exist and
        // loading has begun before the wait.
        CoreContactListActivity main = Robolectric.buildActivity(CoreContactListActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.mainListView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the import, the list, then its rows' numbers, which load one after another
                View last = list.getChildAt(list.getChildCount() - 1);
                // A missing last row, or a row with no number view, counts as not ready, so
                // waitFor keeps idling the main looper.
                TextView number = last == null ? null : (TextView) last.findViewById(R.id.row_tv_phone);
                return number != null && number.length() > 0;
            }
        });

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // build.dir overrides the output folder; without it the file goes to target, relative to
        // the working directory.
        File png = new File(System.getProperty("build.dir", "target"), "screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
