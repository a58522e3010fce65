/*
 * Gathers sync constants in one place: feature flags, retry and scheduling values, folder names, a
 * file-name date pattern, a notification id, a page size, and the server endpoints used for sync.
 * Each endpoint is an android.net.Uri built with Uri.Builder from the server base in
 * AuthenticationSettings.ServerApiDirectory. Most use the versioned base, then add a resource
 * segment and an operation such as push, pull, repull or ping. Each nested class groups one
 * resource, and each Uri is computed once, when its class is first initialized.
 */
package com.pelroza.settings.sync;

import android.net.Uri;

import com.pelroza.settings.authentication.AuthenticationSettings;

/**
 * This class stores all the Sync settings constants.
 */
public class SyncSettings {

    public static final String TAG = "Sync";

    /**
     * This flag helps to enable Sync feature in the application.
     */
    public static final boolean ENABLE_SYNC = true;

    /**
     * This flag helps to the sync state notification and activity.
     */
    public static final boolean ENABLE_SYNC_TEST_ACTIVITY = false;

    /**
     * The frequency at which the {@link android.content.AbstractThreadedSyncAdapter} is to be
     * triggered.
     */
    public static final long SYNC_FREQUENCY = 60 * 60; // seconds

    /**
     * The feature flag to enable or disable the local resync service
     */
    public static final boolean ENABLE_LOCAL_RESYNC_SERVICE = true;
    /**
     * Retry count configuration
     */
    public static final String KEY_RETRY_COUNT = "retryCount";
    public static final int MAX_RETRY_LIMIT = 3;
    public static final boolean ENABLE_FORCE_SYNC = true;

    public static final String CHARSET_ENCODING = "UTF-8";

    public static final int ACCOUNT_IS_NOT_SYNCABLE = 0;

    public static final int ACCOUNT_IS_SYNCABLE = 1;

    public static final boolean ACCOUNT_IS_AUTOMATIC_SYNCABLE = true;

    public static final boolean SOFT_DELETE = true;

    public static final boolean INITIAL_SYNC = true;

    // Enabling or disabling the sync mode
    public static final boolean ENABLE_SERVER = true;

    // File path constants
    public static class FilePath {
        public static final String REQUEST_FOLDER_PATH = "REQUEST_DIRECTORY";

        public static final String RESPONSE_FOLDER_PATH = "RESPONSE_DIRECTORY";

        /**
         * Every field is zero-padded to a fixed width and ordered from year down to fractions of a
         * second, so names formatted with it sort lexically in time order.
         */
        public static final String FILE_NAME_DATE_PATTERN = "yyyy_MM_dd_HH_mm_ss_SSSSSS";
    }

    public static final boolean ENABLE_REQUEST_LOGGING = false;

    // Syncadapter configuration constants
    public static final boolean AUTO_INITIALIZE = true;

    public static final boolean AUTO_COMMIT = true;

    public static final boolean ENABLE_CHANGE_SET_GENERATION = false;

    public static final boolean ENABLE_IMMEDIATE_SYNC_MODE = false;

    public static final boolean TRIGGER_SYNC_ON_CHANGE = true;

    public static class Pagination {
        /**
         * Not final, unlike the other numeric values here, so it can be reassigned at runtime and
         * later readers see the new page size.
         */
        public static int CHANGE_SET_ITEMS_PER_PAGE = 250;
    }

    public static class Notification {

        // The notification id
        public static final int NOTIFICATION_ID = 123;

    }

    /**
     * All Uri fields below are evaluated during static initialization, so the server base must be
     * resolvable when a class here is first touched; its value is then fixed for the life of the
     * class.
     */
    public static class ServiceApiDirectory {

        public static final String SYNC_CHANGE_SET_RESOURCE_NAME = "sync_changeset";

        /**
         * Resolves to the versioned server base plus one segment, for example base/sync_changeset.
         */
        public static final Uri SYNC_CHANGE_SET_URI = AuthenticationSettings.ServerApiDirectory
                .getServerUriWithVersion().buildUpon().appendPath(SYNC_CHANGE_SET_RESOURCE_NAME)
                .build();

        /**
         * This must stay below SYNC_CHANGE_SET_URI, because static fields initialize in text
         * order. The empty final segment makes Uri.Builder end the path with a slash, giving
         * base/sync_changeset/push/.
         */
        public static final Uri SYNC_CHANGE_SET_PUSH_URI = SYNC_CHANGE_SET_URI.buildUpon().appendPath("push")
                .appendPath("").build();

        public static final Uri SYNC_CHANGE_SET_PULL_URI = SYNC_CHANGE_SET_URI.buildUpon().appendPath("pull")
                .appendPath("").build();

        /**
         * Has no trailing empty segment, so it can serve as the base for the next two, which
         * become base/sync_changeset/list/push/ and base/sync_changeset/list/pull/.
         */
        public static final Uri CUSTOM_LIST_SYNC_CHANGE_SET_URI = SYNC_CHANGE_SET_URI.buildUpon().appendPath("list")
                .build();

        public static final Uri CUSTOM_LIST_SYNC_CHANGE_SET_PUSH_URI = CUSTOM_LIST_SYNC_CHANGE_SET_URI.buildUpon().appendPath("push")
                .appendPath("").build();

        public static final Uri CUSTOM_LIST_SYNC_CHANGE_SET_PULL_URI = CUSTOM_LIST_SYNC_CHANGE_SET_URI.buildUpon().appendPath("pull")
                .appendPath("").build();

        public static class ConnectionApi {
            /**
             * Hides the outer SYNC_CHANGE_SET_RESOURCE_NAME and TAG inside this class, so
             * unqualified uses here mean relationship and ConnectionApi.
             */
            public static final String SYNC_CHANGE_SET_RESOURCE_NAME = "relationship";

            public static final String TAG = "ConnectionApi";

            /**
             * Built from the server base, not from the outer sync_changeset Uri, giving
             * base/relationship.
             */
            public static final Uri SYNC_CHANGE_SET_URI = AuthenticationSettings.ServerApiDirectory
                    .getServerUriWithVersion().buildUpon().appendPath(SYNC_CHANGE_SET_RESOURCE_NAME)
                    .build();

            /**
             * The explicit ConnectionApi prefix selects this class's Uri over the outer field with
             * the same name, giving base/relationship/pull/.
             */
            public static final Uri SYNC_CHANGE_SET_PULL_URI = ConnectionApi.SYNC_CHANGE_SET_URI.buildUpon().appendPath("pull")
                    .appendPath("").build();

            public static final Uri SYNC_CHANGE_SET_PING_URI = ConnectionApi.SYNC_CHANGE_SET_URI.buildUpon().appendPath("ping")
                    .appendPath("").build();
        }

        public static class ShareApi {
            public static final String SHARE_RESOURCE_NAME = "share";

            public static final String TAG = "shareApi";

            /**
             * Gives base/share; the push and pull variants below end in a slash for the same
             * reason as the changeset Uris.
             */
            public static final Uri SHARE_URI = AuthenticationSettings.ServerApiDirectory
                    .getServerUriWithVersion().buildUpon().appendPath(SHARE_RESOURCE_NAME).build();

            public static final Uri SHARE_PUSH_URI = ShareApi.SHARE_URI.buildUpon().appendPath("push")
                    .appendPath("").build();

            public static final Uri SHARE_PULL_URI = ShareApi.SHARE_URI.buildUpon().appendPath("pull")
                    .appendPath("").build();
        }

        /**
         * PUSH_OPERATION and PULL_OPERATION also feed the nested ProfilePhotoApi, so changing them
         * moves both endpoints.
         */
        public static class ProfileApi {
            public static final String PUSH_OPERATION = "push";
            public static final String PULL_OPERATION = "pull";
            public static final String REPULL_OPERATION = "repull";
            public static final String RESOURCE_NAME = "profile";
            public static final String TAG = "profileApi";

            public static final Uri URI = AuthenticationSettings.ServerApiDirectory
                    .getServerUriWithVersion().buildUpon().appendPath(RESOURCE_NAME).build();

            public static final Uri PUSH_URI = ProfileApi.URI.buildUpon().appendPath(PUSH_OPERATION)
                    .appendPath("").build();

            public static final Uri PULL_URI = ProfileApi.URI.buildUpon().appendPath(PULL_OPERATION)
                    .appendPath("").build();

            public static final Uri REPULL_URI = ProfileApi.URI.buildUpon().appendPath(REPULL_OPERATION)
                    .appendPath("").build();


            public static class ProfilePhotoApi {

                /**
                 * Uses getServerUri rather than the versioned base, giving server/profile/photo
                 * with no version segment.
                 */
                public static final Uri URI = AuthenticationSettings.ServerApiDirectory
                        .getServerUri().buildUpon().appendPath("profile").appendPath("photo").build();

                /**
                 * No empty segment is appended, so there is no trailing slash:
                 * server/profile/photo/push.
                 */
                public static final Uri PUSH_URI = ProfilePhotoApi.URI.buildUpon().appendPath(PUSH_OPERATION)
                        .build();

                public static final Uri PULL_URI = ProfilePhotoApi.URI.buildUpon().appendPath(PULL_OPERATION)
                        .build();
            }

        }

        public static class MultiMediaApi {
            public static final String TAG = "multimediaApi";

            public static class ContactPhotoApi {

                /**
                 * Also uses the unversioned base, and the operation comes before the resource
                 * path, as in server/multimedia/upload/contact/photo.
                 */
                public static final Uri URI = AuthenticationSettings.ServerApiDirectory
                        .getServerUri().buildUpon().appendPath("multimedia").build();

                public static final Uri PUSH_URI = ContactPhotoApi.URI.buildUpon().appendPath("upload").appendPath("contact").appendPath("photo")
                        .build();

                public static final Uri PULL_URI = ContactPhotoApi.URI.buildUpon().appendPath("download").appendPath("contact").appendPath("photo")
                        .build();
            }


        }

        public static class CustomListApi {
            public static final String PUSH_OPERATION = "push";
            public static final String PULL_OPERATION = "pull";
            public static final String RESOURCE_NAME = "customlist";
            public static final String TAG = "customListApi";

            /**
             * Built in the same way as ProfileApi, giving base/customlist, base/customlist/push/
             * and base/customlist/pull/.
             */
            public static final Uri URI = AuthenticationSettings.ServerApiDirectory
                    .getServerUriWithVersion().buildUpon().appendPath(RESOURCE_NAME).build();

            public static final Uri PUSH_URI = CustomListApi.URI.buildUpon().appendPath(PUSH_OPERATION)
                    .appendPath("").build();

            public static final Uri PULL_URI = CustomListApi.URI.buildUpon().appendPath(PULL_OPERATION)
                    .appendPath("").build();

        }
    }


}
