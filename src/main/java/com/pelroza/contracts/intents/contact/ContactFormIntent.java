/*
 * Holds the intent extra key "uid" used to pass a contact id.
 */
package com.pelroza.contracts.intents.contact;

public class ContactFormIntent {
    public static final String KEY_ID = "uid";
}
