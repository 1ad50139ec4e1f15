package com.velnenor.notes.dashboard;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velnenor.notes.configuration.Constants;

/**
 * Holds information and methods that does not end up in the models directly.
 */
public class DashboardUtils {

    /**
     * Index is the stored sort order id: 0 title A–Z, 1 title Z–A (both ignoring case), 2 newest
     * modified first, 3 oldest first.
     */
    private static final String[] DASHBOARD_SQL_SORT_ORDER_MAP = new String[] {
        "title COLLATE NOCASE ASC",
        "title COLLATE NOCASE DESC",
        "modified DESC",
        "modified ASC"
    };

    /**
     * Returns the dashboard sort order position as stored in SharedPreferences.
     *
     * @param context The current context.
     * @return The position of the selected sort order.
     */
    public static int getDashborardSortOrder(Context context) {
        // With no stored value, the default gives "modified DESC".
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                Constants.KEY_DASHBOARD_SORT_ORDER, Constants.DEFAULT_SORT_ORDER_ID);
    }

    public static String getDashboardSortOrderStringFromId(Context context, int positionId) {
        int position = positionId;
        // Fall back to the stored sort order when the id is out of range
        if (positionId < 0 || positionId >= DASHBOARD_SQL_SORT_ORDER_MAP.length) {
            position = getDashborardSortOrder(context);
        }
        return DASHBOARD_SQL_SORT_ORDER_MAP[position];
    }

    /**
     * Stores the dashboard sort order id.
     *
     * @param context The current context.
     * @param sortOrderId The position of the sort order.
     */
    public static void storeDashborardSortOrder(Context context, int sortOrderId) {
        // Uses the same key that getDashborardSortOrder() reads. apply() writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(Constants.KEY_DASHBOARD_SORT_ORDER, sortOrderId).apply();
    }
}
