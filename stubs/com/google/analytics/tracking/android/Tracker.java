/*
 * Stand-in for the analytics service's Tracker (the service is not rebuilt here): it keeps and
 * logs the custom dimensions and events it is given, and takes none while the app has opted out.
 * Its sample rate is the app's ga_sampleFrequency string resource.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

public class Tracker {

    static final String TAG = "GAV2";

    private static final double DEFAULT_SAMPLE_RATE = 100.0;

    private final Context mContext;
    private final SparseArray<String> mCustomDimensions = new SparseArray<String>();

    Tracker(Context context) {
        mContext = context;
    }

    boolean isTracking() {
        return !GoogleAnalytics.getInstance(mContext).getAppOptOut();
    }

    public void setCustomDimension(int index, String value) {
        if (isTracking()) {
            mCustomDimensions.put(index, value);
            Log.i(TAG, "dimension " + index + "=" + value);
        }
    }

    public double getSampleRate() {
        int id = mContext.getResources().getIdentifier("ga_sampleFrequency", "string",
                mContext.getPackageName());
        return id != 0 ? Double.parseDouble(mContext.getString(id)) : DEFAULT_SAMPLE_RATE;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendException(String description, boolean fatal) {
        hit("exception fatal=" + fatal + " " + description);
    }

    /**
     * Hits are only written to the log here, together with the stored custom dimensions, unlike
     * the real Tracker, which queues them for dispatch to Google Analytics.
     */
    private void hit(String hit) {
        if (isTracking()) {
            Log.i(TAG, hit + " " + mCustomDimensions);
        }
    }
}
