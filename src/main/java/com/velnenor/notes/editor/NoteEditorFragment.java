/*
 * Edits one note. onCreate either restores the note and its format settings from saved state or
 * starts a LoadNoteTask for the URI argument; onNoteLoaded then fills the date, recorder, title,
 * body and tool selections. onCreateView builds the title input filters, the toolbar with its
 * size, text colour, background and checkbox tools, and the voice recorder, and each tool listener
 * writes its choice into a field and into the views. updateNoteInstance copies title, body,
 * timestamp and a format string from the views into mNote before onStop saves it through
 * SaveNoteManager or onSaveInstanceState parcels it. The instance is retained, so its fields
 * outlive each view hierarchy.
 */
package com.velnenor.notes.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;
import com.velnenor.notes.configuration.AppConfig;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.model.LoadNoteTask;
import com.velnenor.notes.model.Note;
import com.velnenor.notes.model.SaveNoteManager;
import com.velnenor.notes.recorder.RecorderView;
import com.velnenor.notes.tools.BgColorTool;
import com.velnenor.notes.tools.ColorTool;
import com.velnenor.notes.tools.FgColorTool;
import com.velnenor.notes.tools.FontSize;
import com.velnenor.notes.tools.TextCheckBoxTool;
import com.velnenor.notes.tools.TextSizeTool;
import com.velnenor.notes.tools.Toolbar;
import com.velnenor.notes.tools.ToolsDetailedView;
import com.velnenor.notes.utils.FormatUtils;
import com.velnenor.notes.utils.Utils;

import java.text.DateFormat;

/**
 * Fragment for editing a note
 */
public class NoteEditorFragment extends Fragment implements LoadNoteTask.NoteLoadedCallback {

    /**
     * Argument key written by newInstance and read in onCreate when the note must be loaded.
     */
    private static final String ARG_NOTE_URI = "NOTE_URI";
    /**
     * Saved-state keys; the four metadata keys are written only when a note exists, alongside the
     * note itself.
     */
    private static final String KEY_NOTE = "note";
    private static final String KEY_BG_COLOR = "bgcolor";
    private static final String KEY_FG_COLOR = "fgcolor";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_CHBX_ENABLED = "chbx_enabled";

    /**
     * Application context, used for tools, formatting and saving so that the retained fragment
     * does not hold an activity.
     */
    private Context mAppContext;
    protected Note mNote;
    /**
     * Orientation at creation, updated in onConfigurationChanged; it decides whether the toolbar
     * sits in the action bar (landscape) or in the layout.
     */
    protected int mOrientation;

    private CheckboxEditor mNoteBody;
    private ViewGroup mFragmentView;
    private Toolbar mToolbar;
    private MenuItem mEditMenuItem;
    private MenuItem mToolbarMenuItem;
    private ColorTool mBgColorTool;
    private ColorTool mTextColorTool;
    /**
     * Current selections for background, text colour, font size and checkbox display. They start
     * from Constants defaults, are overwritten by saved state and tool listeners, and seed the
     * tools each time the view is built.
     */
    private int mBgColor;
    private int mTextColor;
    private boolean mDisplayCheckboxes;
    private FontSize mFontSize;
    private TextCheckBoxTool mCheckBoxTool;
    private ToolsDetailedView mToolsDetailedView;
    private TextSizeTool mTextSizeTool;
    private LinearLayout mNoteLayout;
    private EditText mNoteTitle;
    private TextView mNoteDate;
    private RecorderView mRecordView = null;
    private ActivityInterface mActivityInterface;
    private SaveNoteManager mSaveManager;
    /**
     * Created on the first title overflow and reused, so repeated keystrokes at the limit reshow
     * one toast instead of stacking new ones.
     */
    private Toast mTextInputLimitationToast = null;

    /**
     * Creates a new instance of this fragment
     * @param uri The uri for the Note
     * @return A new instance of this fragment
     */
    public static NoteEditorFragment newInstance(Uri uri) {
        // The URI travels in the arguments so it is still available when the framework recreates
        // the fragment.
        Bundle b = new Bundle();
        b.putParcelable(ARG_NOTE_URI, uri);
        NoteEditorFragment fragment = new NoteEditorFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true unless a parcelled note is found in saved state.
        boolean loadNote = true;
        Activity activity = getActivity();

        mAppContext = activity.getApplicationContext();
        mSaveManager = new SaveNoteManager(mAppContext);

        // Make sure the keyboard doesn't open on startup
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Initialize settings values
        mTextColor = Constants.getDefaultTextColor(mAppContext);
        mBgColor = Constants.getDefaultBgColor(mAppContext);
        mFontSize = Constants.getDefaultFontSize();
        mDisplayCheckboxes = false;

        if (savedInstanceState != null) {
            // A restored note makes the load task unnecessary; a null result, such as when no note
            // existed at save time, forces a reload from the URI.
            mNote = (Note) savedInstanceState.getParcelable(KEY_NOTE);
            // need to reload the note if it is null
            loadNote = mNote == null;

            // Restore metadata
            mBgColor = savedInstanceState.getInt(KEY_BG_COLOR, mBgColor);
            mTextColor = savedInstanceState.getInt(KEY_FG_COLOR, mTextColor);
            // Font size round-trips through its int form; a missing key falls back to the current
            // default.
            mFontSize = FontSize.fromInt(savedInstanceState.getInt(KEY_FONT_SIZE, mFontSize.toInt()));
            // With no default given, an absent key yields false, which happens whenever no note
            // was saved.
            mDisplayCheckboxes = savedInstanceState.getBoolean(KEY_CHBX_ENABLED);
        }

        if (loadNote) {
            Uri uri = getArguments().getParcelable(ARG_NOTE_URI);
            // Shows the progress spinner requested by the activity's window feature; onNoteLoaded
            // clears it on both its branches.
            activity.setProgressBarIndeterminateVisibility(true);
            // Runs asynchronously and reports back through onNoteLoaded; until then mNote is null
            // and saving, menus and date display skip it.
            new LoadNoteTask(mAppContext, uri, this).execute();
        }

        setHasOptionsMenu(true);
        // A retained instance keeps its fields across activity recreation and does not get
        // onCreate again, so the saved-state branch above only matters when the fragment itself is
        // rebuilt.
        setRetainInstance(true);
        Configuration config = getActivity().getResources().getConfiguration();
        // Captured here so onCreateOptionsMenu can place the toolbar before any configuration
        // change arrives.
        mOrientation = config.orientation;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume; setDate leaves the text unchanged until a note is loaded.
        mNoteDate.setTextAppearance(mAppContext, R.style.TextSizeDate);
        setDate(mNoteDate);

        mNoteTitle.setTextAppearance(mAppContext, R.style.TextSizeTitle);
        // Reapplies the body's own current size.
        mNoteBody.setFontSize(mNoteBody.getFontSize());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves the keyboard hidden for the next return, and pauses any recording in progress.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (mRecordView != null) {
            mRecordView.pauseRecorder();
        }
    }

    @Override
    public void onStop() {
        // Saving on every stop also stamps a new modified date through updateNoteInstance, even
        // when nothing was edited.
        super.onStop();
        // Make sure the state is always saved
        saveNote(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-visible title-limit toast so it does not outlive the fragment.
        if (mTextInputLimitationToast != null) {
            mTextInputLimitationToast.cancel();
        }

        // The listener is cleared first so that no recorder callback reaches mNote or the activity
        // after destruction.
        if (mRecordView != null) {
            mRecordView.setVoiceRecorderListener(null);
            // AudioRecorderView is create onCreateView, destroy it
            mRecordView.destroyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached here; the framework attaches the returned view to the container.
        mFragmentView = (ViewGroup) inflater.inflate(R.layout.note_editor_fragment, container,
                false);
        mNoteLayout = (LinearLayout)mFragmentView.findViewById(R.id.edit_note_layout);
        mNoteBody = (CheckboxEditor)
                mNoteLayout.findViewById(R.id.checkbox_editor);
        // Toggling a checkbox hides the keyboard so it does not cover the list.
        mNoteBody.setCheckboxChangedListener(new CheckboxEditor.CheckboxChangeListener() {
            @Override
            public void onCheckBoxChanged() {
                hideKeyboard();
            }
        });

        mNoteTitle = (EditText)mNoteLayout.findViewById(R.id.edit_mode_note_edittitle);
        mNoteDate = (TextView)mNoteLayout.findViewById(R.id.edit_mode_note_date);

        // Filters run in array order. The first only warns, returning null to keep the input
        // unchanged, and the LengthFilter after it does the actual truncation at the same limit.
        mNoteTitle.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source,
                            int start, int end,
                            Spanned dest, int dstart, int dend) {
                        int destLen = dest.length();
                        // Net change in length: replacing a 2-char range (dstart 3, dend 5) with 5
                        // new chars (start 0, end 5) gives 5 - 2 = 3, so a 10-char title would
                        // become 13.
                        int addedLen = (end - start) - (dend - dstart);
                        // The comparison is >=, so the toast already shows when an edit reaches
                        // the limit exactly, not only when it would exceed it.
                        if (destLen + addedLen >= getResources().getInteger(R.integer.max_nbr_chars_in_title)) {
                            if (mTextInputLimitationToast == null) {
                                mTextInputLimitationToast = Toast.makeText(getActivity(),
                                        getString(R.string.toast_reach_max_input_length),
                                        Toast.LENGTH_SHORT);
                            }
                            mTextInputLimitationToast.show();
                        } else if (mTextInputLimitationToast != null) {
                            mTextInputLimitationToast.cancel();
                        }
                        return null;
                    }
                    },
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_nbr_chars_in_title))
        });

        // Both are rebuilt on every onCreateView because they belong to the new view hierarchy;
        // the tools are seeded from the current fields, so retained selections reappear.
        createToolbar(inflater);
        createRecorderView(inflater);

        //Check if we can display the text
        if (mNote != null) {
            // With no note yet, the view keeps the visibility given by the layout until
            // onNoteLoaded sets it visible.
            mFragmentView.setVisibility(View.VISIBLE);
        }
        return mFragmentView;
    }

    /**
     * Sets the ActivityInterface for this fragment
     * @param intf The interface
     */
    public void setActivityInterface(ActivityInterface intf) {
        // The activity sets this after each create; it may still be null, which
        // onOptionsItemSelected checks for.
        mActivityInterface = intf;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecordView == null) {
            Log.e(AppConfig.LOGTAG, "onDestroyView, Current Notes Not Exists");
            return;
        }
        // Only pauses; the recorder is destroyed when the next view is built or in onDestroy.
        mRecordView.pauseRecorder();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup focus state
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // The intent action picks the initial focus: the body for an existing note, the title
            // with the keyboard shown for a new one.
            if (Intent.ACTION_EDIT.equals(action)) {
                // When coming to edit a note, focus the body
                mNoteBody.requestFocus();
            } else if (Intent.ACTION_INSERT.equals(action)
                    || Constants.INTENT_ACTION_EXTERNAL_NEW.equals(action)){
                // Clears the intent's data URI for new-note actions; the fragment keeps its own
                // copy of it in its arguments.
                intent.setData(null);
                // Editing a new note, show keyboard immediately
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // Set focus on the title
                mNoteTitle.requestFocus();
            }
        }
    }

    private void setDate(TextView dateTextView) {
        if (mNote != null) {
            // Combines the full-style date with the device's time format, both formatted from the
            // same timestamp.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mAppContext);

            long timestamp = mNote.getModifiedDate();
            dateTextView.setText(dateFormat.format(timestamp) + " "
                       + timeFormat.format(timestamp));
        }
    }

    private void addToolbarToFragment() {
        // A view can have only one parent, so the toolbar is first detached from wherever it sits,
        // such as the landscape action bar, before being added again.
        ViewGroup viewParent = (ViewGroup) mToolbar.getParent();
        if (viewParent != null) {
            viewParent.removeView(mToolbar);
        }
        View toolbarContainer = mFragmentView.findViewById(R.id.toolbar);
        // After the detach above, the lookup is null and the toolbar is re-added at index 0
        // spanning the full width; if it could still be found inside the fragment view, it would
        // be left where it is.
        if (toolbarContainer == null) {
            ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Reapplies the toolbar's current expanded state.
            mToolbar.setExpanded(mToolbar.isExpanded());
            mFragmentView.addView(mToolbar, 0, layoutParams);
        }
     }

    @Override
    @SuppressLint("AlwaysShowAction")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notes_options, menu);

        // Each menu rebuild places the toolbar for the current orientation, so an orientation
        // change moves it between the action bar and the layout.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the toolbar is shown as an action view in the action bar
            mToolbar.setBackground(null);
            mToolbarMenuItem = menu.add(Menu.CATEGORY_ALTERNATIVE, 0, 0, android.R.string.cancel);
            mToolbarMenuItem.setActionView(mToolbar);
            mToolbarMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            // Add the toolbar to the fragment layout
            mToolbar.setBackgroundResource(R.drawable.toolbar_bg);
            addToolbarToFragment();
        }
        // Must be looked up before setToolsIcon, which sets its icon.
        mEditMenuItem = menu.findItem(R.id.menu_editor_note_edit);
        setToolsIcon(mToolbar.isExpanded());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility depends on whether a note has loaded; onNoteLoaded invalidates the menu so
        // this runs again once it has.
        if (mNote != null) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mToolbarMenuItem.setVisible(true);
                mEditMenuItem.setVisible(false);
            } else {
                mEditMenuItem.setVisible(true);
            }
            // Shown whenever a note exists, but enabled only while canRecord allows a new
            // recording.
            menu.findItem(R.id.menu_editor_note_voice).setVisible(true);
            menu.findItem(R.id.menu_editor_note_voice)
                    .setEnabled(canRecord());
        } else {
            // mToolbarMenuItem exists only when the menu was built in landscape.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mToolbarMenuItem.setVisible(false);
            }
            mEditMenuItem.setVisible(false);
            menu.findItem(R.id.menu_editor_note_voice).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.app.Fragment#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ends editing through the activity; the edit item toggles the toolbar and its icon;
        // the voice item adds a recorder with a null URI, which starts a new recording rather than
        // loading one.
        switch (item.getItemId()) {
        case android.R.id.home:
            Analytics.sendEvent(Analytics.ACTION_NOTES_MENU, "home");
            if (mActivityInterface != null) {
                mActivityInterface.onEditDone();
            }
            break;
        case R.id.menu_editor_note_edit:
            Analytics.sendEvent(Analytics.ACTION_NOTES_MENU, "tools");
            mToolbar.setExpanded(!mToolbar.isExpanded());
            setToolsIcon(mToolbar.isExpanded());
            break;
        case R.id.menu_editor_note_voice:
            Analytics.sendEvent(Analytics.ACTION_NOTES_MENU, "voice");
            if (canRecord()) {
                mRecordView.addVoiceRecorder(null);
                hideKeyboard();
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps mOrientation current; the invalidateOptionsMenu call at the end rebuilds the menu
        // so the toolbar moves for the new orientation.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
        }
        // Only on tablets, the voice container's top padding is reset for edit mode while its
        // other paddings are kept.
        if (Utils.isPad(mAppContext)) {
            LinearLayout voiceParent = (LinearLayout)mFragmentView
                    .findViewById(R.id.note_editor_bottom_voice_container);
            int paddingStart = voiceParent.getPaddingStart();
            int paddingEnd = voiceParent.getPaddingEnd();
            int paddingBottom = voiceParent.getPaddingBottom();

            voiceParent.setPaddingRelative(paddingStart,
                    getResources()
                            .getDimensionPixelSize(R.dimen.voice_padding_top_edit_mode),
                    paddingEnd, paddingBottom);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * @see android.app.Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a note, so a recreated fragment finds no KEY_NOTE and reloads
        // from its URI.
        if (mNote != null) {
            // Copies the views into mNote first so the parcel holds the current text and format.
            updateNoteInstance();
            outState.putParcelable(KEY_NOTE, mNote.getParcelable());
            outState.putInt(KEY_BG_COLOR, mBgColor);
            outState.putInt(KEY_FG_COLOR, mTextColor);
            outState.putInt(KEY_FONT_SIZE, mFontSize.toInt());
            outState.putBoolean(KEY_CHBX_ENABLED, mNoteBody.isCheckboxesEnabled());
        }
    }

    private boolean canRecord() {
        // True only when no recording is attached to the note and the recorder is not already
        // showing one; a note with a recording URI always gives false.
        return (mNote == null || mNote.getRecordingUri() == null)
                && !mRecordView.isRecorderAdded();
    }

    /**
     * Called when back is pressed.
     * @return true if this fragment was handling the back press, false otherwise
     */
    public boolean handleBackPressed() {
        // Consumes the back press only to close an open tool panel.
        if (mToolsDetailedView.isExpanded()) {
            mToolsDetailedView.closeCurrentTool();
            return true;
        }
        return false;
    }

    private void setRecorderView() {
        // Requires mNote to be set; it is called only from onNoteLoaded after mNote is assigned.
        if (mNote.getRecordingUri() != null) {
            mRecordView.addVoiceRecorder(mNote.getRecordingUri());
        }
    }

    /**
     * @see LoadNoteTask.NoteLoadedCallback#onNoteLoaded(Note)
     */
    @Override
    public void onNoteLoaded(Note result) {
        Activity activity = getActivity();
        // The callback can arrive after the activity has finished or with no result; in those
        // cases the note is ignored.
        if (result != null && activity != null && !activity.isFinishing()) {
            mNote = result;
            mFragmentView.setVisibility(View.VISIBLE);
            setDate(mNoteDate);
            setRecorderView();
            String title = mNote.getTitle();
            if (title != null && title.length() > 0) {
                // An empty or null title leaves the title view as it is.
                mNoteTitle.setText(title);
            }
            activity.setProgressBarIndeterminateVisibility(false);
            activity.invalidateOptionsMenu();

            String action = activity.getIntent().getAction();
            // For ACTION_INSERT, shared text in EXTRA_TEXT replaces the loaded body before the
            // body and its format are applied.
            if (Intent.ACTION_INSERT.equals(action)) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    String body = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(body)) {
                        mNote.setBody(body);
                    }
                }
            }
            setBodyTextAndFormat();
        } else if (activity != null) {
            // A note that cannot be loaded stays hidden, but the progress indicator stops.
            activity.setProgressBarIndeterminateVisibility(false);
        }
    }

    private void setBodyTextAndFormat() {
        // A stored format overrides the field defaults, and only the first entry of each format
        // list is used; with no format string, the current field values are used.
        String format = mNote.getBodyFormat();

        // Set default format
        boolean chkBoxFormatEnabled = mDisplayCheckboxes;
        int[] checkedLines = null;
        FontSize fontSize = mFontSize;
        int textColor = mTextColor;
        if (format != null) {
            FormatUtils.Format f = FormatUtils.parse(format);

            if (f.checkBoxFormat.size() > 0) {
                FormatUtils.CheckBoxFormat checkboxFormat = f.checkBoxFormat.get(0);
                checkedLines = checkboxFormat.checkedLines;
                chkBoxFormatEnabled = checkboxFormat.isEnabled;
            }

            if (f.fgColorFormat.size() > 0) {
                FormatUtils.FgColorFormat fgColorFormat = f.fgColorFormat.get(0);
                textColor = fgColorFormat.fgColor;
            }

            if (f.fontSizeFormat.size() > 0) {
                FormatUtils.FontSizeFormat fontSizeFormat = f.fontSizeFormat.get(0);
                fontSize = fontSizeFormat.fontSize;
            }
        }

        String body = mNote.getBody();
        if (body != null && body.length() > 0) {
            // checkedLines stays null when the format has no checkbox entry.
            mNoteBody.setText(body, checkedLines);
        }

        // The tools receive the resolved selections; the background comes from the note's document
        // colour rather than mBgColor.
        mCheckBoxTool.setCheckBoxState(chkBoxFormatEnabled);
        mTextSizeTool.setSelectedFontSize(fontSize);
        mTextColorTool.setSelectedColor(textColor);
        mBgColorTool.setSelectedColor(mNote.getDocumentColor());
    }

    private void setToolsIcon(boolean expanded) {
        if (expanded) {
            mEditMenuItem.setIcon(R.drawable.ab_text_tools_selected);
        } else {
            mEditMenuItem.setIcon(R.drawable.ab_text_tools);
        }
    }

    private void createToolbar(LayoutInflater inflater) {
        // The tools are registered on the toolbar in a fixed order: text size, text colour,
        // background, checkbox.
        mToolbar = (Toolbar) mFragmentView.findViewById(R.id.toolbar);
        mToolsDetailedView = (ToolsDetailedView) mFragmentView
                .findViewById(R.id.tools_detailed_view);
        mToolsDetailedView
                .setToolDetailedViewStateListener(new ToolsDetailedView.ToolDetailedViewStateListener() {
                    @Override
                    public void onDetailViewStateChanged(boolean isExpanded) {
                        if (isExpanded) {
                            // Opening a tool panel hides the keyboard so the panel stays visible.
                            hideKeyboard();
                        }
                    }
                });
        mToolbar.setDetailedView(mToolsDetailedView);
        // Each new view starts with the toolbar collapsed.
        mToolbar.setExpanded(false);

        addTextSizeTool();
        addTextColorTool();
        addBackgroundColorTool();
        addCheckBoxTool();
    }

    private void createRecorderView(LayoutInflater inflater) {
        LinearLayout voiceContainer = (LinearLayout) mFragmentView
                .findViewById(R.id.note_editor_bottom_voice_container);
        // The recorder view is built with the view, so it is created again each time onCreateView
        // runs. The one built for the previous view was paused in onDestroyView; it is destroyed
        // here.
        if (mRecordView != null) {
            mRecordView.setVoiceRecorderListener(null);
            mRecordView.destroyView();
        }
        mRecordView = new RecorderView(getActivity());
        mRecordView.setRecorderView(voiceContainer);
        // A new recording's URI is written straight into mNote, and enable changes rebuild the
        // menu so the voice item re-evaluates canRecord.
        mRecordView.setVoiceRecorderListener(new RecorderView.VoiceRecorderListener() {
            @Override
            public void onUpdateVoiceUri(Uri uri) {
                mNote.setRecordingUri(uri);
            }

            @Override
            public void onVoiceRecorderEnabledChanged(boolean isEnabled) {
                getActivity().invalidateOptionsMenu();
            }
        });

        // Restores an existing recording on a rebuilt view; on a first create the note is usually
        // not loaded yet, and setRecorderView in onNoteLoaded adds it instead.
        if (mNote != null) {
            Uri recordingUri = mNote.getRecordingUri();
            if (recordingUri != null) {
                mRecordView.addVoiceRecorder(recordingUri);
            }
        }
    }

    private void addTextSizeTool() {
        mTextSizeTool = new TextSizeTool(mAppContext, mToolsDetailedView);
        mTextSizeTool.setTextSizeToolListener(new TextSizeTool.TextSizeToolListener() {
            @Override
            public void onTextSizeChanged(FontSize newFontSize) {
                // Each tool listener updates both its field, which feeds saved state and the next
                // view, and the live view.
                mFontSize = newFontSize;
                mNoteBody.setFontSize(newFontSize);
            }
        });
        mTextSizeTool.setSelectedFontSize(mFontSize);
        mToolbar.addTool(mTextSizeTool);
    }

    private void addTextColorTool() {
        mTextColorTool = new FgColorTool(mAppContext, mToolsDetailedView);
        mTextColorTool.setColorToolListener(new ColorTool.ColorToolListener() {
            @Override
            public void onColorChanged(int color) {
                mTextColor = color;
                mNoteBody.setTextColor(color);
                // Text colour applies to the title as well as the body.
                mNoteTitle.setTextColor(color);
            }
        });
        mTextColorTool.setSelectedColor(mTextColor);
        mToolbar.addTool(mTextColorTool);
    }

    private void addCheckBoxTool() {
        mCheckBoxTool = new TextCheckBoxTool(mAppContext, mToolsDetailedView);
        mCheckBoxTool.setTextCheckBoxToolListener(new TextCheckBoxTool.TextCheckBoxToolListener() {
            @Override
            public void onCheckBoxStateChanged(boolean checked) {
                mDisplayCheckboxes = checked;
                mNoteBody.setCheckboxesEnabled(checked);

                // Make sure we close keyboard
                hideKeyboard();
            }
        });
        mCheckBoxTool.setCheckBoxState(mDisplayCheckboxes);
        mToolbar.addTool(mCheckBoxTool);
    }

    private void addBackgroundColorTool() {
        mBgColorTool = new BgColorTool(mAppContext, mToolsDetailedView);
        mBgColorTool.setColorToolListener(new ColorTool.ColorToolListener() {
            @Override
            public void onColorChanged(int color) {
                // Also stored as the note's document colour, which setBodyTextAndFormat reads back
                // when the note is loaded.
                mBgColor = color;
                mFragmentView.setBackgroundColor(color);

                // Update meta data
                if (mNote != null) {
                    mNote.setDocumentColor(color);
                }
            }
        });
        mBgColorTool.setSelectedColor(mBgColor);
        mToolbar.addTool(mBgColorTool);
    }

    private void saveNote(boolean showSaveFeedback) {
        // With no note, for example while loading is pending or after it failed, nothing is saved.
        if (mNote != null) {
            updateNoteInstance();
            mSaveManager.saveNote(mNote, showSaveFeedback, null);
        }
    }

    /**
     * Requires a non-null mNote. The format is built from the body view's current state rather
     * than from the fields, so it matches what is displayed.
     */
    private void updateNoteInstance() {
        // Update note meta data
        mNote.setTitle(mNoteTitle.getText().toString());
        mNote.setBody(mNoteBody.getText().toString());
        mNote.setModifiedDate(System.currentTimeMillis());

        // Update format
        FormatUtils.FormatBuilder fb = new FormatUtils.FormatBuilder();
        fb.appendFontSize(mNoteBody.getFontSize());
        fb.appendTextColor(mNoteBody.getTextColor());
        fb.appendCheckboxes(mNoteBody.isCheckboxesEnabled(), mNoteBody.getCheckedLines());
        mNote.setBodyFormat(fb.build());
    }

    private void hideKeyboard() {
        // The keyboard is hidden through the fragment view's window token.
        IBinder iBinder = mFragmentView.getWindowToken();
        InputMethodManager imm = (InputMethodManager) mFragmentView
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(iBinder, 0);
    }

    /**
     * Used to notify the NoteEditorActivity of changes
     */
    public interface ActivityInterface {

        /**
         * Called when editing is done and the user navigates home
         */
        public void onEditDone();
    }
}
