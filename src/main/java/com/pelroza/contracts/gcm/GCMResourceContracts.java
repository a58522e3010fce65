package com.pelroza.contracts.gcm;

/**
 * Besides channel and operations, this adds payload keys for resource id, resource type and an
 * encoded start and end time.
 */
public class GCMResourceContracts extends GCMBaseContracts {

    /**
     * RESOURCE DATA: Channel
     */
        public static final String RESOURCE_CHANNEL    = "resource";


    /**
     * RESOURCE DATA: Operation :: Push
     */
        public static final String PUSH_OPERATION = "push";


    /**
     * RESOURCE DATA: Operation :: Pull
     */
        public static final String PULL_OPERATION = "pull";

    /**
     * RESOURCE DATA: Resource ID
     */
        public static final String KEY_RESOURCE_ID     = "resource_id";


    /**
     * RESOURCE DATA: Resource Type
     */
        public static final String KEY_RESOURCE_TYPE   = "resource_type";

    /**
     * RESOURCE DATA: Encoded start time of operations
     */
    public static final String KEY_ENCODED_START_TIME = "encoded_start_time";

    /**
     * RESOURCE DATA: Encoded end time of operations
     */
    public static final String KEY_ENCODED_END_TIME   = "encoded_end_time";


    @Override
    public String getResourceChannel() {
        // The overrides return this class's constants, so a base-typed reference yields
        // "resource", "pull" and "push".
        return RESOURCE_CHANNEL;
    }

    @Override
    public String getPullOperation() {
        return PULL_OPERATION;
    }

    @Override
    public String getPushOperation() {
        return PUSH_OPERATION;
    }
}
