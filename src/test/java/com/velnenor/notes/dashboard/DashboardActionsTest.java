/*
 * Drives the dashboard under Robolectric through search, sort, select mode, delete and share.
 * Public static helpers build notes directly through the content resolver, find a card by its
 * adapter position, tap it with raw touch events and reach the running action mode by reflection.
 * After each user action the tests call TestUtil.settle so queries and posted work finish before
 * the asserts. The delete test also runs the service the dashboard started.
 */
package com.velnenor.notes.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.model.NoteDeleteService;
import com.velnenor.notes.utils.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActionsTest {

    private Application mApp;

    @Before
    public void setUp() {
        // AsyncTasks must run inline from the first dashboard start, so this comes before any test
        // body.
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
    }

    public static Uri note(String title, String body, long modified) {
        // Saves the note, then overwrites its "modified" column so the test controls the date
        // order the dashboard shows by default.
        Uri uri = DashboardTest.saveNote(title, body);
        ContentValues cv = new ContentValues();
        cv.put("modified", modified);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, cv, null, null);
        return uri;
    }

    /** Makes the note a checklist with the given lines checked. */
    public static void checklist(Uri note, int... checked) {
        ContentValues cv = new ContentValues();
        cv.put("body_format", new FormatUtils.FormatBuilder()
                .appendCheckboxes(true, checked).build());
        RuntimeEnvironment.getApplication().getContentResolver().update(note, cv, null, null);
    }

    /** Gives the note a recording, written in the files folder with the given bytes. */
    public static File recording(Uri note, String name, byte... data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        // The column holds only the file name. The file itself goes in the app's files folder,
        // whose path the share task is also given.
        cv.put("recording_uri", name);
        app.getContentResolver().update(note, cv, null, null);
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    public static View card(DashboardActivity activity, int position) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            // Matches on the holder's adapter position rather than the child index, and throws
            // when that position has no card on screen.
            if (((DashboardGridViewCursorAdapter.ViewHolder) card.getTag()).position == position) {
                return card;
            }
        }
        throw new AssertionError("no card " + position);
    }

    public static void tap(View view) {
        // Down and up at the same point 50 ms apart, short enough to count as a click rather than
        // a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    public static ActionMode actionMode(DashboardActivity activity) {
        // Reads the action bar's private mActionMode field, which the delete test expects to be
        // null once the mode has ended.
        return ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
    }

    private static boolean visible(DashboardActivity activity, int id) {
        return actionMode(activity).getMenu().findItem(id).isVisible();
    }

    private static String count(DashboardActivity activity) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.select_item_num))
                .getText().toString();
    }

    @Test
    public void searchFiltersByTitleOrBodyWhileTyping() {
        note("Shopping", "milk", 3000);
        note("Work", "report", 2000);
        note("Trip", "pack MILK", 1000);
        DashboardActivity activity = DashboardTest.startDashboard();
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // setQuery with submit set to false acts like typing. "milk" matches Shopping by its body
        // and Trip's "pack MILK" ignoring case, shown newest first (3000, then 1000).
        search.setQuery("milk", false);
        TestUtil.settle();
        assertEquals(Arrays.asList("Shopping", "Trip"), DashboardTest.cardTitles(activity));

        search.setQuery("nothing like it", false);
        TestUtil.settle();
        assertEquals(0, DashboardTest.cardTitles(activity).size());
        // A search with no hits shows the empty-search text and keeps the search item visible.
        assertEquals(mApp.getString(R.string.dashboard_empty_search_result_txt),
                ((TextView) activity.findViewById(R.id.empty_text_view)).getText().toString());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());

        // Collapsing the search view clears the filter, and all three notes come back.
        menu.findItem(R.id.menu_search).collapseActionView();
        TestUtil.settle();
        assertEquals(Arrays.asList("Shopping", "Work", "Trip"),
                DashboardTest.cardTitles(activity));
    }

    @Test
    public void sortDialogReordersTheCardsAndRemembersTheChoice() {
        note("b", null, 1000);
        note("C", null, 3000);
        note("a", null, 2000);
        DashboardActivity activity = DashboardTest.startDashboard();
        // The default order is newest modified first: C at 3000, a at 2000, b at 1000.
        assertEquals(Arrays.asList("C", "a", "b"), DashboardTest.cardTitles(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_notes_list_activity_sort);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog lists four sort choices with the current one, date descending, checked; the
        // constants double as list positions.
        assertEquals(4, dialog.getListView().getCount());
        assertEquals(Constants.SORT_BY_DATE_DESC, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(Constants.SORT_BY_DATE_ASCE);
        TestUtil.settle();
        assertFalse(dialog.isShowing());
        // Picking an item closes the dialog and applies the sort at once: oldest first gives b, a,
        // C.
        assertEquals(Arrays.asList("b", "a", "C"), DashboardTest.cardTitles(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_notes_list_activity_sort);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .clickOnItem(Constants.SORT_BY_TITLE_Z_2_A);
        TestUtil.settle();
        // Z to A gives C, b, a, so titles are compared ignoring case; a case-sensitive order would
        // put b and a before C. A fresh dashboard shows the same order, which proves the choice is
        // stored.
        assertEquals(Arrays.asList("C", "b", "a"), DashboardTest.cardTitles(activity));
        assertEquals(Arrays.asList("C", "b", "a"),
                DashboardTest.cardTitles(DashboardTest.startDashboard()));
    }

    @Test
    public void selectModeTogglesCardsAndMarksAll() {
        note("a", null, 3000);
        note("b", null, 2000);
        note("c", null, 1000);
        DashboardActivity activity = DashboardTest.startDashboard();

        // a long press starts the mode and selects the card pressed
        View first = card(activity, 1);
        // Positions 0, 1 and 2 hold a, b and c. A down event comes before performLongClick, and
        // the up event at 600 ms ends the press.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        first.performLongClick();
        first.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 5, 5, 0));
        TestUtil.settle();
        assertEquals("1", count(activity));
        assertTrue(visible(activity, R.id.selectmode_option_delete));
        assertTrue(visible(activity, R.id.selectmode_option_export));
        assertTrue(visible(activity, R.id.selectmode_option_share));

        tap(card(activity, 2));
        TestUtil.settle();
        assertEquals("2", count(activity));
        // With two notes selected, share disappears while delete and export stay; share is offered
        // for one note but not for two.
        assertFalse(visible(activity, R.id.selectmode_option_share));
        tap(card(activity, 2));
        tap(card(activity, 1));
        TestUtil.settle();
        // Tapping a selected card deselects it, and with nothing selected delete and export hide
        // as well.
        assertEquals("0", count(activity));
        assertFalse(visible(activity, R.id.selectmode_option_delete));
        assertFalse(visible(activity, R.id.selectmode_option_export));

        // the count opens the popup: select all, then deselect all
        activity.getWindow().getDecorView().findViewById(R.id.select_item_num).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With nothing selected the popup offers only select all; after choosing it, deselect all
        // appears and the count reads 3.
        assertTrue(popup.getMenu().findItem(R.id.action_select_all).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_deselect_all).isVisible());
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_select_all));
        assertEquals("3", count(activity));
        assertTrue(popup.getMenu().findItem(R.id.action_deselect_all).isVisible());
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_deselect_all));
        assertEquals("0", count(activity));

        // ending the mode clears the selection; the select item starts it again
        tap(card(activity, 0));
        actionMode(activity).finish();
        TestUtil.settle();
        shadowOf(activity).clickMenuItem(R.id.select);
        TestUtil.settle();
        assertEquals("0", count(activity));
        assertEquals(View.INVISIBLE,
                card(activity, 0).findViewById(R.id.grid_item_image_highlight).getVisibility());
    }

    @Test
    public void deleteAfterConfirmingRemovesTheNotesAndTheirRecordings() throws Exception {
        note("keep", null, 3000);
        Uri voice = note("voice", null, 2000);
        note("gone", null, 1000);
        // The positions are keep 0, voice 1 and gone 2. The voice note gets a recording file that
        // deletion must remove.
        File recording = recording(voice, "notes_recording_7.amr");
        DashboardActivity activity = DashboardTest.startDashboard();

        shadowOf(activity).clickMenuItem(R.id.select);
        tap(card(activity, 1));
        tap(card(activity, 2));
        actionMode(activity).getMenu().performIdentifierAction(R.id.selectmode_option_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation text is the plural form for two notes.
        assertEquals(mApp.getResources().getQuantityString(
                R.plurals.dashboard_dlg_list_content_delete_txt, 2),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        // Confirming only starts NoteDeleteService; the rows and the file go away once
        // runStartedServices runs it.
        Intent started = shadowOf(mApp).peekNextStartedService();
        assertEquals(NoteDeleteService.class.getName(), started.getComponent().getClassName());
        TestUtil.runStartedServices();

        assertEquals(Collections.singletonList("keep"), DashboardTest.cardTitles(activity));
        assertFalse(recording.exists());
        assertNull(actionMode(activity));
    }

    @Test
    public void oneSelectedNoteIsSharedAsTextOrAsAudio() throws Exception {
        Uri list = note("Shop", "milk\neggs", 2000);
        checklist(list, 1);
        Uri voice = note("Memo", null, 1000);
        recording(voice, "notes_recording_9.amr", (byte) 4, (byte) 5, (byte) 6);
        DashboardActivity activity = DashboardTest.startDashboard();
        // The chooser model behind ShareActionProvider's default history file holds the share
        // intent that the action mode sets.
        ActivityChooserModel shareModel = ActivityChooserModel.get(activity,
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

        shadowOf(activity).clickMenuItem(R.id.select);
        tap(card(activity, 0));
        TestUtil.settle();
        assertTrue(visible(activity, R.id.selectmode_option_share));
        Intent text = shareModel.getIntent();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Shop", text.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title followed by each line with its checkbox state, joined by newlines.
        assertEquals("Shop\n[ ] milk\n[*] eggs", text.getStringExtra(Intent.EXTRA_TEXT));

        tap(card(activity, 0));
        tap(card(activity, 1));
        TestUtil.settle();
        Intent audio = shareModel.getIntent();
        assertEquals("audio/*", audio.getType());
        // Sharing a recording copies it from the files folder into the public music folder under
        // the same name; a first byte of 4 shows the content came along.
        File shared = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "notes_recording_9.amr");
        assertEquals(Uri.fromFile(shared), audio.getParcelableExtra(Intent.EXTRA_STREAM));
        FileInputStream in = new FileInputStream(shared);
        assertEquals(4, in.read());
        in.close();

        // a task that ends after the selection moved to another single note offers nothing
        List<Long> ids = new ArrayList<Long>(Collections.singletonList(ContentUris.parseId(list)));
        MenuItem item = actionMode(activity).getMenu().findItem(R.id.selectmode_option_share);
        DashboardActionMode.SetShareNoteIntent task = new DashboardActionMode.SetShareNoteIntent(
                (ShareActionProvider) item.getActionProvider(), item, mApp.getContentResolver(),
                ids, mApp.getFilesDir().getPath());
        ids.set(0, ContentUris.parseId(voice));
        task.execute();
        TestUtil.settle();
        assertEquals("audio/*", shareModel.getIntent().getType());
    }
}
