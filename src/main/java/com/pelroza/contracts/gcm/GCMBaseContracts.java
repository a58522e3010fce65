/*
 * Common GCM message key names, plus three accessors that subclasses override to supply their
 * channel and operation strings. Here each accessor returns null.
 */
package com.pelroza.contracts.gcm;

public abstract class GCMBaseContracts extends GCMBaseAbstractContracts {

    /**
     * DEVICE ID
     */
        public static final String DEVICE_ID = "device_id";

    /**
     * KEY_REG_ID
     */
        public static final String KEY_REG_ID = "registration_id";

    /**
     * RESOURCE DATA: Channel
     */
        public static final String KEY_CHANNEL        = "channel";


    /**
     * RESOURCE DATA: Operation
     */
        public static final String KEY_OPERATION    = "operation";

    /**
     * Resource Channel
     */
    public String getResourceChannel() {
        // Null default; the profile, relationship, resource and share subclasses return their own
        // RESOURCE_CHANNEL.
        return null;
    }

    /**
     * Pull operation
     */
    public String getPullOperation() {
        return null;
    }

    /**
     * Push operation
     */
    public String getPushOperation() {
        return null;
    }
}
