package com.velnenor.notes.editor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.velnenor.notes.tools.FontSize;

/**
 * This is the widget that will show all the text of a note. This will also be
 * the widget that is used to change the appearance of the text.
 */
public class StylableEditText extends EditText {
    /**
     * getFontSize reads this field, not the span on the text. It stays MEDIUM until setFontSize or
     * a restored state replaces it.
     */
    private FontSize mFontSize = FontSize.MEDIUM;

    public StylableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Have links clickable
        setAutoLinkMask(Linkify.ALL);
        setMovementMethod(LinkAndArrowKeyMovementMethod.getInstance());
    }

    /**
     * Set the font size of the text. Currently only support for text in the
     * whole {@link StylableEditText}.
     *
     * @param fontSize size of the font.
     */
    public void setFontSize(FontSize fontSize) {
        mFontSize = fontSize;
        // The span covers only the text present at this moment. INCLUSIVE_INCLUSIVE makes it grow
        // over text typed at either end, so new text gets the same size.
        getEditableText().setSpan(new TextAppearanceSpan(getContext(), fontSize.toResId()), 0,
                getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Get the font size of the text of this {@link StylableEditText}.
     */
    public FontSize getFontSize() {
        return mFontSize;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // The size is stored as an int so it fits in the parcel. FontSize.fromInt must map it back
        // to the same value.
        ss.fontSize = mFontSize.toInt();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that this class did not write is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only the field is restored here; no span is applied.
        mFontSize = FontSize.fromInt(ss.fontSize);
    }

    /**
     * The parcel holds the superclass state first, then fontSize. writeToParcel and the Parcel
     * constructor must read and write in the same order.
     */
    private static class SavedState extends View.BaseSavedState {

        int fontSize;

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(fontSize);
        }

        private SavedState(Parcel in) {
            super(in);
            fontSize = in.readInt();
        }
    }
}
