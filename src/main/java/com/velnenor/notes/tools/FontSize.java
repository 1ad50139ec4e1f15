package com.velnenor.notes.tools;

import com.velnenor.notes.R;

/**
 * Contains all the available font sizes.
 *
 */
public enum FontSize {
    /**
     * Small font size.
     */
    SMALL("small", 0, R.style.TextSizeBodySmall),
    /**
     * Medium font size.
     */
    MEDIUM("medium", 1, R.style.TextSizeBodyMedium),
    /**
     * Large font size..
     */
    LARGE("large", 2, R.style.TextSizeBodyLarge);

    private String mStringValue;

    private int mIntValue;

    private int mResId;

    /**
     * The int value is the key TextSizeTool uses for its size views, so each constant needs a
     * distinct value.
     */
    private FontSize(String string, int value, int resid) {
        mStringValue = string;
        mIntValue = value;
        mResId = resid;
    }

    /**
     * Converts the font size to a String.
     *
     * @return The font size as a String.
     */
    @Override
    public String toString() {
        return mStringValue;
    }

    /**
     * Converts the font size to an int.
     *
     * @return The font size as an int.
     */
    public int toInt() {
        return mIntValue;
    }

    /**
     * Converts the font size to a resource id.
     *
     * @return The font size as a resource id.
     */
    public int toResId() {
        return mResId;
    }

    /**
     * Converts an int to a FontSize.
     *
     * @param i The int to convert.
     * @return The FontSize representation of the int.
     */
    public static FontSize fromInt(int i) {
        // Every int other than 0 or 2 falls back to MEDIUM. For example, 5 or -1 both give MEDIUM.
        return i == 0 ? SMALL : i == 2 ? LARGE : MEDIUM;
    }

    /**
     * Converts an String to a FontSize.
     *
     * @param fontSize The string to convert.
     * @return The FontSize representation of the String.
     */
    public static FontSize fromString(String fontSize) {
        // The constant is the receiver of equals, so null does not throw. Null and unknown strings
        // both give MEDIUM.
        return SMALL.mStringValue.equals(fontSize) ? SMALL
                : LARGE.mStringValue.equals(fontSize) ? LARGE : MEDIUM;
    }

}
