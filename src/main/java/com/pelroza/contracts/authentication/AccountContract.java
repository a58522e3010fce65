/*
 * Key names for stored account details: tokens, photo URLs, and the user's id, name, email and
 * phone.
 */
package com.pelroza.contracts.authentication;

public class AccountContract {

    // user Authentication code
    public static final String KEY_AUTH_TOKEN = "authtoken";
    /**
     * Unlike ResponseContract's refresh_token, this key has no underscore, so the two strings are
     * not interchangeable.
     */
    public static final String KEY_REFRESH_TOKEN = "refreshtoken";
    public static final String MUGSHOT_URL = "mugshot_url";
    public static final String IMAGE_URL = "image_url";

    public static final String ACCOUNT_ID= "account_id";
    public static final String FULL_NAME= "full_name";
    public static final String EMAIL= "email";
    public static final String PHONE= "phone";
    public static final String FIRST_NAME= "first_name";
    public static final String LAST_NAME= "last_name";
}
