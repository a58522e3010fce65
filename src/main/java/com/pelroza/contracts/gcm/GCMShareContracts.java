package com.pelroza.contracts.gcm;

/**
 * Share notifications carry sender and recipient, each as a source id plus type, with start and
 * end time and a resource count.
 */
public class GCMShareContracts extends GCMBaseContracts {

    /**
     * RESOURCE DATA: Channel
     */
        public static final String RESOURCE_CHANNEL    = "share";


    /**
     * RESOURCE DATA: Channel
     */
        public static final String GROUP_CHANNEL = "group";

    /**
     * RESOURCE DATA: Operation :: Push
     */
        public static final String PUSH_OPERATION = "push";


    /**
     * RESOURCE DATA: Operation :: Pull
     */
        public static final String PULL_OPERATION = "pull";

    /**
     * SHARE NOTIFICATION INFO: Sender Source ID
     */
        public static final String SENDER_SOURCE_ID = "sender_source_id";


    /**
     * SHARE NOTIFICATION INFO: Sender Type
     */
        public static final String SENDER_TYPE  = "sender_type";


    /**
     * SHARE NOTIFICATION INFO: Receiver Source ID
     */
        public static final String RECIPIENT_SOURCE_ID = "recipient_source_id";


    /**
     * SHARE NOTIFICATION INFO: Receiver Type
     */
        public static final String RECIPIENT_TYPE = "recipient_type";


    /**
     * SHARE NOTIFICATION INFO: Start time
     */
        public static final String START_TIME = "start_time";


    /**
     * SHARE NOTIFICATION INFO: End time
     */
        public static final String END_TIME   = "end_time";


    /**
     * SHARE NOTIFICATION INFO: Number of Resources
     */
        public static final String NUM_RESOURCES  = "num_resources";


    @Override
    public String getResourceChannel() {
        // GROUP_CHANNEL is returned by no getter; this always gives "share", so group-channel code
        // must use the constant directly.
        return RESOURCE_CHANNEL;
    }

    @Override
    public String getPullOperation() {
        return PULL_OPERATION;
    }

    /**
     * Time keys here are "start_time" and "end_time", not the encoded keys of
     * GCMResourceContracts.
     */
    @Override
    public String getPushOperation() {
        return PUSH_OPERATION;
    }
}
