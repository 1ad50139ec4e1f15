/*
 * Edits a note body as text with an optional column of checkboxes, one per text line. An
 * EditorTextWatcher counts line feeds in each edit and tells the CheckboxView which lines were
 * inserted or deleted, keeping mCheckBoxList indexed by line number. On layout, the CheckboxView
 * asks the edit text, as RowHandler, for the bounds of the row where each line starts and centres
 * that line's checkbox there. Checked lines are saved as index arrays; restored indices whose
 * checkbox does not exist yet are held until that line is added. An input filter shows a toast
 * when the length limit is reached.
 */
package com.velnenor.notes.editor;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velnenor.notes.R;
import com.velnenor.notes.tools.FontSize;

import java.util.ArrayList;
import java.util.List;

public class CheckboxEditor extends LinearLayout {

    /**
     * Duration in milliseconds of the layout transitions set on this editor.
     */
    private static final int CHECKBOX_ANIMATION_TIME = 100;
    private CheckboxEditText mEditText;
    private CheckboxView mCheckboxView;
    /**
     * Created on first need and reused for every over-limit warning; it is cancelled once an edit
     * stays below the limit.
     */
    private Toast mTextInputLimitationToast = null;
    /**
     * Holds one CheckBox per text line. Child order does not matter, because onLayout sets each
     * checkbox's position from its index in mCheckBoxList.
     */
    public static class CheckboxView extends FrameLayout implements EditTextChangeListener {

        private final FrameLayout.LayoutParams mLayoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /**
         * Index i is the checkbox of text line i, with lines counted by '\n'.
         */
        private final List<CheckBox> mCheckBoxList = new ArrayList<CheckBox>();
        private final Rect mBounds = new Rect();
        private RowHandler mRowHandler;
        /**
         * Any toggle, including one made in code, is forwarded to the CheckboxChangeListener.
         */
        private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (mCheckboxChangeListener != null) {
                            mCheckboxChangeListener.onCheckBoxChanged();
                        }
                    }
                };
        private CheckboxChangeListener mCheckboxChangeListener;
        /**
         * Keys are line indices restored as checked whose checkbox did not exist yet; the values
         * are unused, and addLine consumes the keys.
         */
        private final SparseIntArray mInitializeCheckboxList = new SparseIntArray();

        /**
         * Stores the checked line indices. The array is written after an explicit length so the
         * reader can allocate it before readIntArray, which expects an array of the written size.
         */
        private static class SavedState extends BaseSavedState {
            public static final Creator<SavedState> CREATOR =
                    new Creator<SavedState>() {

                        @Override
                        public SavedState createFromParcel(Parcel source) {
                            return new SavedState(source);
                        }

                        @Override
                        public SavedState[] newArray(int size) {
                            return new SavedState[size];
                        }
                    };
            int[] checkedItems;

            public SavedState(Parcelable superState) {
                super(superState);
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);
                out.writeInt(checkedItems.length);
                out.writeIntArray(checkedItems);

            }

            private SavedState(Parcel in) {
                super(in);
                final int arraySize = in.readInt();
                checkedItems = new int[arraySize];
                in.readIntArray(checkedItems);
            }
        }

        public CheckboxView(Context context, AttributeSet attrs) {
            super(context, attrs);
            addLine(0);
        }

        /**
         * Two passes, first counting and then filling, give an array of exactly the right size
         * with ascending indices; e.g. boxes 0 and 2 of three checked give [0, 2].
         */
        public int[] getCheckedViews() {
            int count = 0;
            for (CheckBox checkbox : mCheckBoxList) {
                if (checkbox.isChecked()) {
                    count++;
                }
            }
            int[] array = new int[count];
            for (int idx = 0, i = 0; i < mCheckBoxList.size(); i++) {
                if (mCheckBoxList.get(i).isChecked()) {
                    array[idx++] = i;
                }
            }
            return array;
        }

        /**
         * Only sets boxes to checked and never clears them. Indices outside the current list,
         * including negative ones, are ignored, so this must be called after the text has created
         * the lines.
         */
        public void setCheckedItems(int[] checkedLines) {
            if (checkedLines != null) {
                int maxIndex = mCheckBoxList.size();
                for (int i = 0; i < checkedLines.length; i++) {
                    if (checkedLines[i] >= 0 && checkedLines[i] < maxIndex) {
                        mCheckBoxList.get(checkedLines[i]).setChecked(true);
                    }
                }
            }
        }

        public void setCheckboxChangedListener(
                CheckboxChangeListener checkboxChangeListener) {
            mCheckboxChangeListener = checkboxChangeListener;
        }

        public void setRowHandler(RowHandler rowHandler) {
            mRowHandler = rowHandler;
        }

        @Override
        public void onLineInserted(int line) {
            addLine(line);
        }

        @Override
        public void onLinesDeleted(int start, int end) {
            removeLines(start, end);
        }

        @Override
        public void onRowCountChanged() {
            requestLayout();
        }

        /**
         * The new checkbox is inserted at index line, shifting later lines down by one. If that
         * line is pending from a restore, it starts checked and leaves the pending set; the
         * listener is attached first, so the CheckboxChangeListener is notified.
         */
        private void addLine(int line) {
            CheckBox cb = new CheckBox(getContext());
            cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
            cb.setButtonDrawable(R.drawable.checkbox);
            cb.setLayoutParams(mLayoutParams);
            if (mInitializeCheckboxList.indexOfKey(line) >= 0) {
                cb.setChecked(true);
                mInitializeCheckboxList.delete(line);
            }
            addView(cb);
            mCheckBoxList.add(line, cb);
        }

        /**
         * Removes index start end - start + 1 times, because each removal shifts the next line
         * down to start; e.g. start 2 and end 3 removes index 2 twice.
         */
        private void removeLines(int start, int end) {
            for (int i = start; i <= end; i++) {
                CheckBox checkbox = mCheckBoxList.remove(start);
                if (checkbox != null) {
                    removeView(checkbox);
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (mRowHandler != null) {
                // Centres the checkboxes horizontally using the width of the first child.
                float hOffset =
                        ((right - left) - getChildAt(0).getWidth()) / 2.0f;
                float lineExtra = mRowHandler.getExtraRowSpacing();
                for (int j = 0; j < mCheckBoxList.size(); j++) {
                    CheckBox checkbox = mCheckBoxList.get(j);
                    mRowHandler.getRowBounds(j, mBounds);
                    checkbox.setX(hOffset);
                    // Centres each box vertically in its row, leaving out the extra spacing below
                    // the text; e.g. top 100, bottom 160, extra 20 and height 30 give y 105.
                    checkbox.setY(mBounds.top
                            + ((mBounds.bottom - lineExtra - mBounds.top - checkbox.getHeight())
                                    / 2.0f));
                }
            }
        }

        /**
         * Hidden checkboxes use GONE, so they take no space; isCheckboxesEnabled reads this
         * visibility back.
         */
        public void setDisplayCheckboxes(boolean displayCheckboxes) {
            if (displayCheckboxes) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }

        public boolean isCheckboxesEnabled() {
            return (getVisibility() == View.VISIBLE);
        }

        @Override
        public Parcelable onSaveInstanceState() {
            Parcelable superState = super.onSaveInstanceState();
            SavedState ss = new SavedState(superState);
            ss.checkedItems = getCheckedViews();
            return ss;
        }

        @Override
        public void onRestoreInstanceState(Parcelable state) {
            // States not written by this class are handed to the superclass unchanged.
            if (!(state instanceof SavedState)) {
                super.onRestoreInstanceState(state);
                return;
            }

            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Restored indices become pending; those that already have a checkbox are applied at
            // once, and the rest wait for addLine.
            if (ss.checkedItems != null) {
                for (int i = 0; i < ss.checkedItems.length; i++) {
                    mInitializeCheckboxList.append(ss.checkedItems[i], 0 /* value unused */);
                }
                if (mCheckBoxList.size() > 0) {
                    for (int line = 0; line < mCheckBoxList.size(); line++) {
                        if (mInitializeCheckboxList.indexOfKey(line) >= 0) {
                            mCheckBoxList.get(line).setChecked(true);
                            mInitializeCheckboxList.delete(line);
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves as RowHandler by mapping a text line, counted by '\n', to the bounds of the layout
     * row where that line begins.
     */
    public static class CheckboxEditText extends StylableEditText implements
            RowHandler {

        public CheckboxEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setTextWatcher(EditorTextWatcher textWatcher) {
            addTextChangedListener(textWatcher);
        }

        /**
         * Without a layout yet, row 0 is used.
         */
        private int getRowForOffset(int offset) {
            int ret = 0;
            Layout lay = getLayout();
            if (lay != null) {
                ret = lay.getLineForOffset(offset);
            }
            return ret;
        }

        /**
         * Counts layout rows, wrapped ones included, rather than '\n' lines.
         */
        @Override
        public int getRowCount() {
            return getLineCount();
        }

        @Override
        public void getRowBounds(int line, Rect bounds) {
            int offset = nthIndexOf(getText().toString(), '\n', line);
            getLineBounds(getRowForOffset(offset + 1), bounds);
        }

        @Override
        public float getExtraRowSpacing() {
            return getLineSpacingExtra();
        }

        /**
         * Returns the index of the n-th occurrence of ch, or -1 when n is not positive, str is
         * null or there are fewer than n occurrences.
         */
        private static int nthIndexOf(String str, char ch, int n) {
            if (str != null && n > 0) {
                int found = 0;
                int index = -1;
                do {
                    index = str.indexOf(ch, index + 1);
                } while (index >= 0 && ++found < n);
                return index;
            }
            return -1;
        }
    }

    public interface RowHandler {

        int getRowCount();

        void getRowBounds(int row, Rect bounds);

        float getExtraRowSpacing();

    }
    /**
     * Turns edits into line events: beforeTextChanged reports the lines whose '\n' is about to be
     * removed, then onTextChanged reports lines added by new '\n'. A replacement does both, in
     * that order.
     */
    private static class EditorTextWatcher implements TextWatcher {
        private final RowHandler mRowHandler;
        private final EditTextChangeListener mEditorChangeListener;
        private int mCurrentRowCount = 0;
        public EditorTextWatcher(RowHandler rowHandler, EditTextChangeListener changeListener) {
            if (null == rowHandler || null == changeListener) {
                throw new IllegalArgumentException("Parameters must not be null");
            }
            mRowHandler = rowHandler;
            mEditorChangeListener = changeListener;
        }
        /**
         * Counts '\n' in [start, end) and throws when the range lies outside s.
         */
        private int countLineFeeds(CharSequence s, int start, int end) {
            int count = 0;
            if (start < 0 || start > end || end > s.length()) {
                throw new IllegalArgumentException("Parameters ar illegal [" + s.length() + ", "
                        + start + ", " + end + "]");
            }
            for (int i = start; i < end; i++) {
                if ('\n' == s.charAt(i)) {
                    count++;
                }
            }
            return count;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Line feeds in the inserted text create new lines right after the line where the edit
            // starts; e.g. typing "\n\n" at the end of one-line text gives onLineInserted(1) and
            // then onLineInserted(2).
            int newLineFeeds = countLineFeeds(s, start, start + count);
            int rowCount = mRowHandler.getRowCount();
            if (newLineFeeds > 0) {
                int currentRows = countLineFeeds(s, 0, start);
                for (int i = 0; i < newLineFeeds; i++) {
                    mEditorChangeListener.onLineInserted(currentRows + i + 1);
                }
            } else if (rowCount != mCurrentRowCount) {
                mEditorChangeListener.onRowCountChanged();
            }
            // The row count is recorded after every change, so the next comparison is made against
            // it.
            mCurrentRowCount = rowCount;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            int oldStringHasLineFeed = countLineFeeds(s, start, start + count);
            if (oldStringHasLineFeed > 0) {
                int currentLines = countLineFeeds(s, 0, start);
                mEditorChangeListener.onLinesDeleted(currentLines + 1, currentLines
                        + oldStringHasLineFeed);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Not used
        }
    }
    public interface CheckboxChangeListener {
        void onCheckBoxChanged();
    }
    public interface EditTextChangeListener {
        /**
         * @param line The line that was inserted.
         */
        void onLineInserted(int line);
        /**
         * @param start First deleted line.
         * @param end Last deleted line.
         */
        void onLinesDeleted(int start, int end);
        void onRowCountChanged();
    }

    public CheckboxEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        final View v =
                inflate(context, R.layout.note_editor_checkbox_editor, this);

        mEditText = (CheckboxEditText)v.findViewById(R.id.checkbox_edit_text);
        mCheckboxView = (CheckboxView)v.findViewById(R.id.checkboxes);
        mCheckboxView.setRowHandler(mEditText);
        // The edit text is both the row source for the checkbox view and, through this watcher,
        // the source of its line events.
        EditorTextWatcher textWatcher = new EditorTextWatcher(mEditText, mCheckboxView);
        mEditText.setTextWatcher(textWatcher);
        mEditText.setFilters(new InputFilter[] {new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                            int dstart, int dend) {
                    // lenToAdd is the inserted length minus the replaced length, so the sum is the
                    // text length after the edit.
                    int destLen = dest.length();
                    int lenToAdd = (end - start) - (dend - dstart);
                    // Reaching the limit exactly also shows the toast.
                    if (destLen + lenToAdd >= getResources().getInteger(
                            R.integer.max_nbr_chars_in_body)) {
                        if (mTextInputLimitationToast == null) {
                            mTextInputLimitationToast = Toast.makeText(getContext(), getResources()
                                .getString(R.string.toast_reach_max_input_length),
                                    Toast.LENGTH_SHORT);
                        }
                        mTextInputLimitationToast.show();
                    } else {
                        if (mTextInputLimitationToast != null) {
                            mTextInputLimitationToast.cancel();
                        }
                    }
                    // Returning null accepts the input unchanged; the LengthFilter after this one
                    // truncates anything over the limit.
                    return null;
                }
        }, new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_nbr_chars_in_body))});
        setupLayoutAnimations(this);
    }

    public boolean isEmpty() {
        // Text made only of whitespace counts as empty.
        return TextUtils.isEmpty(mEditText.getText().toString().trim());
    }

    public boolean isCheckboxesEnabled() {
        return mCheckboxView.isCheckboxesEnabled();
    }

    public void setCheckboxChangedListener(
            CheckboxChangeListener checkboxChangeListener) {
        mCheckboxView.setCheckboxChangedListener(checkboxChangeListener);
    }

    public void setCheckboxesEnabled(boolean enabled) {
        mCheckboxView.setDisplayCheckboxes(enabled);

        // Each mode has its own line-spacing resource; the added spacing is what onLayout
        // subtracts when it centres the boxes.
        if (enabled) {
            mEditText.setLineSpacing(getContext().getResources()
                    .getDimension(R.dimen.note_editor_note_bodytext_extra_spacing), 1.f);
        } else {
            mEditText.setLineSpacing(getContext().getResources()
                    .getDimension(R.dimen.note_editor_note_bodytext_spacing), 1.f);
        }
    }

    /**
     * The text is set first so the watcher has created a checkbox for each line before the checked
     * indices are applied.
     */
    public void setText(String text, int[] checkedLines) {
        mEditText.setText(text);
        mCheckboxView.setCheckedItems(checkedLines);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public int[] getCheckedLines() {
        return mCheckboxView.getCheckedViews();
    }

    public void setTextColor(int argb) {
        mEditText.setTextColor(argb);
    }

    public void setFontSize(FontSize fontSize) {
        mEditText.setFontSize(fontSize);
        // A font size change moves the row bounds, so the checkbox column is laid out again.
        mCheckboxView.requestLayout();
    }

    public FontSize getFontSize() {
        return mEditText.getFontSize();
    }

    public int getTextColor() {
        return mEditText.getCurrentTextColor();
    }

    /**
     * Zero start delays make the change animations begin at once, and every animation of this
     * layout runs for CHECKBOX_ANIMATION_TIME milliseconds.
     */
    private void setupLayoutAnimations(ViewGroup v) {
        LayoutTransition t = new LayoutTransition();
        t.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        t.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        t.setDuration(CHECKBOX_ANIMATION_TIME);
        v.setLayoutTransition(t);
    }
}
