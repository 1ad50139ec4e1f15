/*
 * Robolectric tests that walk a note through NoteEditorActivity. They open it from the dashboard,
 * from a card, from a plain intent or from another app's intent, edit it, and then check the
 * provider's rows, the restored editor state and the dashboard card. open and leave wrap the
 * activity controller. leave drives the full back-then-destroy lifecycle, and the assertions made
 * after it rely on that lifecycle having run. The tools in the editor toolbar are reached by child
 * index.
 */
package com.velnenor.notes.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.dashboard.DashboardActivity;
import com.velnenor.notes.dashboard.DashboardTest;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.NoteModel;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.tools.FontSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private Application mApp;

    @Before
    public void setUp() {
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs create, start and resume. settle then lets queued work, such as loading the note,
     * finish before the test reads any field.
     */
    public static ActivityController<NoteEditorActivity> open(Intent intent) {
        ActivityController<NoteEditorActivity> editor =
                Robolectric.buildActivity(NoteEditorActivity.class, intent).setup();
        TestUtil.settle();
        return editor;
    }

    /** Back, then the lifecycle the system runs for a finished activity. */
    public static void leave(ActivityController<NoteEditorActivity> editor) {
        // The back press must finish the editor, which the next line asserts. Robolectric does not
        // run the remaining lifecycle by itself, so pause, stop and destroy are driven by hand.
        // The saves that tests check after leave are complete only once this sequence has run.
        editor.get().onBackPressed();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        TestUtil.settle();
    }

    /**
     * Counts every row the provider returns, with no selection, so rows the tests never touched
     * are counted too.
     */
    private int count() {
        Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI, null, null, null,
                null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void newNoteFromTheDashboardIsSavedOnLeaving() {
        DashboardActivity dashboard = DashboardTest.startDashboard();
        // The add item must start the editor with ACTION_INSERT, not ACTION_EDIT, because no row
        // exists yet.
        shadowOf(dashboard).clickMenuItem(R.id.menu_notes_list_activity_add);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());

        ActivityController<NoteEditorActivity> editor = open(intent);
        ((EditText) editor.get().findViewById(R.id.edit_mode_note_edittitle)).setText("Groceries");
        ((EditText) editor.get().findViewById(R.id.checkbox_edit_text)).setText("milk\neggs");
        leave(editor);

        assertEquals(mApp.getString(R.string.notes_toast_save_success_txt),
                ShadowToast.getTextOfLatestToast());
        // The dashboard was never restarted, so the new card shows because the dashboard refreshes
        // from the provider on its own.
        assertEquals(Arrays.asList("Groceries"), DashboardTest.cardTitles(dashboard));

        // the create prompt of the empty dashboard opens a new note too; left untouched, it is
        // not saved
        mApp.getContentResolver().delete(NotesProvider.CONTENT_URI, null, null);
        // Settling after the delete lets the dashboard switch to its empty state, whose prompt
        // text view is the only thing clicked next.
        TestUtil.settle();
        dashboard.findViewById(R.id.empty_text_view).performClick();
        editor = open(shadowOf(dashboard).getNextStartedActivity());
        leave(editor);
        // Zero rows means a new note left with no text is not stored at all.
        assertEquals(0, count());
    }

    @Test
    public void tappingACardOpensTheNoteAndHomeSavesAndReturns() {
        DashboardTest.saveNote("Plan", "first\nsecond");
        DashboardActivity dashboard = DashboardTest.startDashboard();
        ViewGroup grid = (ViewGroup) dashboard.findViewById(R.id.grid_view);
        // Only one note exists, so child 0 is its card.
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());

        ActivityController<NoteEditorActivity> editor = open(intent);
        NoteEditorActivity activity = editor.get();
        // Read before any edit, so its modified date is the one the editor shows.
        Note stored = NoteModel.getNote(mApp, intent.getData());
        assertEquals("Plan",
                ((EditText) activity.findViewById(R.id.edit_mode_note_edittitle)).getText()
                        .toString());
        EditText body = (EditText) activity.findViewById(R.id.checkbox_edit_text);
        assertEquals("first\nsecond", body.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_note_layout).getVisibility());
        String date = ((TextView) activity.findViewById(R.id.edit_mode_note_date)).getText()
                .toString();
        // Only the ending is compared: the label must end with the stored modified time formatted
        // by the device's time format, whatever precedes it.
        assertTrue(date, date.endsWith(android.text.format.DateFormat.getTimeFormat(mApp)
                .format(stored.getModifiedDate())));

        body.append("\nthird");
        // Home starts an intent that resolves to DashboardActivity and finishes the editor. No
        // back press is involved, so the lifecycle is driven here instead of through leave.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), mApp.getPackageManager()
                .resolveActivity(home, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
        editor.pause().stop().destroy();
        TestUtil.settle();

        // The edit lands in the same row, and the count of one shows no second row was created.
        assertEquals("first\nsecond\nthird", NoteModel.getNote(mApp, intent.getData()).getBody());
        assertEquals(1, count());
    }

    /**
     * Tools are addressed by their place in the toolbar. The tests use 0 for text size, 2 for text
     * colour, 4 for document colour and 6 for the checklist, so reordering the toolbar layout
     * shifts these indexes.
     */
    private static View toolbarTool(NoteEditorActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(index);
    }

    /**
     * Opens the tool, then searches the second child of the detail panel for swatches tagged with
     * the wanted colour and clicks each one that matches. Back then closes the panel. If no tag
     * matches, nothing is clicked and only the later assertions notice.
     */
    private static void pickColor(NoteEditorActivity activity, int toolIndex, int color) {
        toolbarTool(activity, toolIndex).performClick();
        ViewGroup palette = (ViewGroup) ((ViewGroup) activity.findViewById(
                R.id.tools_detailed_view)).getChildAt(1);
        for (int i = 0; i < palette.getChildCount(); i++) {
            // The tag must be an Integer equal to the ARGB value. A tag of another boxed type,
            // such as Long, never matches.
            if (Integer.valueOf(color).equals(palette.getChildAt(i).getTag())) {
                palette.getChildAt(i).performClick();
            }
        }
        activity.onBackPressed();
    }

    private ActivityController<NoteEditorActivity> openNote(Uri uri) {
        return open(new Intent(Intent.ACTION_EDIT, uri, mApp, NoteEditorActivity.class));
    }

    private static Intent insertIntent() {
        return new Intent(Intent.ACTION_INSERT, null, RuntimeEnvironment.getApplication(),
                NoteEditorActivity.class);
    }

    @Test
    public void textToolsSetSizeAndColoursThatAreSavedAndShown() {
        Uri uri = DashboardTest.saveNote("Colours", "some text");
        ActivityController<NoteEditorActivity> editor = openNote(uri);
        NoteEditorActivity activity = editor.get();
        View toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar stays hidden until the edit menu item toggles it, and the same item hides it
        // again further down.
        assertEquals(View.GONE, toolbar.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_editor_note_edit);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        toolbarTool(activity, 0).performClick();
        View panel = activity.findViewById(R.id.tools_detailed_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The size tool's panel must be open here, because text_size_large is only clicked, not
        // searched for.
        activity.findViewById(R.id.text_size_large).performClick();
        // back closes the open panel first and stays in the editor
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        // Tool 2 sets the text colour and tool 4 the document colour, as the stored values below
        // show.
        pickColor(activity, 2, 0xFFC62828);
        pickColor(activity, 4, 0xFF90CAF9);
        shadowOf(activity).clickMenuItem(R.id.menu_editor_note_edit);
        assertEquals(View.GONE, toolbar.getVisibility());
        leave(editor);

        Note stored = NoteModel.getNote(mApp, uri);
        assertEquals(0xFF90CAF9, stored.getDocumentColor());
        // The size and the text colour are kept in the body-format string, as value='large' and as
        // a hex ARGB value. The document colour is a separate field.
        assertTrue(stored.getBodyFormat(), stored.getBodyFormat().contains("value='large'"));
        assertTrue(stored.getBodyFormat(), stored.getBodyFormat().contains("#FFC62828"));

        // A new editor on the same uri proves the format is restored from the stored row, not kept
        // from the earlier activity.
        activity = openNote(uri).get();
        StylableEditText body = (StylableEditText) activity.findViewById(R.id.checkbox_edit_text);
        assertEquals(FontSize.LARGE, body.getFontSize());
        assertEquals(0xFFC62828, body.getCurrentTextColor());
        // The document colour is applied as a ColorDrawable background on the toolbar's parent.
        View root = (View) activity.findViewById(R.id.toolbar).getParent();
        assertEquals(0xFF90CAF9,
                ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());

        DashboardActivity dashboard = DashboardTest.startDashboard();
        View card = ((ViewGroup) dashboard.findViewById(R.id.grid_view)).getChildAt(0);
        // The card repeats the text colour on its title and tints its image with the document
        // colour using multiply.
        assertEquals(0xFFC62828,
                ((TextView) card.findViewById(R.id.grid_item_title_text)).getCurrentTextColor());
        assertEquals(new android.graphics.PorterDuffColorFilter(0xFF90CAF9,
                android.graphics.PorterDuff.Mode.MULTIPLY),
                ((android.widget.ImageView) card.findViewById(R.id.grid_item_image))
                        .getColorFilter());
    }

    @Test
    public void checklistLinesAreCheckedSavedRestoredAndShownOnTheCard() {
        ActivityController<NoteEditorActivity> editor = open(insertIntent());
        NoteEditorActivity activity = editor.get();
        ((EditText) activity.findViewById(R.id.checkbox_edit_text)).setText("milk\neggs\nbread");
        // The checklist tool must be reached through the edit toolbar, which starts hidden.
        shadowOf(activity).clickMenuItem(R.id.menu_editor_note_edit);
        toolbarTool(activity, 6).performClick();
        ViewGroup boxes = (ViewGroup) activity.findViewById(R.id.checkboxes);
        assertEquals(View.VISIBLE, boxes.getVisibility());
        // One checkbox per body line: three lines give three boxes. Clicking index 1 checks
        // "eggs".
        assertEquals(3, boxes.getChildCount());
        boxes.getChildAt(1).performClick();
        leave(editor);

        // The new note's uri is never returned to the test, so the only row is read directly by
        // column name.
        Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI,
                new String[] {"_id", "body_format"}, null, null, null);
        c.moveToFirst();
        Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, c.getLong(0));
        assertTrue(c.getString(1), c.getString(1).contains("enabled='true' value='1'"));
        c.close();

        editor = openNote(uri);
        activity = editor.get();
        boxes = (ViewGroup) activity.findViewById(R.id.checkboxes);
        assertEquals(View.VISIBLE, boxes.getVisibility());
        assertFalse(((android.widget.CheckBox) boxes.getChildAt(0)).isChecked());
        assertTrue(((android.widget.CheckBox) boxes.getChildAt(1)).isChecked());

        DashboardActivity dashboard = DashboardTest.startDashboard();
        ViewGroup rows = (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.grid_view))
                .getChildAt(0).findViewById(R.id.grid_item_layout_item_list);
        assertEquals(3, rows.getChildCount());
        assertEquals(R.drawable.dashboard_notes_checkmark_off_large, shadowOf(((TextView) rows
                .getChildAt(0)).getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        assertEquals(R.drawable.dashboard_notes_checkmark_on_large, shadowOf(((TextView) rows
                .getChildAt(1)).getCompoundDrawablesRelative()[0]).getCreatedFromResId());

        // turned off again
        shadowOf(activity).clickMenuItem(R.id.menu_editor_note_edit);
        toolbarTool(activity, 6).performClick();
        assertEquals(View.GONE, boxes.getVisibility());
        leave(editor);
        assertTrue(NoteModel.getNote(mApp, uri).getBodyFormat().contains("enabled='false'"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linksInTheBodyOpenWhenTapped() {
        NoteEditorActivity activity = openNote(
                DashboardTest.saveNote("Link", "see www.example.com today")).get();
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at 320 by 470 gives the body a Layout. Without it,
        // getLayout returns null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 470);
        EditText body = (EditText) activity.findViewById(R.id.checkbox_edit_text);
        android.text.Layout layout = body.getLayout();
        int offset = body.getText().toString().indexOf("example");
        // The x comes from the glyph position plus the left padding. The y is the middle of that
        // line plus the top padding, giving view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + body.getTotalPaddingLeft();
        int line = layout.getLineForOffset(offset);
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                + body.getTotalPaddingTop();
        // A down event followed by an up event 10 ms later at the same point is a tap, which
        // should open the link.
        body.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10,
                android.view.MotionEvent.ACTION_UP, x, y, 0));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com", view.getDataString());
    }

    @Test
    public void otherAppsOpenANewNoteWithOrWithoutText() {
        // This custom action must resolve to the editor and opens an empty body. Leaving without
        // typing stores nothing.
        Intent newNote = new Intent("com.velnenor.notes.NEW_NOTE");
        assertEquals(NoteEditorActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(newNote, 0).activityInfo.name);
        ActivityController<NoteEditorActivity> editor = open(newNote);
        assertEquals("", ((EditText) editor.get().findViewById(R.id.checkbox_edit_text))
                .getText().toString());
        leave(editor);
        assertEquals(0, count());

        Intent insert = new Intent(Intent.ACTION_INSERT);
        // An insert aimed at the provider, with the item MIME type and EXTRA_TEXT, resolves to the
        // editor and is prefilled with the shared text.
        insert.setDataAndType(NotesProvider.CONTENT_URI,
                "vnd.android.cursor.item/vnd.sonyericsson.note");
        insert.putExtra(Intent.EXTRA_TEXT, "Shared line\nmore");
        assertEquals(NoteEditorActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(insert, 0).activityInfo.name);
        editor = open(insert);
        assertEquals("Shared line\nmore", ((EditText) editor.get()
                .findViewById(R.id.checkbox_edit_text)).getText().toString());
        leave(editor);
        Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI,
                new String[] {"title", "body"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The title is taken from the first line of the text, and the whole text becomes the body.
        assertEquals("Shared line", c.getString(0));
        assertEquals("Shared line\nmore", c.getString(1));
        c.close();
    }
}
