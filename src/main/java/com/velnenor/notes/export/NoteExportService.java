/*
 * An IntentService that exports the notes whose ids arrive in an intent extra, working on a
 * background thread one intent at a time. Each intent loads its notes into mNotes and gets an
 * exporter from NotesExporterFactory, wired to this service's ExporterListener. An export request
 * only starts authentication; the listener, or a later auth-result intent, then starts the real
 * export. Progress events from the exporter post a single progress notification, and DONE or
 * FAILED replace it under the same id, while messages for the user are posted as toasts through
 * the main looper.
 */
package com.velnenor.notes.export;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velnenor.notes.R;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.NoteModel;
import com.velnenor.notes.provider.NotesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles an asynchronous export of notes.
 */
public class NoteExportService extends IntentService {
    /**
     * One id for every export notification, so the done or failed notice replaces the progress one
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Filled anew for each intent and read again by the listener when authentication finishes, so
     * it must hold the notes until export starts.
     */
    private final List<Note> mNotes = new ArrayList<Note>();

    private NoteExporter mExporter;
    private Handler mHandler;
    /**
     * One listener for the service's lifetime, handed to every exporter the factory creates.
     */
    private NoteExporter.NoteExporterListener mListener = new ExporterListener();
    /**
     * Set at the first PROGRESS event so the progress notification is posted once per export.
     */
    private boolean mInProgress = false;

    public NoteExportService() {
        super("NoteExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        long[] notesIds = intent.getExtras().getLongArray(Constants.NOTES_EXPORT_EXTRA);
        if (notesIds == null || notesIds.length == 0) {
            return;
        }
        // Cleared first so notes from an earlier intent are not exported again.
        mNotes.clear();
        populate(mNotes, notesIds);
        if (mNotes.size() == 0) {
            return;
        }
        // A new exporter per intent unless the factory holds a preset one, in which case the same
        // instance is shared.
        mExporter = NotesExporterFactory.createNoteExporter(mListener);
        String action = intent.getAction();
        // The auth result arrives as its own intent; a missing result extra defaults to false and
        // is treated as a failed login.
        if (Constants.INTENT_ACTION_NOTES_EXPORT_AUTH_RESULT.equals(action)) {
            boolean authResult = intent.getBooleanExtra(
                    Constants.NOTES_EXPORT_AUTH_REASULT_EXTRA, false);
            if (authResult) {
                mExporter.export(getApplicationContext(), mNotes);
            } else {
                String content = getResources()
                        .getString(R.string.dashboard_toast_export_auth_failed_txt);
                sendoutToast(content);
            }
        } else if (Constants.INTENT_ACTION_NOTES_EXPORT.equals(action)) {
            // The exporter answers through ExporterListener, which starts the export when it
            // reports AUTHENTICATED.
            mExporter.authenticate(this, notesIds);
        }
    }

    /**
     * Notes are added in the same order as the ids, one lookup through the notes provider per id.
     */
    private void populate(List<Note> notes, long[] notesIds) {
        for(int i = 0; i < notesIds.length; i++) {
            Uri noteUri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, notesIds[i]);
            Note note = NoteModel.getNote(this, noteUri);
            notes.add(note);
        }
    }

    /**
     * Create a notification in order to notify user about the progress or
     * completion of export.
     * @param resId String resource id to be shown by the notification
     * @param progress If progress indication is needed or not
     */
    private void createNotification(int resId, boolean progress) {
        // With progress true the bar is indeterminate (max 0, value 0); with false no bar is
        // shown.
        Notification notification = new Notification.Builder(this)
            .setContentTitle(
                getResources().getString(R.string.dashboard_notification_export_title_txt))
            .setContentText(getResources().getString(resId))
            .setSmallIcon(R.drawable.stat_sys_cloud_export).setProgress(0, 0, progress).build();
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void sendoutToast(final String content) {
        // The handler is created on first use and bound to the main looper, because onHandleIntent
        // runs on a worker thread without one.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(NoteExportService.this.getApplicationContext(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class ExporterListener implements NoteExporter.NoteExporterListener {
        @Override
        public void onAuthenticationState(AuthenticationState state) {
            switch (state) {
                case AUTHENTICATED:
                    mExporter.export(NoteExportService.this.getApplicationContext(), mNotes);
                    break;
                case NOT_AUTHENTICATED:
                    String content = getResources()
                            .getString(R.string.dashboard_toast_export_auth_failed_txt);
                    NoteExportService.this.sendoutToast(content);
                    break;
                default:;
            }
        }

        @Override
        public void onNoteExportStatus(long noteId, NoteExporter.ExportStatus result) {
            switch (result.getResult()) {
                // The first PROGRESS event posts the notification. The exporter's opening event
                // has exported 0 of n > 0, which also shows a toast; for 3 notes, (0,3) gives
                // notification and toast, while (1,3) and (2,3) do nothing.
                case PROGRESS:
                    if (!mInProgress) {
                        mInProgress = true;
                        createNotification(
                                R.string.dashboard_notification_export_progress_txt, true);
                    }
                    if(result.getNumberExported() == 0 && result.getNumberToExport() > 0) {
                        String content = getResources()
                                .getString(R.string.dashboard_notification_export_progress_txt);
                        NoteExportService.this.sendoutToast(content);
                    }
                    break;
                case DONE:
                    // Resetting the flag lets the next export post its progress notification
                    // again.
                    mInProgress = false;
                    createNotification(R.string.dashboard_notification_export_completed_txt, false);
                    break;
                case FAILED:
                    mInProgress = false;
                    createNotification(R.string.dashboard_notification_export_failed_txt, false);
                    break;
                default:
                    break;
            }
        }
    }
}
