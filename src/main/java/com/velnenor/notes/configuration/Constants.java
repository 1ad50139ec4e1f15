/*
 * Collects the sort-order ids, intent actions, intent extra keys, share modes and default note
 * appearance shared across the app. The color getters read resources, so they need a live Context.
 */
package com.velnenor.notes.configuration;

import android.content.Context;

import com.velnenor.notes.R;
import com.velnenor.notes.tools.FontSize;

/**
 * Constants that holds miscellaneous configuration data
 *
 */
public class Constants {

    /**
     * Sort-order ids run from 0 to 3, and DEFAULT_SORT_ORDER_ID selects SORT_BY_DATE_DESC, value
     * 2.
     */
    public static final int SORT_BY_TITLE_A_2_Z = 0;
    public static final int SORT_BY_TITLE_Z_2_A = 1;
    public static final int SORT_BY_DATE_DESC = 2;
    public static final int SORT_BY_DATE_ASCE = 3;

    public static final String NOTES_EXPORT_EXTRA = "NOTES_EXPORT_EXTRA";
    public static final String NOTES_EXPORT_AUTH_REASULT_EXTRA = "NOTES_EXPORT_AUTH_RESULT_EXTRA";

    public static final int DEFAULT_SORT_ORDER_ID = SORT_BY_DATE_DESC;

    /**
     * Get default background color.
     *
     * @param context Context
     * @return int default background color
     */
    public static int getDefaultBgColor(Context context) {
        return context.getResources().getColor(R.color.notes_default_bg_color);
    }

    /**
     * Get default text color.
     *
     * @param context Context
     * @return int default text color
     */
    public static int getDefaultTextColor(Context context) {
        return context.getResources().getColor(R.color.notes_default_text_color);
    }

    /**
     * Get default text size.
     *
     * @return FontSize
     */
    public static FontSize getDefaultFontSize() {
        return FontSize.MEDIUM;
    }

    public static final String INTENT_ACTION_EXTERNAL_NEW
            = "com.velnenor.notes.NEW_NOTE";

    /**
     * DashboardActionMode starts the export service with this action, putting a long[] of note ids
     * under NOTES_EXPORT_EXTRA.
     */
    public static final String INTENT_ACTION_NOTES_EXPORT =
            "com.velnenor.notes.NOTES_EXPORT";

    public static final String INTENT_ACTION_NOTES_EXPORT_AUTH_RESULT =
            "com.velnenor.notes.AUTH_RESULT";

    /**
     * Key for the dashboard's stored sort order, whose values are the SORT_BY ids above.
     */
    public static final String KEY_DASHBOARD_SORT_ORDER = "dashboard_sort_order";
    /**
     * Share mode ids: 0 for text and 1 for image.
     */
    public static final int SHARE_TEXT = 0;
    public static final int SHARE_IMAGE = 1;

    /**
     * DashboardActionMode passes an ArrayList<Long> of the note ids to delete under this key.
     */
    public static final String DELETE_SERVICE_ID_LIST_EXTRA = "DELETE_SERVICE_ID_LIST";
}
