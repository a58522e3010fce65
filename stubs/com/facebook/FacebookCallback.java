/*
 * Stand-in for the Facebook login SDK, which no registry serves here: only the members the app
 * calls. No Facebook sign-in service stands behind it, so no login ever completes.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
