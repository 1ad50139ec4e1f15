/*
 * Shows notes through one cursor loader whose query is rebuilt from mSortOrder and mCurFilter each
 * time the loader is restarted. Every finished load goes to the grid fragment found by
 * DASHBOARD_VIEW_FRAGMENT_TAG, and whether that load was empty decides which menu items are
 * visible. Search moves through the menu item's action view: expanding it reloads, each text
 * change in search mode sets the filter and reloads, and collapsing it clears the filter and
 * leaves search mode. The sort dialog stores the chosen index and reloads with it. The fragment's
 * listener sets mActionModeEnabled on selection, and while it is set, collapsing search does not
 * reload and a configuration change does not save the query.
 */
package com.velnenor.notes.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.utils.Utils;

/**
 * Activity showing a listing of all notes.
 * The user can perform a search for items and select multiple items and
 * the entire list can be sorted via a alert dialog.
 * The user can at any time create a new item in the activity.
 */
public class DashboardActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The tag of DashBoardGridViewFragment.
     */
    public static final String DASHBOARD_VIEW_FRAGMENT_TAG = "DashBoardGridViewFragment";

    /**
     * Every init and restart uses this one id, so each new query replaces the previous one.
     */
    private static final int LOADER_ID = 0;
    /**
     * Stays -1 until a choice is made in the sort dialog, and is passed unchanged to the factory
     * in onCreateLoader; the stored preference is not read into it here.
     */
    private int mSortOrder = -1;
    /**
     * Set true when the search item is chosen and false on collapse; it gates query-text reloads
     * and is handed to the fragment with each cursor.
     */
    private boolean mSearchMode = false;
    /**
     * Holds the dialog from the latest sort selection; each selection builds and shows a new one.
     */
    private AlertDialog mSortMethodAlertDialog;
    /**
     * Set on every finished load. While true, the sort and select menu items are hidden, and the
     * search item too unless a search is open.
     */
    private boolean mEmptyNotesList = false;

    //Strings used for search purpose
    private String mCurFilter;
    /**
     * Null until onCreateOptionsMenu runs, and until then updateOptionsMenu does nothing.
     */
    private Menu mMenu;
    private MenuItem mSearchItem;
    private SearchView mSearchView;
    /**
     * Query captured on a configuration change; onPrepareOptionsMenu puts it back once and then
     * clears it.
     */
    private CharSequence mStoredSearchText;
    private boolean mSearchViewFocus = true;
    //Indicate the CAB is on or off
    private boolean mActionModeEnabled = false;

    private DashboardModeFactory mDashboardFactory;

    /**
     * The fragment calls these hooks: onSelect marks selection mode as on, and onUpdatedSelection
     * marks it as off.
     */
    private DashboardGridViewFragment.DashboardItemListener mActionModeListener =
            new DashboardGridViewFragment.DashboardItemListener() {

                @Override
                public void onSelect() {
                    mActionModeEnabled = true;
                    handleEmptySearchView();
                }

                @Override
                public void onUpdatedSelection() {
                    mActionModeEnabled = false;
                }

                @Override
                public void onNoteOpen() {
                    handleEmptySearchView();
                }

                // Collapses search only when its query is empty, so typed text survives entering
                // selection or opening a note; collapsing runs onMenuItemActionCollapse, which
                // clears the filter and search mode. mSearchItem is set in the same place as
                // mSearchView, so it is non-null here.
                private void handleEmptySearchView() {
                    if (mSearchView != null
                            && TextUtils.isEmpty(mSearchView.getQuery())) {
                        if (mSearchItem.isActionViewExpanded()) {
                            mSearchItem.collapseActionView();
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before restoreLastSession, which hands it to the fragment, and before
        // initLoader, whose onCreateLoader asks it for the loader.
        mDashboardFactory = new DashboardModeFactory(DashboardActivity.this);

        setContentView(R.layout.dashboard_activity);
        getActionBar().setCustomView(R.layout.action_bar_custom_view);
        restoreLastSession(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onStop() {
        Analytics.activityStop(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only with search open and no selection: the query is saved and the menu rebuilt, and
        // onPrepareOptionsMenu then restores the text and reloads.
        if (mSearchMode && !mActionModeEnabled) {
            mStoredSearchText = mSearchView.getQuery();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Fills in the notes content URI only when the launching intent carries no data.
        if (intent.getData() == null) {
            intent.setData(NotesProvider.CONTENT_URI);
        }
    }

    /**
     * Adds dashboard fragment if there is no saved instance state.
     * @param savedInstanceState the saved instance state to check if the
     * fragment is added.
     */
    private void restoreLastSession(Bundle savedInstanceState) {
        // Runs even when state is being restored, so a fragment the framework already re-created
        // still gets the factory and listener attached again; only the add is skipped in that
        // case.
        Fragment fragment = createNotesViewFragment();
        if (fragment != null && savedInstanceState == null) {
            Utils.addFragment(this, fragment, DASHBOARD_VIEW_FRAGMENT_TAG,
                    R.id.dashboard_activity_fragment, true, false);
        }
    }

    private Fragment createNotesViewFragment() {
        DashboardGridViewFragment newFragment;

        Fragment fragment = Utils.getFragmentByTag(this,
                DASHBOARD_VIEW_FRAGMENT_TAG);
        if (fragment != null && fragment instanceof DashboardGridViewFragment) {
            newFragment = (DashboardGridViewFragment) fragment;
        } else {
            newFragment = new DashboardGridViewFragment();
        }
        newFragment.setDashboardCursorAdapterFactory(mDashboardFactory);
        newFragment.setActionModeListener(mActionModeListener);

        return newFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dashboard_options, menu);

        mSearchItem = menu.findItem(R.id.menu_search);
        mSearchItem.setOnActionExpandListener(mActionExpandListener);
        mSearchView = (SearchView) mSearchItem.getActionView();
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(mQueryTextListener);
            // The keyboard shows a Done action rather than the default search action.
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mSearchView.setQueryHint(getResources().getString(
                    R.string.dashboard_action_bar_titletip_search_txt));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility is refreshed on every prepare, so an invalidateOptionsMenu call picks up the
        // latest mEmptyNotesList.
        updateOptionsMenu();

        // Happens once after a configuration change: the saved text is set without submitting,
        // cleared so later prepares skip this, and the loader is restarted with the current
        // filter.
        if (mSearchMode && mStoredSearchText != null) {
            mSearchView.setQuery(mStoredSearchText, false);
            mStoredSearchText = null;
            getLoaderManager().restartLoader(LOADER_ID, null, DashboardActivity.this);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateOptionsMenu() {
        if (mMenu != null) {
            MenuItem sortMenuItem = mMenu.findItem(R.id.menu_notes_list_activity_sort);
            MenuItem searchMenuItem = mMenu.findItem(R.id.menu_search);
            MenuItem selectMenuItem = mMenu.findItem(R.id.select);
            // An empty result hides sort and select, since nothing can be sorted or picked.
            if (mEmptyNotesList) {
                sortMenuItem.setVisible(false);
                // An open search stays, so a query that matches nothing can still be edited.
                searchMenuItem.setVisible(mSearchMode);
                selectMenuItem.setVisible(false);
            } else {
                sortMenuItem.setVisible(true);
                searchMenuItem.setVisible(true);
                selectMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_search:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU, "search");
                // Search mode is set before the menu refresh so the search item stays visible even
                // when the list is empty.
                mSearchMode = true;

                updateOptionsMenu();
                break;

            case R.id.menu_notes_list_activity_add:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU, "new");
                Intent intent = mDashboardFactory.getStartNewIntent();
                startActivity(intent);
                break;

            case R.id.menu_notes_list_activity_sort:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU, "sort");
                // The dialog preselects the stored index. For example, tapping the second entry
                // gives which = 1, which is stored, set as mSortOrder and used for a reload before
                // the dialog closes.
                int sortOrder = DashboardUtils
                        .getDashborardSortOrder(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dashboard_dlg_sort_by_title_txt)
                        .setCancelable(true)
                        .setSingleChoiceItems(R.array.dashboard_dlg_list_sort_entries, sortOrder,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DashboardUtils.storeDashborardSortOrder(
                                                getApplicationContext(), which);
                                        notesSortOrderChanged(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null);
                // Cancel and the negative button dismiss the dialog without storing anything.
                mSortMethodAlertDialog = builder.create();
                mSortMethodAlertDialog.show();
                break;

            case R.id.select:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU, "select");
                Fragment fragment =
                        getFragmentManager().findFragmentByTag(DASHBOARD_VIEW_FRAGMENT_TAG);
                if (fragment != null) {
                    ((DashboardGridViewFragment) fragment).enterSelectMode();
                }
                break;

            default:
                break;
        }
        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    public boolean getSearchMode() {
        return mSearchMode;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this activity's id gets a loader; any other id gets null.
        if (id == LOADER_ID) {
            return mDashboardFactory.getDashboardCursorLoader(mSortOrder, mCurFilter);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The fragment receives the cursor before it is probed for rows.
        updateFragmentCursor(data);

        //If the cursor gets updated to an empty, hide the sort, search and select options.
        mEmptyNotesList = !(data != null && data.moveToFirst());
        updateOptionsMenu();

        // Hide the keyboard once loading is done, not only when typing.
        if (mSearchMode && !mSearchViewFocus) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the search view's window token to close the keyboard.
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
            mSearchView.clearFocus();
        }
    }

    /**
     * If no fragment carries the tag, the result is dropped.
     */
    private void updateFragmentCursor(Cursor data) {
        DashboardGridViewFragment dashboardFragment = (DashboardGridViewFragment) Utils
                .getFragmentByTag(
                        DashboardActivity.this, DASHBOARD_VIEW_FRAGMENT_TAG);

        if (dashboardFragment != null) {
            // The current search mode is passed along with the cursor.
            dashboardFragment.onCursorChanged(data, mSearchMode);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Hands the fragment a null cursor so it stops using the one being released.
        resetLoader();
    }

    private void resetLoader() {
        updateFragmentCursor(null);
    }

    /**
     * Search view OnQueryTextListener.
     */
    SearchView.OnQueryTextListener mQueryTextListener =
            new SearchView.OnQueryTextListener() {

        // Submitting only hides the keyboard and drops focus; the filter is already applied by
        // onQueryTextChange. Returning true marks the submit as handled.
        public boolean onQueryTextSubmit(String query) {
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                mSearchView.clearFocus();
            }
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            // Text changes outside search mode do nothing. Empty text becomes a null filter, so
            // the loader adds no text clause; typing "ab" sets the filter to "ab" and reloads.
            if (mSearchMode) {
                mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
                getLoaderManager().restartLoader(LOADER_ID, null,
                        DashboardActivity.this);
            }
            // Returning false leaves the search view's default handling in place.
            return false;
        }
    };

    /**
     * Action expand listener.
     */
    MenuItem.OnActionExpandListener mActionExpandListener =
            new MenuItem.OnActionExpandListener() {

        // Reloads only when the tagged grid fragment is present; returning true lets the view
        // expand.
        public boolean onMenuItemActionExpand(MenuItem item) {
            Fragment fragment = Utils.getFragmentByTag(DashboardActivity.this,
                    DASHBOARD_VIEW_FRAGMENT_TAG);
            if (fragment != null && fragment instanceof DashboardGridViewFragment) {
                getLoaderManager().restartLoader(LOADER_ID, null,
                        DashboardActivity.this);
            }
            return true;
        }

        public boolean onMenuItemActionCollapse(MenuItem item) {
            // The filter and search mode are both reset before any reload, so the next query is
            // built without search.
            mCurFilter = "";
            mSearchMode = false;

            // Don't reload while the selection mode is active.
            if (!mActionModeEnabled) {
                getLoaderManager().restartLoader(LOADER_ID, null,
                        DashboardActivity.this);
            }
            return true;
        }
    };

    /**
     * Sort method changed callback.
     * @param sortId the new sort id.
     */
    public void notesSortOrderChanged(int sortId) {
        // Public, so a caller can change the sort too; the new id is kept and the loader restarted
        // so onCreateLoader reads it.
        mSortOrder = sortId;
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Listener for callbacks to update the dashboard.
     */
    public interface ContentChangedListener {
        /**
         * Called when the content of a note has changed.
         *
         * @param noteId - The id of the note.
         */
        public void onContentChanged(long noteId);
    }

}
