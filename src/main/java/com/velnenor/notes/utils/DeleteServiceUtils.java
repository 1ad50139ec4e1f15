package com.velnenor.notes.utils;

import java.util.List;

/**
 * Utility methods for batch deletion of notes.
 */
public class DeleteServiceUtils {

    /**
     * Creates a selection that matches any of the given ids,
     * used to perform a batch delete operation.
     * @param ids
     *        the list of id
     * @return
     *        the string of selection
     */
    public static String createSelectionFromIds(List<Long> ids) {
        // Ids [3, 7] give "_id=3 OR _id=7"; an empty list gives an empty string.
        StringBuilder selectionBuilder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            selectionBuilder
            .append("_id")
            .append("=").append(ids.get(i));
            // No separator follows the last id.
            if (i < ids.size() -1) {
                selectionBuilder.append(" OR ");
            }
        }
        return selectionBuilder.toString();
    }
}
