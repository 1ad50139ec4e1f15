/*
 * Runs NoteEditorActivity's voice memo flow from start to end under Robolectric. It covers adding
 * the recorder from the options menu, recording, saving the note with its recording, playing it
 * back, and deleting either a finished recording or a recorder that was never used. Media comes
 * from Robolectric shadows: every file reports a length of 5000 ms, and ShadowFailingMediaRecorder
 * makes stop throw in the one test that installs it. recordNote is the shared setup: it leaves one
 * saved note with a recording, which the other tests reopen through openNote.
 */
package com.velnenor.notes.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.dashboard.DashboardActivity;
import com.velnenor.notes.dashboard.DashboardTest;
import com.velnenor.notes.editor.EditorTest;
import com.velnenor.notes.editor.NoteEditorActivity;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.NoteModel;
import com.velnenor.notes.provider.NotesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {

    /** A device whose recorder captured no valid audio: stopping fails. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // MediaRecorder.stop throws a RuntimeException when nothing valid was recorded, and
            // IllegalStateException is one, so the editor's handling of that failure is what gets
            // exercised.
            throw new IllegalStateException("no valid audio");
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
        // the device knows each recorded file as five seconds of audio
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of 5000 ms, which the player shows as 00:05, and no preparation
                // delay.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
    }

    /**
     * ACTION_INSERT with no data asks the editor for a new, empty note.
     */
    private ActivityController<NoteEditorActivity> openNew() {
        return EditorTest.open(
                new Intent(Intent.ACTION_INSERT, null, mApp, NoteEditorActivity.class));
    }

    /**
     * ACTION_EDIT with a single-note uri reopens a stored note.
     */
    private ActivityController<NoteEditorActivity> openNote(Uri uri) {
        return EditorTest.open(
                new Intent(Intent.ACTION_EDIT, uri, mApp, NoteEditorActivity.class));
    }

    /**
     * Reads the voice item from the options menu held by Robolectric's activity shadow. The tests
     * below expect it to be disabled while a recorder or recording is attached and enabled
     * otherwise.
     */
    private static boolean voiceItemEnabled(NoteEditorActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_editor_note_voice)
                .isEnabled();
    }

    private static String text(NoteEditorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(NoteEditorActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Shows the recorder row through the menu. The item must be enabled beforehand and disabled
     * afterwards, so the menu offers no second recorder.
     */
    private static void addRecorder(NoteEditorActivity activity) {
        assertTrue(voiceItemEnabled(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_editor_note_voice);
        TestUtil.settle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.note_editor_bottom_voice_container));
        assertFalse(voiceItemEnabled(activity));
    }

    /** Records a memo into a new note and saves it; returns the note's uri. */
    private Uri recordNote() throws InterruptedException {
        ActivityController<NoteEditorActivity> editor = openNew();
        NoteEditorActivity activity = editor.get();
        addRecorder(activity);
        // The first click starts recording, and the clock starts at 00:00.
        activity.findViewById(R.id.record_button).performClick();
        assertEquals("00:00", text(activity, R.id.recording_time));
        // A real pause of just over a second and one second of main-looper time are spent together
        // before the clock is read, and the looper step also runs any timer update posted on the
        // main thread; between them they bring the shown time to 00:01.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:01", text(activity, R.id.recording_time));
        // The second click stops recording, and once the tasks settle the recorder row turns into
        // the player for the new file.
        activity.findViewById(R.id.record_button).performClick();
        TestUtil.settle();

        // the recorder has become the player of the new file, expanded
        assertEquals(View.GONE, visibility(activity, R.id.record_voice));
        assertEquals(View.VISIBLE, visibility(activity, R.id.playpause_voice));
        assertEquals(View.VISIBLE, visibility(activity, R.id.seekbar));
        // 00:05 is the length that the media provider set up in setUp reports, not the second or
        // so actually recorded.
        assertEquals("00:05", text(activity, R.id.all_time));
        // Leaving the editor saves the note, and the query below takes the first row as this
        // note's, since it is the only note this test has created.
        EditorTest.leave(editor);

        android.database.Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        c.moveToFirst();
        Uri uri = android.content.ContentUris.withAppendedId(NotesProvider.CONTENT_URI,
                c.getLong(0));
        c.close();
        return uri;
    }

    @Test
    public void recordingIsKeptWithTheNoteAndShownOnItsCard() throws Exception {
        Uri uri = recordNote();
        Note note = NoteModel.getNote(mApp, uri);
        String file = note.getRecordingUri().toString();
        // The recording is stored as a bare file name, notes_recording_ followed by digits and
        // .amr, not as a full path; the delete test resolves that name against getFilesDir.
        assertTrue(file, file.matches("notes_recording_\\d+\\.amr"));

        NoteEditorActivity activity = openNote(uri).get();
        // Reopened, the player starts collapsed: the play control is shown and the seek bar stays
        // hidden until the indicator is clicked.
        assertEquals(View.VISIBLE, visibility(activity, R.id.playpause_voice));
        assertEquals(View.GONE, visibility(activity, R.id.seekbar));
        assertFalse(voiceItemEnabled(activity));

        // This note has no text, so its dashboard card is expected to show the voice icon, the
        // modified date in medium format as its title, and the modified time as its first preview
        // line. The time uses 24- or 12-hour form, following the device setting.
        DashboardActivity dashboard = DashboardTest.startDashboard();
        View card = ((ViewGroup) dashboard.findViewById(R.id.grid_view)).getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.grid_item_image_voice).getVisibility());
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(new Date(note.getModifiedDate())),
                ((TextView) card.findViewById(R.id.grid_item_title_text)).getText().toString());
        TextView preview = (TextView) ((ViewGroup) card.findViewById(
                R.id.grid_item_layout_item_list)).getChildAt(0);
        int flags = DateUtils.FORMAT_SHOW_TIME
                | (android.text.format.DateFormat.is24HourFormat(mApp)
                        ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR);
        assertEquals(DateUtils.formatDateTime(mApp, note.getModifiedDate(), flags),
                preview.getText().toString());
    }

    @Test
    public void playerPlaysPausesSeeksAndExpands() throws Exception {
        NoteEditorActivity activity = openNote(recordNote()).get();

        // Clicking the indicator expands the player, showing the seek bar with a total of 00:05
        // and a play time of 00:00.
        activity.findViewById(R.id.play_indicator).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.seekbar));
        assertEquals("00:05", text(activity, R.id.all_time));
        assertEquals("00:00", text(activity, R.id.play_time));

        View playPause = activity.findViewById(R.id.playpause);
        // Playing switches the button's description to pause and the indicator to its active
        // drawable; the next click pauses and the description goes back to play.
        playPause.performClick();
        assertEquals(mApp.getString(R.string.notes_description_pause_recording_txt),
                playPause.getContentDescription());
        assertEquals(R.drawable.notes_sound_play_indicator_active,
                shadowOf(activity.findViewById(R.id.play_indicator).getBackground())
                        .getCreatedFromResId());
        playPause.performClick();
        assertEquals(mApp.getString(R.string.notes_description_play_recording_txt),
                playPause.getContentDescription());

        // seeking while paused: playing goes on from there
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(2000);
        TestUtil.settle();
        playPause.performClick();
        TestUtil.settle();
        // 2000 ms into the 5000 ms file shows as 00:02, so playback went on from the seek point
        // rather than from the start.
        assertEquals("00:02", text(activity, R.id.play_time));
        playPause.performClick();

        // A second click on the indicator collapses the player again, hiding both the seek bar and
        // play/pause.
        activity.findViewById(R.id.play_indicator).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.seekbar));
        assertEquals(View.GONE, visibility(activity, R.id.playpause));
    }

    @Test
    public void deletingAskedForRemovesTheRecordingAndItsFile() throws Exception {
        Uri uri = recordNote();
        // the file that the device's recorder wrote
        File file = new File(mApp.getFilesDir(),
                NoteModel.getNote(mApp, uri).getRecordingUri().toString());
        // The bytes themselves do not matter; they only make sure a file exists for the delete to
        // remove.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();

        ActivityController<NoteEditorActivity> editor = openNote(uri);
        NoteEditorActivity activity = editor.get();
        activity.findViewById(R.id.play_indicator).performClick();
        // The delete button of the expanded player asks first with the delete-voice message, and
        // only the positive button goes on with the deletion.
        activity.findViewById(R.id.delete_play).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.notes_dlg_delete_voice_txt),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();

        // Confirming hides the voice row, removes the file and enables the voice item again; after
        // leaving the editor the stored note has no recording.
        assertEquals(View.GONE, visibility(activity, R.id.note_editor_bottom_voice_container));
        assertFalse(file.exists());
        assertTrue(voiceItemEnabled(activity));
        EditorTest.leave(editor);
        assertNull(NoteModel.getNote(mApp, uri).getRecordingUri());
    }

    @Test
    public void recordersDeleteDiscardsAtOnce() {
        NoteEditorActivity activity = openNew().get();
        addRecorder(activity);
        // Deleting the recorder before anything was recorded opens no dialog: the row closes at
        // once and the voice item becomes enabled again.
        activity.findViewById(R.id.delete_record).performClick();
        TestUtil.settle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(View.GONE, visibility(activity, R.id.note_editor_bottom_voice_container));
        assertTrue(voiceItemEnabled(activity));
    }

    @Test
    @Config(shadows = ShadowFailingMediaRecorder.class)
    public void aFailedRecordingIsDiscardedWithAToast() {
        NoteEditorActivity activity = openNew().get();
        addRecorder(activity);
        // Start is followed at once by stop, which throws under the installed shadow, so the
        // editor is expected to show the failed-recording toast, drop the recorder and enable the
        // voice item again.
        activity.findViewById(R.id.record_button).performClick();
        activity.findViewById(R.id.record_button).performClick();
        TestUtil.settle();
        assertEquals(mApp.getString(R.string.notes_toast_recording_failed_txt),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(activity, R.id.note_editor_bottom_voice_container));
        assertTrue(voiceItemEnabled(activity));
    }
}
