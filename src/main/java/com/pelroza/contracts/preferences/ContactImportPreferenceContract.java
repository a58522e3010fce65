/*
 * Holds preference keys for contact import: the country code and an invisible-imported flag.
 */
package com.pelroza.contracts.preferences;

public class ContactImportPreferenceContract {
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_INVISIBLE_IMPORTED = "com.phonebook.invisible";
}
