/*
 * Fetches details for a set of contact ids from the contact API in one GET request and inserts
 * each returned contact as a row in the local contact provider. startProcessing builds the request
 * path, keeps the response in the responseString field, then calls saveDataToAPPDB, which parses
 * that stored string. Calling saveDataToAPPDB on its own therefore works only after
 * startProcessing has stored a response.
 */
package com.pelroza.backendtask;

import android.content.ContentValues;
import android.content.Context;

import com.pelroza.models.contact.Contact;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchContactsFromContactAPI {
    Context context ;
    String responseString ;
    String extensionURL ;


    public FetchContactsFromContactAPI(Context context)
    {
        this.context = context ;
    }

    /**
     * Returns false when the response could not be read in full; contacts before the failing
     * entry are saved.
     */
    public boolean startProcessing(HashSet<Long> contactIds)
    {
        // Ids are appended after this prefix joined by commas, e.g. {5, 9} gives contact_id=5,9 in
        // HashSet iteration order rather than numeric order; an empty set still sends the request
        // with no ids.
        extensionURL = "contact/contact_details/?contact_id=" ;

        Iterator<Long> iter = contactIds.iterator();
        if( iter.hasNext())
            extensionURL += String.valueOf((iter.next()));
        while (iter.hasNext())
            extensionURL += ","+String.valueOf(iter.next());


        RequestResponse reqRes = new RequestResponse(context);
        reqRes.setUrlExtention(extensionURL);
        // The response goes into a field rather than a parameter because saveDataToAPPDB reads it
        // from there.
        responseString = reqRes.doGetRequest();

        return saveDataToAPPDB();


    }

    public boolean saveDataToAPPDB()
    {

        try
        {
            // Declared outside the loop and overwritten for each entry, so nothing carries over
            // between contacts.
            long contactId = 0 ;
            String contactName = "";
            JSONObject obj = new JSONObject(responseString);
            JSONArray jsonContactsArray = obj.getJSONArray("contacts");

            // A missing "contacts", "emails" or "telephone_numbers" key or a malformed entry
            // throws, which ends the loop at that entry and returns false.
            for(int cout = 0 ; cout<jsonContactsArray.length() ; cout++)
            {
                JSONObject jsonContact = jsonContactsArray.getJSONObject(cout);
                contactId = jsonContact.getLong("id");
                contactName = jsonContact.getString("fullname");
                boolean hasName = false ;
                if( contactName.length()>0)
                    hasName=true ;

                JSONArray emails = jsonContact.getJSONArray("emails");
                JSONArray phones = jsonContact.getJSONArray("telephone_numbers");

                // Fall back to the first e-mail, then the first phone number, when there is no name
                if(hasName==false && emails.length()>0) {
                    contactName = emails.getString(0);
                    hasName = true ;
                }
                if(hasName==false && phones.length()>0) {
                    contactName = phones.getString(0);
                    hasName = true ;
                }

                // A contact with no name, no e-mail and no phone number is skipped, not inserted
                // with an empty name.
                if(hasName) {

                    {
                        ContentValues cv = new ContentValues();

                        cv.put(Contact.SOURCE_ID, contactId);

                        cv.put("fn", contactName);
                        // Each row is marked shared and dirty and not deleted; nothing here looks
                        // up an existing row with the same source id before inserting.
                        cv.put("is_shared",  "1");
                        cv.put(Contact.DIRTY,  "1");
                        cv.put(Contact.DELETED,  "0");
                        context.getContentResolver().insert(Contact.CONTENT_URI, cv);
                    }


                }

            }
        }
        catch (Exception e)
        {
            // Rows already inserted for earlier entries stay in the provider.
            return false;
        }
        return true;





    }
}
