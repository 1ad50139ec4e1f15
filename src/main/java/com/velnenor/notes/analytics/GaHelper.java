/*
 * Turns analytics off or on from a stored preference. It also installs a default
 * uncaught-exception handler that sends each crash's full stack trace through EasyTracker, then
 * passes the crash to the handler that was installed before.
 */
package com.velnenor.notes.analytics;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Applies the user's analytics setting and sets up EasyTracker.
 */
public class GaHelper {

    /**
     * Default shared preference telling whether usage analytics is allowed; on when unset.
     */
    public static final String KEY_GA_ENABLED = "ga_enabled";

    /**
     * Reads the preference on every call, with true as the default, so a missing value keeps
     * analytics on. The library is opted out exactly when the setting is false.
     */
    public static void readAndSetGaEnabled(Context context) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_GA_ENABLED, true);
        GoogleAnalytics.getInstance(context).setAppOptOut(!enabled);
    }

    public static void enableDetailedExceptionTrackingEasyTracker(Context context) {
        EasyTracker.getInstance().setContext(context.getApplicationContext());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This check keeps repeated calls from wrapping the reporter in itself, which would report
        // every crash more than once.
        if (!(handler instanceof DetailedExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new DetailedExceptionReporter(handler));
        }
    }

    /**
     * Reports an uncaught exception with its stack trace, then hands it on.
     */
    private static class DetailedExceptionReporter implements Thread.UncaughtExceptionHandler {
        /**
         * The handler that was the default before this one; when it is null, the exception goes no
         * further.
         */
        private final Thread.UncaughtExceptionHandler mNext;

        DetailedExceptionReporter(Thread.UncaughtExceptionHandler next) {
            mNext = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            EasyTracker.getTracker().sendException(
                    thread.getName() + ": " + Log.getStackTraceString(e), true);
            if (mNext != null) {
                mNext.uncaughtException(thread, e);
            }
        }
    }
}
