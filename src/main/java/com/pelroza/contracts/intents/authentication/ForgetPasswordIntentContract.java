/*
 * Holds the intent extra key under which a registered email is passed.
 */
package com.pelroza.contracts.intents.authentication;

public class ForgetPasswordIntentContract {
    public static final String REGISTERED_EMAIL = "registeredEmail";
}
