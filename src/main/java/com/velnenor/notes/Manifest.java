package com.velnenor.notes;

/**
 * Manifest helper class.
 */
public final class Manifest {
    /**
     * Manifest permission inner class.
     */
    public static final class permission {
        /**
         * Permission required to read and write to/from the notes provider.
         */
        public static final String NOTE_PROVIDER = "com.velnenor.notes.NOTE_PROVIDER";
        /**
         * Permission names are matched as exact strings, so changing this value changes which
         * grants satisfy it.
         */
        public static final String SCREEN_CAPTURE = "com.velnenor.notes.SCREEN_CAPTURE";
    }
}
