/*
 * Builds and launches Android share intents for email, Gmail and SMS, and joins phone numbers into
 * a single SMS recipient string. The single-message overloads delegate to the full ones with the
 * fixed default subject. sendGmailShare falls back to sendEmailShare when VendorUtils reports
 * Gmail unavailable or the launch fails. The email and Gmail methods catch
 * ActivityNotFoundException and show a toast, while sendMessageShare starts its activity without
 * catching it. Each method returns the intent it built, whether or not an activity was started.
 */
package com.pelroza.utils.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelroza.utils.general.VendorUtils;

import java.util.List;

public class ShareUtils {

    public static Intent sendEmailShare(Context ctx, String subject, String message, String[] emailReceivers){
        Intent shareLauncherIntent = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context such as an application
        // context, which Android requires for startActivity.
        shareLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareLauncherIntent.setType("vnd.android.cursor.item/email");
        shareLauncherIntent.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
        shareLauncherIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareLauncherIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        try {
            ctx.startActivity(shareLauncherIntent);
        }catch (ActivityNotFoundException e){
            Toast.makeText(ctx,"Sorry no chooser installed to process!", Toast.LENGTH_SHORT).show();
        }
        return shareLauncherIntent;
    }

    public static Intent sendEmailShare(Context ctx, String message, String[] emailReceivers){
        return sendEmailShare(ctx, "Contact shared from Yello", message, emailReceivers);
    }

    /**
     * Targets the Gmail compose activity by explicit class name. The returned intent is the Gmail
     * one even when the generic email fallback was launched instead.
     */
    public static Intent sendGmailShare(Context ctx, String subject, String message, String[] emailReceivers){
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("plain/text");
        sendIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (VendorUtils.isGmailAvailableOnDevice(ctx, sendIntent)){
                ctx.startActivity(sendIntent);
            }
            else{
                // The fallback always uses the fixed default subject.
                sendEmailShare(ctx,"Contact shared from Yello", message, emailReceivers);
            }
        }catch (ActivityNotFoundException e){
            Toast.makeText(ctx,"Sorry Gmail is installed in your device to process!", Toast.LENGTH_SHORT).show();
            sendEmailShare(ctx,"Contact shared from Yello", message, emailReceivers);

        }
        return sendIntent;
    }

    public static Intent sendGmailShare(Context ctx, String message, String[] emailReceivers){
        return sendGmailShare(ctx, "Contact shared from Yello", message, emailReceivers);
    }

    public static Intent sendMessageShare(Context ctx, String message, String contactReceivers){
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", contactReceivers);
        smsIntent.putExtra("sms_body", message);
        ctx.startActivity(smsIntent);
        return smsIntent;
    }


    /**
     * Joins numbers with the vendor-specific separator and adds none after the last one. With a
     * separator of ";", ["111", "222"] gives "111;222". An empty list gives "", and a null list
     * throws NullPointerException at size().
     */
    public static String prepareMessageReceivers(Context ctx, List<String> sharedPhones){
        StringBuilder smsReceipientsBuilder = new StringBuilder();
        String messageReceiverSeperator = VendorUtils.getMessageReceiverNameSeperator(ctx);
        if(sharedPhones.size() > 0){
            for(int i=0; i< sharedPhones.size(); i++){
                String phone = sharedPhones.get(i);
                smsReceipientsBuilder.append(phone);
                if(i < sharedPhones.size()-1)
                    smsReceipientsBuilder.append(messageReceiverSeperator);
            }
        }

        return smsReceipientsBuilder.toString();
    }
}
