/*
 * Checks that a push message broadcast with the GCM receive action leads to the app's own work.
 * The receiver must start GcmIntentService, which the helper push then runs by hand. The service
 * either requests a sync on the signed-in account or posts a notification. Each test starts from a
 * fresh app with one signed-in account, sends its extras as key/value pairs, and polls with
 * waitFor until the effect shows before asserting.
 */
package com.pelroza.services.gcm;

import static com.pelroza.activities.authentication.AuthTests.freshApp;
import static com.pelroza.activities.authentication.AuthTests.waitFor;
import static com.pelroza.activities.base.MainScreenTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelroza.provider.BaseAbstractContentProvider;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Push messages as GCM delivers them: a broadcast to GcmBroadcastReceiver, which hands each to
 * GcmIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        freshApp();
        // The account kept here is the one the first test reads sync status for, so it must be the
        // account signIn registers.
        account = signIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the message to the receiver and runs the service it starts. */
    private void push(String... extras) {
        // The category is the app's package name, the way GCM addresses its receive broadcasts, so
        // the app's receiver matches it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Arguments are read two at a time, so push("channel", "share") puts channel=share;
        // callers pass an even count.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast, so the receiver has run and queued its
        // service before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        // Fails here if the first service the receiver started is anything other than
        // GcmIntentService.
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // Robolectric does not run started services itself, so the handed intent, with the
        // receiver's extras, goes to a service built here and given one start command.
        Robolectric.buildService(GcmIntentService.class, handed).create().startCommand(0, 1);
    }

    @Test
    public void aShareMessageAsksForAShareSyncPull() throws Exception {
        push("channel", "share", "operation", "pull", "sender_source_id", "12");
        // Status is kept per account and authority, and the last argument creates it when absent,
        // so this reference sees syncRequests rise once the service asks for a sync.
        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, BaseAbstractContentProvider.AUTHORITY, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.syncRequests > 0;
            }
        });
        // The three extras are joined so one assertion shows them all: operation shareSync,
        // direction syncDirectionPull, and sender id 12 carried over from the push extras.
        assertEquals("shareSync syncDirectionPull 12", status.syncExtras.getString("syncOperation") + " "
                + status.syncExtras.getString("syncDirection") + " " + status.syncExtras.getString("sender_source_id"));
    }

    @Test
    public void aGroupAddMemberMessagePostsItsNotification() throws Exception {
        push("channel", "group", "group_id", "5", "status", "ADD MEMBER", "message", "Ann added you to Friends");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).size() > 0;
            }
        });
        // Only the first posted notification is checked; its content text must be the message
        // extra, passed through unchanged.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ann added you to Friends", shadowOf(posted).getContentText().toString());
    }
}
