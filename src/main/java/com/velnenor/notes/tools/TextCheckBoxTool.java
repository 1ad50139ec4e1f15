package com.velnenor.notes.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;

/**
 * A checkbox tool for text fields.
 */
public class TextCheckBoxTool extends Tool {

    private ImageView mCheckBoxMark;

    /**
     * Kept even before the action view exists; createActionView draws the mark from it.
     */
    private boolean mCheckBoxState = false;

    private TextCheckBoxToolListener mListener;

    /**
     * Creates a TextCheckBoxTool.
     *
     * @param context The context
     * @param toolsDetailedView The detailed view to show the tool in.
     */
    public TextCheckBoxTool(Context context, ToolsDetailedView toolsDetailedView) {
        super(context, toolsDetailedView);
    }

    /**
     * Sets a TextCheckBox tool listener.
     *
     * @param listener The listener to set.
     */
    public void setTextCheckBoxToolListener(TextCheckBoxToolListener listener) {
        mListener = listener;
    }

    /**
     * Sets the checkbox state.
     *
     * @param checked The new state of the checkbox.
     */
    public void setCheckBoxState(boolean checked) {
        mCheckBoxState = checked;
        // The mark view is null until createActionView has run; the state is still stored and
        // reported.
        if (mCheckBoxMark != null) {
            if (checked) {
                mCheckBoxMark.setImageResource(R.drawable.toolbar_checkbox_on);
            } else {
                mCheckBoxMark.setImageResource(R.drawable.toolbar_checkbox_off);
            }
        }
        // The listener fires on every call, even when the state does not change.
        if (mListener != null) {
            mListener.onCheckBoxStateChanged(checked);
        }
    }

    /**
     * Creates a TextCheckBox with an image and a checkbox.
     */
    @Override
    protected View createActionView() {
        // The layout must contain text_checkbox_mark as an ImageView, or the cast or the later
        // setImageResource fails.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.text_tool_checkbox, null);
        mCheckBoxMark = (ImageView) view.findViewById(R.id.text_checkbox_mark);
        if (mCheckBoxState) {
            mCheckBoxMark.setImageResource(R.drawable.toolbar_checkbox_on);
        } else {
            mCheckBoxMark.setImageResource(R.drawable.toolbar_checkbox_off);
        }
        return view;
    }

    @Override
    protected View createDetailsView() {
        // No details view. A click still makes this tool the current tool of ToolsDetailedView,
        // but that view stays hidden and reports false to its listener.
        return null;
    }

    /**
     * Inverts the checkbox state and notifies the listener about it.
     */
    @Override
    protected void onActionViewClick(View v) {
        // Runs after Tool's click handler has already toggled the details view.
        setCheckBoxState(!mCheckBoxState);
        Analytics.sendEvent(Analytics.ACTION_CHECKBOXES_SELECTION,
                Boolean.toString(mCheckBoxState));
    }

    @Override
    public String getToolName() {
        return "CheckBoxTool";
    }

    /**
     * A listener for the TextCheckBox tool.
     */
    public interface TextCheckBoxToolListener {
        /**
         * Called when the checkbox state has changed.
         *
         * @param checked The new state of the checkbox.
         */
        void onCheckBoxStateChanged(boolean checked);
    }

}
