package com.velnenor.notes.smallapps.notes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.provider.Notes.Columns;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.utils.Utils;

/**
 * Inserts a note into the notes provider in the background.
 */
public class InsertNoteTask extends AsyncTask<String, Void, Uri> {

    /**
     * Line break separating the title from the rest of the note.
     */
    private static final int ENTER = '\n';

    /**
     * Context
     */
    protected Context mContext;
    private Callback mCb;

    /**
     * Set the context
     * 
     * @param context Application context.
     * @param cb Callback to be called when done.
     */
    public InsertNoteTask(Context context, Callback cb) {
        mContext = context;
        mCb = cb;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Uri result) {
        if (mCb != null) {
            // Runs on the main thread. A null result, from blank input or a failed insert, reaches
            // the callback as false.
            mCb.onResult(Utils.isValidUri(result));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri doInBackground(String... params) {
        Uri result = null;
        // Only the first parameter is used; any further strings are ignored.
        if (params != null && params.length > 0 && mContext != null) {
            String body = params[0];
            // Blank or whitespace-only text inserts nothing.
            if (!(body == null || body.trim().length() <= 0)) {
                ContentResolver resolver = mContext.getContentResolver();

                // The first line of the text becomes the title
                int pos = body.indexOf(ENTER);
                String title;
                // For "Milk\nEggs" the title is "Milk" and the body is the whole text. A leading
                // newline (pos 0) or no newline makes the whole text the title, and both values
                // are trimmed before insertion.
                if (pos > 0) {
                    title = body.substring(0, pos);
                } else {
                    title = body;
                }

                ContentValues values = new ContentValues();
                values.put(Columns.TITLE, title.trim());
                values.put(Columns.BODY, body.trim());
                values.put(Columns.DOCUMENT_COLOR, Constants.getDefaultBgColor(mContext));
                try {
                    result = resolver.insert(NotesProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    // A failed insert is reported through a null result
                }
            }
        }

        return result;
    }

    /**
     * callback.
     */
    public interface Callback {
        /**
         * Report if successful or not.
         * 
         * @param success Is successful or not
         */
        void onResult(boolean success);
    }
}
