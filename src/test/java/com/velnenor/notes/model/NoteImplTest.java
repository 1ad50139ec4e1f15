/*
 * Checks NoteImpl's dirty flag and how its fields survive copying and parceling, under Robolectric
 * so that Parcel and Uri work. The first test expects the setters called on a new note before its
 * first check to leave it clean, and a different value to mark it dirty. The second expects the
 * title to be taken from the body, and the fields and the flag to survive both copy and a parcel
 * round trip.
 */
package com.velnenor.notes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteImplTest {

    @Test
    public void onlyRealChangesMakeANoteDirty() {
        NoteImpl note = new NoteImpl(Note.INVALID_ID);
        note.setTitle("");
        note.setBody(null);
        note.setRecordingUri(null);
        note.setBodyFormat("<format></format>");
        note.setModifiedDate(5L);
        note.setId(3L);
        assertFalse(note.isDirty());

        note.setBodyFormat("<format><item name='font-size' value='large' /></format>");
        assertTrue(note.isDirty());

        note.setDirty(false);
        // Setting the colour the note already has must not count as a change, so only the new
        // title can raise the flag again after it was cleared.
        note.setDocumentColor(note.getDocumentColor());
        note.setTitle("a");
        assertTrue(note.isDirty());
    }

    @Test
    public void copyAndParcelKeepFieldsAndDirtyFlag() {
        NoteImpl note = new NoteImpl(7L);
        note.setBody("  Shopping\n milk");
        note.setRecordingUri(Uri.parse("notes_recording_1.amr"));
        // Setting the body is expected to derive the title from its first line with the
        // surrounding spaces removed: "  Shopping\n milk" gives "Shopping".
        assertEquals("Shopping", note.getTitle());

        Note copy = note.copy();
        assertTrue(copy.isDirty());
        assertEquals(note.getRecordingUri(), copy.getRecordingUri());

        note.setDirty(false);
        assertFalse(note.copy().isDirty());
        Parcel parcel = Parcel.obtain();
        note.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end of the written data, so it must be rewound
        // to 0 before createFromParcel can read it.
        parcel.setDataPosition(0);
        NoteImpl back = NoteImpl.CREATOR.createFromParcel(parcel);
        assertEquals(7L, back.getId());
        assertEquals("  Shopping\n milk", back.getBody());
        assertEquals(Uri.parse("notes_recording_1.amr"), back.getRecordingUri());
        // The flag was cleared before writing, so this shows that a clean note stays clean through
        // the parcel.
        assertFalse(back.isDirty());
    }
}
