/*
 * Tests SmallNotes, a floating window with one text field, which Robolectric builds here as a
 * service. The tests check the window's size, title and delayed keyboard, and that its text is
 * saved as a note when adding, when closing, and on a configuration change it does not handle.
 * They also check that a failed insert is reported, that pop-out hands the text to
 * NoteEditorActivity, and that clips copied elsewhere are appended only while the window lacks
 * focus. stored reads the first row of the provider, so each test can see whether and how the text
 * was saved.
 */
package com.velnenor.notes.smallapps.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sony.smallapp.SmallAppWindow;
import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.dashboard.DashboardTest;
import com.velnenor.notes.editor.EditorTest;
import com.velnenor.notes.editor.NoteEditorActivity;
import com.velnenor.notes.provider.NotesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmallNotesTest {

    private Application mApp;
    private SmallNotes mSmallApp;
    /**
     * The window's only text field; the tests set its text directly rather than typing.
     */
    private EditText mText;

    @Before
    public void setUp() {
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
        // the host creates the small app
        mSmallApp = Robolectric.buildService(SmallNotes.class).create().get();
        mText = (EditText) mSmallApp.findViewById(R.id.notes_edit_text);
    }

    /**
     * Returns the title and body of the first stored note, or an empty array when there is none;
     * tests compare it with a two-item list or check that its length is 0.
     */
    private String[] stored() {
        Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI,
                new String[] {"title", "body"}, null, null, null);
        String[] note = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)}
                : new String[0];
        c.close();
        return note;
    }

    @Test
    public void startShowsTheWindowAndAsksForTheKeyboard() {
        // Width and maximum height come from the app's dimension resources. The title is reached
        // as the first child of the root's first child, which must be a TextView holding the app
        // name.
        SmallAppWindow.Attributes attributes = mSmallApp.getWindow().getAttributes();
        Resources res = mApp.getResources();
        assertEquals(res.getDimensionPixelSize(R.dimen.notes_small_app_default_width),
                attributes.width);
        assertEquals(res.getDimensionPixelSize(R.dimen.notes_small_app_max_height),
                attributes.maxHeight);
        assertEquals(mApp.getString(R.string.notes_small_app_name),
                ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) mText
                        .getRootView()).getChildAt(0)).getChildAt(0)).getText().toString());

        InputMethodManager imm =
                (InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard does not appear at once: only after the main looper has advanced 500 ms is
        // it visible with the field focused, so it is requested after a delay of no more than
        // that.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(mText.isFocused());
    }

    @Test
    public void textIsSavedAsANoteWhenClosingOrAdding() {
        // Text made only of spaces is not saved: the add button leaves the provider empty.
        mText.setText("  ");
        mSmallApp.findViewById(R.id.notes_button_bar_add_new_btn).performClick();
        TestUtil.settle();
        assertEquals(0, stored().length);

        // "Milk\nEggs " is stored trimmed as body "Milk\nEggs" with title "Milk", its first line;
        // afterwards a saved toast appears and the field is cleared.
        mText.setText("Milk\nEggs ");
        mSmallApp.findViewById(R.id.notes_button_bar_add_new_btn).performClick();
        TestUtil.settle();
        assertEquals(Arrays.asList("Milk", "Milk\nEggs"), Arrays.asList(stored()));
        assertEquals(mApp.getString(R.string.note_small_app_saved_notification),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", mText.getText().toString());
        // Emptying the provider lets stored read the next save as the first row.
        mApp.getContentResolver().delete(NotesProvider.CONTENT_URI, null, null);

        mText.setText("Call Bob");
        // finish closes the window, which saves the text left in the field, and the dashboard then
        // shows exactly one card.
        mSmallApp.finish();
        TestUtil.settle();
        assertEquals(Arrays.asList("Call Bob", "Call Bob"), Arrays.asList(stored()));
        assertEquals(Arrays.asList("Call Bob"),
                DashboardTest.cardTitles(DashboardTest.startDashboard()));
    }

    @Test
    public void aFailedInsertIsReported() {
        // Querying first makes sure the provider has created notes.db before the file is opened
        // directly below.
        assertEquals(0, stored().length);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mApp.getDatabasePath("notes.db").getPath(), null, 0);
        // With the notes table gone the next insert fails, so the add button must show the
        // save-failed toast instead of the saved one.
        db.execSQL("DROP TABLE notes");
        db.close();
        mText.setText("lost");
        mSmallApp.findViewById(R.id.notes_button_bar_add_new_btn).performClick();
        TestUtil.settle();
        assertEquals(mApp.getString(R.string.notes_toast_save_failed_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popOutOpensTheEditorWithTheText() {
        mText.setText("Draft\nmore");
        // Pop-out clears the field and stores nothing itself; the text travels in the editor's
        // start intent instead.
        mSmallApp.findViewById(R.id.notes_button_bar_popout_btn).performClick();
        TestUtil.settle();
        assertEquals("", mText.getText().toString());
        assertEquals(0, stored().length);

        // The intent is ACTION_INSERT on CONTENT_URI with the item MIME type, and it resolves to
        // NoteEditorActivity.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(NotesProvider.CONTENT_URI, intent.getData());
        assertEquals("vnd.android.cursor.item/vnd.sonyericsson.note", intent.getType());
        assertEquals(NoteEditorActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Opening and leaving the editor with that intent stores the draft, with its first line as
        // the title.
        EditorTest.leave(EditorTest.open(intent));
        assertEquals(Arrays.asList("Draft", "Draft\nmore"), Arrays.asList(stored()));
    }

    @Test
    public void textCopiedElsewhereIsAppendedOnlyWithoutFocus() {
        ClipboardManager clipboard =
                (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        mText.setText("List:");
        // While the window has focus, a new clip is not appended to the field.
        mText.getRootView().dispatchWindowFocusChanged(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("", " inside"));
        assertEquals("List:", mText.getText().toString());

        // Without focus, each new plain-text clip is appended as is with no separator, so "List:"
        // plus " copied" gives "List: copied". Clearing the clipboard appends nothing.
        mText.getRootView().dispatchWindowFocusChanged(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("", " copied"));
        assertEquals("List: copied", mText.getText().toString());
        clipboard.clearPrimaryClip();
        assertEquals("List: copied", mText.getText().toString());
    }

    @Test
    public void onlyDisplayChangesAreConsumed() {
        mText.setText("kept");
        // Changes to orientation, screen width, font scale and night mode, all at once, are
        // handled in place: the text stays and nothing is saved.
        Configuration rotated = new Configuration(mApp.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = rotated.screenHeightDp + 100;
        rotated.fontScale = 1.3f;
        rotated.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        mSmallApp.onConfigurationChanged(rotated);
        TestUtil.settle();
        assertEquals("kept", mText.getText().toString());
        assertEquals(0, stored().length);

        // any other change closes the window, which saves the text
        Configuration french = new Configuration(mApp.getResources().getConfiguration());
        // A locale change is not one of those, so the window closes and the text is saved as a
        // note with title and body both "kept".
        french.setLocale(Locale.FRENCH);
        mSmallApp.onConfigurationChanged(french);
        TestUtil.settle();
        assertEquals(Arrays.asList("kept", "kept"), Arrays.asList(stored()));
    }
}
