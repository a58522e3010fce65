package com.pelroza.utils.intent;

import android.content.Intent;

public class IntentUtils {

    /**
     * Add new Intent Flag from Activity context
     */
    public static Intent getNavigationIntentWithFlags(Intent intent) {
        // Mutates and returns the same intent; NEW_TASK lets a non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
