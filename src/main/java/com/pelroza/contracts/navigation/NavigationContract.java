/*
 * Holds the intent extra key under which navigation data is passed.
 */
package com.pelroza.contracts.navigation;

public class NavigationContract {
    public static String KEY_NAVIGATION = "navigation";
}
