/*
 * Stand-in for the analytics service's GoogleAnalytics (the service is not rebuilt here): it keeps
 * the app's opt-out, which the Tracker stand-in obeys.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mAppContext;
    private boolean mAppOptOut;

    private GoogleAnalytics(Context appContext) {
        mAppContext = appContext;
    }

    /** One instance for the application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    boolean getAppOptOut() {
        return mAppOptOut;
    }
}
