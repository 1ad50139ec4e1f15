package com.velnenor.notes.tools;

import android.content.Context;

import com.velnenor.notes.R;

/**
 * A tool which provides a text color picker.
 */
public class FgColorTool extends ColorTool {

    /**
     * Creates a FgColorTool.
     *
     * @param context The context.
     * @param toolsDetailedView The detailed view to show the tool in.
     */
    public FgColorTool(Context context, ToolsDetailedView toolsDetailedView) {
        // Same palette column count as the background tool, but with the text color palette and
        // the text_color action view.
        super(context, toolsDetailedView, R.array.notes_text_color_palette,
                context.getResources().getInteger(R.integer.notes_nbr_of_color_picker_cols),
                R.layout.text_color);
    }

    @Override
    public String getToolName() {
        // This name is what the analytics tools event reports when the action view is clicked.
        return "FgColorTool";
    }

}
