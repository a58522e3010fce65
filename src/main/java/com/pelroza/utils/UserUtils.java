/*
 * Answers questions about user-to-contact mappings by querying UserContact.CONTENT_URI, filtering
 * on either contact_id or user_source_id. Each method opens its own cursor, reads or checks it,
 * closes it through CursorUtils, and returns plain values, so callers never hold a cursor. isUser
 * is built on getAssociatedUsers, while the other two methods query directly.
 */
package com.pelroza.utils;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.models.user.UserContact;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;

public class UserUtils {
    public static boolean isUser(Context context, long contactSourceId) {
        ArrayList<Long> userId = getAssociatedUsers(context, contactSourceId);

        // Loads the whole id list only to test whether it is empty; the result is true when at
        // least one mapping row names this contact.
        return (userId.size() > 0);
    }

    public static ArrayList<Long> getAssociatedUsers(Context context, long contactSourceId) {
        ArrayList<Long> userIds = new ArrayList<Long>();

        Cursor userMappingCUrsor =  context.getContentResolver()
                .query(UserContact.CONTENT_URI, null,
                        "contact_id=?", new String[]{String.valueOf(contactSourceId)}, null);
        // The loop reads rows without calling moveToFirst, so it depends on hasValue leaving the
        // cursor on its first row. Each row adds one id, so repeated mappings add repeated ids.
        if (CursorUtils.hasValue(userMappingCUrsor)) {
            while (!userMappingCUrsor.isAfterLast()) {
                UserContact userMap = UserContact.fromCursor(userMappingCUrsor);
                userIds.add(userMap.getUser_source_id());
                userMappingCUrsor.moveToNext();
            }
        }
        // Runs whether or not any rows were found.
        CursorUtils.close(userMappingCUrsor);
        return userIds;
    }


    public static boolean isValidUser(Context context, long userSourceId) {
        boolean isValid = false;
        Cursor userMappingCursor =  context.getContentResolver()
                .query(UserContact.CONTENT_URI, null,
                        "user_source_id=?", new String[]{String.valueOf(userSourceId)}, null);
        // Being valid here means that at least one mapping row exists for this user id; the
        // contents of the rows are never read.
        if (CursorUtils.hasValue(userMappingCursor)) {
            isValid = true;
        }
        CursorUtils.close(userMappingCursor);
        return isValid;
    }

    /**
     * Mirrors getAssociatedUsers: it filters on user_source_id instead and collects each row's
     * contact_id, keeping the cursor's order.
     */
    public static ArrayList<Long> getAssociatedContacts(Context context, long userSourceId) {
        ArrayList<Long> contactSourceIds = new ArrayList<Long>();

        Cursor userMappingCursor =  context.getContentResolver()
                .query(UserContact.CONTENT_URI, null,
                        "user_source_id=?", new String[]{String.valueOf(userSourceId)}, null);
        if (CursorUtils.hasValue(userMappingCursor)) {
           while(!userMappingCursor.isAfterLast()) {
               UserContact userMapping = UserContact.fromCursor(userMappingCursor);
               contactSourceIds.add(userMapping.getContact_id());

               userMappingCursor.moveToNext();
           }
        }

        CursorUtils.close(userMappingCursor);
        return contactSourceIds;
    }

}
