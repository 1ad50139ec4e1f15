package com.velnenor.notes.export;

import android.content.Context;

import com.velnenor.notes.model.Note;

import java.util.List;

/**
 * This is the base for export back ends. Subclasses report authentication and export progress only
 * through mListener, which the constructor sets.
 */
public abstract class  NoteExporter {
    /**
     * The listener interface
     */
    public interface NoteExporterListener {
        /**
         * State of note export
         */
        enum AuthenticationState {
            // Authenticated for note export
            AUTHENTICATED,
            // Not Authenticated for note export
            NOT_AUTHENTICATED
        }

        /**
         * Called when the authentication state is changed
         */
        void onAuthenticationState(AuthenticationState state);

        /**
         * Called when the export activity has progress
         */
        void onNoteExportStatus(long noteId, ExportStatus result);
    }

    /**
     * An export reports PROGRESS zero or more times and then ends with a single DONE or FAILED.
     */
    public enum ExportProgress {
        PROGRESS,
        DONE,
        FAILED
    };

    /**
     * This is a fixed snapshot of one export. numberExported counts notes sent so far out of
     * numberToExport; for example, 2 of 5 after the second success.
     */
    public static class ExportStatus {
        private ExportProgress mResult;
        private int mNumberToExport;
        private int mNumberExported;

        public ExportStatus(ExportProgress result, int numberToExport, int numberExported) {
            mResult = result;
            mNumberToExport = numberToExport;
            mNumberExported = numberExported;
        }

        public ExportProgress getResult() {
            return mResult;
        }

        public int getNumberToExport() {
            return mNumberToExport;
        }

        public int getNumberExported() {
            return mNumberExported;
        }
    }

    protected NoteExporterListener mListener;

    /**
     * Constructs an exporter.
     *
     * @param listener The listener to receive status update from exporter
     */
    public NoteExporter(NoteExporterListener listener) {
        mListener = listener;
    }

    /**
     * The private no-argument constructor keeps every exporter tied to a listener.
     */
    private NoteExporter() {}

    /**
     * Authenticates an account for note export enabling the user to export
     * notes. The state authentication state is posted to the listener when it
     * is possible to determine if it has changed.
     * <p>
     * If the account is already authenticated when the export method is
     * requested, authentication will not be requested.
     *
     * @param context The application's context.
     * @param ids The array of notes ids
     */
    public abstract void authenticate(Context context, long[] ids);

    /**
     * Exports notes to the account enabled in this exporter. The export is
     * asynchronous, status is posted to the listener with the state of the
     * export.
     *
     * @param context The application's context.
     */
    public abstract void export(Context context, List<Note> notes);
}
