/*
 * Stand-in for the Facebook login SDK, which no registry serves here: only the members the app
 * calls. No Facebook sign-in service stands behind it, so no login ever completes.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike the SDK, which passes results for its own request codes
                    // to the registered callbacks.
                    return false;
                }
            };
        }
    }
}
