/*
 * Exports notes through an EvernoteSession that is created on first need and reused afterwards.
 * authenticate reports AUTHENTICATED at once when the session is logged in, and otherwise hands
 * the note ids to the session's own login flow. export runs an AsyncTask on the thread-pool
 * executor that converts each note with compose and uploads it. The task reports one PROGRESS
 * status before the first note and one after each note that is created, then a final DONE or
 * FAILED. Those statuses reach the listener through onProgressUpdate and onPostExecute, so the
 * listener receives them on the main thread.
 */
package com.velnenor.notes.export.evernote;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.client.oauth.android.EvernoteUtil;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.thrift.TException;
import com.velnenor.notes.R;
import com.velnenor.notes.export.NoteExporter;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.utils.FormatUtils;
import com.velnenor.notes.utils.Utils;

import java.io.File;
import java.util.List;

public class NoteExporterEvernote extends NoteExporter {
    // Properties for Evernote Session
    private static final String EVERNOTE_HOST = "www.evernote.com";
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    // Properties for notes data
    private static final String ENTER_STRING = "\n";
    private static final String SEMC_EVERNOTE_AUTHOR = "com.velnenor.notes";

    // Application data path
    private static final String APP_DATA_PATH = "/Android/data/com.velnenor.notes/files/";

    // Property for attachment
    private static final String MIME_TYPE_VOICE = "audio/amr";

    /**
     * Set by setEvernoteSession, or created lazily in authenticate or in the background export,
     * whichever runs first.
     */
    private EvernoteSession mEvernoteSession;

    private static final String TAG = NoteExporterEvernote.class.getSimpleName();
    private static final boolean DEBUG = false;

    public NoteExporterEvernote(NoteExporter.NoteExporterListener listener) {
        super(listener);
    }

    @Override
    public void authenticate(Context context, long[] ids) {
        // Bad input is reported to the listener as NOT_AUTHENTICATED instead of throwing.
        if (context == null || ids == null || ids.length == 0) {
            mListener.onAuthenticationState(NoteExporterListener.AuthenticationState.NOT_AUTHENTICATED);
            return;
        }
        if (mEvernoteSession == null) {
            mEvernoteSession = EvernoteSession.init(context, CONSUMER_KEY, CONSUMER_SECRET,
                    EVERNOTE_HOST, getTempDir(context));
        }
        boolean isLogin = mEvernoteSession.isLoggedIn();
        if (isLogin) {
            mListener.onAuthenticationState(NoteExporterListener.AuthenticationState.AUTHENTICATED);
        } else {
            // This branch makes no listener call; it only starts the session's login with the ids.
            mEvernoteSession.authenticate(context, ids);
        }
    }

    @Override
    public void export(final Context context, final List<Note> notes) {
        // Nothing to export is reported at once as FAILED, with note id 0 and both counts 0, and
        // no task is started.
        if (context == null || notes == null || notes.size() == 0) {
            mListener.onNoteExportStatus(0L,
                    new ExportStatus(ExportProgress.FAILED, 0/*totalCnt*/ , 0/*actualSuccessCnt*/));
            return;
        }

        // Input none; each progress value pairs a note id (0 for the opening event) with a status;
        // the result is the final status.
        new AsyncTask<Void, Pair<Long, ExportStatus>, ExportStatus>() {
            @Override
            protected void onProgressUpdate(Pair<Long, ExportStatus>... values) {
                // Each publishProgress call passes a single pair, so only the first value is read.
                if (values != null && values.length != 0) {
                    final long noteId = values[0].first;
                    final ExportStatus status = values[0].second;
                    mListener.onNoteExportStatus(noteId, status);
                    super.onProgressUpdate(values);
                }
            }

            @Override
            protected void onPostExecute(ExportStatus result) {
                if (result == null) {
                    mListener.onNoteExportStatus(0,
                            new ExportStatus(ExportProgress.FAILED, 0/*totalCnt*/ , 0/*actualSuccessCnt*/));
                    return;
                }
                // The final status covers the whole batch, so it is reported with note id 0.
                mListener.onNoteExportStatus(0/*noteId*/ , result);
                super.onPostExecute(result);
            }

            @Override
            protected ExportStatus doInBackground(Void... params) {
                com.evernote.edam.type.Note createdNote = null;
                if(notes == null || notes.size() == 0) {
                    // No any notes
                    return new ExportStatus(ExportProgress.FAILED, 0/*totalCnt*/ , 0/*actualSuccessCnt*/);
                }
                int totalCnt = notes.size();
                int actualSuccessCnt = 0;
                // The session can still be null when export runs without authenticate having been
                // called first.
                if (mEvernoteSession == null) {
                    mEvernoteSession = EvernoteSession.init(
                            context, CONSUMER_KEY, CONSUMER_SECRET,
                            EVERNOTE_HOST, getTempDir(context));
                }
                // The fallback title is looked up once for all notes rather than inside the loop.
                final String EMPTY_TITLE = context.getResources()
                        .getString(R.string.dashboard_export_no_title);
                // This is very first step of export for the first note, notify
                // upper level app about progress to set progress indicator.
                publishProgress(new Pair(0L, new ExportStatus(
                        ExportProgress.PROGRESS,  totalCnt, actualSuccessCnt)));
                for (Note note : notes) {
                    createdNote = compose(note, EMPTY_TITLE, context);
                    try {
                        com.evernote.edam.type.Note result =
                                mEvernoteSession.createNote(createdNote);
                        // A null result is skipped and not counted, so the batch ends short and is
                        // reported as FAILED.
                        if (result == null) {
                            continue;
                        }
                        actualSuccessCnt++;
                        ExportStatus status = new ExportStatus(
                                ExportProgress.PROGRESS, totalCnt, actualSuccessCnt);
                        Pair exportProgress = new Pair(note.getId(), status);
                        publishProgress(exportProgress);
                    } catch (EDAMSystemException | EDAMNotFoundException
                            | EDAMUserException | TException e) {
                        // Any SDK or transport error stops the remaining notes; for 5 notes
                        // failing on the third, the result is FAILED with 5 to export and 2
                        // exported.
                        return new ExportStatus(ExportProgress.FAILED, totalCnt, actualSuccessCnt);
                    }
                }
                // All notes must succeed for DONE; for 4 notes with one null result, this gives
                // FAILED with 4 and 3.
                return totalCnt == actualSuccessCnt
                        ? new ExportStatus(ExportProgress.DONE, totalCnt, actualSuccessCnt)
                        : new ExportStatus(ExportProgress.FAILED, totalCnt, actualSuccessCnt);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private com.evernote.edam.type.Note compose(Note note, String noTitle, Context context) {
        StringBuffer noteBody = new StringBuffer();
        noteBody.setLength(0);
        // The ENML header and opening root tag; the root is closed only after the body and
        // attachment are appended.
        noteBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">")
                .append("<en-note>");
        com.evernote.edam.type.Note createdNote =
                new com.evernote.edam.type.Note();
        String title = note.getTitle();
        // A null or empty title is replaced by the localized fallback.
        if (TextUtils.isEmpty(title)) {
            title = noTitle;
        }
        // Set the title
        createdNote.setTitle(title);
        String bodyText = note.getBody();
        Pair<boolean[], String[]> pair =
            getChkInfo(note.getBodyFormat(), bodyText);
        if (!TextUtils.isEmpty(bodyText)) {
            if (pair == null) {
                // Without checkbox formatting, the whole body becomes one paragraph, HTML-encoded
                // so characters such as < and & keep the XML well formed.
                noteBody.append("<p>").append(TextUtils.htmlEncode(bodyText)).append("</p>");
            } else {
                // Each text line becomes a to-do entry whose checked state is at the same index in
                // the flags array.
                String chkContents[] = pair.second;
                boolean chkSelects[] = pair.first;
                // create for all checkbox lines including unchecked lines
                noteBody.append(EvernoteUtil.createEnTodoTag(chkContents, chkSelects));
            }
        }

        //add recording data
        Uri voice = note.getRecordingUri();
        if (!Utils.isEmptyUri(voice)) {
            Uri baseUri = Uri.fromFile(context.getFilesDir());
            // The stored recording path is resolved against the app's internal files directory,
            // and the file is attached only if it exists.
            Uri voiceAbsoluteUri = Uri.withAppendedPath(baseUri, voice.getPath());
            if (Utils.fileExist(voiceAbsoluteUri)) {
                // addResource attaches the file to createdNote and returns the markup that
                // references it in the body.
                noteBody.append(EvernoteUtil.addResource(voiceAbsoluteUri.getPath(), MIME_TYPE_VOICE, createdNote));
            }
        }
        noteBody.append("</en-note>");
        createdNote.setContent(noteBody.toString());
        NoteAttributes attr = new NoteAttributes();
        attr.setAuthor(SEMC_EVERNOTE_AUTHOR);
        createdNote.setAttributes(attr);
        return createdNote;
    }

    private File getTempDir(Context context) {
        // The session's temporary directory lies under the app's data path on external storage.
        return new File(
                Environment.getExternalStorageDirectory(),
                APP_DATA_PATH);
    }

    /**
     * Returns null when the format or the text is empty, when the format does not parse, when it
     * has no checkbox format, or when the first one is disabled. Otherwise the lines are split on
     * "\n" and the checked indices set their flags; for "a\nb\nc" with checked lines [0,2,5], the
     * flags are [true,false,true] and 5 is ignored.
     */
    private Pair<boolean[], String[]> getChkInfo(String formatStr, String text) {
        Pair<boolean[], String[]> result = null;
        if (TextUtils.isEmpty(formatStr) || TextUtils.isEmpty(text)) {
            return result;
        }
        FormatUtils.Format format = FormatUtils.parse(formatStr);
        if (format == null) {
            return result;
        }
        List<FormatUtils.CheckBoxFormat> chk = format.checkBoxFormat;
        if (chk == null || chk.size() == 0) {
            return result;
        }
        // If there are more than one checkboxformat, only use first one
        int[] chkLines = chk.get(0).checkedLines;
        boolean hasChk = chk.get(0).isEnabled;
        if (hasChk) {
            // String.split drops trailing empty strings, so "a\nb\n" yields two lines and two
            // flags.
            String txtLines[] = text.split(ENTER_STRING);
            int len = txtLines.length;
            boolean chkSelected[] = new boolean[len];
            if (chkLines != null && chkLines.length > 0) {
                for (int per : chkLines) {
                    if (per < chkSelected.length) {
                        chkSelected[per] = true;
                    }
                }
            }
            result = new Pair(chkSelected, txtLines);
        }
        return result;
    }

    /**
     * Replaces the lazily created session; a session set here is used by both authenticate and
     * export.
     */
    public void setEvernoteSession(EvernoteSession session) {
        mEvernoteSession = session;
    }
}
