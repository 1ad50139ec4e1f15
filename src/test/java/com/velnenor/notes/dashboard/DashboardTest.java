/*
 * Robolectric tests that save notes through NoteModel, start DashboardActivity and read the grid's
 * cards and the empty-state views. The static helpers saveNote, startDashboard and cardTitles are
 * also used by the editor and export tests, so changing what they return affects those tests too.
 * setUp runs before every test, so each test starts with tasks run inline and a fresh application.
 */
package com.velnenor.notes.dashboard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.NoteModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Application mApp;

    @Before
    public void setUp() {
        // Set up before any note is saved or any activity is built, because every helper below
        // relies on it.
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Titles of the cards, in the order of their places in the grid. */
    public static List<String> cardTitles(DashboardActivity activity) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_view);
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < grid.getChildCount(); i++) {
            DashboardGridViewCursorAdapter.ViewHolder vh =
                    (DashboardGridViewCursorAdapter.ViewHolder) grid.getChildAt(i).getTag();
            // Each title goes into the slot given by the holder's position, not the child index,
            // so the list follows the adapter's order. A position at or beyond the child count
            // would throw.
            titles[vh.position] = vh.titleText.getText().toString();
        }
        return Arrays.asList(titles);
    }

    public static Uri saveNote(String title, String body) {
        Note note = NoteModel.createNote(RuntimeEnvironment.getApplication());
        note.setTitle(title);
        note.setBody(body);
        return NoteModel.saveNote(RuntimeEnvironment.getApplication(), note);
    }

    public static DashboardActivity startDashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class)
                .setup().get();
        // Lets work queued while the activity starts finish before callers read the grid.
        TestUtil.settle();
        return activity;
    }

    @Test
    public void savedNotesShowAsCardsInStoredSortOrder() {
        // The order is stored before the dashboard starts. With A to Z, the mixed-case titles must
        // come out as apple, banana, Cherry, so the sort ignores case. The null body and the
        // two-line body check that neither stops a card from showing.
        DashboardUtils.storeDashborardSortOrder(mApp, Constants.SORT_BY_TITLE_A_2_Z);
        saveNote("banana", "yellow");
        saveNote("Cherry", null);
        saveNote("apple", "red\ngreen");

        DashboardActivity activity = startDashboard();

        assertEquals(Arrays.asList("apple", "banana", "Cherry"), cardTitles(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void noNotesShowsCreatePrompt() {
        // Nothing has been saved, so the grid has no children and the create prompt shows instead.
        DashboardActivity activity = startDashboard();

        assertEquals(0, cardTitles(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(mApp.getString(R.string.dashboard_empty_display_txt),
                ((TextView) activity.findViewById(R.id.empty_text_view)).getText().toString());
    }
}
