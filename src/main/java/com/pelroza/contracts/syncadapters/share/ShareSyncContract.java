package com.pelroza.contracts.syncadapters.share;

/**
 * This contract would contain the generic attributes that are part of the Resources
 * API. This contract is an envelope contract, the responsibility of the
 * resource contract is to define the resource type and the data items.
 */
public class ShareSyncContract {

    /**
     * The item type tells which resource contract describes the entries under resource_set.
     */
    public static class ResponseContract {
        public static final String KEY_ITEM_TYPE = "item_type";
        public static final String KEY_RESOURCE_SET = "resource_set";
    }

    public static class RequestContract {
    }

}
