/*
 * Adds a message extra key to the base GCM keys. The channel and operation accessors are not
 * overridden, so they still return null.
 */
package com.pelroza.contracts.gcm;

public class GCMContracts extends GCMBaseContracts {
    /**
     * TAG
     */
        private final static String TAG = "GcmFactory";
	 
	// Intent key
        public static final String EXTRA_MESSAGE = "message";
	
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
