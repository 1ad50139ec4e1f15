/*
 * Round-trips body format strings. FormatUtils.FormatBuilder writes font size, text colour and
 * checkbox state, FormatUtils.parse reads them back into one list of entries per kind, and
 * FormatHelper answers colour and per-line checkbox questions from the same string. The later
 * tests fix the defaults used when parts are missing and check that a malformed item is refused.
 */
package com.velnenor.notes.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.velnenor.notes.tools.FontSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void builtFormatParsesBack() {
        String format = new FormatUtils.FormatBuilder()
                .appendFontSize(FontSize.LARGE)
                .appendTextColor(0xFF123456)
                .appendCheckboxes(true, new int[] {0, 2})
                .build();

        FormatUtils.Format f = FormatUtils.parse(format);
        assertEquals(FontSize.LARGE, f.fontSizeFormat.get(0).fontSize);
        assertEquals(0xFF123456, f.fgColorFormat.get(0).fgColor);
        assertTrue(f.checkBoxFormat.get(0).isEnabled);
        assertArrayEquals(new int[] {0, 2}, f.checkBoxFormat.get(0).checkedLines);

        FormatHelper helper = new FormatHelper(format);
        assertEquals(0xFF123456, helper.getColor());
        assertTrue(helper.checkedEnabled());
        assertTrue(helper.checked(0));
        assertFalse(helper.checked(1));
        assertTrue(helper.checked(2));
        assertFalse(helper.checked(3));
    }

    @Test
    public void missingPartsFallBackToDefaults() {
        // Disabled checkboxes with null lines still produce one checkbox entry, whose checkedLines
        // is null, while the font size that was never written gives an empty list.
        String format = new FormatUtils.FormatBuilder().appendCheckboxes(false, null).build();
        FormatUtils.Format f = FormatUtils.parse(format);
        assertEquals(0, f.fontSizeFormat.size());
        assertFalse(f.checkBoxFormat.get(0).isEnabled);
        assertNull(f.checkBoxFormat.get(0).checkedLines);
        // A size name that is not known falls back to MEDIUM rather than failing.
        assertEquals(FontSize.MEDIUM, FontSize.fromString("huge"));

        // A null format makes FormatHelper answer with black text and no checked lines, and
        // parse(null) returns a Format with empty lists instead of throwing.
        FormatHelper none = new FormatHelper(null);
        assertEquals(Color.BLACK, none.getColor());
        assertFalse(none.checkedEnabled());
        assertFalse(none.checked(0));
        assertEquals(0, FormatUtils.parse(null).checkBoxFormat.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedFormatIsRefused() {
        // Parsing this fgcolor item must throw IllegalArgumentException rather than return a
        // partly filled Format.
        FormatUtils.parse("<format><item name='fgcolor' value='#FF000000'></item></format>");
    }
}
