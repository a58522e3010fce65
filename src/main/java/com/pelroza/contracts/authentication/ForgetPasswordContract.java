/*
 * Holds the one email key used by the forgot-password flow.
 */
package com.pelroza.contracts.authentication;

public class ForgetPasswordContract {

    public static String KEY_EMAIL = "email";
}
