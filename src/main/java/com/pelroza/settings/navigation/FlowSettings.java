/*
 * Holds two process-wide String values that start as null and are read and replaced through static
 * getters and setters, with no synchronization.
 */
package com.pelroza.settings.navigation;

public class FlowSettings {

    public static String FLOW = null;
    public static String UserListFlow = null;

    public static String getFLOW() {
        return FLOW;
    }

    public static void setFLOW(String FLOW) {
        FlowSettings.FLOW = FLOW;
    }

    public static String getUserListFlow() {
        return UserListFlow;
    }

    public static void setUserListFlow(String userListFlow) {
        UserListFlow = userListFlow;
    }

}
