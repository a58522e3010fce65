/*
 * The request names a user by user_id. The response returns that user's full name, emails, phones
 * and picture.
 */
package com.pelroza.contracts.syncadapters.share;

/**
 * Contract that syncs the profile details of a user.
 */
public class ProfileSyncContract {

    public static class ResponseContract {

        public static final String KEY_FULL_NAME = "full_name";
        public static final String KEY_EMAILS = "emails";
        public static final String KEY_PHONES = "phones";
        public static final String KEY_PIC = "pic";
    }
    public static class RequestContract {

        public static final String KEY_USER_ID = "user_id";
    }

}
