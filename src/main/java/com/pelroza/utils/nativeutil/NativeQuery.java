/*
 * Reads one contact value from the system Contacts provider by lookup key. Both static methods
 * follow the same steps: query a data table filtered on the lookup key, read one column from the
 * current row if CursorUtils.hasValue accepts the cursor, close the cursor and return the string.
 */
package com.pelroza.utils.nativeutil;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelroza.utils.db.CursorUtils;

public class NativeQuery {

    /**
     * Retrieve Contact Email from Contact Provider
     */
    public static String getEmail(Context ctx, String lookUpKey) {
        // Stays the empty string when CursorUtils.hasValue rejects the cursor, so a missing
        // contact yields "" rather than an exception.
        String emailValue = "";
        String teleSelID = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";
        String[] selectionArgs = new String[]{lookUpKey};
        Cursor telephoneCursor = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, teleSelID, selectionArgs,
                null);
        // Only one row is read, so a contact with several matching rows still yields a single
        // value, taken from the Phone.NUMBER column.
        if(CursorUtils.hasValue(telephoneCursor))
            emailValue = telephoneCursor.getString(telephoneCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        CursorUtils.close(telephoneCursor);
        return emailValue;
    }

    /**
     * Retrieve Contact Phone from Contact Provider
     */
    public static String getPhone(Context ctx, String lookUpKey) {
        String telephoneValue = "";
        String teleSelID = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";
        String[] selectionArgs = new String[]{lookUpKey};
        Cursor telephoneCursor = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, teleSelID, selectionArgs,
                null);
        // Same single-row read as getEmail, against the phone table instead.
        if(CursorUtils.hasValue(telephoneCursor))
            telephoneValue = telephoneCursor.getString(telephoneCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        CursorUtils.close(telephoneCursor);
        return telephoneValue;
    }
}
