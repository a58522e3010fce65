/*
 * Both methods have empty bodies, so calling them changes nothing on the tracker or the analytics
 * object, and the context argument goes unused.
 */
package com.pelroza.settings.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Configures the analytics objects right after BigBangFactory creates them. The analytics
 * library is a stand-in here (see stubs/) that takes no options, so both calls leave the objects
 * as they are.
 */
public class GoogleAnalyticsSettings {

    public static void setTrackerSettings(Tracker tracker, Context context) {
    }

    public static void setAnalyticsSettings(GoogleAnalytics analytics) {
    }
}
