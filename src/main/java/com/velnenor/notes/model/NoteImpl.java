/*
 * Holds one note in memory and moves it between a database cursor row, a Parcel and the rest of
 * the app. A note is built from an id alone, from an id plus a positioned cursor whose named
 * columns fill the fields, or from a Parcel through CREATOR. The title, format, body, color and
 * recording setters compare old and new values and set the dirty flag only on a real change.
 * Callers read that flag to decide whether to save, and copy and the Parcel round trip carry it
 * over. writeToParcel and initFromParcel must keep the same field order.
 */
package com.velnenor.notes.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * This class contains the notes.
 */
public class NoteImpl implements Note, Parcelable {

    /**
     * Database id, or Note.INVALID_ID while the note has no row yet.
     */
    private long mId;

    private String mTitle;

    private String mTitleFormat;

    private String mBody;

    private String mBodyFormat;

    private long mCreatedDate;

    private long mModifiedDate;

    private int mDocumentColor;

    private Uri mRecordingUri;

    /**
     * Raised by the content setters on a change and cleared only through setDirty.
     */
    private boolean mIsDirty;

    /**
     * Used by copy, which then fills every field through the setters.
     */
    private NoteImpl() {

    }

    public NoteImpl(long id) {
        this.mId = id;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned, as getNote does
     * with moveToFirst.
     */
    public NoteImpl(long id, Cursor c) {
        this(id);
        init(c);
    }

    /*
     * Initiates variables from the given cursor
     */
    private void init(Cursor c) {
        // A null cursor leaves a note with only its id set and every other field at its default.
        if (c != null) {
            initTitleFromCursor(c);
            initTitleFormatFromCursor(c);
            initBodyFromCursor(c);
            initBodyFormatFromCursor(c);
            initCreatedDateFromCursor(c);
            initModifiedDateFromCursor(c);
            initDocumentColorFromCursor(c);
            initRecordingUriFromCursor(c);
        }
    }

    private void initBodyFromCursor(Cursor c) {
        // getColumnIndex gives -1 for a column the cursor lacks; the check skips it and leaves the
        // field at its default.
        int idx = c.getColumnIndex("body");
        if (idx >= 0) {
            mBody = c.getString(idx);
        }
    }

    private void initBodyFormatFromCursor(Cursor c) {
        int idx = c.getColumnIndex("body_format");
        if (idx >= 0) {
            mBodyFormat = c.getString(idx);
        }
    }

    private void initTitleFromCursor(Cursor c) {
        int idx = c.getColumnIndex("title");
        if (idx >= 0) {
            mTitle = c.getString(idx);
        }
    }

    private void initTitleFormatFromCursor(Cursor c) {
        int idx = c.getColumnIndex("title_format");
        if (idx >= 0) {
            mTitleFormat = c.getString(idx);
        }
    }

    private void initCreatedDateFromCursor(Cursor c) {
        int idx = c.getColumnIndex("created");
        if (idx >= 0) {
            mCreatedDate = c.getLong(idx);
        }
    }

    private void initModifiedDateFromCursor(Cursor c) {
        int idx = c.getColumnIndex("modified");
        if (idx >= 0) {
            mModifiedDate = c.getLong(idx);
        }
    }

    private void initDocumentColorFromCursor(Cursor c) {
        int idx = c.getColumnIndex("document_color");
        if (idx >= 0) {
            mDocumentColor = c.getInt(idx);
        }
    }

    private void initRecordingUriFromCursor(Cursor c) {
        int idx = c.getColumnIndex("recording_uri");
        if (idx >= 0) {
            String recordingUri = c.getString(idx);
            // A null or empty string leaves mRecordingUri null, which matches saveNote storing an
            // empty string for a note with no recording.
            if (!TextUtils.isEmpty(recordingUri)) {
                mRecordingUri = Uri.parse(recordingUri);
            }
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        // Changing the id never marks the note dirty, so assigning the id after an insert does not
        // cause another save.
        if (mId != id) {
            mId = id;
        }
    }

    /*
     * If mTitle is not set, the first line in the body text will be used instead.
     */
    @Override
    public String getTitle() {
        // A non-empty stored title is returned untrimmed. Otherwise the body is trimmed and cut at
        // its first newline. For example, a body of "  \n Shopping list\nmilk" trims to "Shopping
        // list\nmilk", the newline is at index 13, and the result is "Shopping list". With no body
        // the result is "".
        String str = mTitle;
        if (TextUtils.isEmpty(str)) {
            if (TextUtils.isEmpty(mBody)) {
                str = "";
            } else {
                str = mBody;
            }

            str = str.trim();

            final int index = str.indexOf("\n");
            if (index != -1) {
                str = str.substring(0, index).trim();
            }
        }

        return str;
    }

    /**
     * Null and "" count as equal, so isEqual(null, "") is true and setting "" over null is not a
     * change. Otherwise plain equals applies, so isEqual("a", null) is false.
     */
    private static boolean isEqual(String text1, String text2) {
        boolean isEqual = false;
        if (!TextUtils.isEmpty(text1)) {
            isEqual = text1.equals(text2);
        } else if (TextUtils.isEmpty(text2)) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * Unlike the string version, only null matches null here.
     */
    private static boolean isEqual(Uri uri1, Uri uri2) {
        boolean isEqual = false;
        if (uri1 != null) {
            isEqual = uri1.equals(uri2);
        } else if (uri2 == null) {
            isEqual = true;
        }
        return isEqual;
    }

    @Override
    public void setTitle(String title) {
        if (!isEqual(mTitle, title)) {
            mTitle = title;
            mIsDirty = true;
        }
    }

    @Override
    public String getTitleFormat() {
        return mTitleFormat;
    }

    @Override
    public void setTitleFormat(String format) {
        if (!isEqual(mTitleFormat, format)) {
            mTitleFormat = format;
            mIsDirty = true;
        }
    }

    @Override
    public long getCreatedDate() {
        return mCreatedDate;
    }

    @Override
    public long getModifiedDate() {
        return mModifiedDate;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public void setBody(String body) {
        if (!isEqual(mBody, body)) {
            mBody = body;
            mIsDirty = true;
        }
    }

    @Override
    public String getBodyFormat() {
        return mBodyFormat;
    }

    @Override
    public void setBodyFormat(String format) {
        if (!isEqual(mBodyFormat, format)) {
            // The first format given to a note that has none is stored without raising the dirty
            // flag. Only replacing an existing format does.
            if (mBodyFormat != null) {
                mIsDirty = true;
            }
            mBodyFormat = format;
        }
    }

    @Override
    public int getDocumentColor() {
        return mDocumentColor;
    }

    @Override
    public void setDocumentColor(int color) {
        if (mDocumentColor != color) {
            mDocumentColor = color;
            mIsDirty = true;
        }
    }

    @Override
    public Uri getRecordingUri() {
        return mRecordingUri;
    }

    @Override
    public void setRecordingUri(Uri recordingUri) {
        if (!isEqual(mRecordingUri, recordingUri)) {
            mRecordingUri = recordingUri;
            mIsDirty = true;
        }
    }

    @Override
    public boolean isDirty() {
        return mIsDirty;
    }

    @Override
    public void setDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    @Override
    public void setModifiedDate(long modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    @Override
    public Note copy() {
        // The raw mTitle is copied, not the body-derived fallback that getTitle returns.
        final NoteImpl note = new NoteImpl();
        note.setId(mId);
        note.setCreatedDate(mCreatedDate);
        note.setModifiedDate(mModifiedDate);
        note.setBody(mBody);
        note.setBodyFormat(mBodyFormat);
        note.setDocumentColor(mDocumentColor);
        note.setRecordingUri(mRecordingUri);
        note.setTitle(mTitle);
        note.setTitleFormat(mTitleFormat);
        // Set last, as the setters above mark the copy dirty.
        note.setDirty(mIsDirty);
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mTitleFormat);
        dest.writeString(mBody);
        dest.writeString(mBodyFormat);
        dest.writeLong(mCreatedDate);
        dest.writeLong(mModifiedDate);
        dest.writeInt(mDocumentColor);
        // A null recording uri is written as an empty string, which initFromParcel turns back into
        // null.
        if (mRecordingUri != null) {
            dest.writeString(mRecordingUri.toString());
        } else {
            dest.writeString("");
        }
        // The dirty flag goes into a one-element boolean array, which initFromParcel reads back
        // the same way.
        boolean[] booles = { mIsDirty };
        dest.writeBooleanArray(booles);
    }

    /**
     * Parcelable requires this field to rebuild NoteImpl instances from a Parcel.
     */
    public static final Parcelable.Creator<NoteImpl> CREATOR
            = new Parcelable.Creator<NoteImpl>() {
        @Override
        public NoteImpl createFromParcel(Parcel in) {
            return new NoteImpl(in);
        }

        @Override
        public NoteImpl[] newArray(int size) {
            return new NoteImpl[size];
        }
    };

    private NoteImpl(Parcel in) {
        initFromParcel(in);
    }

    /*
     * Initiates the member data from a parcel
     */
    private void initFromParcel(Parcel in) {
        mId = in.readLong();
        mTitle = in.readString();
        mTitleFormat = in.readString();
        mBody = in.readString();
        mBodyFormat = in.readString();
        mCreatedDate = in.readLong();
        mModifiedDate = in.readLong();
        mDocumentColor = in.readInt();
        String tmp = in.readString();
        // writeToParcel always writes a non-null string in this slot, so tmp is non-null for
        // parcels it produced.
        if (!tmp.isEmpty()) {
            mRecordingUri = Uri.parse(tmp);
        }
        boolean[] booles = new boolean[1];
        in.readBooleanArray(booles);
        mIsDirty = booles[0];
    }

    @Override
    public Parcelable getParcelable() {
        // Returns this same object, not a copy.
        return this;
    }
}
