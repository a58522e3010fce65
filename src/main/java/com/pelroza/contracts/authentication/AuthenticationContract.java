package com.pelroza.contracts.authentication;

import com.pelroza.settings.authentication.AuthenticationSettings;

/**
 * AuthenticationContract (LEAVE PUBLIC)
 * <p/>
 * This class separate two authentication step to avoid any conflict in response flow.
 * the authentication flow are categorized in below 2 steps.
 * <p/>
 * 1) request
 * 2) response is consist of access_token, refresh_token(optional), expired_in etc & ExpiredDate
 * <p/>
 */
public class AuthenticationContract {

    /**
     * RequestContract (LEAVE PUBLIC)
     * <p/>
     * the class shall describe the name of the attributes related for request for
     * the web server.
     * <p/>
     */
    public static class RequestContract {

        // ------------------------------------------------------------------
        // OAuth params
        public static final String KEY_OAUTH_CONSUMER_KEY

                = "oauth_consumer_key";
    }

    /**
     * ResponseContract (LEAVE PUBLIC)
     * <p/>
     * The class shall describe the name of the attributes related for response for
     * the web server.
     * <p/>
     */
    public static class ResponseContract {
        // ------------------------------------------------------------------
        // Proprietary params
        public static final String KEY_ACCESS_TOKEN
                = "access_token";
        /**
         * The server response uses "refresh_token", which differs from
         * AccountContract.KEY_REFRESH_TOKEN ("refreshtoken").
         */
        public static final String KEY_REFRESH_TOKEN
                = "refresh_token";
        public static final String KEY_EXPIRES_IN
                = "expires_in";
        /**
         * Unlike the other keys, this value comes from AuthenticationSettings, so the scope key
         * follows that setting rather than a literal here.
         */
        public static final String KEY_SCOPE
                = AuthenticationSettings.ServerApiDirectory.AuthenticationApiModule.SCOPE;
        public static final String KEY_TOKEN_TYPE
                = "token_type";

        /**
         * The class comment lists ExpiredDate apart from the server response fields; this key is
         * for that date.
         */
        public static final String KEY_EXPIRED_DATE = "expired_date";
    }


}
