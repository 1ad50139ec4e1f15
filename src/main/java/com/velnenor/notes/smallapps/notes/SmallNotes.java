/*
 * SmallNotes runs a small floating window that holds one text field for quick notes. onCreate
 * sizes the window, registers for clipboard changes and schedules the soft keyboard through
 * mHandler. While the window lacks focus, new clipboard text is appended to the field. onStop and
 * createNewNote hand any non-blank text to InsertNoteTask, then show a toast and clear the field
 * when the insert finishes. startNotesApp instead passes the text to another activity through an
 * insert intent and closes the window.
 */
package com.velnenor.notes.smallapps.notes;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;
import com.velnenor.notes.R;
import com.velnenor.notes.provider.NotesProvider;

/**
 * The main small app class for Notes.
 */
public class SmallNotes extends SmallApplication implements ClipboardManager.OnPrimaryClipChangedListener,
        SmallAppWindow.OnWindowFocusChangeListener {

    static final String TAG = "SmallNotes";
    static final boolean DEBUG = false;

    private static final String EMPTY_STRING = "";
    /**
     * MIME type paired with NotesProvider.CONTENT_URI in the intent that startNotesApp sends.
     */
    private static final String DATA_AND_TYPE = "vnd.android.cursor.item/vnd.sonyericsson.note";
    /**
     * Delay in milliseconds used when the window opens, and used in place of any negative delay
     * passed to showSoftKeyboard.
     */
    private static final int DEFAULT_SHOW_SOFT_KEYBOARD_DELAY = 500;
    /** Edit text which holds the text to be saved. */
    public EditText mEditText;
    private Configuration mConfig;
    private ClipboardManager mClipboardManager;
    /**
     * Written by onWindowFocusChanged and read by onPrimaryClipChanged, which skips clipboard
     * changes while this is true.
     */
    private boolean mWindowHasFocus;
    /**
     * Non-null only while a show-keyboard request is queued on mHandler. Each request replaces the
     * previous one, the runnable clears this when it runs, and onDestroy removes it.
     */
    private Runnable mShowSoftKeyboardRunnable = null;
    private final Handler mHandler = new Handler();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // The theme is set before super.onCreate and setContentView so that the views inflated
        // below use it.
        setTheme(android.R.style.Theme_DeviceDefault);

        super.onCreate();

        setContentView(R.layout.notes_small_app_main);

        // Set the mini title bar.
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window takes it as its header view.
        final View minititle = inflater.inflate(R.layout.notes_small_app_mini_title, null);

        final SmallAppWindow window = getWindow();
        window.setHeaderView(minititle);
        window.setOnWindowFocusChangeListener(this);

        final SmallAppWindow.Attributes attributes = window.getAttributes();
        attributes.flags |= 1;

        final Resources resources = getResources();
        attributes.width = resources.getDimensionPixelSize(R.dimen.notes_small_app_default_width);
        attributes.height = resources.getDimensionPixelSize(R.dimen.notes_small_app_default_height);
        attributes.minWidth = resources.getDimensionPixelSize(R.dimen.notes_small_app_min_width);
        attributes.minHeight = resources.getDimensionPixelSize(R.dimen.notes_small_app_min_height);
        attributes.maxHeight = resources.getDimensionPixelSize(R.dimen.notes_small_app_max_height);
        attributes.maxWidth = resources.getDimensionPixelSize(R.dimen.notes_small_app_max_width);

        window.setAttributes(attributes);

        mEditText = (EditText)findViewById(R.id.notes_edit_text);

        Context context = getApplicationContext();
        //Add listener to clipboard changes
        mClipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(this);

        // The configuration is copied so it can serve as the baseline that
        // onSmallAppConfigurationChanged compares against.
        mConfig = new Configuration(getResources().getConfiguration());

        showSoftKeyboard(true, DEFAULT_SHOW_SOFT_KEYBOARD_DELAY);

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Saving runs on every stop, so closing the window stores non-blank text as a new note.
        super.onStop();

        //Check if note should be saved
        saveNote();
    }

    /**
     * Save note.
     */
    private void saveNote() {
        // Blank text is cleared at once. Non-blank text is inserted in the background, and the
        // field is cleared only in the callback, after the insert has succeeded or failed.
        if (mEditText != null && mEditText.getEditableText() != null) {
            String text = mEditText.getEditableText().toString();
            if (text.trim().length() > 0) {
                saveCurrent(text, new InsertNoteTask.Callback() {

                    @Override
                    public void onResult(boolean success) {
                        // A Uri that Utils.isValidUri accepts selects the saved message; a failed
                        // or null insert selects the failure message.
                        int stringId = success ? R.string.note_small_app_saved_notification
                                : R.string.notes_toast_save_failed_txt;
                        Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG)
                                .show();

                        if (mEditText != null) {
                            mEditText.setText(EMPTY_STRING);
                        }
                    }
                });
            } else if (mEditText != null) {
                mEditText.setText(EMPTY_STRING);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Unregistering and cancelling the queued keyboard runnable here keeps either callback
        // from reaching this object after it is destroyed.
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(this);
            mClipboardManager = null;
        }
        if (mShowSoftKeyboardRunnable != null) {
            mHandler.removeCallbacks(mShowSoftKeyboardRunnable);
            mShowSoftKeyboardRunnable = null;
        }
        mConfig = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.content.ClipboardManager.OnPrimaryClipChangedListener#
     * onPrimaryClipChanged()
     */
    @Override
    public void onPrimaryClipChanged() {
        // Clipboard changes are ignored while this window has focus and while the input method is
        // in fullscreen mode.
        if (mWindowHasFocus || mEditText == null) {
            return;
        }

        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager)mEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isFullscreenMode()) {
                return;
            }
        }

        // Only the first item with non-empty text is appended. For a clip whose items give null,
        // "abc" and "def", only "abc" is appended; a null clip appends nothing.
        ClipData clipData = mClipboardManager.getPrimaryClip();
        //Loop through all items in the Clipboard to see if there is any 
        //usable text, append such text found to Notes-smallapp
        for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            CharSequence text = item.getText();
            if (text != null && text.length() > 0) {
                mEditText.append(text);
                return;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sony.smallapp.SmallAppWindow.OnWindowFocusChangeListener#onWindowFocusChanged
     * (boolean)
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        mWindowHasFocus = hasFocus;
    }

    /**
     * Toggle the soft keyboard on and off.
     * 
     * @param showKeyboard Set true to show the soft keyboard
     * @param delay How long from now (in ms) until showSoftInput() is called.
     */
    public void showSoftKeyboard(final boolean showKeyboard, int delay) {
        // A show request waits for the delay on mHandler and cancels any earlier queued show, so
        // only the latest one runs; a hide request acts at once.
        if (mEditText != null) {
            final InputMethodManager imm = (InputMethodManager)mEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (showKeyboard) {
                if (delay < 0) {
                    delay = DEFAULT_SHOW_SOFT_KEYBOARD_DELAY;
                }
                if (mShowSoftKeyboardRunnable != null) {
                    mHandler.removeCallbacks(mShowSoftKeyboardRunnable);
                }

                mShowSoftKeyboardRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // The field is checked again because the runnable runs later than it was
                        // posted.
                        if (mEditText != null) {
                            mEditText.requestFocus();

                            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                        }

                        mShowSoftKeyboardRunnable = null;
                    }
                };
                mHandler.postDelayed(mShowSoftKeyboardRunnable, delay);
            } else {
                final IBinder ibinder = mEditText.getWindowToken();
                imm.hideSoftInputFromWindow(ibinder, 0);
            }
        }
    }

    /**
     * Saves the current text as a new note.
     * 
     * @param view View object
     */
    public void createNewNote(View view) {
        // Uses the same path as onStop: a toast, then a cleared field once the insert completes.
        saveNote();
    }

    /**
     * Opens the Notes app with the current text.
     * 
     * @param view View object
     */
    public void startNotesApp(View view) {
        try {
            // Enable default add note intent with current note text
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // The new task flag lets startActivity be called from this small app context, which is
            // not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setDataAndType(NotesProvider.CONTENT_URI, DATA_AND_TYPE);

            if (mEditText != null) {
                if (mEditText.getEditableText() != null) {
                    // Once the text is cleared, the saveNote run by onStop after finish() finds
                    // blank text and inserts nothing.
                    intent.putExtra(Intent.EXTRA_TEXT, mEditText.getEditableText()
                            .toString());
                    // Clear to avoid saving duplicates.
                    mEditText.getEditableText().clear();
                }

                InputMethodManager imm = (InputMethodManager)view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                final IBinder ibinder = mEditText.getWindowToken();
                imm.hideSoftInputFromWindow(ibinder, 0);
            }

            // finish() is reached only if startActivity does not throw; if no activity handles the
            // intent, the window stays open and a toast is shown.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.notes_small_app_can_not_access_notes_toast,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save current text to provider.
     * 
     * @param text Text which to be saved.
     * @param cb Callback to be called when done.
     */
    void saveCurrent(String text, InsertNoteTask.Callback cb) {
        // Blank text is ignored here too, so callers other than saveNote cannot start an empty
        // insert.
        if (text.trim().length() > 0) {
            InsertNoteTask insert = new InsertNoteTask(this, cb);
            // The insert runs off the main thread, and cb is called on the main thread from
            // onPostExecute.
            insert.execute(new String[]{
                text
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sony.smallapp.SmallApplication#onSmallAppConfigurationChanged(
     * android.content.res.Configuration)
     */
    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        // Changes in font scale, screen size, UI mode or orientation are masked out. An
        // orientation-only change gives diff == CONFIG_ORIENTATION, which masks to 0, so the
        // method returns true. If the locale also changed, its bit survives the mask and the
        // method returns false. The baseline is refreshed from the current resources either way.
        int diff = newConfig.diff(mConfig);
        // Remember the current configuration to compare against next time
        mConfig = new Configuration(getResources().getConfiguration());
        // Consume the event if only font scale, orientation, screen size or ui mode changed
        return (diff & ~(ActivityInfo.CONFIG_FONT_SCALE | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_ORIENTATION)) == 0;
    }

}
