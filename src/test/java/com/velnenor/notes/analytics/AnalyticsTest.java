/*
 * Checks that the analytics preference controls event sending. With the preference false, no
 * sort-menu event is logged; after it is set true and the activity restarts, exactly one is.
 */
package com.velnenor.notes.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Counts log lines under the tag "GAV2" whose message starts with the sort menu event. The log
     * keeps earlier lines, so the count adds up across the whole test.
     */
    private static int sortEvents() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
            if (item.msg.startsWith("event usage/dashboard_menu/sort")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eventsAreSentOnlyWhileAnalyticsIsAllowed() {
        // AsyncTasks must run inline before the dashboard starts, as TestUtil requires.
        TestUtil.runTasksInline();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GaHelper.KEY_GA_ENABLED, false).commit();
        ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_notes_list_activity_sort);
        assertEquals(0, sortEvents());

        // the setting is read again when an activity starts
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GaHelper.KEY_GA_ENABLED, true).commit();
        // Cycling to stopped and back enters start again. Expecting 1 rather than 2 proves the
        // first click sent nothing.
        controller.pause().stop().start().resume();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_notes_list_activity_sort);
        assertEquals(1, sortEvents());
    }
}
