/*
 * Installs a process-wide uncaught-exception handler at most once. The handler logs each crash,
 * then passes it to the handler that was present at install time, so the usual crash handling
 * still runs.
 */
package com.pelroza.settings.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Starts crash reporting for the process: uncaught exceptions are written to the log under
 * {@link #TAG} and then handed on to the handler that was installed before. No reporting server
 * is used. The context is not touched, because ContactMergeService calls this from its
 * constructor, before it has a base context.
 */
public class ReportingSettings {

    public static final String TAG = "ReportingSettings";

    /**
     * Read and set under the class lock, so concurrent first calls install one handler; a second
     * would wrap the first and log each crash twice.
     */
    private static boolean started = false;

    public static synchronized void startReporting(Context context) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "Crash in thread " + thread.getName(), error);
                // If no handler existed before, logging is all that happens.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
