package com.pelroza.contracts.syncadapters.share;

/**
 * Contract that syncs the basic details of the contact resources.
 */
public class ContactShareSyncContract {

    /**
     * Item type "contact_contact" is the same name the database helper uses for the contact table.
     */
    public static class ResponseContract {
        public static final String RESOURCE_ITEM_TYPE = "contact_contact";
        public static final String KEY_SENDER_ID = "sender_id";
        public static final String KEY_SENDER_TYPE = "sender_type";
        public static final String KEY_SENDER_NAME = "sender_name";
    }

    public static class RequestContract {
    }

}
