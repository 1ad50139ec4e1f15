/*
 * Lays out adapter items on a fixed-cell grid inside an enclosing ObservableScrollView, with item
 * 0 covering a two-by-two block and every other item one cell. When the adapter's data changes,
 * the observer recomputes the cell count, resizes this view, pools the old children and rebuilds
 * mGrid, a column-by-row map from cell to item position; resetLayout then re-attaches the items
 * near the top. Scroll callbacks map the scroll offset to a start row and attach only the items in
 * a window of CACHED_ROWS rows. Views that leave the window go to mPool, and new single-cell items
 * are bound into pooled views. Clicks and long clicks on the children are routed back through this
 * view.
 */
package com.velnenor.notes.dynamicgrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.velnenor.notes.R;
import com.velnenor.notes.dashboard.DashboardGridViewCursorAdapter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Displays grid items in a scrollable ViewGroup.<br>
 * The grid size is dynamically resized based on number of items in grid.<br>
 * The first item spans two columns and two rows. Only the items in a range of
 * rows around the scroll position are attached; views that leave this range
 * are removed and kept in a pool for reuse.
 */

public class DynamicGridView extends AdapterView<ListAdapter> implements
        ScrollViewListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Marks a cell of mGrid that no item occupies; adapter positions are never negative, so it
     * cannot clash with one.
     */
    private static final int EMPTY_GRID = -1;
    /**
     * Number of rows whose items are kept attached around the scroll position.
     */
    private static final int CACHED_ROWS = 20;
    /**
     * Side length, in cells, of the large first item; it occupies FIRST_ITEM_FACTOR squared cells,
     * which is why three extra cells are counted in several places.
     */
    private static final int FIRST_ITEM_FACTOR = 2;
    private DashboardGridViewCursorAdapter mAdapter;
    private int mNumberOfRows;
    private int mNumberOfColumns = 2;
    /**
     * Number of cells needed, which is the adapter count plus three when there is at least one
     * item.
     */
    private int mGridCount;
    /**
     * Start row of the currently attached window; -1 makes the first non-forced scroll update
     * always differ.
     */
    private int mStartRow = -1;
    /**
     * Indexed as [column][row]; each cell holds the adapter position drawn there or EMPTY_GRID.
     */
    private int[][] mGrid;
    private SparseArray<View> mChildren = new SparseArray<View>();
    private ObservableScrollView mScrollView;
    /**
     * Detached single-cell views, handed back to the adapter as convert views.
     */
    private final Stack<View> mPool = new Stack<View>();
    /**
     * The one view used for position 0; it is passed back to the adapter whenever position 0 is
     * re-attached instead of going through mPool.
     */
    private View mLargeGridItem;
    private int mItemWidth;
    private int mItemHeight;
    private int mItemWidthLarge;
    private int mItemHeightLarge;

    /**
     * Cell sizes come from the minimum size of the item background drawables; the large item uses
     * its own drawable's size.
     */
    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable d = getResources().getDrawable(R.drawable.dashboard_griditem_bg);
        Drawable dLarge = getResources().getDrawable(R.drawable.dashboard_griditem_large_bg);
        mItemWidth = d.getMinimumWidth();
        mItemHeight = d.getMinimumHeight();
        mItemWidthLarge = dLarge.getMinimumWidth();
        mItemHeightLarge = dLarge.getMinimumHeight();
    }

    /**
     * Requires the grandparent of this view to be the ObservableScrollView. It runs on every
     * layout pass, so each layout forces the attached window to the top rows and scrolls the
     * container back to zero.
     */
    private void resetLayout() {
        if (mScrollView == null) {
            mScrollView = (ObservableScrollView)getParent().getParent();
            if (mScrollView != null) {
                mScrollView.setScrollViewListener(this);
            }
        }
        if (mScrollView != null) {
            updateVisibleGridContent(0, true);
            mScrollView.setScrollY(0);
        }
    }

    /**
     * Rows are the ceiling of cells over columns, e.g. 3 items in 2 columns give 6 cells and 3
     * rows. A non-empty grid never gets fewer than two rows, so the large item fits; an empty grid
     * gets zero height.
     */
    private void calculateSize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        mNumberOfRows = mGridCount / mNumberOfColumns
                + (mGridCount % mNumberOfColumns > 0 ? 1 : 0);
        if (mNumberOfRows > 0 && mNumberOfRows < FIRST_ITEM_FACTOR) {
            mNumberOfRows = FIRST_ITEM_FACTOR;
        }
        params.height = mNumberOfRows * mItemHeight;
        params.width = mNumberOfColumns * mItemWidth;
        setLayoutParams(params);
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter must be a DashboardGridViewCursorAdapter, since its extended getView and
        // onItemLongClick are used; any other ListAdapter fails this cast.
        mAdapter = (DashboardGridViewCursorAdapter)adapter;
        mAdapter.registerDataSetObserver(mObserver);
    }

    private int[][] createEmptyGrid() {
        int[][] matrix = (int[][])Array.newInstance(int.class, new int[] {
                mNumberOfColumns, mNumberOfRows
        });
        for (int i = 0; i < mNumberOfRows; i++) {
            for (int j = 0; j < mNumberOfColumns; j++) {
                matrix[j][i] = EMPTY_GRID;
            }
        }
        return matrix;
    }

    /**
     * Must run after mGridCount and mNumberOfColumns are current, because calculateSize and
     * setupGrid both derive the row count and grid from them.
     */
    private void reset() {
        calculateSize();
        for (int i = 0; i < mChildren.size(); i++) {
            int key = mChildren.keyAt(i);
            // The large first item is kept in mLargeGridItem and is not pooled.
            if (key != 0) {
                View v = mChildren.get(key);
                mPool.add(v);
            }
        }
        mChildren.clear();
        // With every child detached, the next window update adds each view in the window afresh.
        detachAllViewsFromParent();
        setupGrid();
    }

    /**
     * Places items first-fit, row by row, into the first empty cell. Only item 0 spans more than
     * one cell, and it is placed into an empty grid, so its whole block is free. With 2 columns
     * and 3 items, item 0 fills columns 0 and 1 of rows 0 and 1, item 1 goes to (0,2) and item 2
     * to (1,2).
     */
    private void setupGrid() {
        mGrid = createEmptyGrid();
        if (mAdapter != null) {

            boolean layoutRtl;
            // Right-to-left locales scan each row from the last column and let item 0 extend
            // leftwards, mirroring the layout.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                layoutRtl = false;
            } else {
                layoutRtl = true;
            }
            for (int pos = 0; pos < mAdapter.getCount(); pos++) {
                boolean found = false;
                int itemWidth = 1;
                int itemHeight = 1;
                if (pos == 0) {
                    itemWidth = FIRST_ITEM_FACTOR;
                    itemHeight = FIRST_ITEM_FACTOR;
                }
                // found stops all three loops once the item has a cell, so each position is
                // written into only one slot.
                for (int row = 0; row < mNumberOfRows && !found; row++) {
                    if (!layoutRtl) {
                        for (int column = 0; column < mNumberOfColumns && !found; column++) {
                            if (mGrid[column][row] == EMPTY_GRID) {
                                for (int x = column; x < column + itemWidth; x++) {
                                    for (int y = row; y < row + itemHeight; y++) {
                                        mGrid[x][y] = pos;
                                    }
                                }
                                found = true;
                            }
                        }
                    } else {
                        for (int column = (mNumberOfColumns - 1); column >= 0 && !found; column--) {
                            if (mGrid[column][row] == EMPTY_GRID) {
                                // The x >= 0 bound keeps the leftward span inside the grid.
                                for (int x = column; x > column - itemWidth && x >= 0; x--) {
                                    for (int y = row; y < row + itemHeight; y++) {
                                        mGrid[x][y] = pos;
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * off is the vertical scroll offset in pixels; this needs the adapter to be set and
     * mItemHeight to be non-zero.
     */
    private void updateVisibleGridContent(int off, boolean forceUpdate) {

        // Start caching half of the cached rows above the scroll position.
        int offset = Math.max(off / mItemHeight - CACHED_ROWS / 2, 1);
        if (offset != mStartRow || forceUpdate) {
            int pos = 0;
            // Row r begins at item columns*r minus 3, because item 0 fills four cells but is one
            // position; with 2 columns, row 3 starts at cell 6 and so at item 3. With item height
            // 200 and scroll 4000, offset is 10 and pos is 17.
            if (offset > FIRST_ITEM_FACTOR) {
                /* The large first item takes the space of three extra items */
                pos = mNumberOfColumns * offset
                        - (FIRST_ITEM_FACTOR * FIRST_ITEM_FACTOR - 1);
            }
            int cacheSize = mNumberOfColumns * CACHED_ROWS;
            if (offset <= FIRST_ITEM_FACTOR) {
                /* The large first item is within the cached rows */
                cacheSize -= (FIRST_ITEM_FACTOR * FIRST_ITEM_FACTOR - 1);
            }
            // Near the end the window is shifted back so it still holds cacheSize items, and it
            // shrinks to the item count when there are fewer items; e.g. 30 items with a 37-item
            // window give pos 0 and length 30.
            if (pos + cacheSize > mAdapter.getCount()) {
                pos = Math.max(mAdapter.getCount() - cacheSize, 0);
                cacheSize = Math.min(cacheSize, mAdapter.getCount());
            }
            updateChildList(pos, cacheSize);
            mStartRow = offset;
        }
    }

    /**
     * Keys are collected first and removed afterwards, because deleting from a SparseArray while
     * iterating by index would skip entries. Keys up to startIndex + length are kept.
     */
    private void updateChildList(final int startIndex, final int length) {
        List<Integer> removeKeyList = new ArrayList<Integer>();
        for (int i = 0; i < mChildren.size(); i++) {
            int key = mChildren.keyAt(i);
            if (key < startIndex || key > startIndex + length) {
                removeKeyList.add(key);
            }
        }
        for (Integer key : removeKeyList) {
            View v = mChildren.get(key);
            if (key != 0) {
                mPool.add(v);
            }
            removeViewInLayout(v);
            mChildren.delete(key);
        }
        // Only positions without an attached view are fetched, so views that stay inside the
        // window are not rebound.
        for (int pos = startIndex; pos < startIndex + length; pos++) {
            if (mChildren.get(pos) == null) {
                View v;
                // Position 0 uses the large layout, size and drawables and reuses its own view.
                if (pos == 0) {
                    v = mAdapter.getView(pos, mLargeGridItem,
                            R.layout.dashboard_grid_item_large,
                            R.layout.dashboard_grid_item_body_large, mItemWidthLarge, mItemHeightLarge,
                            R.drawable.dashboard_griditem_large_bg, R.drawable.dashboard_notes_checkmark_on_large,
                            R.drawable.dashboard_notes_checkmark_off_large);
                    mLargeGridItem = v;
                } else {
                    View view = mPool.isEmpty() ? null : mPool.pop();
                    v = mAdapter.getView(pos, view,
                            R.layout.dashboard_grid_item,R.layout.dashboard_grid_item_body, mItemWidth, mItemHeight, R.drawable.dashboard_griditem_bg,
                            R.drawable.dashboard_notes_checkmark_on,
                            R.drawable.dashboard_notes_checkmark_off);
                }
                mChildren.put(pos, v);
                addViewAtCorrectPosition(v);
            }
        }
    }

    /**
     * Set up columns and reset gridview.
     */

    public void setUpColumns() {
        // At least two columns are enforced so the two-column large item fits in the grid.
        mNumberOfColumns = getResources().getInteger(R.integer.grid_items_in_one_row);
        if (mNumberOfColumns < FIRST_ITEM_FACTOR) {
            mNumberOfColumns = FIRST_ITEM_FACTOR;
        }
        reset();
    }

    /**
     * Finds the first cell, scanning rows top-down and columns left to right, whose value matches
     * the ViewHolder position in the view's tag; this is the item's top-left cell in either
     * direction. A view whose position is not in the grid is not added. Width and height come from
     * the view's own layout params and are measured exactly.
     */
    private void addViewAtCorrectPosition(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        boolean foundPosition = false;
        for (int row = 0; row < mNumberOfRows && !foundPosition; row++) {
            for (int column = 0; column < mNumberOfColumns && !foundPosition; column++) {
                DashboardGridViewCursorAdapter.ViewHolder vh = (DashboardGridViewCursorAdapter.ViewHolder)v
                        .getTag();
                if (mGrid[column][row] == vh.position) {
                    v.setOnClickListener(this);
                    v.setOnLongClickListener(this);
                    v.setSoundEffectsEnabled(false);
                    addViewInLayout(v, -1, params);
                    int wspec = MeasureSpec
                            .makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
                    int hspec = MeasureSpec
                            .makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
                    v.measure(wspec, hspec);
                    // Pixel placement steps by the small cell size for both rows and columns, so
                    // the large item also starts on the grid.
                    int x = column * mItemWidth;
                    int y = row * mItemHeight;
                    v.layout(x, y, params.width + x, params.height + y);
                    foundPosition = true;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        resetLayout();
        super.onLayout(changed, l, t, r, b);
    }

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Counts three extra cells for item 0's two-by-two block, e.g. 5 items need 8 cells.
            mGridCount = mAdapter.getCount();
            if (mGridCount > 0) {
                mGridCount += FIRST_ITEM_FACTOR * FIRST_ITEM_FACTOR - 1;
            }
            reset();
            resetLayout();
        }
    };

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Selection is not supported; this does nothing, and getSelectedView returns null.
     */
    @Override
    public void setSelection(int position) {
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
            int oldx, int oldy) {
        updateVisibleGridContent(y, false);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will be called where the newly created grid_item View was
     * clicked once.
     * </p>
     */
    @Override
    public void onClick(View v) {
        // The view's id is reported as the item id to the registered OnItemClickListener.
        performItemClick(v, 0, v.getId());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will be called where the newly created grid_item View was
     * long-clicked.
     * </p>
     */
    @Override
    public boolean onLongClick(View v) {
        mAdapter.onItemLongClick(v);
        // Returning true consumes the long click so no click follows it.
        return true;
    }
}
