/*
 * Builds and posts notifications that open a chosen screen when tapped, and builds the Intents for
 * those screens. The three-argument sendNotification and sendListNotification both delegate to the
 * four-argument sendNotification, which wraps the target Intent in a PendingIntent keyed by the
 * notification ID and posts an auto-cancelling big-text notification. Some intent builders set the
 * global FlowSettings flow when the intent is built, not when it is tapped.
 * getGroupDetailsPageIntent runs a Group provider query on the calling thread to turn a source id
 * into a local id.
 */
package com.pelroza.utils.general;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.pelroza.activities.customlist.CustomListDetails;
import com.pelroza.activities.group.GroupDetails;
import com.pelroza.activities.shareio.ShareIOTabActivity;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.group.Group;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

public class NotificationUtils {
	

	public static void sendNotification(int NOTIFICATION_ID,
			Context context, String msg, Intent optionIntent) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification ID is the request code, so each notification ID has its own
		// PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when the same ID is
		// posted again.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
				optionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
		// BigTextStyle shows the whole message when expanded, setContentText gives the collapsed
		// single line, and auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("Yello")
		        .setStyle(new NotificationCompat.BigTextStyle()
		           .bigText(msg))
		        .setContentText(msg)
		        .setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		// Posting again with the same ID replaces the earlier notification instead of adding
		// another.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}



  public static void sendNotification(int NOTIFICATION_ID,
      Context context, String msg)
  {
    // Without an explicit target, a tap opens the share tab activity with no extras.
    sendNotification(NOTIFICATION_ID,context,msg,new Intent(context, ShareIOTabActivity.class));
  }
  
  public static Intent getSharedContactIntent(Context context)
  {
    Intent intent=new Intent(context, ShareIOTabActivity.class);
    intent.putExtra("ENTITY", "isSharedData");
    // This changes the global flow as soon as the intent is built, even if the notification is
    // never tapped.
    FlowSettings.setFLOW("isSharedData");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    // CLEAR_TASK together with NEW_TASK clears the activity's existing task before the activity
    // starts.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }
  
  public static void sendListNotification(int NOTIFICATION_ID,
      Context context, String msg,long listId)
  {
    sendNotification(NOTIFICATION_ID,context,msg,getListDetailsPageIntent(context,listId));
  }
  
  public static Intent getProfilePageIntent(Context context,long sharedContactUid) {
    Intent intent=new Intent(context, ContactDetailsFragmentActivity.class);
    intent.putExtra("uid", sharedContactUid);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }
  
  public static Intent getListDetailsPageIntent(Context context,long listId) {
    Intent intent=new Intent(context, CustomListDetails.class);
    // Navigation flags come from IntentUtils before the extras are added.
    intent=IntentUtils.getNavigationIntentWithFlags(intent);
    intent.putExtra("listId", listId);
    intent.putExtra("ENTITY", "CustomList");
    FlowSettings.setFLOW("CustomList");
    intent.putExtra("flag", "customlist");
    return intent;
  }
  
  public static Intent getGroupDetailsPageIntent(Context context,long groupId)
  {
    Intent intent = new Intent(context, GroupDetails.class);
    // Resolves to 0 when no local group has this source id.
    long groupLocalId=getLocalGroupId(groupId,context);
    intent.putExtra("element_id",groupLocalId);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
  
  public static long getLocalGroupId(long groupId,Context context)
  {
    long localId = 0L;
    Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI,
        null, Group.SOURCE_ID + " =? ",
        new String[] {String.valueOf(groupId) }, null);
    if (CursorUtils.hasValue(cursor)) {
      // hasValue has already moved the cursor to the first matching row, so that row's id is read.
      localId = cursor.getLong(cursor.getColumnIndex(Group.ID));
    }
    CursorUtils.close(cursor);
    return localId;
  }

}
