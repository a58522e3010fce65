/*
 * Turns incoming GCM pushes into local sync work. onHandleIntent runs on the IntentService worker
 * thread, ignores send-error and deleted message types, and for regular messages reads the channel
 * and operation extras. Share, relationship, profile and resource pulls become a
 * SyncUtils.TriggerRefresh call whose bundle names the sync operation and direction and carries
 * every push extra. Group pushes go through syncGroup to a GroupPushTask. After the dispatch, the
 * receiver's wake lock is released.
 */
package com.pelroza.services.gcm;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelroza.activities.contact.ContactImportActivity;
import com.pelroza.activities.group.GroupPushTask;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";
    NotificationCompat.Builder builder;
    /**
     * Fixed id, so each notification posted by sendNotification replaces the previous one rather
     * than stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    /**
     * Process-wide count of regular messages handled, shared by all instances and read only for
     * the debug log; being static, it starts again from zero when the process restarts.
     */
    public static int countNotifications = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Any message types that are
             * not of interest or not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                try {
                    // Either key may be absent, in which case the value is null; a null or empty
                    // channel skips all the dispatch below.
                    String channel = extras.getString("channel");
                    String operation = extras.getString("operation");
                    countNotifications++;

                    Log.d(this.getClass().getSimpleName(),
                            "Notification number: " + countNotifications + "\n" + "channel: "
                                    + channel + " Operation: " + operation);
                    if (extras.containsKey("resource_id"))
                        Log.d(this.getClass().getSimpleName(),
                                "Resource Id:" + extras.getString("resource_id"));
                    AccountManager.get(getApplicationContext());

                    if (!TextUtils.isEmpty(channel)) {
                        // Share, relationship and profile channels match case-sensitively; only
                        // the resource channel uses equalsIgnoreCase, for both channel and
                        // operation.
                        if (channel.equals("share")) {
                            if (operation != null && operation.equals("pull")) {
                                Bundle b = new Bundle();
                                b.putString("syncOperation", "shareSync");
                                b.putString("syncDirection", "syncDirectionPull");
                                // putAll runs after the two keys are set, so a same-named key in
                                // the push payload replaces them; the other extras, such as
                                // resource_id, reach TriggerRefresh unchanged.
                                b.putAll(extras);
                                SyncUtils.TriggerRefresh(getApplicationContext(),
                                        b);
                            }
                        } else if (channel.equals("relationship")) {
                            if (operation != null && operation.equals("pull")) {
                                Bundle b = new Bundle();
                                b.putString("syncOperation", "connectionSync");
                                b.putString("syncDirection", "syncDirectionPull");
                                b.putAll(extras);
                                SyncUtils.TriggerRefresh(getApplicationContext(),
                                        b);
                            }
                        } else if (channel.equals("profile")) {
                            if (operation.equals("pull")) {
                                Bundle b = new Bundle();
                                b.putString("syncOperation", "profileSync");
                                b.putString("syncDirection", "syncDirectionPull");
                                b.putAll(extras);
                                SyncUtils.TriggerRefresh(getApplicationContext(),
                                        b);
                            }
                        } else if (channel.equalsIgnoreCase("resource")) {
                            if (operation.equalsIgnoreCase("pull")) {
                                Bundle b = new Bundle();
                                // Only two resource types start a pull: the custom list table name
                                // maps to customlistSync and contact_contact maps to resourceSync,
                                // both compared ignoring case; any other type is dropped.
                                if (extras.getString("resource_type").equalsIgnoreCase(CustomList.TABLE_NAME)) {
                                    b.putString("syncOperation", "customlistSync");
                                    b.putString("syncDirection", "syncDirectionPull");
                                    b.putAll(extras);
                                    SyncUtils.TriggerRefresh(getApplicationContext(),
                                            b);

                                } else if (extras.getString("resource_type").equalsIgnoreCase("contact_contact")) {
                                    b.putString("syncOperation", "resourceSync");
                                    b.putString("syncDirection", "syncDirectionPull");
                                    b.putAll(extras);
                                    SyncUtils.TriggerRefresh(getApplicationContext(),
                                            b);
                                }
                            }
                        } else if (channel.equals("group")) {
                            // A missing group_id defaults to 0; a non-numeric value throws
                            // NumberFormatException, which the catch below absorbs, so no group
                            // sync runs. Example: "42" gives 42.
                            long group_id = Long.valueOf(extras.getString("group_id", "0"));
                            Log.d(this.getClass().getSimpleName(), "Group Id: " + group_id);
                            String message = extras.getString("message", "");
                            String add = "";
                            // Only a status of exactly "ADD MEMBER" passes the message text, so
                            // syncGroup can attach it as a notification; any other or missing
                            // status pulls the group with a null message.
                            if (!extras.getString("status", add).equals("ADD MEMBER")) {
                                syncGroup(getApplicationContext(), group_id, null, false);
                            } else {
                                syncGroup(getApplicationContext(), group_id, message, true);
                            }
                        }
                    }

                } catch (Exception e) {
                }

                // Reached even when the dispatch above throws, since the empty catch swallows
                // every exception; the whole payload is logged for each regular message.
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Configures a GroupPushTask to pull that one group's details and to check for removed groups,
     * and to carry a notification only when message is non-empty, then starts it on
     * GroupPushTask.THREAD_POOL_EXECUTOR with a null argument.
     */
    public void syncGroup(Context context, long group_id, String message, boolean getDetails) {
        GroupPushTask groupPushAask = new GroupPushTask(context);
        groupPushAask.setNeedToPullSingleDetails(group_id);
        if (message != null && message.length() > 0)
            groupPushAask.setNotifications(message, group_id);
        groupPushAask.setCheckRemovedGroups();
        groupPushAask.executeOnExecutor(GroupPushTask.THREAD_POOL_EXECUTOR, null);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        // Looks up the notification service on each call and posts the message with a big-text
        // style so long text expands; tapping it opens ContactImportActivity through a
        // PendingIntent with request code 0 and no flags.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ContactImportActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
