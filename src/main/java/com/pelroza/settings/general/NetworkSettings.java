package com.pelroza.settings.general;

/**
 * Network related constants.
 */
public class NetworkSettings {

    /** Shown to the user when a server call is skipped because there is no connection. */
    public static final String OFFLINE_MESSAGE = "No internet connection. Please connect and try again.";
}
