package com.velnenor.notes.tools;

import android.content.Context;

import com.velnenor.notes.R;

/**
 * A tool which provides a background color picker.
 */
public class BgColorTool extends ColorTool {

    /**
     * Creates a BgColorTool.
     *
     * @param context The context
     * @param toolsDetailedView The detailed view to show the tool in.
     */
    public BgColorTool(Context context, ToolsDetailedView toolsDetailedView) {
        // The palette and column count come from resources; the action view layout is bg_color.
        super(context, toolsDetailedView, R.array.notes_bg_color_palette,
                context.getResources().getInteger(R.integer.notes_nbr_of_color_picker_cols),
                R.layout.bg_color);
    }

    @Override
    public String getToolName() {
        // This name is what the analytics tools event reports when the action view is clicked.
        return "BgColorTool";
    }

}
