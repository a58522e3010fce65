package com.pelroza.contracts.authentication;

/**
 * Holds only nested contracts; keys are reached through
 * ProfilePhotoContract.ProfilePhotoSyncResponseContract.
 */
public class ProfileContract {

    /**
     * ProfilePhotoContract (LEAVE PUBLIC)
     * <p/>
     */
    public static class ProfilePhotoContract {

        /**
         * ProfilePhotoSyncResponseContract (LEAVE PUBLIC)
         * <p/>
         * The class shall describe the name of the attributes related for Response with
         * the web server.
         * <p/>
         */
        public static class ProfilePhotoSyncResponseContract {

            // ------------------------------------------------------------------

            // Proprietary params
            public static final String MUGSHOT_URL
                    = "mugshot_url";
            /**
             * MUGSHOT_URL and IMAGE_URL repeat the values of AccountContract's keys with the same
             * names.
             */
            public static final String IMAGE_URL
                    = "image_url";
            public static final String SOURCE_ID
                    = "source_id";
        }
    }
}
