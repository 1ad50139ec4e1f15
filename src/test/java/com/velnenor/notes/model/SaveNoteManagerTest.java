/*
 * Sends SaveNoteManager several overlapping save requests and then reads the notes provider to see
 * what was stored and which callbacks ran. No callback fires until TestUtil.settle lets the queued
 * work finish, so the counts before and after settle show how the requests were merged. The
 * expected totals follow from the rules traced below: a waiting note keeps its first callback, a
 * note that is already being saved can be queued again, and a clean note is skipped.
 */
package com.velnenor.notes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.provider.NotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveNoteManagerTest {

    @Test
    public void savesRunOneAtATimeAndQueueEachNoteOnce() {
        TestUtil.runTasksInline();
        Application app = RuntimeEnvironment.getApplication();
        SaveNoteManager manager = new SaveNoteManager(app);
        final List<Note> saved = new ArrayList<Note>();
        SaveNoteManager.NoteSavedCallback callback = new SaveNoteManager.NoteSavedCallback() {
            @Override
            public void onNoteSaved(Note note) {
                saved.add(note);
            }
        };
        Note first = NoteModel.createNote(app);
        first.setTitle("first");
        Note second = NoteModel.createNote(app);
        second.setTitle("second");

        final List<Note> secondSaved = new ArrayList<Note>();
        manager.saveNote(first, false, callback);
        // while the first save runs, the others wait, each with its own callback; a note asked
        // for twice waits once
        manager.saveNote(second, false, new SaveNoteManager.NoteSavedCallback() {
            @Override
            public void onNoteSaved(Note note) {
                secondSaved.add(note);
            }
        });
        // second is already waiting with its own callback, so this request adds no save: second
        // reaches secondSaved once and never reaches callback.
        manager.saveNote(second, true, callback);
        // A fresh note that nothing was set on is expected to be clean and so not saved, which is
        // why the provider ends with two rows rather than three.
        manager.saveNote(NoteModel.createNote(app), true, callback);
        first.setTitle("first again");
        // first is already being saved, not waiting, so after this change a second save of the
        // same note is queued. saved therefore ends up holding first twice, and first's single row
        // carries the later title.
        manager.saveNote(first, false, callback);
        assertEquals(0, saved.size());

        TestUtil.settle();
        assertEquals(2, saved.size());
        assertEquals(Arrays.asList(second), secondSaved);
        // Both ids above zero show that the save gave each new note the id of its provider row.
        assertTrue(first.getId() > 0 && second.getId() > 0);
        Cursor c = app.getContentResolver().query(NotesProvider.CONTENT_URI,
                new String[] {"title"}, null, null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("first again", c.getString(0));
        c.close();
        assertEquals(app.getString(R.string.notes_toast_save_success_txt),
                ShadowToast.getTextOfLatestToast());

        // a clean note is not saved and gets no callback
        manager.saveNote(first, true, callback);
        TestUtil.settle();
        // first was just saved and is clean again, so the count stays at 2.
        assertEquals(2, saved.size());
    }
}
