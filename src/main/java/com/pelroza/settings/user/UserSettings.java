/*
 * Defines one long constant, -1, for the self user reference.
 */
package com.pelroza.settings.user;

public class UserSettings {

    public static final long SELF_USER_REFERENCE = -1;

}
