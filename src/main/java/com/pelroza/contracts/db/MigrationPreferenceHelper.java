/*
 * Names a preferences store and the flag keys inside it that mark work still due after a database
 * upgrade between numbered schema versions. Each constant is only a key string; setting and
 * clearing the flags happens outside this class. The strings are persisted, so changing a value
 * means flags already saved under the old key are no longer found.
 */
package com.pelroza.contracts.db;

public class MigrationPreferenceHelper {
    /**
     * Name of the preferences store that holds the flags below, not a flag itself.
     */
    public static final String KEY_MIGRATION_PREFERNECES = "migration_preferences";
    /**
     * The stored key ends in account_sync although the constant says resource sync; reads and
     * writes go by the string value.
     */
    public static final String PREF_MIGRATION_28_29_NEED_RESOURCE_SYNC = "pref_migration_28_29_need_account_sync";
    /**
     * This key carries no version numbers in its string.
     */
    public static final String PREF_MIGRATION_29_30_NEED_ACCOUNT_SYNC = "pref_need_account_sync";
    public static final String PREF_NEED_CONNECTION_SYNC = "pref_need_connection_sync";


    public static final String PREF_NEED_USERS_PROFILE_SYNC = "pref_users_profile_sync_new";

    public static final String PREF_MIGRATION_31_32_NEED_CONTACT_PHOTO_SYNC = "pref_migration_31_32_need_contact_photo_sync";

    public static final String PREF_MIGRATION_31_32_NEED_EXISTING_ACCOUNT_REPULL = "pref_migration_31_32_need_existing_account_repull";
    /**
     * The stored key says 31_32 while the constant name says 32_33; always refer to it through the
     * constant.
     */
    public static final String PREF_MIGRATION_32_33_NEED_TELEPHONE_COUNTRY_CODE = "pref_migration_31_32_need_telephone_country_code";
    /**
     * The stored key says 32_33 while the constant name says 31_32.
     */
    public static final String PREF_MIGRATION_31_32_NEED_REFRESH_TOKEN = "pref_migration_32_33_need_refresh_token";
    /**
     * The stored key says 31_32 while the constant name says 32_33.
     */
    public static final String PREF_MIGRATION_32_33_NEED_DUPLICATE_RESOLVE = "pref_migration_31_32_need_duplicate_resolve";
    public static final String PREF_MIGRATION_31_32_NEED_ACCOUNT_SOURCE_ID = "pref_migration_31_32_need_account_source_id";

    public static final String PREF_MIGRATION_32_33_NEED_CONTACT_RELATED_INFO_LOCAL_REFERENCE = "pref_migration_32_33_need_contact_related_info_local_reference";

    public static final String PREF_MIGRATION_35_36_NEED_LOCAL_RESOURCE_MAPPING = "pref_migration_35_36_need_local_resource_mapping";

    public static final String PREF_MIGRATION_36_37_NEED_LIST_SYNC_SHARE_HISTORY_FIX = "pref_migration_36_37_need_list_sync_share_history_fix";

    public static final String PREF_MIGRATION_37_38_NEED_PULL_USER_INFORMATION = "pref_migration_37_38_need_pull_user_information";


    // Shares its preference key with PREF_MIGRATION_32_33_NEED_CONTACT_RELATED_INFO_LOCAL_REFERENCE
    public static final String PREF_MIGRATION_34_35_NEED_AUTH_TOKEN_RENEWAL = PREF_MIGRATION_32_33_NEED_CONTACT_RELATED_INFO_LOCAL_REFERENCE;

}
