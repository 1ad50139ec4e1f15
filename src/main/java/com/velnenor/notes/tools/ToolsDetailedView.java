package com.velnenor.notes.tools;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.notes.R;

/**
 * A detailed view for tools. The actual view which is currently shown
 * depends on which tool is currently selected.
 *
 * <p>
 * The view detailed view can also be closed when a user clicks outside of the
 * detailed view or using the back button. The state listener can be used to
 * get updates of the new state.
 *
 * @see Tool
 *
 */
public class ToolsDetailedView extends FrameLayout {

    /**
     * Milliseconds for every layout transition animation.
     */
    private static final int TOOL_APPEAR_ANIMATION_TIME = 200;

    /**
     * Milliseconds before a newly added details view starts appearing; removal starts at once.
     */
    private static final int TOOL_APPEAR_DELAY_TIME = 100;

    private Tool mCurrentTool;

    private boolean mCloseOnOutsideClick = true;

    private ToolDetailedViewStateListener mStateListener;

    private ImageView mArrow;

    private OnLayoutChangeListener mLayoutChangedListener;

    /**
     * Creates a ToolsDetailedView.
     *
     * @param context The context.
     * @param attrs The attribute set.
     */
    public ToolsDetailedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until showTool receives a tool whose details view is not null.
        setVisibility(View.GONE);
        setupLayoutTrasitions();
        createArrowView(context);
        // Attached to each shown details view, so the view is re-aligned whenever its size or
        // position changes. Its width is only known after layout.
        mLayoutChangedListener = new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alignView();
            }
        };
    }

    /**
     * Sets a state listener for the details view.
     *
     * @param listener The listener to set.
     */
    public void setToolDetailedViewStateListener(ToolDetailedViewStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Sets if the view should close when a user clicks outside the details view.
     *
     * @param enable true to enable the close behavior, false otherwise.
     */
    public void setOnOutsideClickCloseDetails(boolean enable) {
        mCloseOnOutsideClick = enable;
    }

    /**
     * Catches the click on the detailed view and resets the tool if
     * requested.
     *
     * @see ToolsDetailedView#setOnOutsideClickCloseDetails(boolean)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Touches inside a details view are consumed there, so an ACTION_DOWN reaching here came
        // from outside it. It closes the tool and is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mCloseOnOutsideClick) {
            closeCurrentTool();
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Catches the back button and closes the tool detailed view with
     * animation.
     *
     * @see ToolsDetailedView#setOnOutsideClickCloseDetails(boolean)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes the tool and is always consumed. Keys arrive only while this view has focus,
        // which showTool requests.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCurrentTool();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void setupLayoutTrasitions() {
        LayoutTransition trans = new LayoutTransition();
        // Removal starts at once while appearing waits TOOL_APPEAR_DELAY_TIME, so an outgoing and
        // an incoming view do not animate in at the same moment.
        trans.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        trans.setStartDelay(LayoutTransition.APPEARING, TOOL_APPEAR_DELAY_TIME);
        trans.setDuration(TOOL_APPEAR_ANIMATION_TIME);
        setLayoutTransition(trans);
    }

    private void createArrowView(Context context) {
        mArrow = new ImageView(context);
        mArrow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        mArrow.setBackgroundResource(R.drawable.toolbar_expandedmenu_pointer);
        mArrow.setVisibility(View.GONE);
        // The arrow is added once as the first child. Details views are added after it and are
        // drawn above it.
        addView(mArrow);
    }

    /**
     * Shows the given tool if no tool is currently shown. If a tool is already
     * shown the tool will be closed or the other tool will be shown instead.
     *
     * @param tool The tool to show.
     */
    public void showTool(Tool tool) {
        // Showing the tool already current is a no-op, and the listener is not called.
        if (mCurrentTool != tool) {
            boolean viewVisible = false;
            if (mCurrentTool != null) {
                View currentDetailedView = mCurrentTool.getToolDetailedView();
                if (currentDetailedView != null) {
                    // Detach the listener before removing the view, so a removed view no longer
                    // triggers alignment.
                    currentDetailedView.removeOnLayoutChangeListener(mLayoutChangedListener);
                    removeView(currentDetailedView);
                    mArrow.setVisibility(View.GONE);
                }
            }
            if (tool != null) {
                View detailedView = tool.getToolDetailedView();
                if (detailedView != null) {
                    detailedView.addOnLayoutChangeListener(mLayoutChangedListener);
                    addView(detailedView);
                    mArrow.setVisibility(View.VISIBLE);
                    viewVisible = true;
                }
            }
            // Set even when the tool has no details view. This view is then hidden and the
            // listener gets false.
            mCurrentTool = tool;
            if (viewVisible) {
                setVisibility(View.VISIBLE);
                // Focus is needed so onKeyDown receives the back key.
                setFocusableInTouchMode(true);
                requestFocus();
            } else {
                setVisibility(View.GONE);
            }
            if (mStateListener != null) {
                mStateListener.onDetailViewStateChanged(viewVisible);
            }
        }
    }

    /**
     * Checks if a detailed view is shown or not.
     *
     * @return True if a detailed view is shown.
     */
    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }
    /**
     * Closes the current tool.
     */
    public void closeCurrentTool() {
        showTool(null);
    }

    /**
     * Centers the arrow under the current tool's action view, and centers the details view there
     * too, clamped to the screen width. Example: action view at x 100 with width 80 gives center
     * 140. A 300 wide details view gives -10, clamped to 0, and a 20 wide arrow gets x 130. With a
     * center at 1000 on a 1080 wide display, 850 + 300 exceeds 1080, so x becomes 780.
     */
    private void alignView() {
        if (mCurrentTool != null) {
            View actionView = mCurrentTool.getToolActionView();
            View toolView = mCurrentTool.getToolDetailedView();
            if (toolView != null) {
                int viewWidth = actionView.getWidth();
                // Width is 0 before the action view has been laid out; measuring without limits
                // gives its natural width instead.
                if (viewWidth == 0) {
                    actionView.measure(
                            MeasureSpec.makeMeasureSpec(
                                Integer.MAX_VALUE, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                    viewWidth = actionView.getMeasuredWidth();
                }
                int[] location = new int[2];
                // Screen coordinates are passed to setX, which is relative to this view. The
                // positions match only when this view's left edge is at screen x 0.
                actionView.getLocationOnScreen(location);
                int parentLeft = location[0];
                int parentRight = location[0] + viewWidth;
                float parentCenter = (parentRight + parentLeft) / 2.0f;

                // The arrow is never clamped, so it stays under the action view even when the
                // details view is shifted.
                float arrowX = parentCenter - (mArrow.getWidth() / 2.0f);

                int toolWidth = toolView.getWidth();
                float toolX = parentCenter - (toolWidth / 2.0f);
                if (toolX < 0) {
                    toolX = 0;
                } else if (toolWidth + toolX > Resources.getSystem().getDisplayMetrics().widthPixels) {
                    toolX = Resources.getSystem().getDisplayMetrics().widthPixels - toolWidth;
                }
                toolView.setX(toolX);
                mArrow.setX(arrowX);
            }
        }
    }

    /**
     * Gets the current shown tool.
     *
     * @return The current shown tool.
     */
    public Tool getCurrentTool() {
        return mCurrentTool;
    }

    /**
     * A listener for the ToolDetailedView.
     */
    public interface ToolDetailedViewStateListener {
        /**
         * Called when the visibility of a details view has changed.
         *
         * @param isVisible The new visibility of the details view.
         */
        void onDetailViewStateChanged(boolean isVisible);
    }
}
