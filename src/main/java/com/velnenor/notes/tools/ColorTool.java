package com.velnenor.notes.tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnenor.notes.R;

/**
 * Provides a color tool.
 */
public class ColorTool extends Tool implements View.OnClickListener {

    /**
     * Keyed by the color value itself. It stays empty until the details view is built. If a
     * palette color appears twice, the later view overwrites the earlier one, so only that view
     * can show the selection mark.
     */
    private final SparseArray<View> mColorViewMap = new SparseArray<View>();

    private int mColorPaletteResId;

    private final int mActionViewResId;

    private final int mNumberOfColumns;

    private ImageView mActionViewColorIndicator;

    /**
     * Starts as 0 until a color is set. A value not in the palette marks no grid item, but it
     * still tints the action view indicator.
     */
    private int mCurrentSelectedColor;

    private ColorToolListener mListener;

    /**
     * Creates a ColorTool.
     *
     * @param context The context
     * @param toolsDetailedView The detailed view to show the tool in.
     * @param colorsResId The resource id for the color list.
     * @param columns The number of color columns.
     * @param actionViewResId The resource id of the action view.
     */
    public ColorTool(Context context, ToolsDetailedView toolsDetailedView, int colorsResId,
            int columns, int actionViewResId) {
        super(context, toolsDetailedView);
        mColorPaletteResId = colorsResId;
        mActionViewResId = actionViewResId;
        mNumberOfColumns = columns;
    }

    /**
     * Sets a color tool listener.
     *
     * @param listener The listener to set.
     */
    public void setColorToolListener(ColorToolListener listener) {
        mListener = listener;
    }

    @Override
    protected View createActionView() {
        View view = LayoutInflater.from(getContext()).inflate(mActionViewResId, null);
        mActionViewColorIndicator = (ImageView)view.findViewById(R.id.selected_color);
        // Applies a color selected before the action view existed.
        mActionViewColorIndicator.setColorFilter(mCurrentSelectedColor, PorterDuff.Mode.MULTIPLY);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleToolDetails();
            }

        });
        return view;
    }

    /**
     * Sets the selected color (preview).
     *
     * @param color The color to select.
     */
    public void setSelectedColor(int color) {
        // The old mark must be cleared before the new one is set. Both lookups return null until
        // createDetailsView has filled the map.
        View current = mColorViewMap.get(mCurrentSelectedColor);
        if (current != null) {
            ImageView colorView = (ImageView) current.findViewById(R.id.color);
            colorView.setBackground(null);
        }
        View selected = mColorViewMap.get(color);
        if (selected != null) {
            View colorMark = selected.findViewById(R.id.color);
            colorMark.setBackgroundResource(R.drawable.sketch_color_palette_selected);
        }
        if (mActionViewColorIndicator != null) {
            mActionViewColorIndicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        mCurrentSelectedColor = color;
        // Fires on every call, even when the color is unchanged, including the call made while
        // building the details view.
        if (mListener != null) {
            mListener.onColorChanged(color);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set when the grid is built; unboxing assumes every clicked view
        // is a palette item.
        int newColor = (Integer) v.getTag();
        setSelectedColor(newColor);
    }

    @Override
    protected View createDetailsView() {
        // Lays out one palette item per color, row by row, wrapping after mNumberOfColumns items.
        GridLayout gridLayout = new GridLayout(getContext());
        gridLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gridLayout.setOrientation(GridLayout.HORIZONTAL);
        gridLayout.setColumnCount(mNumberOfColumns);
        int[] colors = getContext().getResources().getIntArray(mColorPaletteResId);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < colors.length; i++) {
            RelativeLayout singleColor = (RelativeLayout) inflater.inflate(
                    R.layout.color_palette_item_view, null);
            singleColor.setOnClickListener(this);
            ImageView middle = (ImageView) singleColor.findViewById(R.id.color);
            middle.setColorFilter(colors[i], PorterDuff.Mode.MULTIPLY);
            // Registers the item before selection is reapplied, so the current color's mark can be
            // drawn.
            mColorViewMap.put(colors[i], singleColor);
            singleColor.setTag(Integer.valueOf(colors[i]));
            singleColor.setContentDescription(getContext().getResources().getString(R.string.notes_description_color_selected_txt));
            gridLayout.addView(singleColor);
        }
        // Redraws the mark for a color chosen before the grid existed. This also notifies the
        // listener with the current color.
        setSelectedColor(mCurrentSelectedColor);
        return gridLayout;
    }

    @Override
    public String getToolName() {
        return "ColorTool";
    }

    /**
     * A listener for the Color tool supporting color changes.
     */
    public interface ColorToolListener {
        /**
         * Called when the colors selection has changed.
         *
         * @param color The new color.
         */
        void onColorChanged(int color);
    }

}
