/*
 * Serves one SQLite table of notes through the content provider calls. Each query, update and
 * delete turns its uri into a where clause with whereFor and an argument list with argsFor, then
 * runs them on the database that DatabaseHelper opens. Any change notifies observers of the whole
 * collection uri. A uri naming one note narrows the caller's selection to that row's id, and any
 * other unmatched uri is rejected. Inserts accept only the collection uri and fill in missing
 * creation and modification times.
 */
package com.velnenor.notes.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velnenor.notes.provider.Notes.Columns;

/**
 * Stores the notes in SQLite. CONTENT_URI addresses all notes and CONTENT_URI/<id> one note.
 * Selections are taken as the callers give them; a one-note uri adds its id as a parameter.
 */
public class NotesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.notes";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    private static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.sonyericsson.note";
    private static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.sonyericsson.note";

    private static final String DATABASE_NAME = "notes.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notes";

    private static final int NOTES = 1;
    private static final int NOTE_ID = 2;
    /**
     * The "#" pattern matches only numeric segments, so a uri such as notes/abc gets no match and
     * is rejected by whereFor or insert.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "notes", NOTES);
        sUriMatcher.addURI(AUTHORITY, "notes/#", NOTE_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; new rows start with DELETED set
            // to 0.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Columns.TITLE + " TEXT,"
                    + Columns.TITLE_FORMAT + " TEXT,"
                    + Columns.BODY + " TEXT,"
                    + Columns.BODY_FORMAT + " TEXT,"
                    + Columns.DOCUMENT_COLOR + " INTEGER,"
                    + Columns.CREATED_DATE + " INTEGER,"
                    + Columns.MODIFIED_DATE + " INTEGER,"
                    + Columns.SCREENSHOT_URI + " TEXT,"
                    + Columns.RECORDING_URI + " TEXT,"
                    + Columns.DELETED + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens or creates the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                return DIR_TYPE;
            case NOTE_ID:
                return ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String where = whereFor(uri, selection);
        Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where,
                argsFor(uri, selectionArgs), null, null, sortOrder);
        // Watches the collection uri even for a one-note query, so every insert, update or delete
        // reaches every open cursor.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != NOTES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Adds the dates to a new ContentValues rather than the caller's object; null values still
        // insert a row that holds only the dates.
        ContentValues cv = values != null ? new ContentValues(values) : new ContentValues();
        long now = System.currentTimeMillis();
        // Both dates come from one clock reading, so a new note has its created time equal to its
        // modified time unless the caller set either one.
        if (!cv.containsKey(Columns.CREATED_DATE)) {
            cv.put(Columns.CREATED_DATE, now);
        }
        if (!cv.containsKey(Columns.MODIFIED_DATE)) {
            cv.put(Columns.MODIFIED_DATE, now);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, cv);
        // SQLiteDatabase.insert returns -1 on failure; in that case null is returned and no change
        // is announced.
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values,
                whereFor(uri, selection), argsFor(uri, selectionArgs));
        // Observers are told only when at least one row changed.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE,
                whereFor(uri, selection), argsFor(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private static String whereFor(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                return selection;
            case NOTE_ID:
                // For notes/7 with the selection "deleted=0", the clause becomes "(_ID=?) AND
                // (deleted=0)", where _ID is Columns._ID. A null or empty selection leaves only
                // the id test.
                return DatabaseUtils.concatenateWhere(Columns._ID + "=?", selection);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == NOTE_ID) {
            String[] idArg = new String[] {
                    uri.getLastPathSegment()
            };
            // The id comes first so it fills the first placeholder: for notes/7 with caller args
            // ["x"], the result is ["7", "x"].
            return selectionArgs == null ? idArg
                    : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
        }
        return selectionArgs;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
