/*
 * Stand-in for the Facebook login SDK, which no registry serves here: only the members the app
 * calls. No Facebook sign-in service stands behind it, so no login ever completes.
 */
package com.facebook;

public class AccessToken {
}
