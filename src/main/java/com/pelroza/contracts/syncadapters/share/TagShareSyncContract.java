package com.pelroza.contracts.syncadapters.share;

import com.pelroza.models.tagging.Tags;

/**
 * This contract syncs the tags contained in the tag list.
 */
public class TagShareSyncContract {

    /**
     * The item type is the tags table name, so renaming that table changes the type sent and
     * matched.
     */
    public static class ResponseContract {
        //The resource type of the shared item
        public static final String RESOURCE_ITEM_TYPE = Tags.TABLE_NAME;
        public static final String KEY_SENDER_ID = "sender_id";
        public static final String KEY_SENDER_TYPE = "sender_type";
        public static final String KEY_SENDER_NAME = "sender_name";
        //Add the root resource id so that you know which is the root of the sync request
        public static final String KEY_ROOT_RESOURCE_NAME = "root_resource";
    }

    public static class RequestContract {
    }
}
