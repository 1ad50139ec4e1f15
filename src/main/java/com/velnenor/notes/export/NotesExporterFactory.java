package com.velnenor.notes.export;

import com.velnenor.notes.export.evernote.NoteExporterEvernote;

/**
 * Factory-class for producing a {@link NoteExporter}. A Mock class can be set
 * to avoid production of the real exporter class.
 */
public class NotesExporterFactory {
    /**
     * When set, this same instance is returned for every request, and the listener passed in is
     * ignored. When null, each call builds a new NoteExporterEvernote.
     */
    private static NoteExporter sExporter;

    /**
     * Set a NoteExporter that will be used for all requests of a exporter
     *
     * @param exporter
     */
    public static void setNoteExporter(NoteExporter exporter) {
        sExporter = exporter;
    }

    public static NoteExporter createNoteExporter(NoteExporter.NoteExporterListener listener) {
        return (sExporter == null ? new NoteExporterEvernote(listener) : sExporter);
    }
}
