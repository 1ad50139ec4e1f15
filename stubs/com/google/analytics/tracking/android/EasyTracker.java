/*
 * Stand-in for the analytics service's EasyTracker (the service is not rebuilt here): it holds the
 * application context and the one Tracker, and logs the activity starts and stops it is told of.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static EasyTracker sInstance;

    private Tracker mTracker;

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public static Tracker getTracker() {
        return getInstance().mTracker;
    }

    public void setContext(Context context) {
        mTracker = new Tracker(context.getApplicationContext());
    }

    public void activityStart(Activity activity) {
        if (mTracker != null && mTracker.isTracking()) {
            Log.i(Tracker.TAG, "activityStart " + activity.getClass().getName());
        }
    }

    public void activityStop(Activity activity) {
        if (mTracker != null && mTracker.isTracking()) {
            Log.i(Tracker.TAG, "activityStop " + activity.getClass().getName());
        }
    }
}
