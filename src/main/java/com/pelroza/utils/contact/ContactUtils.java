/*
 * Read helpers over the app's Contact and Telephone content tables. getContactByLookupKey,
 * getContactsByIds and getContactBySourceId return an open Cursor that the caller must close. The
 * other methods read one Contact or a list of phone values and close their own cursor.
 * getLocalIdFromSourceId goes through getContactBySourceId to turn a Contact.SOURCE_ID value into
 * the contact's local id.
 */
package com.pelroza.utils.contact;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ContactUtils {
    public static Cursor getContactByLookupKey(Context context,String lookupKey){
        String selection="local_lookup_key"+"=?";
        // Matches the local_lookup_key column exactly, and the returned cursor is owned by the
        // caller.
        Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, null, selection, new String[]{lookupKey}, null);
        return contactCursor;
    }
    public static Long getUserId(Context context,long localId){
        long userId=0;
        // The item URI addresses one contact by local id; the sort order and the trailing true
        // flag are passed straight to Contact.query. Only the first row is read, and the method
        // returns a boxed 0 when nothing matches, never null.
        Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(localId)).build(), null, null, null, "fn COLLATE NOCASE ASC ", true);
        if(CursorUtils.hasValue(contactCursor)){
            Contact contactItem = Contact.fromCursor(contactCursor);
            userId= contactItem.getUser_source_id();
        }
        CursorUtils.close(contactCursor);
        return userId;
    }
    public static Long getSourceId(Context context,long localId){
        long sourceId=0;
        // Same lookup as getUserId, but it reads the source id instead of the user source id.
        Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(localId)).build(), null, null, null, "fn COLLATE NOCASE ASC ", true);
        if(CursorUtils.hasValue(contactCursor)){
            Contact contactItem = Contact.fromCursor(contactCursor);
            sourceId= contactItem.getSource_id();
        }
        CursorUtils.close(contactCursor);
        return sourceId;
    }
    public static ArrayList<String> getPhoneNumberForContact(Context context, long resourceid){
        ArrayList<String> phoneList=new ArrayList<String>();
        Cursor phoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, Telephone.RESOURCE_ID+"=?", new String[]{String.valueOf(resourceid)}, null);
        if(CursorUtils.hasValue(phoneCursor)){
            // Reads from wherever hasValue leaves the cursor until it passes the last row, adding
            // each Telephone value in cursor order; with no rows the list comes back empty.
            while(phoneCursor.isAfterLast()==false){
                Telephone item;
                item =Telephone.fromCursor(phoneCursor);
                phoneList.add(item.getValue());
                phoneCursor.moveToNext();
            }
        }
        CursorUtils.close(phoneCursor);
        return phoneList;
    }
    public static Cursor getContactsByIds(Context context, Collection<Long> localIds){
        StringBuilder selectionBuilder=new StringBuilder();
        ArrayList<String> selectionArgsBuilderArrayList=new ArrayList<String>();
        int index=0;
        Cursor contactCursor =null;
        // An empty collection skips the query and returns null, so callers must check for null
        // before using the cursor.
        if(localIds.size()>0){
            selectionBuilder.append("uid").append(" IN ").append(" ( ");
            for (Long localId:localIds){
                selectionBuilder.append("?");
                selectionArgsBuilderArrayList.add(String.valueOf(localId));
                // Separators go only between placeholders, so ids {4, 9, 12} give the selection
                // "uid IN  ( ? , ? , ? ) " with the arguments "4", "9", "12".
                if(index<localIds.size()-1){
                    selectionBuilder.append(" , ");
                }
                index++;
            }
            selectionBuilder.append(" ) ");
            String selection =selectionBuilder.toString();
            String[] selectionArgs = selectionArgsBuilderArrayList.toArray(new String[selectionArgsBuilderArrayList.size()]);
            contactCursor = Contact.query(context, Contact.CONTENT_URI, null, selection, selectionArgs, "fn COLLATE NOCASE ASC ");
        }
        return contactCursor;

    }
    public static Cursor getContactBySourceId(Context context, long sourceId){
        // Returns the open cursor, which the caller must close.
        return Contact.query(context, Contact.CONTENT_URI, null, Contact.SOURCE_ID + "=?", new String[]{String.valueOf(sourceId)}, null);
    }
    public static long getLocalIdFromSourceId(Context context, long sourceId){
        long localId=0;
        Cursor contactCursor=getContactBySourceId(context,sourceId);
        if(CursorUtils.hasValue(contactCursor)){
            Contact item = Contact.fromCursor(contactCursor);
            // Takes the first matching contact's id; 0 means no contact has this source id.
            localId = item.getId();
        }
        CursorUtils.close(contactCursor);
        return localId;
    }
}
