/*
 * Collects fixed strings for sharing a contact: three subject lines with identical text, the type
 * strings for email and SMS sharing, and an address key.
 */
package com.pelroza.settings.share;

public class ShareSettings {

    public static final String SUBJECT = "Contact shared from Yello";

    public static final String SMS_SUBJECT = "Contact shared from Yello";

    public static final String SHARE_EMAIL_TYPE = "vnd.android.cursor.item/email";

    public static final String SHARE_MESSAGE_TYPE = "vnd.android-dir/mms-sms";

    public static final String KEY_ADDRESS = "address";

    /*share via email*/
    public static final String EMAIL_SUBJECT = "Contact shared from Yello";

}
