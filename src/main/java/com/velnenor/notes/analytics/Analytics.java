/*
 * Sends usage events to the Google Analytics EasyTracker, gated by a compile-time switch and a
 * registry of known event ids. A static map ties each accepted action id to its category.
 * sendEvent checks the id through logEvent, looks up its category and forwards the event.
 * initializeAnalytics and activityStart first read the enabled setting through GaHelper.
 * activityStart and activityStop bracket an activity's tracking and are called as a pair.
 */
package com.velnenor.notes.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * When false, every public method here returns at once without touching GaHelper or
     * EasyTracker, and logEvent reports false.
     */
    private static final boolean ANALYTICS_ENABLED = true;

    private static final String CATEGORY_USAGE = "usage";

    private static final int ANALYTICS_LOG_LEVEL = 5;
    public static final int LOG_LEVEL_1 = 1;
    public static final int LOG_LEVEL_2 = 2;
    public static final int LOG_LEVEL_3 = 3;
    public static final int LOG_LEVEL_4 = 4;
    public static final int LOG_LEVEL_5 = 5;

    public static final String ACTION_TOOL_SELECTION = "tools";
    public static final String ACTION_FONT_SIZE_SELECTION = "font_size";
    public static final String ACTION_CHECKBOXES_SELECTION = "checkboxes";
    public static final String ACTION_NOTES_MENU = "notes_menu";
    public static final String ACTION_DASHBOARD_MENU = "dashboard_menu";
    public static final String ACTION_EXPORT = "export";
    public static final String ACTION_SHARE = "share";

    /**
     * Maps an accepted action id to its category, and at present every entry maps to "usage". An
     * id missing from this map makes sendEvent drop the event silently.
     */
    private static final Map<String, String> EVENTS = new HashMap<String, String>();
    static {
        EVENTS.put(ACTION_TOOL_SELECTION, CATEGORY_USAGE);
        EVENTS.put(ACTION_FONT_SIZE_SELECTION, CATEGORY_USAGE);
        EVENTS.put(ACTION_CHECKBOXES_SELECTION, CATEGORY_USAGE);
        EVENTS.put(ACTION_NOTES_MENU, CATEGORY_USAGE);
        EVENTS.put(ACTION_DASHBOARD_MENU, CATEGORY_USAGE);
        EVENTS.put(ACTION_EXPORT, CATEGORY_USAGE);
        EVENTS.put(ACTION_SHARE, CATEGORY_USAGE);
    }

    /**
     * Returns true only when analytics is on and the id is a key in EVENTS, so an unregistered or
     * null id gives false.
     */
    public static boolean logEvent(String eventId) {

        // if analytics disabled return false
        if(!ANALYTICS_ENABLED) {
            return false;
        }

        return EVENTS.containsKey(eventId);
    }

    private static String getEventCategory(String eventId) {
        // Gives null for an unregistered id, which is why sendEvent checks logEvent before calling
        // this.
        return EVENTS.get(eventId);
    }

    public static void initializeAnalytics(Context context) {
        if(!ANALYTICS_ENABLED) {
            return;
        }

        GaHelper.readAndSetGaEnabled(context);
        GaHelper.enableDetailedExceptionTrackingEasyTracker(context);

    }

    /**
     * Does analytics activity start, reads the GA enabled setting as well
     */
    public static void activityStart(Activity activity) {

        if(!ANALYTICS_ENABLED) {
            return;
        }

        GaHelper.readAndSetGaEnabled(activity);
        EasyTracker.getInstance().activityStart(activity);
    }

    /**
     * Counterpart of activityStart, stops analytics tracking for the activity
     */
    public static void activityStop(Activity activity) {

        if (!ANALYTICS_ENABLED) {
            return;
        }

        EasyTracker.getInstance().activityStop(activity);
    }

    /**
     * Main method for sending an event, will only do anything
     * this event have been registered in {@link #EVENTS}
     *
     * @param eventId the event id
     * @param label a label for the event, can be null
     */
    public static void sendEvent(String eventId, String label) {

        if(!logEvent(eventId)) {
            return;
        }

        String category = getEventCategory(eventId);
        // The event value is always 0, and the label is passed through as given, null included.
        EasyTracker.getTracker().sendEvent(category, eventId, label, 0L);
    }

}
