package com.pelroza.contracts.intents;

/**
 * ContactIntentContract
 * <p/>
 * Interface for message exchange in the generic contact
 * <p/>
 */
public class ContactIntentContract {

    /**
     * Local Contact Data : Local Contact UID
     */
        public static final String CONTACT_ID = "uid";

    /**
     * Local Contact Data : Local Contact Lookup Key
     */
        public static final String CONTACT_LOOKUP_KEY = "local_lookup_key";

    /**
     * ENTITY
     */
        public static final String ENTITY = "ENTITY";

    /**
     * ENTITY_VALUE
     */
        public static final String ENTITY_VALUE = "Contact";

    /**
     * ENTITY_VALUE
     */
        public static final String ContactWhenUser = "CONTACT_WHEN_USER";

    /**
     * ENTITY_VALUE
     */
        public static final String ContactWhenIncomingShared = "CONTACT_WHEN_INCOMING_SHARED";


    /**
     * ENTITY_VALUE
     */
        public static final String ContactWhenOutgoingShared = "CONTACT_WHEN_OUTGOING_SHARED";

}
