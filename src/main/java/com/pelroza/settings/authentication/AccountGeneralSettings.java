/*
 * Keeps the two auth token type strings and a single server client, created when this class is
 * first loaded and shared by all callers.
 */
package com.pelroza.settings.authentication;

import com.pelroza.authenticators.CentralServerAuthenticate;

/**
 * This class stores the account's token types and the object that talks to the server.
 */
public class AccountGeneralSettings {

    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";

    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

    /**
     * Static and final, so every caller uses this one instance.
     */
    public static final CentralServerAuthenticate sSerVerAuthenticate = new CentralServerAuthenticate();
}
