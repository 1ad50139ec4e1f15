/*
 * Runs note saves one at a time. saveNote starts a task at once when idle, and otherwise queues
 * the note unless it is already queued. Each finished task shows optional feedback, passes the
 * note to its callback, then starts the next queued entry. The dirty flag is cleared when a save
 * starts and the task writes a copy, so edits made during the save raise the flag again and a
 * later call saves them. The flag and queue carry no lock, and onPostExecute changes them on the
 * main thread.
 */
package com.velnenor.notes.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velnenor.notes.R;

import java.util.ArrayList;
import java.util.List;

public class SaveNoteManager {

    private Context mContext;

    /**
     * True from the start of one task until the queue has drained.
     */
    private boolean mSavingNote = false;

    private List<SaveObject> mQueue = new ArrayList<SaveObject>();

    private static class SaveObject {
        public Note mNote;

        public boolean mShowFeedback;

        public NoteSavedCallback mCallback;

        public SaveObject(Note note, boolean showFeedback) {
            mNote = note;
            mShowFeedback = showFeedback;
        }
    }

    public interface NoteSavedCallback {
        void onNoteSaved(Note note);
    }

    public SaveNoteManager(Context context) {
        mContext = context;
    }

    public void saveNote(Note note, boolean showFeedback, NoteSavedCallback callback) {
        // Null or unchanged notes are ignored, so a note is saved again only if it was edited
        // after its last save began.
        if (note == null || note.isDirty() == false) {
            return;
        }

        boolean noteInQ = false;

        // Entries are matched by object identity. A repeat request can only turn feedback on; the
        // first callback stays.
        for (int i = 0; i < mQueue.size(); ++i) {
            SaveObject obj = mQueue.get(i);
            if (obj.mNote == note) {
                noteInQ = true;
                if (showFeedback) {
                    obj.mShowFeedback = true;
                }
                break;
            }
        }

        SaveObject obj;

        // For example, saving A while idle starts A's task. Saving B twice before that task ends
        // queues B once, and the second call only affects B's feedback.
        if (!mSavingNote) {
            obj = new SaveObject(note, showFeedback);
            obj.mNote.setDirty(false);
            mSavingNote = true;

            new SaveNoteTask(obj, callback).execute();

        } else if (!noteInQ) {
            obj = new SaveObject(note, showFeedback);
            obj.mCallback = callback;
            mQueue.add(obj);
        }

    }

    private class SaveNoteTask extends AsyncTask<Void, Void, Uri> {
        private final SaveObject mOrigObj;
        private final Note mNoteCopy;
        private final NoteSavedCallback mCallback;

        public SaveNoteTask(SaveObject origObj, NoteSavedCallback callback) {
            mOrigObj = origObj;
            // The snapshot is taken here, before the task runs, so doInBackground never reads the
            // original note.
            mNoteCopy = mOrigObj.mNote.copy();
            mCallback = callback;
        }

        @Override
        protected Uri doInBackground(Void... v) {
            return NoteModel.saveNote(mContext, mNoteCopy);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (uri != null) {
                final long id = ContentUris.parseId(uri);
                // Writing the id back means a note first inserted with INVALID_ID is updated, not
                // inserted again, on its next save.
                mOrigObj.mNote.setId(id);
                if (mOrigObj.mShowFeedback) {
                    Toast.makeText(mContext, R.string.notes_toast_save_success_txt,
                            Toast.LENGTH_SHORT).show();
                }
                if (mCallback != null) {
                    mCallback.onNoteSaved(mOrigObj.mNote);
                }
            } else if (mOrigObj.mShowFeedback) {
                Toast.makeText(mContext, R.string.notes_toast_save_failed_txt,
                        Toast.LENGTH_SHORT).show();
            }

            // Queued saves start from here in request order, so mSavingNote drops only once the
            // queue is empty.
            if (mQueue.isEmpty()) {
                mSavingNote = false;
            } else {
                SaveObject newObj = mQueue.remove(0);
                newObj.mNote.setDirty(false);
                new SaveNoteTask(newObj, newObj.mCallback).execute();
            }
        }
    }
}
