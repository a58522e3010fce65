/*
 * Holds the intent extra key for ids picked by a long tap.
 */
package com.pelroza.contracts.intents.share;

public class ShareIntentContract {
    public static final String SHARE_PROMT_LONGTAP_ID = "share_longtapids";
}
