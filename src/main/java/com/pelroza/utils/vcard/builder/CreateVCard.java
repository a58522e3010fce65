/*
 * Builds an ez-vcard VCard for one locally stored contact. getVCard queries the Contact,
 * Organization, Address, Email and Telephone providers in turn, copies their fields into the
 * instance's vcard and vcard_name, then adds fixed categories, a New York time zone, a random UID
 * and the current revision. Because vcard and vcard_name are instance fields, a second getVCard
 * call on the same object adds to the same card, so each contact needs a new CreateVCard.
 */
package com.pelroza.utils.vcard.builder;

import android.content.Context;
import android.database.Cursor;

import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Kind;
import ezvcard.property.Revision;
import ezvcard.property.StructuredName;
import ezvcard.property.Timezone;
import ezvcard.property.Uid;

import java.util.TimeZone;

public class CreateVCard {

    VCard vcard = new VCard();
    StructuredName vcard_name = new StructuredName();

    /**
     * The contact row is matched on its uid column, and the related tables on RESOURCE_ID, all
     * with the same CONTACT_ID.
     */
    public VCard getVCard(Context ctx, long CONTACT_ID){

        vcard.setKind(Kind.individual());
        vcard.addLanguage("en-US");

        String contactSelID = "uid=?" ;
        String orgSelID = Organization.RESOURCE_ID + "=?" ;
        String[] selectionArgs = new String[]{String.valueOf(CONTACT_ID)};
        Cursor contactCursor =  Contact.query(ctx, Contact.CONTENT_URI, null, contactSelID, selectionArgs, null)  ;

        Contact contactData = null ;
        // Contact must only have one or empty record
        if (contactCursor != null){
            if(contactCursor.getCount() > 0){
                // Only the first matching contact row is used.
                contactCursor.moveToFirst();
                contactData = Contact.fromCursor(contactCursor);
                vcard.setFormattedName(contactData.getFn());

                vcard_name.setFamily(contactData.getFamily_name());
                vcard_name.setGiven(contactData.getGiven_name());
                vcard_name.addPrefix(contactData.getHonorific_prefix());

                // The nickname is filled from the given name.
                vcard.setNickname(contactData.getGiven_name());
                vcard.setStructuredName(vcard_name);
            }

            CursorUtils.close(contactCursor);
        }


        // Organization must only have one or empty record
        Cursor organizationCursor = Organization.query(ctx, Organization.CONTENT_URI, null, orgSelID, selectionArgs, null)  ;
        if (organizationCursor != null){
            int organizationCount = organizationCursor.getCount() ;
            Organization orgData = null ;
            // Moving first before the count check is harmless: with no rows moveToFirst just
            // returns false and the row is never read.
            organizationCursor.moveToFirst();
            if(organizationCount > 0){
                orgData = Organization.fromCursor(organizationCursor);
                vcard.addTitle(orgData.getTitle());
                vcard.setOrganization(orgData.getName(), orgData.getDescription());
            }
            CursorUtils.close(organizationCursor);
        }


        // Capture Address, Emails and Phone
        String addressSelID = Address.RESOURCE_ID + "=? AND "+Address.DELETED+"!=?";
        String emailSelID = Email.RESOURCE_ID + "=? AND "+Email.DELETED+"!=?";
        String phoneSelID = Telephone.RESOURCE_ID + "=? AND "+Telephone.DELETED+"!=?";
        // The "1" pairs with each DELETED != ? clause, so rows flagged deleted with 1 are skipped.
        // CONTACT_ID 42 gives {"42", "1"}.
        String [] selectionArgsAEP = new String[]{String.valueOf(CONTACT_ID), String.valueOf(1)};

        // Get Address
        try{
            // If the query returns null, getCount throws, the catch below prints it, and the card
            // is built without an address.
            Cursor addressCursor = Address.query(ctx, Address.CONTENT_URI, null, addressSelID, selectionArgsAEP, null)  ;
            int addressCount = addressCursor.getCount() ;
            Address addressData = null ;
            addressCursor.moveToFirst();
            // Only the first non-deleted address is copied, and it is always typed HOME.
            if(addressCount > 0){
                addressData = Address.fromCursor(addressCursor);
                ezvcard.property.Address adr = new ezvcard.property.Address();
                adr.setStreetAddress(addressData.getStreet_address());
                adr.setLocality(addressData.getLocality());
                adr.setRegion(addressData.getRegion());
                adr.setPostalCode(addressData.getPostal_code());
                adr.setCountry(addressData.getCountry_name());

                // The label is city, " ," and country, so Paris and France give "Paris ,France". A
                // null part prints as "null".
                adr.setLabel(addressData.getCity_name()+" ,"+addressData.getCountry_name());
                adr.addType(AddressType.HOME);
                vcard.addAddress(adr);
            }
            CursorUtils.close(addressCursor);
        }catch (Exception e){
            e.printStackTrace();
        }


        // Get Email data
        Cursor emailCursor = Email.query(ctx, Email.CONTENT_URI, null, emailSelID, selectionArgsAEP, null)  ;

        if (emailCursor!=null){
            emailCursor.getCount() ;

            emailCursor.moveToFirst();

            if(emailCursor.getCount() > 0){
                // Walks every non-deleted email row, adding each as a WORK email.
                while (emailCursor.isAfterLast() == false) {
                    Email emailData = Email.fromCursor(emailCursor);
                    vcard.addEmail(emailData.getData(), EmailType.WORK);
                    emailCursor.moveToNext();
                }
            }
            CursorUtils.close(emailCursor);
        }

        // Get Phone
        Cursor phoneCursor = Telephone.query(ctx, Telephone.CONTENT_URI, null, phoneSelID, selectionArgsAEP, null) ;

        if (phoneCursor != null){
            phoneCursor.getCount() ;
            phoneCursor.moveToFirst();

            // There is no count check; on an empty cursor, moveToFirst leaves it after the last
            // row, so the loop body never runs.
            while (phoneCursor.isAfterLast() == false) {
                Telephone phoneData = Telephone.fromCursor(phoneCursor);
                // Each number is tagged both WORK and CELL.
                vcard.addTelephoneNumber(phoneData.getValue(), TelephoneType.WORK, TelephoneType.CELL);
                phoneCursor.moveToNext();
            }

            CursorUtils.close(phoneCursor);
        }


        vcard.setCategories("People", "VCF file", "Yello");

        // The zone is fixed, not taken from the device or the contact.
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        vcard.setTimezone(new Timezone(tz));

        // A new random UID and the current time are set on every call, so two exports of the same
        // contact carry different UIDs.
        vcard.setUid(Uid.random());
        vcard.setRevision(Revision.now());

        return vcard ;
    }


}
