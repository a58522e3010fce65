/*
 * Holds the SMS intent extra keys for the message body and the recipient address.
 */
package com.pelroza.contracts.share;

public class ShareContract {
    public static class MessageShareContract {
        public static final String KEY_SMS_BODY = "sms_body";
        public static final String KEY_ADDRESS = "address";
    }
}
