/*
 * Tests that call the exporter directly. A listener turns each report into a string, either a
 * state name or "RESULT exported/total", so whole report sequences can be compared as lists.
 * signIn must run before export in any test that expects notes to be written. The files written
 * are read back through ExportTest's helpers.
 */
package com.velnenor.notes.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.velnenor.notes.TestUtil;
import com.velnenor.notes.export.evernote.NoteExporterEvernote;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.NoteModel;
import com.velnenor.notes.utils.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteExporterEvernoteTest {

    private Application mApp;
    private final List<String> mReports = new ArrayList<String>();
    private NoteExporterEvernote mExporter;

    @Before
    public void setUp() {
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created fresh in every test, so reports never carry over between tests.
        mExporter = new NoteExporterEvernote(new NoteExporter.NoteExporterListener() {
            @Override
            public void onAuthenticationState(AuthenticationState state) {
                mReports.add(state.toString());
            }

            @Override
            public void onNoteExportStatus(long noteId, NoteExporter.ExportStatus result) {
                // A status is recorded as, for example, "PROGRESS 1/2": the result name, the count
                // exported so far and the total.
                mReports.add(result.getResult() + " " + result.getNumberExported() + "/"
                        + result.getNumberToExport());
            }
        });
    }

    private Note note(String title, String body, String format) {
        Note note = NoteModel.createNote(mApp);
        note.setTitle(title);
        note.setBody(body);
        note.setBodyFormat(format);
        return note;
    }

    private void signIn() {
        // The first call reports nothing and the second reports AUTHENTICATED. The reports are
        // cleared afterwards, so each test sees only its export reports.
        mExporter.authenticate(mApp, new long[] {1});
        assertEquals(Collections.emptyList(), mReports);
        mExporter.authenticate(mApp, new long[] {1});
        assertEquals(Arrays.asList("AUTHENTICATED"), mReports);
        mReports.clear();
    }

    @Test
    public void anEmptyListFails() {
        // An empty list reports FAILED 0/0 at once, without any sign-in.
        mExporter.export(mApp, new ArrayList<Note>());
        assertEquals(Arrays.asList("FAILED 0/0"), mReports);
    }

    @Test
    public void doneOnlyWhenEveryNoteWentWithTodoLinesFromTheChecklist() throws Exception {
        signIn();
        String checklist = new FormatUtils.FormatBuilder()
                .appendCheckboxes(true, new int[] {0, 2}).build();
        String off = new FormatUtils.FormatBuilder().appendCheckboxes(false, new int[] {0})
                .build();
        mExporter.export(mApp, Arrays.asList(note("list", "a\nb\nc", checklist),
                note("plain", "a\nb", off)));
        TestUtil.settle();

        // One PROGRESS report comes before each note and one after the last, then DONE, so two
        // notes give four reports.
        assertEquals(Arrays.asList("PROGRESS 0/2", "PROGRESS 1/2", "PROGRESS 2/2", "DONE 2/2"),
                mReports);
        String list = ExportTest.read(new File(ExportTest.stored(mApp).get("list"),
                "content.enml"));
        assertTrue(list, list.endsWith("<en-note><div><en-todo checked=\"true\"/>a</div>"
                + "<div><en-todo checked=\"false\"/>b</div>"
                + "<div><en-todo checked=\"true\"/>c</div></en-note>"));
        assertTrue(ExportTest.read(new File(ExportTest.stored(mApp).get("plain"),
                "content.enml")).endsWith("<en-note><p>a\nb</p></en-note>"));
    }

    @Test
    public void aRefusedNoteFailsTheExportWithTheCountSoFar() {
        signIn();
        // The 300-character title is refused, so the export stops at FAILED 1/3 and the third note
        // is never attempted.
        char[] longTitle = new char[300];
        Arrays.fill(longTitle, 'x');
        mExporter.export(mApp, Arrays.asList(note("first", null, null),
                note(new String(longTitle), null, null), note("third", null, null)));
        TestUtil.settle();
        assertEquals(Arrays.asList("PROGRESS 0/3", "PROGRESS 1/3", "FAILED 1/3"), mReports);
    }
}
