package com.velnenor.notes.dashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.notes.R;
import com.velnenor.notes.utils.FormatHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * CursorAdapter used in the DashboardGridView. It uses a ViewHolder to populate the Grid Items.
 */
public class DashboardGridViewCursorAdapter extends CursorAdapter {

    /**
     * The scale used during pressed state for first position view.
     */
    private static final float POS_0_PRESSED_SCALE = 0.95f;

    /**
     * The default scale used during normal pressed state.
     */
    private static final float DEFAULT_PRESSED_SCALE = 0.9f;

    /**
     * Must be non-null, which the constructor enforces. All select-mode checks and toggles go
     * through it.
     */
    protected final ItemStateProvider mStateProvider;

    private final LayoutInflater mInflater;

    private final int mMaxNbrOfCheckboxRows;

    /**
     * One listener instance is shared by every inflated item view. Each view finds its own
     * ViewHolder through getTag().
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (mStateProvider.isInSelectMode()) {
                handleTouchInSelectMode(v, action);
            } else {
                handleTouchInViewMode(v, action);
            }
            // Return false so that we do not always consume the event
            // (it should be possible to do a long press if the touch is invoked on a pressed
            // state)
            return false;
        }

    };

    public DashboardGridViewCursorAdapter(Context context, Cursor cursor, ItemStateProvider
            stateProvider) {
        // Flag 0 means no auto-requery and no content observer; new cursors arrive through
        // swapCursor().
        super(context, cursor, 0);
        if (stateProvider == null) {
            throw new IllegalArgumentException("State provider must not be null");
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Upper bound for checklist rows drawn in a preview; see the loop in setViewContent().
        mMaxNbrOfCheckboxRows = context.getResources().
                getInteger(R.integer.notes_nbr_of_checked_items_in_preview);
        mStateProvider = stateProvider;
    }

    /**
     * Takes care of touch handling when the grid is not in select mode.
     *
     * @param v the View holding the touch  event
     * @param action the action form the MotionEvent
     */
    private void handleTouchInViewMode(View v, int action) {
        if(action == MotionEvent.ACTION_DOWN) {
            ViewHolder vh = (ViewHolder) v.getTag();
            DashboardAnimations.pressedAnimation(v, getScaleFactor(vh));
        } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) {
            DashboardAnimations.releaseAnimation(v);
        }
    }

    /**
     * Takes care of touch handling when the grid is in select mode.
     *
     * @param v the View holding the touch  event
     * @param action the action form the MotionEvent
     */
    private void handleTouchInSelectMode(View v, int action) {
        // On DOWN, an unselected item gets the selected look at once. The actual toggle waits for
        // UP, so a cancelled touch changes nothing.
        if(action == MotionEvent.ACTION_DOWN) {
            if (!mStateProvider.isSelected(v.getId())) {
                selectView(v);
            }
        } else if(action == MotionEvent.ACTION_UP) {
            // The toggle happens first; the pressed look is dropped only if the item ended up
            // unselected. An item that became selected keeps the look from DOWN.
            mStateProvider.toggleItemSelectedStatus(v.getId());
            if (!mStateProvider.isSelected(v.getId())) {
                unselectView(v);
            }
        } else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
            // An aborted touch undoes the look from DOWN only for items that were not already
            // selected.
            if (!mStateProvider.isSelected(v.getId())) {
                unselectView(v);
            }
        }
    }

    /**
     * Changes the view to unselected state.
     * @param v the view to update
     */
    private void unselectView(View v) {
        ViewHolder vh = (ViewHolder) v.getTag();
        DashboardAnimations.releaseAnimation(v);
        vh.selectedView.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes the view to selected state.
     * @param v the view to update
     */
    private void selectView(View v) {
        ViewHolder vh = (ViewHolder) v.getTag();
        DashboardAnimations.pressedAnimation(v, getScaleFactor(vh));
        vh.selectedView.setVisibility(View.VISIBLE);
        DashboardAnimations.alphaInAnimation(vh.selectedView);
    }

    /**
     * The scale used for the pressed and selected states.
     * @param holder the ViewHolder with the position data
     * @return pressed scale for the particular position
     */
    private static float getScaleFactor(ViewHolder holder) {
        // The item at adapter position 0 shrinks less when pressed than the others (0.95 vs 0.9).
        return holder.position == 0 ? POS_0_PRESSED_SCALE : DEFAULT_PRESSED_SCALE;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the note _id values, which also become the item view ids in setViewContent().
        return true;
    }

    /**
     * Get a view that displays the data at the specified position.
     *
     * @param position The position of the item to display.
     * @param convertView The view to reuse.
     * @param layoutId The layout XML id to use for the view.
     * @param noteBodyLayoutId The layout XML id to use for the items in the note body.
     * @param width The width of the view.
     * @param height The height of the view.
     * @param backgroundResource Resource id of the background image.
     * @param checkmarkOnResource Resource id of the checked image.
     * @param checkmarkOffResource Resource id of the unchecked image.
     * @return The created view.
     */
    public View getView(int position, View convertView, int layoutId, int noteBodyLayoutId,
            int width, int height, int backgroundResource, int checkmarkOnResource,
            int checkmarkOffResource) {

        // Views are recycled, so every piece of content and selection state below must be reset on
        // each call, not only on creation.
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = createView(layoutId);
        }
        setViewContent(position, v, getCursor(), noteBodyLayoutId, width, height,
                backgroundResource, checkmarkOnResource, checkmarkOffResource);

        // Selection state is applied without animation. A recycled view may still carry the scale
        // or highlight of the note it showed before.
        if(mStateProvider.isSelected(v.getId())) {
            initializeSelectedState(v, true);
        } else {
            initializeSelectedState(v, false);
        }
        return v;
    }

    private View createView(int layoutId) {
        View v = mInflater.inflate(layoutId, null);
        ViewHolder vh = new ViewHolder();
        vh.imageView = (ImageView) v.findViewById(R.id.grid_item_image);
        vh.selectedView = (ImageView) v.findViewById(R.id.grid_item_image_highlight);
        vh.voice = (ImageView) v.findViewById(R.id.grid_item_image_voice);
        vh.titleText = (TextView) v.findViewById(R.id.grid_item_title_text);
        vh.textItemLayout = (LinearLayout) v.findViewById(R.id.grid_item_layout_item_list);
        v.setTag(vh);
        // The touch listener is only attached here, so only views made by this adapter react to
        // press and select touches.
        v.setOnTouchListener(mOnTouchListener);
        return v;
    }

    private void setViewContent(int position,
                                View v,
                                Cursor cursor,
                                int noteBodyLayoutId,
                                int width,
                                int height,
                                int backgroundResource,
                                int checkmarkOnResource,
                                int checkmarkOffResource) {
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.position = position;

        // The cursor is shared, so it is positioned for every bind. Other code that moves it, such
        // as id collection in the fragment, does not disturb this.
        cursor.moveToPosition(position);

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The view id doubles as the note id. All isSelected()/toggle calls look up the item
        // through v.getId().
        v.setId(id);
        v.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.MATCH_PARENT);
        vh.textItemLayout.setLayoutParams(layoutParams);
        int color = cursor.getInt(cursor.getColumnIndex("document_color"));
        // MULTIPLY tints the background image with the note's colour.
        vh.imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        vh.imageView.setImageResource(backgroundResource);

        String voicePath = cursor.getString(cursor.getColumnIndex("recording_uri"));
        boolean onlyHasVoice = false;
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        String format = cursor.getString(cursor.getColumnIndex("body_format"));

        // Voice-only note: no title, a recording, and a body that is empty or only newlines. For
        // "\n\n", split() drops trailing empty strings and returns length 0. The preview then
        // shows the modified date as title and the time as body.
        if(TextUtils.isEmpty(title) && !TextUtils.isEmpty(voicePath) && (TextUtils.isEmpty(body)
                || body.split("\\n").length == 0)) {
            long timeStamp = cursor.getLong(cursor.getColumnIndex("modified"));
            Date date = new Date(timeStamp);
            title = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
            int dateFormatFlag = DateUtils.FORMAT_SHOW_TIME;
            boolean is24HFormat = android.text.format.DateFormat
                    .is24HourFormat(v.getContext());
            if (is24HFormat) {
                // 24h or 12h is chosen to match the device setting, e.g. "14:05" vs "2:05 PM".
                dateFormatFlag = dateFormatFlag | DateUtils.FORMAT_24HOUR;
            } else {
                dateFormatFlag = dateFormatFlag | DateUtils.FORMAT_12HOUR;
            }

            body = DateUtils.formatDateTime(v.getContext(), timeStamp, dateFormatFlag);
            onlyHasVoice = true;
        }

        FormatHelper rowFormat = new FormatHelper(format);
        vh.titleText.setTextColor(rowFormat.getColor());
        vh.titleText.setText(title);

        // Rows from the previously bound note must be removed before new ones are added.
        vh.textItemLayout.removeAllViews();
        if (body != null) {
            // Voice-only notes skip checklist rendering, because their body is the formatted time
            // and not note text.
            if (rowFormat.checkedEnabled() && !onlyHasVoice) {
                String[] items = body.split("\\n");
                for (int i = 0; i < items.length; i++) {
                    TextView tw = (TextView)mInflater.inflate(noteBodyLayoutId, null);
                    tw.setTextColor(rowFormat.getColor());
                    tw.setLines(1);
                    int checkmarkResource = checkmarkOffResource;
                    if (rowFormat.checked(i)) {
                        checkmarkResource = checkmarkOnResource;
                    }

                    // In an LTR locale the checkmark uses the start slot; otherwise it uses the
                    // end slot.
                    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                            == View.LAYOUT_DIRECTION_LTR) {
                        tw.setCompoundDrawablesRelativeWithIntrinsicBounds(checkmarkResource, 0, 0, 0);
                    } else {
                        tw.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, checkmarkResource, 0);
                    }
                    tw.setText(items[i]);
                    vh.textItemLayout.addView(tw);
                    // The limit is checked after the row is added. With a limit of 3, up to three
                    // rows are shown.
                    if (i + 1 >= mMaxNbrOfCheckboxRows) {
                        break;
                    }
                }
            } else {
                TextView tw = (TextView)mInflater.inflate(noteBodyLayoutId, null);
                tw.setTextColor(rowFormat.getColor());
                tw.setText(body);
                vh.textItemLayout.addView(tw);
            }
        }

        vh.voice.setVisibility(TextUtils.isEmpty(voicePath) ? View.GONE : View.VISIBLE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The grid must call the extended getView() overload; the standard CursorAdapter entry
        // points are not usable.
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * Set the view to selected or unselected.
     * @param v the view to update.
     * @param isCheck determines whether to display as selected or unselected.
     */
    public void setSelected(View v, boolean isCheck) {
        // A null view is ignored, so callers may pass children that are gone.
        if (v != null) {
            if (isCheck) {
                selectView(v);
            } else {
                unselectView(v);
            }
        }
    }

    /**
     * Initialize the selected/unselected state of the view.
     *
     * @param v the view to initialize
     * @param isChecked true if the view should be selected/checked
     */
    private void initializeSelectedState(View v, boolean isChecked) {
        if (v != null) {
            ViewHolder vh = (ViewHolder) v.getTag();
            if (isChecked) {
                float scaleFactor = getScaleFactor(vh);
                v.setScaleX(scaleFactor);
                v.setScaleY(scaleFactor);
                vh.selectedView.setVisibility(View.VISIBLE);
            } else {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                vh.selectedView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Interactions that should be run when a grid view item has been long clicked.
     * @param view the view that was clicked.
     */
    public void onItemLongClick(View view) {
        // Long press always ends in select mode. The highlight is only faded in for an item that
        // is not already selected, so selected items do not animate again.
        if (!mStateProvider.isInSelectMode()) {
            mStateProvider.enterSelectMode();
        }
        if (!mStateProvider.isSelected(view.getId())) {
            // Only set selected state if the view is not already selected
            DashboardGridViewCursorAdapter.ViewHolder viewHolder =
                    (DashboardGridViewCursorAdapter.ViewHolder) view.getTag();
            viewHolder.selectedView.setVisibility(View.VISIBLE);
            DashboardAnimations.alphaInAnimation(viewHolder.selectedView);
        }
    }

    public static class ViewHolder {
        public ImageView imageView;
        public ImageView selectedView;
        public ImageView voice;
        public TextView titleText;
        public LinearLayout textItemLayout;
        public int position;
    }

    /**
     * An interface for use by the DashboardCursorAdapter to provide item controls
     * and state changes.
     */
    public interface ItemStateProvider {
        /**
         * @return true if in select mode.
         */
        boolean isInSelectMode();

        /**
         * Enter select mode.
         */
        void enterSelectMode();

        /**
         * @return true if the given id is selected.
         */
        boolean isSelected(long id);

        /**
         * Toggle the selected status of the given id.
         */
        void toggleItemSelectedStatus(long id);
    }
}
