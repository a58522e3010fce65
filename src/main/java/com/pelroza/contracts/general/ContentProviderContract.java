package com.pelroza.contracts.general;

/**
 * Content Provider
 * <p/>
 */
public class ContentProviderContract {

    /**
     * Key for enable and disable Uri notification
     */
        public static final String KEY_URI_NOTIFICATION = "uriNotification";

    /**
     * Disable uri notification
     */
        public static final boolean DISABLE_URI_NOTIFICATION = false;

    /**
     * Enable uri notification
     */
        public static final boolean ENABLE_URI_NOTIFICATION = true;

    /**
     * Default (enable) uri notification
     */
        public static final boolean DEFAULT_URI_NOTIFICATION = ENABLE_URI_NOTIFICATION;
}
