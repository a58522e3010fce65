/*
 * Binds the base GCM accessors to the profile channel. The resource channel is "profile", pull is
 * "pull" and push is "push", so callers can treat this class like any other GCMBaseContracts
 * subclass.
 */
package com.pelroza.contracts.gcm;

public class GCMProfileContracts extends GCMBaseContracts {

    /**
     * RESOURCE DATA: Channel
     */
        public static final String RESOURCE_CHANNEL    = "profile";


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
