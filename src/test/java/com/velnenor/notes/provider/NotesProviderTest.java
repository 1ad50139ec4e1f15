/*
 * Drives NotesProvider through the application's ContentResolver. Inserting fills in the
 * timestamps and the deleted flag and returns a single-note uri, and that uri adds its own id to
 * any selection the caller passes. Every insert, update and delete notifies the collection uri.
 * The helpers insert and titles keep the tests short, and the title lists they compare assume that
 * each test starts with an empty table.
 */
package com.velnenor.notes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.notes.utils.DeleteServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {

    /**
     * Resolver of the application that Robolectric builds for the current test; it is set in setUp
     * before every test.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts a row with only a title and returns the uri the provider gives for it; the tests use
     * that uri as the single-note uri.
     */
    private Uri insert(String title) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        return mResolver.insert(NotesProvider.CONTENT_URI, cv);
    }

    /**
     * Reads the title of every row that matches selection, sorted by _id so the lists compare in
     * the order the rows were inserted. A null selection returns every row.
     */
    private List<String> titles(String selection) {
        List<String> titles = new ArrayList<String>();
        Cursor c = mResolver.query(NotesProvider.CONTENT_URI, new String[] {"title"}, selection,
                null, "_id");
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    @Test
    public void insertFillsTimestampsAndGivesOneNoteUri() {
        long before = System.currentTimeMillis();
        Uri uri = insert("a");
        long after = System.currentTimeMillis();

        // Only the path differs from CONTENT_URI: replacing it with notes gives CONTENT_URI back.
        assertEquals(NotesProvider.CONTENT_URI, uri.buildUpon().path("notes").build());
        // The single-note uri and the collection uri map to the item and dir MIME types, which
        // share one subtype.
        assertEquals("vnd.android.cursor.item/vnd.sonyericsson.note", mResolver.getType(uri));
        assertEquals("vnd.android.cursor.dir/vnd.sonyericsson.note",
                mResolver.getType(NotesProvider.CONTENT_URI));
        Cursor c = mResolver.query(uri, new String[] {"title", "created", "modified", "deleted"},
                null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("a", c.getString(0));
        // created is stamped from the clock during the insert, so it must fall between the two
        // readings; modified gets the same value and deleted starts at 0.
        assertTrue(c.getLong(1) >= before && c.getLong(1) <= after);
        assertEquals(c.getLong(1), c.getLong(2));
        assertEquals(0, c.getInt(3));
        c.close();

        // Values the caller supplies for created and modified are kept, not overwritten: 5 and 7
        // come back unchanged.
        ContentValues given = new ContentValues();
        given.put("created", 5L);
        given.put("modified", 7L);
        c = mResolver.query(mResolver.insert(NotesProvider.CONTENT_URI, given),
                new String[] {"created", "modified"}, null, null, null);
        c.moveToFirst();
        assertEquals(5L, c.getLong(0));
        assertEquals(7L, c.getLong(1));
        c.close();
    }

    @Test
    public void callersSelectionsAreTakenAsGivenAndOneNoteUriAddsItsId() {
        Uri a = insert("a");
        insert("b");
        Uri c = insert("c");
        insert("d");
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", "1");

        // the uri's id joins the caller's selection and its parameters
        assertEquals(0, mResolver.update(a, deleted, "title=?", new String[] {"b"}));
        // With "b" nothing changed, because a's id and the title b are never in the same row; with
        // "a" exactly one row matches.
        assertEquals(1, mResolver.update(a, deleted, "title=?", new String[] {"a"}));
        // deleted was given as the string "1" and matches deleted= 1; the other rows keep the 0
        // that insert filled in.
        assertEquals(Arrays.asList("a"), titles("deleted= 1"));
        assertEquals(Arrays.asList("b", "c", "d"), titles("deleted= 0"));

        // The selection built from the ids of a and c is used as given on the collection uri, so
        // two rows go and b and d remain.
        String ids = DeleteServiceUtils.createSelectionFromIds(
                Arrays.asList(ContentUris.parseId(a), ContentUris.parseId(c)));
        assertEquals(2, mResolver.delete(NotesProvider.CONTENT_URI, ids, null));
        assertEquals(Arrays.asList("b", "d"), titles(null));
    }

    @Test
    public void cursorsCarryTheNotificationUriAndChangesNotifyIt() {
        final List<Uri> changes = new ArrayList<Uri>();
        // Passing true for notifyForDescendants means notifications sent for single-note uris
        // under CONTENT_URI also reach this observer.
        mResolver.registerContentObserver(NotesProvider.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        Cursor cursor = mResolver.query(NotesProvider.CONTENT_URI, null, null, null, null);
        // A cursor on the collection carries CONTENT_URI itself as its notification uri, so it
        // hears about changes to any note.
        assertEquals(NotesProvider.CONTENT_URI, cursor.getNotificationUri());
        cursor.close();

        Uri uri = insert("a");
        ContentValues cv = new ContentValues();
        cv.put("title", "b");
        mResolver.update(uri, cv, null, null);
        mResolver.delete(uri, null, null);
        // One notification each for the insert, the update and the delete; the query made earlier
        // adds none.
        assertEquals(3, changes.size());
    }
}
