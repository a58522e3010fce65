package com.pelroza.contracts.intents;

/**
 * ContactIntentShare
 * <p/>
 * Interface for message exchange for share in ContactList activity
 * <p/>
 */

public class ContactIntentShare {

    /**
     * SHARE_NUMBER_OF_CONTACTS
     */
        public static final String SHARE_NUMBER_OF_CONTACTS = "share_number_of_contacts";

    /**
     * SHARE_PROMT_LONGTAP_ID
     */
        public static final String SHARE_PROMT_LONGTAP_ID = "share_longtapids";

    /**
     * SHARE_RESOURCE_TYPE
     */
        public static final String SHARE_RESOURCE_TYPE = "share_resource_type";

}
