package com.velnenor.notes.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.notes.utils.Utils;

/**
 * A helper class loading a note from database. The callback will contain either:
 * <li> A Note model representing the content of the note.
 * <li> A Note model object which is empty.
 */
public class LoadNoteTask extends AsyncTask<Void, Void, Note> {

    public interface NoteLoadedCallback {
        void onNoteLoaded(Note note);
    }

    private NoteLoadedCallback mCallback;
    private final Uri mUri;
    private final Context mContext;

    public LoadNoteTask(Context context, Uri uri, NoteLoadedCallback callback) {
        mContext = context;
        mUri = uri;
        mCallback = callback;
    }

    @Override
    protected Note doInBackground(Void... params) {
        // An invalid uri gives a new unsaved note with id INVALID_ID. A valid uri whose query
        // returns no row gives null, so the callback must accept null.
        return Utils.isValidUri(mUri) ? NoteModel.getNote(mContext, mUri)
                : NoteModel.createNote(mContext);
    }

    @Override
    protected void onPostExecute(Note note) {
        // Runs on the main thread. Without a callback the loaded note is dropped.
        if (mCallback != null) {
            mCallback.onNoteLoaded(note);
        }
    }

}
