/*
 * Holds the extras keys and values that describe a sync request: a flag for the initial sync, the
 * kind of operation, and the direction.
 */
package com.pelroza.contracts.syncadapters;

public class SyncContract {
    public static final String KEY_INITIAL_SYNC = "initialSync";
    /**
     * Stored values for this key are the *_SYNC_OPERATION constants below, such as "profileSync"
     * or "shareSync".
     */
    public static final String KEY_OPERRATION = "syncOperation";
    public static final String PROFILE_SYNC_OPERATION = "profileSync";
    public static final String USER_SYNC_OPERATION = "userSync";
    public static final String RESOURCE_SYNC_OPERATION = "resourceSync";
    public static final String CUSTOM_LIST_SYNC_OPERATION = "customlistSync";
    public static final String SHARE_SYNC_OPERATION = "shareSync";
    public static final String CONNECTION_SYNC_OPERATION = "connectionSync";
    public static final String CONTACT_PHOTO_SYNC_OPERATION = "contactPhotoSync";
    public static final String PUSH_DIRECTION = "syncDirectionPush";
    public static final String PULL_DIRECTION = "syncDirectionPull";
    public static final String PING_DIRECTION = "syncDirectionPing";

    /**
     * Stored values for this key are PUSH_DIRECTION, PULL_DIRECTION or PING_DIRECTION.
     */
    public static final String KEY_DIRECTION = "syncDirection";
}
