package com.velnenor.notes;

import android.app.Application;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.notes.analytics.Analytics;

/**
 * Main starting point of the Notes app. Initializes analytics.
 */
public class NotesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the tracker is fetched below; keep it first so the dimensions are set on an
        // initialized tracker.
        Analytics.initializeAnalytics(getApplicationContext());
        Tracker tracker = EasyTracker.getTracker();
        // Custom dimensions: 1 = device model, 2 = build id, 3 = sample rate
        tracker.setCustomDimension(1, Build.MODEL);
        tracker.setCustomDimension(2, Build.ID);
        // The sample rate is sent as text because custom dimension values are strings.
        tracker.setCustomDimension(3,
                String.valueOf(tracker.getSampleRate()));
    }
}
