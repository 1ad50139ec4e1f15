package com.velnenor.notes.dashboard;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;
import com.velnenor.notes.dynamicgrid.DynamicGridView;
import com.velnenor.notes.utils.SpannableStringUtil;

import java.util.HashSet;

/**
 * Contains the Dashboard Grid View into which the notes are loaded into.
 */
public class DashboardGridViewFragment extends Fragment
        implements DashboardActionMode.OnCheckedStatusUpdateListener,
                DashboardGridViewCursorAdapter.ItemStateProvider,
                AdapterView.OnItemClickListener {


    /**
     * Interface to handle user events.
     */
    public interface DashboardItemListener {
        /**
         * Handles selection mode initiation.
         */
        void onSelect();

        /**
         * Handles selections updated.
         */
        void onUpdatedSelection();

        /**
         * Handles note opened.
         */
        void onNoteOpen();
    }

    /**
     * Holds all notes ids currently in the loader.
     */
    protected HashSet<Long> mAllIds = new HashSet<Long>();

    /**
     * Factory object for dashboard views and provider.
     */
    protected DashboardModeFactory mDashboardFactory;

    /**
     * Object for the listener to handle actions a user does.
     */
    private DashboardItemListener mListener;

    /**
     * Reference to the ActionMode that is used in selection.
     */
    protected DashboardActionMode mActionMode;

    /**
     * Grid view holding all the items.
     */
    private DynamicGridView mGridView;

    /**
     * Cursor adapter used to inflate item views from. The grid view uses this reference.
     */
    private DashboardGridViewCursorAdapter mAdapter;

    /**
     * Formatted spannable containing default empty text.
     */
    private SpannableString mClickToAddText;

    /**
     * Listener handling click on empty view button.
     */
    private View.OnClickListener mOnEmptyClickListener;

    /**
     * Ensures that repeated clicks do not open the editor twice.
     */
    private boolean mItemClicked;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mDashboardFactory must be set through setDashboardCursorAdapterFactory() before this
        // point. mGridView is already set by onCreateView().
        mAdapter = mDashboardFactory.getDashboardGridViewCursorAdapter(this);
        updateGridViewColumn();
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        // Reset here so that after returning from the editor the next click can open a note again.
        mItemClicked = false;
        super.onResume();
    }

    private void updateGridViewColumn() {
        mGridView.setUpColumns();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column layout is recomputed on rotation or size change, because the fragment handles the
        // configuration change itself.
        updateGridViewColumn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_grid_view_fragment, container, false);
        mGridView = (DynamicGridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(this);
        String s = getString(R.string.dashboard_empty_display_txt);
        Drawable d = getResources().getDrawable(R.drawable.ab_create_new);
        mClickToAddText = SpannableStringUtil.merge(s, d);

        // OOBE item click listener
        mOnEmptyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU, "oob");
                Intent intent = mDashboardFactory.getStartNewIntent();
                startActivity(intent);
            }
        };
        return view;
    }

    /**
     * Handler for the click event.
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Clicks in select mode are ignored here; selection is handled by the adapter's touch
        // listener.
        if (!isInSelectMode()) {
            if (!mItemClicked) {
                mItemClicked = true;
                // The id comes from the adapter's stable ids, which are the note _id values.
                Uri uri = ContentUris.withAppendedId(mDashboardFactory.getContentUri(), id);
                Intent intent = new Intent(Intent.ACTION_EDIT, uri, getActivity(),
                        mDashboardFactory.getViewActivityClass());
                startActivity(intent);

                // Propagate the info about opening another note to the listener.
                if (mListener != null) {
                    mListener.onNoteOpen();
                }
            }
        }
    }

    /**
     * Swaps the current cursor in the adapter with the cursor coming from the loader.
     *
     * @param newCursor the cursor from the loader holding all the notes.
     * @param isInSearchMode true if the dashboard is in search mode.
     */
    public void onCursorChanged(Cursor newCursor, boolean isInSearchMode) {
        // Ids are collected even when there is no adapter yet, so select mode always sees the
        // current set. A null cursor leaves the set empty.
        retrieveAllIds(newCursor);
        if (mAdapter != null) {
            mAdapter.swapCursor(newCursor);
            // The empty layout is only updated once an adapter exists. In search mode it shows a
            // no-results text without click action instead of the create-note prompt.
            showEmptyText(mAdapter.isEmpty(), isInSearchMode);
        }
    }

    @Override
    public void onCheckedStatusUpdated() {
        // Propagate the info about newly checked items to the listener.
        if (mListener != null) {
            mListener.onUpdatedSelection();
        }
        // Only views currently attached are updated. Off-screen items get their state through
        // initializeSelectedState() when they are bound.
        int childCount = mGridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = mGridView.getChildAt(i);
            mAdapter.setSelected(v, mActionMode.isSelected(v.getId()));
        }
    }

    private void showEmptyText(boolean showText, boolean isInSearchMode) {
        if (showText) {
            TextView emptyTextView = (TextView) getView().findViewById(R.id.empty_text_view);
            if (isInSearchMode) {
                emptyTextView.setText(getText(R.string.dashboard_empty_search_result_txt));
                emptyTextView.setContentDescription(null);
                emptyTextView.setOnClickListener(null);
            } else {
                emptyTextView.setText(mClickToAddText);
                emptyTextView.setContentDescription(
                        getString(R.string.dashboard_empty_description_txt));
                emptyTextView.setOnClickListener(mOnEmptyClickListener);
            }
            getView().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }
    }

    private void retrieveAllIds(Cursor cursor) {
        mAllIds.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                mAllIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            } while (cursor.moveToNext());
        }
        // An action mode that already exists is given the refreshed ids; a new one receives them
        // in enterSelectMode().
        if (mActionMode != null) {
            mActionMode.setAllIds(mAllIds);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /**
     * Returns true if the id is currently selected.
     */
    @Override
    public boolean isSelected(long id) {
        // Before select mode is first entered, nothing counts as selected.
        boolean isSelected = false;
        if (mActionMode != null) {
            isSelected = mActionMode.isSelected(id);
        }
        return isSelected;
    }

    /**
     * Toggles the selected status of the item with the given id.
     *
     * @param id the item id of the item.
     */
    @Override
    public void toggleItemSelectedStatus(long id) {
        // Only reached from select-mode touch handling, where isInSelectMode() has proven
        // mActionMode non-null.
        mActionMode.updateItemSelectedStatus(id);
    }

    /**
     * Sets the dashboard mode factory.
     */
    public void setDashboardCursorAdapterFactory(DashboardModeFactory dashboardFactory) {
        mDashboardFactory = dashboardFactory;
    }

    /**
     * Sets the listener for receiving user action events.
     *
     * @param listener The ActionModeLister.
     */
    public void setActionModeListener(DashboardItemListener listener) {
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInSelectMode() {
        // An action mode that has been created but has ended does not count as select mode.
        return (mActionMode != null && mActionMode.isAlive());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enterSelectMode() {
        if (mListener != null) {
            mListener.onSelect();
        }

        // The action mode is created once and restarted on later entries. The id set is pushed
        // every time because notes may have changed since.
        if (mActionMode == null) {
            mActionMode = new DashboardActionMode(this,
                    mGridView, mDashboardFactory);
        }
        mActionMode.setAllIds(mAllIds);
        mActionMode.start();
    }
}
