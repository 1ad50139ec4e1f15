/*
 * Parses a note format string once with FormatUtils.parse and answers display questions from the
 * first text-color entry and the first checkbox entry only. A null string leaves mFormat null, so
 * every query falls back to its default; malformed XML makes the constructor throw
 * IllegalArgumentException. checked walks a cursor through the stored checked-line numbers, so one
 * helper serves one ascending pass over a note's lines.
 */
package com.velnenor.notes.utils;

import android.graphics.Color;

/**
 * Reads the text color and checkbox state from a note format string.
 */
public class FormatHelper {
    FormatUtils.Format mFormat;
    int[] mChecked;

    /**
     * Cursor into mChecked that moves only on a match and is never reset, so a stored number must
     * be queried exactly before any later number can match.
     */
    int mCheckedIdx = 0;

    public FormatHelper(String format) {
        mFormat = getFormat(format);

        // mChecked stays null when there is no checkbox item or its value was empty, and checked
        // then returns false for every line.
        if (mFormat != null && mFormat.checkBoxFormat.size() > 0) {
            mChecked = mFormat.checkBoxFormat.get(0).checkedLines;
        }
    }

    public int getColor() {
    	int color = Color.BLACK;
    	// Black is the default when there is no format or no fgcolor item.
    	if (mFormat != null && mFormat.fgColorFormat.size() > 0) {
        	FormatUtils.FgColorFormat fgcf = mFormat.fgColorFormat.get(0);
        	color = fgcf.fgColor;
        }
        return color;
    }

    public boolean checkedEnabled() {
    	boolean retVal = false;
        if (mFormat != null && mFormat.checkBoxFormat.size() > 0) {
        	retVal = mFormat.checkBoxFormat.get(0).isEnabled;
        }
        return retVal;
    }

    /**
     * Returns whether line {@code i} is checked. Lines must be queried in ascending order.
     */
    public boolean checked(int i) {
    	boolean isChecked = false;
    	if(mChecked == null) return false;
    	// With mChecked [1,3], querying 0,1,2,3 returns false,true,false,true and leaves
    	// mCheckedIdx at 2.
    	if (mCheckedIdx < mChecked.length && mChecked[mCheckedIdx] == i) {
    		isChecked = true;
            mCheckedIdx++;
        }
        return isChecked;
    }

    private FormatUtils.Format getFormat(String format) {
        FormatUtils.Format f = null;
        if(format != null)
            f = FormatUtils.parse(format);
        return f;
    }
}
