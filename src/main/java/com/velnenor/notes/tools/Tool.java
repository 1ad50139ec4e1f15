package com.velnenor.notes.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;

/**
 * A base class which should be extended to create new tools.
 *
 * @see Toolbar
 * @see ToolsDetailedView
 *
 */
public abstract class Tool {

    /**
     * Base tool. The action view and the details view are each built once on first request and
     * then reused.
     */
    private final Context mContext;

    private View mActionView;

    private View mDetailedView;

    private ToolsDetailedView mToolsDetailedView;

    /**
     * Creates a Tool.
     *
     * @param context The Context.
     * @param toolsDetailedView The detailed view to show the tool details in.
     */
    public Tool(Context context, ToolsDetailedView toolsDetailedView) {
        mContext = context;
        mToolsDetailedView = toolsDetailedView;
    }

    /**
     * Shows or closes the tool details view.
     */
    public void toggleToolDetails() {
        // Without a ToolsDetailedView, toggling does nothing.
        if (mToolsDetailedView != null) {
            Tool tool = mToolsDetailedView.getCurrentTool();
            // Clicking the tool that is already shown closes it; clicking another tool replaces
            // the shown one.
            if (tool != this) {
                mToolsDetailedView.showTool(this);
            } else {
                mToolsDetailedView.showTool(null);
            }
        }
    }

    /**
     * Gets the view which is shown for the tool when there is no focus on the
     * details (normally an icon).
     *
     * @return The view which is shown for the tool when there is no focus on
     *         the details.
     */
    public View getToolActionView() {
        if (mActionView == null) {
            // createActionView must not return null. This click listener replaces any click
            // listener the subclass set on the returned view.
            View view = createActionView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order per click: analytics event, then toggle the details, then the subclass
                    // hook.
                    Analytics.sendEvent(Analytics.ACTION_TOOL_SELECTION, getToolName());
                    toggleToolDetails();
                    onActionViewClick(v);
                }
            });
            mActionView = view;
        }
        return mActionView;
    }

    /**
     * Gets the view which is shown for the tool when the tool has focus.
     *
     * @return The view which is shown when the tools has focus.
     */
    public View getToolDetailedView() {
        if (mDetailedView == null) {
            View view = createDetailsView();
            // A null result is not cached, so createDetailsView runs again on every call until it
            // returns a view.
            if (view != null) {
                view.setBackgroundResource(R.drawable.toolbar_expandedmenu_bg);
                // Consumes every touch so it cannot fall through to
                // ToolsDetailedView.onTouchEvent, which closes the tool on ACTION_DOWN.
                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
            mDetailedView = view;
        }
        return mDetailedView;
    }

    /**
     * Creates the view which is shown for the tool in the toolbar.
     *
     * @return The view which is shown for the tool in the toolbar.
     */
    abstract protected View createActionView();

    /**
     * Creates the view which is shown when the tool has focus.
     *
     * @return The view which is shown when the tool has focus. If null no view
     *         will be shown.
     */
    abstract protected View createDetailsView();

    /**
     * Called whenever the ActionView associated with this tool is clicked.
     *
     * @param v the clicked view.
     */
    protected void onActionViewClick(View v) {
    }

    /**
     * Method should return the Tools name. This is the name the tool is
     * reported under in analytics events.
     *
     * @return The name, must not be null or empty.
     */
    public abstract String getToolName();

    /**
     * Gets the context.
     *
     * @return The context.
     */
    protected Context getContext() {
        return mContext;
    }

}
