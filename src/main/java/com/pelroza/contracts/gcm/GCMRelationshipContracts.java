/*
 * Binds the base GCM accessors to the relationship channel. The push and pull strings match the
 * profile contract's, so only the channel value tells the two apart.
 */
package com.pelroza.contracts.gcm;

public class GCMRelationshipContracts extends GCMBaseContracts {

    /**
     * RESOURCE DATA: Channel
     */
        public static final String RESOURCE_CHANNEL    = "relationship";


    /**
     * RESOURCE DATA: Operation :: Push
     */
        public static final String PUSH_OPERATION = "push";


    /**
     * RESOURCE DATA: Operation :: Pull
     */
        public static final String PULL_OPERATION = "pull";

    @Override
    public String getResourceChannel() {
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
