/*
 * Builds server URIs from a system property that is read at call time, with a default when it is
 * unset. The versioned base appends "api/v1". The endpoint URIs in AuthenticationApiModule are
 * static finals, so they fix the address when that class first loads; setting the property later
 * changes getServerUri but not them.
 */
package com.pelroza.settings.authentication;

import android.net.Uri;

/**
 * This class stores the server's address and the authentication settings constants.
 */
public class AuthenticationSettings {

    /**
     * The system property that holds the server's address; the tests and the start set it to
     * the stand-in server on this machine.
     */
    public static final String SERVER_PROPERTY = "yello.server";

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    public static class ServerApiDirectory {

        public static final String CONTENT_TYPE = "Content-Type";

        public static final String JSON_CONTENT_TYPE = "application/json";

        public static final String CLIENT_ID = "yello-android";

        public static final String CLIENT_SECRET = "yello-android-secret";

        public static Uri getServerUri() {
            // The property is read on every call; when it is unset, DEFAULT_SERVER is used.
            return Uri.parse(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
        }

        public static Uri getServerUriWithVersion() {
            return getServerUri().buildUpon().appendPath("api").appendPath("v1").build();
        }

        public static String getClientId() {
            return CLIENT_ID;
        }

        public static String getClientSecret() {
            return CLIENT_SECRET;
        }

        public static class AuthenticationApiModule {

            public static final String SCOPE = "scope";

            public static final String GRANT_TYPE = "grant_type";

            public static final String PASSWORD_GRANT_TYPE = "password";

            public static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

            /**
             * 60 × 60 = 3600 seconds, one hour.
             */
            public static final int DEFAULT_SECONDS_TO_EXPIRE = 60 * 60;

            /**
             * The empty last segment adds a trailing slash, giving
             * <base>/api/v1/oauth2/access_token/.
             */
            public static final Uri SIGNIN_URI = getServerUriWithVersion().buildUpon()
                    .appendPath("oauth2").appendPath("access_token").appendPath("").build();

            /**
             * The same pattern gives <base>/api/v1/account/signup/, and the next two end in
             * social_signup/ and forget_password/.
             */
            public static final Uri SIGNUP_URI = getServerUriWithVersion().buildUpon()
                    .appendPath("account").appendPath("signup").appendPath("").build();

            public static final Uri SocialSIGNUP_URI = getServerUriWithVersion().buildUpon()
                    .appendPath("account").appendPath("social_signup").appendPath("").build();

            public static final Uri FORGET_PASSWORD_URI = getServerUriWithVersion().buildUpon()
                    .appendPath("account").appendPath("forget_password").appendPath("").build();
        }
    }
}
