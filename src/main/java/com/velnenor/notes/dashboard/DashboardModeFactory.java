package com.velnenor.notes.dashboard;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.notes.editor.NoteEditorActivity;
import com.velnenor.notes.model.NoteDeleteService;
import com.velnenor.notes.provider.NotesProvider;

/**
 * Factory for dashboard views creating objects and a provider holding data for them.
 */
public class DashboardModeFactory {

    /**
     * Held for the factory's lifetime and passed to every loader, adapter and intent it builds.
     */
    private Context mContext;

    /**
     * Constructor of the factory.
     * @param context a valid context
     */
    public DashboardModeFactory(Context context) {
        mContext = context;
    }

    /**
     * Returns a cursor loader object.
     * @param sortOrder Sort order of data.
     * @param searchQuery Query for searching.
     * @return a cursor loader object.
     */
    public DashboardCursorLoader getDashboardCursorLoader(int sortOrder, String searchQuery) {
        // The loader constructor takes the query before the sort order; the argument order is
        // swapped.
        return new DashboardCursorLoader(mContext, searchQuery, sortOrder);
    }

    /**
     * Returns a cursor adapter object.
     * @param stateProvider the provider handling view state.
     * @return a cursor adapter object.
     */
    public DashboardGridViewCursorAdapter getDashboardGridViewCursorAdapter(
            DashboardGridViewCursorAdapter.ItemStateProvider stateProvider) {
        // The adapter starts without a cursor. Data arrives later through swapCursor() in the
        // fragment's onCursorChanged().
        return new DashboardGridViewCursorAdapter(mContext, null, stateProvider);
    }

    /**
     * Returns an intent for starting new notes.
     * @return an intent.
     */
    public Intent getStartNewIntent() {
        // ACTION_INSERT with no data URI makes the editor start a new note.
        return new Intent(Intent.ACTION_INSERT, null, mContext, NoteEditorActivity.class);
    }

    /**
     * Returns an Activity class used to view the selected note.
     * @return a activity to check on selected note.
     */
    public Class<?> getViewActivityClass() {
        return NoteEditorActivity.class;
    }

    /**
     * Returns the content uri for the dashboard.
     * @return a content uri.
     */
    public Uri getContentUri() {
        // Note ids from the grid are appended to this URI to open a single note.
        return NotesProvider.CONTENT_URI;
    }

    /**
     * Returns the service for deleting notes.
     * @return Service class for deleting data.
     */
    public Class<? extends IntentService> getDeleteServiceClass() {
        return NoteDeleteService.class;
    }
}
