package com.velnenor.notes.utils;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

/**
 * A {@code SpannableString} utility class.
 */
public class SpannableStringUtil {

    /** The default replacement string. **/
    private static final String DEFAULT_REPLACE_STRING = "%i";

    /**
     * Creates a {@code SpannableString} from the passed String and replaces {@code DEFAULT_REPLACE_STRING} with the
     * passed {@code Drawable}.
     * @param text The input text.
     * @param drawable The {@code Drawable} to replace {@code DEFAULT_REPLACE_STRING}.
     * @return A {@code SpannableString}, empty if {@code text} is {@code null} or empty.
     */
    public static SpannableString merge(String text, Drawable drawable) {
        SpannableString str;
        if(TextUtils.isEmpty(text)) {
            str = new SpannableString("");
        } else {
            str = new SpannableString(text);
            if(drawable != null) {
                // Only the first "%i" gets the image; its characters stay in the text under the
                // span.
                int start = text.indexOf(DEFAULT_REPLACE_STRING);
                if(start >= 0) {
                    // ImageSpan draws within the drawable's bounds, so unset bounds would draw
                    // nothing. This changes the bounds of the caller's drawable.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable);
                    int end = start+DEFAULT_REPLACE_STRING.length();
                    str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        return str;
    }
}
