package com.velnenor.notes.dashboard;

import android.content.Context;
import android.content.CursorLoader;

import com.velnenor.notes.provider.NotesProvider;

/**
 * Loads the non-deleted notes, optionally filtered by text, in the chosen sort order.
 */
public class DashboardCursorLoader extends CursorLoader {

    private static final String[] PROJECTION = {
        "_id",
        "title",
        "recording_uri",
        "modified",
        "document_color",
        "body",
        "body_format"
    };
    private static final String WHERE = "deleted= 0";

    public DashboardCursorLoader(Context context, String searchQuery, int sortOrderId) {
        super(context);

        String selection = WHERE;
        String[] selectionArgs = null;
        String orderBy = DashboardUtils.getDashboardSortOrderStringFromId(context, sortOrderId);

        // A null searchQuery means no text filter. The backslash is declared as escape
        // character, but the text is wrapped in % as given. For example, "dog" becomes "%dog%"
        // and matches a title or body containing it.
        if (searchQuery != null) {
            selection += " AND ("
                    + "title" + " LIKE ? ESCAPE '\\' OR "
                    + "body" + " LIKE ? ESCAPE '\\')";
            selectionArgs = new String[] {
                    "%" + searchQuery + "%", "%" + searchQuery + "%"
            };
        }

        setUri(NotesProvider.CONTENT_URI);
        setProjection(PROJECTION);
        setSelection(selection);
        setSelectionArgs(selectionArgs);
        setSortOrder(orderBy);
    }
}
