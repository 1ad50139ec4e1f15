/*
 * Converts between Note objects and rows of the notes content provider. createNote builds an
 * unsaved note, getNote reads the row at an id uri, and saveNote updates or inserts depending on
 * whether the note has an id. The column names used here must match those NoteImpl reads from a
 * cursor.
 */
package com.velnenor.notes.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.utils.Utils;

public class NoteModel {

    private static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "title_format",
            "body",
            "body_format",
            "document_color",
            "created",
            "modified",
            "recording_uri",
            "screenshot_uri"
    };

    /**
     * The note gets INVALID_ID so that saveNote inserts it, equal created and modified times, and
     * the default color. setDirty(false) undoes the flag that setDocumentColor raised, so an
     * untouched new note is not saved.
     */
    public static Note createNote(Context context) {
        final NoteImpl model = new NoteImpl(Note.INVALID_ID);
        final long now = System.currentTimeMillis();
        model.setCreatedDate(now);
        model.setModifiedDate(now);
        model.setDocumentColor(Constants.getDefaultBgColor(context));
        model.setDirty(false);
        return model;
    }

    public static Note getNote(Context context, Uri uri) {
        Note rstNote = null;
        // Gives null for an empty uri, for a query with no row, or for a negative id, so callers
        // must handle null.
        if (!Utils.isEmptyUri(uri)) {
            Cursor c = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                final long id = ContentUris.parseId(uri);
                if (id >= 0) {
                    rstNote = new NoteImpl(id, c);
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return rstNote;
    }

    public static Uri saveNote(Context context, Note note) {
        Uri rstUri = null;
        ContentValues cv = new ContentValues();
        cv.put("document_color", note.getDocumentColor());
        cv.put("body", note.getBody());
        cv.put("body_format", note.getBodyFormat());
        // getTitle falls back to the first body line when no title is set, so that derived text is
        // what gets stored.
        cv.put("title", note.getTitle());
        cv.put("title_format", note.getTitleFormat());
        cv.put("created", note.getCreatedDate());
        cv.put("modified", note.getModifiedDate());
        Uri uri = note.getRecordingUri();
        if (uri != null) {
            cv.put("recording_uri", uri.toString());
        } else {
            // A missing recording is stored as an empty string, which NoteImpl reads back as a
            // null uri.
            cv.put("recording_uri", "");
        }

        // An existing note counts as saved only if the update changed at least one row. A new note
        // returns whatever uri the provider's insert gives.
        if (note.getId() != Note.INVALID_ID) {
            uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, note.getId());
            int rows = context.getContentResolver().update(uri, cv, null, null);
            if (rows >= 1) {
                rstUri = uri;
            }
        } else {
            rstUri = context.getContentResolver().insert(NotesProvider.CONTENT_URI, cv);

        }

        return rstUri;
    }

}
