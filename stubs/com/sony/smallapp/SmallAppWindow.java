/*
 * Stand-in for the device's small-app window (not rebuilt here): a header above the small app's
 * content, its size attributes, and the window's focus changes reported to one listener.
 */
package com.sony.smallapp;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SmallAppWindow {

    public interface OnWindowFocusChangeListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public static class Attributes {
        public int flags;
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
    }

    private final FrameLayout mHeader;
    private final FrameLayout mContent;
    private Attributes mAttributes = new Attributes();
    private OnWindowFocusChangeListener mFocusListener;

    SmallAppWindow(Context context) {
        LinearLayout root = new LinearLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (mFocusListener != null) {
                    mFocusListener.onWindowFocusChanged(hasWindowFocus);
                }
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        mHeader = new FrameLayout(context);
        mContent = new FrameLayout(context);
        root.addView(mHeader);
        root.addView(mContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    FrameLayout getContent() {
        return mContent;
    }

    public void setHeaderView(View header) {
        mHeader.removeAllViews();
        mHeader.addView(header);
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    public void setAttributes(Attributes attributes) {
        mAttributes = attributes;
    }

    public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener listener) {
        mFocusListener = listener;
    }
}
