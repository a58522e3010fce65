/*
 * Looks up the account name, account type and source id of a device contact's raw contact through
 * the platform contacts provider. With the no-argument constructor it instead holds values set by
 * hand through its setters.
 */
package com.pelroza.helpers.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.pelroza.utils.db.CursorUtils;

public class ContactAccountInformation {

    /**
     * These empty strings remain as the values when no raw contact matches the given contact id.
     */
    private String accountName = "";
    private String accountType = "";
    private String source_id = "";

    public ContactAccountInformation(Context context, String contact_id) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projections = new String[]{
                RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_NAME,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.SOURCE_ID
        };

        Cursor cursor = context.getContentResolver().query(uri, projections, RawContacts.CONTACT_ID + "=?", new String[]{contact_id}, null);
        // Only the row the cursor is on after CursorUtils.hasValue accepts it gets read, so for a
        // contact with several raw contacts the others are ignored. Columns without a value may
        // come back as null.
        if (CursorUtils.hasValue(cursor)) {
            accountName = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
            accountType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
            source_id = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
        }
        CursorUtils.close(cursor);
    }

    public ContactAccountInformation() {
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSource_id() {
        return source_id;
    }

    public void setAccountType(String accType) {
        accountType = accType;
    }

    public void setAccountName(String accName) {
        accountName = accName;
    }

    public void setSource_id(String sId) {
        source_id = sId;
    }


}
