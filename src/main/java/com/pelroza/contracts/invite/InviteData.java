/*
 * Defines four string states, one for each combination of having or not having a phone and an
 * email.
 */
package com.pelroza.contracts.invite;

public class InviteData {
    public static String NO_PHONE_NO_EMAIL = "NO_PHONE_NO_EMAIL";
    public static String YES_PHONE_NO_EMAIL = "YES_PHONE_NO_EMAIL";
    public static String NO_PHONE_YES_EMAIL = "NO_PHONE_YES_EMAIL";
    public static String YES_PHONE_YES_EMAIL = "YES_PHONE_YES_EMAIL";
}
