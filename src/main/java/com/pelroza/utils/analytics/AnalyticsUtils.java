/*
 * Exposes one static track method taking a Context and any object.
 */
package com.pelroza.utils.analytics;

import android.content.Context;

public class AnalyticsUtils {

    public static void track(Context context, Object object){
    }
}
