package com.velnenor.notes.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.notes.R;

/**
 * Contains all tools views which can be shown.
 */
public class Toolbar extends LinearLayout {

    private ToolsDetailedView mDetailedView;

    /**
     * Creates a Toolbar.
     *
     * @param context The context.
     * @param attrs The attribute set.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.toolbar_bg);
    }

    /**
     * Adds a tool to the toolbar with an optional separator.
     *
     * @param tool The tool to add.
     */
    public void addTool(Tool tool) {
        // The action view is cached per tool, so adding the same tool twice adds the same view
        // twice. Android rejects a view that already has a parent.
        View av = tool.getToolActionView();
        // Zero width with weight 1 splits the remaining width equally among tools; separators keep
        // their own width.
        av.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The child count includes separators, so a separator goes only between tools, never
        // before the first.
        if (getChildCount() == 0) {
            addView(av);
        } else {
            addView(getSeparatorView());
            addView(av);
        }
    }

    private View getSeparatorView() {
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        iv.setImageResource(R.drawable.toolbar_vertical_divider);
        return iv;
    }

    /**
     * Set if the toolbar view should be expanded or closed.
     *
     * @param expanded if the toolbar view should be expanded or not.
     */
    public void setExpanded(boolean expanded) {
        // On expand, the details view comes back only if a tool is still current. Collapsing hides
        // it but keeps the current tool.
        if (expanded) {
            setVisibility(VISIBLE);
            if (mDetailedView != null && mDetailedView.getCurrentTool() != null) {
                mDetailedView.setVisibility(VISIBLE);
            }
        } else {
            setVisibility(GONE);
            if (mDetailedView != null) {
                mDetailedView.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns if the toolbar view is expanded or not.
     *
     * @return If the toolbar view is expanded or not.
     */
    public boolean isExpanded() {
        // Only VISIBLE counts as expanded; INVISIBLE and GONE both count as collapsed.
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the detailed view.
     *
     * @param detailedView The detailed view to set.
     */
    public void setDetailedView(ToolsDetailedView detailedView) {
        mDetailedView = detailedView;
    }

}
