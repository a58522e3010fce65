package com.pelroza.contracts.syncadapters.share;

import com.pelroza.models.customlist.CustomList;

/**
 * Contract that syncs the entire custom list specified by the sender.
 * This contract structures the request and response for the list
 * sync.
 */
public class CustomListShareSyncContract {

    /**
     * The item type is the custom list table name, so renaming that table changes the type sent
     * and matched.
     */
    public static class ResponseContract {
        //The resource type of the shared item
        public static final String RESOURCE_ITEM_TYPE = CustomList.TABLE_NAME;
        public static final String KEY_SENDER_ID = "sender_id";
        public static final String KEY_SENDER_TYPE = "sender_type";
        public static final String KEY_SENDER_NAME = "sender_name";
        //Add the root resource id so that you know which is the root of the sync request
        public static final String KEY_ROOT_RESOURCE = "root_resource";
        //The list of resources associated with the root request
        public static final String KEY_RESOURCE_SET = "resource_set";
        /**
         * Key for the mapping entries sent with the resource set.
         */
        public static final String KEY_MAPPING_SET = "mapping_set";
    }

    public static class RequestContract {
    }
}
