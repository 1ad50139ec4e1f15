/*
 * Keeps arrow-key cursor movement in a text view and runs a link span's click action when it is
 * tapped; one lazily created instance serves every view.
 */
package com.velnenor.notes.editor;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Moves the cursor as {@link ArrowKeyMovementMethod} does, and opens a link when it is tapped.
 */
public class LinkAndArrowKeyMovementMethod extends ArrowKeyMovementMethod {

    private static LinkAndArrowKeyMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkAndArrowKeyMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Takes off the padding and adds the scroll offset to turn the touch point into layout
            // coordinates, so a tap on a scrolled view still finds the right character.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                // Only the finger lift is checked, and only the first span at that offset is
                // clicked. The event is then consumed, so the cursor does not move.
                if (links.length != 0) {
                    links[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
