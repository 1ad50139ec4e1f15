/*
 * Holds the app-wide debug flag and the tag used for Log calls.
 */
package com.velnenor.notes.configuration;

public class AppConfig {

    public static final boolean DEBUG = false;
    public static final String LOGTAG = "SemcNotes";
}
