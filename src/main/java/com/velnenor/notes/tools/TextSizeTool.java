/*
 * Lets the user pick one of three font sizes from a toolbar. The action view is an icon for the
 * current size, and the details view is a list of rows, one per size. Tapping a row goes through
 * onClick to setSelectedFontSize. That call moves the checkmark, swaps the icon, stores the size
 * and notifies the listener. Either view may not exist yet when a size is set, so the shared state
 * is kept in mCurrentSelectedSize and reapplied when each view is built.
 */
package com.velnenor.notes.tools;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;

/**
 * A tool which provides font size selection.
 */
public class TextSizeTool extends Tool implements View.OnClickListener {

    /**
     * Starts at MEDIUM and is read when each view is first built, so a size set earlier still
     * shows once the views exist.
     */
    private FontSize mCurrentSelectedSize = FontSize.MEDIUM;

    /**
     * Maps FontSize.toInt() (0, 1, 2) to the rows of the details list; it stays empty until
     * createDetailsView runs, so earlier lookups return null.
     */
    private final SparseArray<View> mSizeViewMap = new SparseArray<View>();

    private TextSizeToolListener mListener;

    /**
     * These three arrays are parallel: index i pairs a row id, its FontSize and its icon, so they
     * must keep the same length and order.
     */
    private static final int[] sTextSizeViews = {
        R.id.text_size_small,
        R.id.text_size_medium,
        R.id.text_size_large
    };

    private static final FontSize[] sTextSizeDimens = {
        FontSize.SMALL,
        FontSize.MEDIUM,
        FontSize.LARGE
    };

    private static final int[] sTextSizeIcons = {
        R.drawable.toolbar_text_size_small,
        R.drawable.toolbar_text_size_medium,
        R.drawable.toolbar_text_size_large
    };

    private ImageView mActionViewSizeIndicator;

    /**
     * Creates a TextSizeTool.
     *
     * @param context The context.
     * @param toolsDetailedView The detailed view to show the tool in.
     */
    public TextSizeTool(Context context, ToolsDetailedView toolsDetailedView) {
        super(context, toolsDetailedView);
    }

    /**
     * Sets a text size tool listener.
     *
     * @param listener The listener to set.
     */
    public void setTextSizeToolListener(TextSizeToolListener listener) {
        mListener = listener;
    }

    @Override
    protected View createActionView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.text_size, null);

        // The inflated layout's root is cast directly, so it must be an ImageView.
        mActionViewSizeIndicator = (ImageView) view;
        mActionViewSizeIndicator.setImageResource(fontSizeToResId(mCurrentSelectedSize));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleToolDetails();
            }

        });
        return view;
    }

    private int fontSizeToResId(FontSize fontSize) {
        // Linear search of the parallel arrays; for example, LARGE matches index 2 and returns the
        // large icon. The throw is reached only for a size missing from sTextSizeDimens.
        for (int i = 0; i < sTextSizeDimens.length; i++) {
            if (sTextSizeDimens[i] == fontSize) {
                return sTextSizeIcons[i];
            }
        }
        throw new IllegalStateException("Invalid font size specified:" + fontSize.toString());
    }

    /**
     * Sets the selected font size (preview).
     *
     * @param size The font size to select.
     */
    public void setSelectedFontSize(FontSize size) {
        // The old mark is hidden before the new one is shown; if both sizes are equal, the same
        // mark is hidden and then shown again.
        View current = mSizeViewMap.get(mCurrentSelectedSize.toInt());
        if (current != null) {
            ImageView markView =
                    (ImageView) current.findViewById(R.id.text_size_checkmark);
            markView.setVisibility(View.INVISIBLE);
        }
        View selected = mSizeViewMap.get(size.toInt());
        if (selected != null) {
            ImageView markView =
                    (ImageView) selected.findViewById(R.id.text_size_checkmark);
            markView.setVisibility(View.VISIBLE);
        }
        if (mActionViewSizeIndicator != null) {
            mActionViewSizeIndicator.setImageResource(fontSizeToResId(size));
        }
        mCurrentSelectedSize = size;
        // The listener fires on every call, even for an unchanged size and for the call made from
        // createDetailsView.
        if (mListener != null) {
            mListener.onTextSizeChanged(size);
        }
    }


    @Override
    public void onClick(View v) {
        // The tag is the FontSize that createDetailsView stored on the row.
        FontSize selectedFontSize = (FontSize) v.getTag();
        setSelectedFontSize(selectedFontSize);
        Analytics.sendEvent(Analytics.ACTION_FONT_SIZE_SELECTION, selectedFontSize.toString());
    }

    @Override
    protected View createDetailsView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.text_size_list, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < sTextSizeViews.length; i++) {
            LinearLayout sizeView = (LinearLayout) v.findViewById(sTextSizeViews[i]);
            sizeView.setTag(sTextSizeDimens[i]);
            sizeView.setOnClickListener(this);
            mSizeViewMap.put(sTextSizeDimens[i].toInt(), sizeView);
        }
        // Reapplies the stored size so the freshly built rows show the correct checkmark and the
        // icon matches.
        setSelectedFontSize(mCurrentSelectedSize);
        return v;
    }

    @Override
    public String getToolName() {
        return "TextSizeTool";
    }

    /**
     * A Text size tool listener.
     */
    public interface TextSizeToolListener {
        /**
         * Called when the text size has changed.
         *
         * @param size The new font size.
         */
        void onTextSizeChanged(FontSize size);
    }
}
