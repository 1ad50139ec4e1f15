package com.velnenor.notes.model;

import android.net.Uri;
import android.os.Parcelable;

/**
 * This class contains the notes.
 */
public interface Note {

    /**
     * Id of a note that has no database row yet. NoteModel.createNote gives every new note this
     * id. NoteModel.saveNote inserts a note with this id and updates any other by id. After a
     * successful save, SaveNoteManager replaces it with the row id.
     */
    public static final int INVALID_ID = -1;

    /**
     * @return Database id.
     */
    public long getId();

    /**
     * Set the database id.
     */
    public void setId(long id);

    /**
     * @return Title of the note.
     */
    public String getTitle();

    /**
     * Set the title of the note.
     */
    public void setTitle(String title);

    /**
     * @return Title format as in {@link android.text.Html}.
     */
    public String getTitleFormat();

    /**
     * Set the title format as in {@link android.text.Html}.
     */
    public void setTitleFormat(String format);

    /**
     * @return Create date in EPOCH time.
     */
    public long getCreatedDate();

    /**
     * @return Last modified date in EPOCH time.
     */
    public long getModifiedDate();

    /**
     * Set the last modified date in EPOCH time.
     */
    public void setModifiedDate(long modifiedTime);

    /**
     * @return Body text.
     */
    public String getBody();

    /**
     * Set the body text.
     */
    public void setBody(String body);

    /**
     * @return Body format as in {@link android.text.Html}.
     */
    public String getBodyFormat();

    /**
     * Set the body format as in {@link android.text.Html}.
     */
    public void setBodyFormat(String format);

    /**
     * @return Note color.
     */
    public int getDocumentColor();

    /**
     * Set the note color.
     */
    public void setDocumentColor(int color);

    /**
     * @return Recording uri.
     */
    public Uri getRecordingUri();

    /**
     * Set the recording uri.
     */
    public void setRecordingUri(Uri recordingUri);

    /**
     * @return True if the note has been altered.
     */
    public boolean isDirty();

    /**
     * Set the flag if the note has been altered.
     */
    public void setDirty(boolean isModified);

    /**
     * @return Note as a parcelable object.
     */
    public Parcelable getParcelable();

    /**
     * @return A copy of the note model.
     */
    public Note copy();
}
