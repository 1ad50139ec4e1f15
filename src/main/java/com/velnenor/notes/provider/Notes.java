package com.velnenor.notes.provider;

import android.provider.BaseColumns;

/**
 * A class which is used to expose Notes content provider columns to other
 * components
 */
public class Notes {
    /**
     * Notes column names
     */
    public static final class Columns implements BaseColumns {
        
        /**
         * The background color of the note
         */
        public static final String DOCUMENT_COLOR = "document_color";
        
        /**
         * The note title
         */
        public static final String TITLE = "title";

        /**
         * The note title format
         */
        public static final String TITLE_FORMAT = "title_format";

        /**
         * The note body
         */
        public static final String BODY = "body";

        /**
         * The note body format
         */
        public static final String BODY_FORMAT = "body_format";

        /**
         * The timestamp for when the note was created
         */
        public static final String CREATED_DATE = "created";

        /**
         * The timestamp for when the note was last modified
         */
        public static final String MODIFIED_DATE = "modified";
        
        /**
         * Screenshot Uri for note
         */
        public static final String SCREENSHOT_URI = "screenshot_uri";
        
        /**
         * Recording Uri for note
         */
        public static final String RECORDING_URI = "recording_uri";

        /**
         * The deleted status for a note.
         */
        public static final String DELETED = "deleted";

        /**
         * Only constants are held here, so the private constructor keeps the class from being
         * instantiated. With the _ID and _COUNT names inherited from BaseColumns, these strings
         * are the column keys callers put into ContentValues or request from the provider.
         */
        private Columns() {
        }
    }
}
