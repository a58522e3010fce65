/*
 * Classifies a resource by whether it has phone numbers and email addresses. hasEmailORPhone
 * queries Telephone and Email rows by resource id, fills two static lists and returns one of four
 * InviteData constants. getPhoneList and getEmailList expose those lists afterwards. Both lists
 * are replaced on every call, so the getters reflect only the most recent call and return null
 * before the first one.
 */
package com.pelroza.utils.contact;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.contracts.invite.InviteData;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;

public class InviteUtils {
    /**
     * Shared by all callers; each call assigns a fresh list, so references handed out earlier keep
     * their old contents.
     */
    private static ArrayList<String> phoneList;
    private static ArrayList<String> emailList;

    public static ArrayList<String> getPhoneList() {
        return phoneList;
    }

    public static ArrayList<String> getEmailList() {
        return emailList;
    }

    public static String hasEmailORPhone(Context context, long resId) {
        phoneList  = new ArrayList<String>();
        emailList  = new ArrayList<String>();
        String final_result = null;

        String emailSelID = Email.RESOURCE_ID + "=?";

        String phoneSelID = Telephone.RESOURCE_ID + "=?";

        // One argument array serves both queries, because phones and emails are both selected by
        // resource id.
        String[] selectionArgs = new String[]{String.valueOf(resId)};

        Cursor phoneCursor = Telephone.query(context, Telephone.CONTENT_URI,
                null, phoneSelID, selectionArgs, null);

        if (CursorUtils.hasValue(phoneCursor)) {
            while(phoneCursor.isAfterLast()==false){
                Telephone phoneData;
                phoneData =Telephone.fromCursor(phoneCursor);
                // Phone rows contribute getValue, while the email loop below collects getData.
                phoneList.add(phoneData.getValue());
                phoneCursor.moveToNext();
            }
        }

        CursorUtils.close(phoneCursor);

        //////////// Email ////////////
        Cursor emailCursor = Email.query(context, Email.CONTENT_URI,
                null, emailSelID, selectionArgs, null);

        if (CursorUtils.hasValue(emailCursor)) {
            while(emailCursor.isAfterLast()==false){
                Email emailData ;
                emailData =Email.fromCursor(emailCursor);
                emailList.add(emailData.getData());
                emailCursor.moveToNext();
            }
        }
        CursorUtils.close(emailCursor);


        //////////// Result Conditions ////////////

        if (phoneList.size() == 0 && emailList.size() == 0) {
            final_result = InviteData.NO_PHONE_NO_EMAIL;

        } else if (phoneList.size() == 0 && emailList.size() > 0) {
            final_result = InviteData.NO_PHONE_YES_EMAIL;

        } else if (phoneList.size() > 0 && emailList.size() == 0) {
            final_result = InviteData.YES_PHONE_NO_EMAIL;

        } else if (phoneList.size() > 0 && emailList.size() > 0) {
            final_result = InviteData.YES_PHONE_YES_EMAIL;

        }
        // The four branches cover every combination of empty and non-empty lists, so the result is
        // never null; for example, two phones and no emails gives YES_PHONE_NO_EMAIL.
        return final_result;
    }
}
