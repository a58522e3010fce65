/*
 * Holds the sync extras key "force".
 */
package com.pelroza.contracts.syncadapters.user;

public class UserSyncContract {

    public static final String KEY_FORCE = "force";
}
