/*
 * Holds display labels and a few lowercase key strings as public constants. The static getters
 * hand back some of them unchanged, while others, such as USER_STR and SHARED_HISTORY_STR, are
 * reached only through the fields.
 */
package com.pelroza.menus.contracts.common;

public  class CommonDrawerMenuContract {

    public static final String USER_STR = "Users";
    public static final String CONTACTS_STR = "Contacts";
    public static final String IS_SHARED_STR = "Shared contacts";
    public static final String GROUP_STR = "Groups";
    public static final String TAG_STR = "Tags";
    public static final String SHARED_HISTORY_STR = "Share history";
    public static final String CALL_LOGS_STR = "Call logs";
    public static final String SYNC_TEST_STR = "Sync Test";
    public static final String PHOTO_TEST = "photo upload Test";
    public static final String SETTINGS_STR = "Settings";
    public static final String MERGE_STR = "Merge";
    public static final String ACCOUNT_STR = "Accounts";
    /**
     * From here on the values are lowercase key strings rather than title-case labels.
     */
    public static final String LOCAL_RESYNC = "local_resync";
    public static final String LIST_STR = "Lists";
    public static final String SHARING = "sharing";
    public static final String INVITE = "invite";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_PHONE = "account_phone";

    /**
     * Each getter returns its constant as is, so callers get the same string they would get by
     * reading the field.
     */
    public static String getTagStr() {
        return TAG_STR;
    }

    public static String getContactsStr() {
        return CONTACTS_STR;
    }

    public static String getListStr(){
        return  LIST_STR;
    }

    public static String getSyncTestStr() {
        return SYNC_TEST_STR;
    }

    public static String getGroupStr() {
        return GROUP_STR;
    }

    public static String getSettingsStr(){
        return  SETTINGS_STR;
    }

    public static String getAccountStr(){
        return ACCOUNT_STR;
    }

    /**
     * Returns the constant key "account_name", not a stored account name; getAccountPhone likewise
     * returns the key "account_phone".
     */
    public static String getAccountName()
    {
        return ACCOUNT_NAME;
    }
    public static String getAccountPhone()
    {
        return  ACCOUNT_PHONE;
    }

    public static String getPhotoTest(){return  PHOTO_TEST;}
}
