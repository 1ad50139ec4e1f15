/*
 * Reads and writes a small XML note format: a root format element holding empty item elements
 * whose name attribute picks font-size, fgcolor or checkbox. parse turns the text into a Format
 * with one list per item type. FormatBuilder writes the same shape, so new
 * FormatBuilder().appendTextColor(Color.RED).appendCheckboxes(true, new int[]{1,3}).build() gives
 * "<format><item name='fgcolor' value='#FFFF0000' /><item name='checkbox' enabled='true'
 * value='1,3' /></format>", which parse reads back.
 */
package com.velnenor.notes.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import com.velnenor.notes.tools.FontSize;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormatUtils {
    private static final String ELEMENT_FORMAT = "format";
    private static final String ELEMENT_ITEM = "item";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String ATTRIBUTE_ENABLED = "enabled";

    private static final String ATTR_TYPE_FGCOLOR = "fgcolor";
    private static final String ATTR_TYPE_FONT_SIZE = "font-size";
    private static final String ATTR_TYPE_CHECKBOX = "checkbox";

    /**
     * A null content yields an empty Format. XML and IO errors are rethrown as
     * IllegalArgumentException, while a non-numeric checkbox value or an unknown color raises its
     * own exception from the add methods.
     */
    public static Format parse(String content) {
        Format format = new Format();
        if (content != null) {
            XmlPullParser parser = Xml.newPullParser();
            Reader reader = new StringReader(content);
            try {
                parser.setInput(reader);
                // nextTag moves past the prolog and whitespace to the root start tag that
                // parseFormat requires.
                parser.nextTag();
                parseFormat(parser, format);
            } catch (XmlPullParserException e) {
                throw new IllegalArgumentException(e);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return format;
    }

    private static void parseFormat(XmlPullParser parser, Format format)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ELEMENT_FORMAT);

        // Because parseItem and skip consume each child through its end tag, the first END_TAG
        // seen here is the root's closing tag. Text events are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ELEMENT_ITEM)) {
                    parseItem(parser, format);
                } else {
                    skip(parser);
                }
            }
        }
    }

    private static void parseItem(XmlPullParser parser, Format format)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ELEMENT_ITEM);
        // Only self-closing items such as <item ... /> pass; <item></item> is rejected.
        if (!parser.isEmptyElementTag()) {
            throw new IllegalArgumentException("Format items must be empty");
        }

        int count = parser.getAttributeCount();
        if (count > 0) {
            Map<String, String> attr = new HashMap<String, String>();
            for (int i = 0; i < count; ++i) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                attr.put(name, value);
            }

            // An item with no name attribute, or a name that matches no known type, is consumed
            // and ignored.
            String type = attr.get(ATTRIBUTE_NAME);
            if (type != null) {
                if (type.equals(ATTR_TYPE_FONT_SIZE)) {
                    format.addFontSizeFormat(attr.get(ATTRIBUTE_VALUE));
                } else if (type.equals(ATTR_TYPE_FGCOLOR)) {
                    format.addFgColorFormat(attr.get(ATTRIBUTE_VALUE));
                } else if (type.equals(ATTR_TYPE_CHECKBOX)) {
                    format.addCheckBoxFormat(
                            attr.get(ATTRIBUTE_ENABLED), attr.get(ATTRIBUTE_VALUE));
                }
            }
        }

        // Moves onto the item's END_TAG. Without this step the loop in parseFormat would read that
        // END_TAG as the root's end and stop after the first item.
        parser.next();
    }

     private static void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth starts at 1 for the current start tag; for <a><b/></a> it goes 1, 2, 1, 0 and
        // returns on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            case XmlPullParser.END_DOCUMENT:
                throw new IllegalArgumentException("Missing end tag");
            }
        }
    }

    /**
     * Items are kept in document order; FormatHelper reads only index 0 of each list.
     */
    public static class Format {
        public final List<FontSizeFormat> fontSizeFormat = new ArrayList<FontSizeFormat>();
        public final List<FgColorFormat> fgColorFormat = new ArrayList<FgColorFormat>();
        public final List<CheckBoxFormat> checkBoxFormat = new ArrayList<CheckBoxFormat>();

        public Format() {}

        public void addFontSizeFormat(String fontSize) {
            if (fontSize != null) {
                fontSizeFormat.add(new FontSizeFormat(FontSize.fromString(fontSize)));
            }
        }

        public void addFgColorFormat(String fgColor) {
            if (fgColor != null) {
                fgColorFormat.add(new FgColorFormat(fgColor));
            }
        }

        public void addCheckBoxFormat(String enabled, String checked) {
            // The item is kept if either attribute is present. A missing enabled means false, and
            // Boolean.valueOf gives true only for "true", ignoring case.
            if ((enabled != null) || (checked != null)) {
                boolean isEnabled = (enabled == null) ? false : Boolean.valueOf(enabled);
                int[] checkedLines = null;
                if (checked != null) {
                    String[] tmp = TextUtils.split(checked, ",");
                    // TextUtils.split returns an empty array for an empty value, so value=''
                    // leaves checkedLines null.
                    if (tmp.length > 0) {
                        checkedLines = new int[tmp.length];
                        for (int i = 0; i < tmp.length; ++i) {
                            checkedLines[i] = Integer.valueOf(tmp[i]);
                        }
                    }
                }
                checkBoxFormat.add(new CheckBoxFormat(isEnabled, checkedLines));
            }
        }
    }

    public static class FgColorFormat {
        public int fgColor;
        public FgColorFormat(String fgColor) {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
            // otherwise.
            this.fgColor = Color.parseColor(fgColor);
        }
    }

    public static class FontSizeFormat {
        public FontSize fontSize;
        public FontSizeFormat(FontSize fontSize) {
            this.fontSize = fontSize;
        }
    }

    public static class CheckBoxFormat {
        public boolean isEnabled;
        public int[] checkedLines;

        public CheckBoxFormat(boolean isEnabled, int[] checkedLines) {
            this.isEnabled = isEnabled;
            if (checkedLines != null) {
                // The array is copied, so later changes to the caller's array do not alter the
                // stored lines.
                this.checkedLines = Arrays.copyOf(checkedLines, checkedLines.length);
            }
        }
    }

    /**
     * The constructor opens the root and build closes it, so build must be the last call; each
     * call to build appends another closing tag.
     */
    public static class FormatBuilder {
        private final StringBuilder mFormat = new StringBuilder();

        public FormatBuilder() {
            mFormat.append("<").append(ELEMENT_FORMAT).append(">");
        }

        public FormatBuilder appendFontSize(FontSize fontSize) {
            if (fontSize != null) {
                mFormat.append("<").append(ELEMENT_ITEM).append(" ")
                    .append(ATTRIBUTE_NAME).append("='")
                    .append(ATTR_TYPE_FONT_SIZE).append("' ").append(ATTRIBUTE_VALUE).append("='")
                    .append(fontSize).append("' />");
            }
            return this;
        }

        public FormatBuilder appendTextColor(int color) {
            mFormat.append("<").append(ELEMENT_ITEM).append(" ").append(ATTRIBUTE_NAME)
                    .append("='").append(ATTR_TYPE_FGCOLOR).append("' ").append(ATTRIBUTE_VALUE)
                    .append("='").append(String.format("#%08X", color))
                    .append("' />");
            return this;
        }

        public FormatBuilder appendCheckboxes(boolean enabled, int[] checked) {
            mFormat.append("<").append(ELEMENT_ITEM).append(" ").append(ATTRIBUTE_NAME).append("='")
                .append(ATTR_TYPE_CHECKBOX).append("' ").append(ATTRIBUTE_ENABLED)
                .append("='").append(enabled).append("' ")
                .append(ATTRIBUTE_VALUE).append("='");
            // A null array writes value='', which parse turns into a checkbox entry with null
            // checkedLines.
            if (checked != null) {
                for (int i = 0; i < checked.length; ++i) {
                    if (i > 0) {
                        mFormat.append(',');
                    }
                    mFormat.append(checked[i]);
                }
            }

            mFormat.append("' />");
            return this;
        }

        public String build() {
            return mFormat.append("</").append(ELEMENT_FORMAT).append(">").toString();
        }
    }
}
