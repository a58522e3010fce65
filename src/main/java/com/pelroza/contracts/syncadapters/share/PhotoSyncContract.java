/*
 * Lists the keys of the photo sync payload for the response and the request. Both sides share
 * source_id, resource_id, file, local_id and deleted.
 */
package com.pelroza.contracts.syncadapters.share;

import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Photo;

public class PhotoSyncContract {

    public static class ResponseContract {
        /**
         * These three keys reuse the Photo and SyncableModel column constants, so the payload keys
         * stay the same as the model's column names.
         */
        public static final String KEY_TYPE = Photo.TYPE;
        public static final String KEY_DATA = Photo.DATA;
        public static final String KEY_DELETED = SyncableModel.DELETED;

        public static final String KEY_FILE = "file";
        public static final String KEY_SOURCE_ID = "source_id";
        public static final String KEY_RESOURCE_ID = "resource_id";
        public static final String KEY_LOCAL_ID = "local_id";
    }


    public static class RequestContract {

        public static final String KEY_SOURCE_ID = "source_id";
        public static final String KEY_RESOURCE_ID = "resource_id";
        public static final String KEY_FILE = "file";
        public static final String KEY_LOCAL_ID = "local_id";
        public static final String KEY_DELETED = SyncableModel.DELETED;

    }
}
