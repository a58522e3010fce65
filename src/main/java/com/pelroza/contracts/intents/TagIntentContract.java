package com.pelroza.contracts.intents;

/**
 * TagIntentContract
 * <p/>
 * Interface for message exchange in the tags
 * <p/>
 */
public class TagIntentContract {

    /**
     * ENTITY
     */
        public static final String ENTITY = "ENTITY";

    /**
     * ENTITY_VALUE
     */
        public static final String ENTITY_VALUE = "Tags";

    /**
     * TAG_ID
     */
        public static final String TAG_ID = "tagId";
        
    /**
     * TAG_IDS
     */
        public static final String TAG_IDS = "tagIds";
        
    /**
     * KEY_RESOURCE_IDS
     */
        public static final String KEY_RESOURCE_IDS = "resourceIds";
        
    /**
     * Sentinel tag id for no tag, matching CustomListIntentContract.EMPTY_LIST; the ENTITY key is
     * shared too, with "Tags" as value.
     */
    public static final long EMPTY_TAG = -1;

}
