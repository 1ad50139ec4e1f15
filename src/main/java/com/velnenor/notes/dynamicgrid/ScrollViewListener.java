package com.velnenor.notes.dynamicgrid;

/**
 * Defines callback functions triggered on {@link ObservableScrollView} scroll.
 * <p>
 * A instance of this class must be set in {@link ObservableScrollView}
 * by calling setScrollViewListener(..), in order to make sure these callback
 * functions will be triggered on onScrollChanged callback.
 *
 */
public interface ScrollViewListener {
    /**
     * Called when the content of {@link ObservableScrollView} is scrolled.
     * @param scrollView The ScrollView which has scrolled.
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param oldx Horizontal position before scrolled.
     * @param oldy Vertical position before scrolled.
     */
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

}
