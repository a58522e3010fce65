/*
 * Holds the JSON key names used in group requests as public static strings; they are not final, so
 * reassigning one changes every later request that reads it.
 */
package com.pelroza.backendtask;

public class GroupKeys {
    public static String KEY_GROUP_NAME = "group_name";
    public static String KEY_USER_ID = "user_id";
    public static String KEY_OWNER_ID = "owner_id";
    public static String KEY_SENDER_USER_ID = "sender_user_id";
    public static String KEY_CREATED_AT = "created_at";
    public static String KEY_LAST_UPDATED = "updated_at";
    public static String KEY_GROUP_CREATE_ID = "id";
    public static String KEY_GROUP_SOURCE_ID = "group_id";

}
