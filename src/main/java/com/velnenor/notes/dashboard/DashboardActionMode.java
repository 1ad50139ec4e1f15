/*
 * Runs the contextual action bar for multi-selecting notes in the dashboard list, keeping the
 * selected note ids and offering delete, export, share, select all and deselect all. The owner
 * calls setAllIds and start, reports each tap through updateItemSelectedStatus and asks isSelected
 * when drawing rows. Every selection change runs updateActionBar, which refreshes the count, the
 * popup's mark items and the share item. Share appears only for exactly one selected note, after
 * SetShareNoteIntent loads it from NotesProvider in the background. Delete and export confirm in a
 * dialog before handing the ids to a service, and ending the mode clears the selection and
 * notifies the listener.
 */
package com.velnenor.notes.dashboard;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;
import com.velnenor.notes.configuration.AppConfig;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.utils.FormatHelper;
import com.velnenor.notes.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class handles the {@link android.view.ActionMode} for the dashboard list.
 */
public class DashboardActionMode implements ActionMode.Callback {

    /**
     * Listener interface for getting the updates when an item is checked/unchecked
     */
    public interface OnCheckedStatusUpdateListener {
        /**
         * This method will be called when the checked status changed.
         */
        void onCheckedStatusUpdated();
    }

    /**
     * Called after bulk changes (mark all, unmark all, mode destroyed) so the list can redraw its
     * checks. Single toggles in updateItemSelectedStatus do not call it.
     */
    private OnCheckedStatusUpdateListener mCheckedStatusUpdateListener;

    /**
     * Selected note ids in the order they were tapped. The same list object is handed to
     * SetShareNoteIntent, which rereads it when it finishes.
     */
    private final List<Long> mSelIds = new ArrayList<Long>();
    private final DashboardModeFactory mDashboardFactory;

    private static final String SHARE_TEXT_MIME_TYPE = "text/plain";

    private static final String UNKNOWN_CLASS_NAME = "UNKNOWN";

    private static final String SHARE_AUDIO_MIME_TYPE = "audio/*";

    private AdapterView<ListAdapter> mListView;
    private ShareActionProvider mShareActionProvider;
    private MenuItem mShareMenuItem;
    private ActionMode mActionMode;
    private TextView mSelectNum;
    private Menu mSelectionMenu;
    /**
     * Ids of every note in the list. Its size is compared with the selection size to choose
     * between select all and deselect all.
     */
    private HashSet<Long> mAllIds = new HashSet<Long>();
    /**
     * True when a popup click should select everything. It is recomputed on each action bar
     * update.
     */
    private boolean mIsMarkAll = true;
    /**
     * True from start until onDestroyActionMode. It guards invalidate so a finished mode is not
     * refreshed.
     */
    private boolean mIsAlive;

    /**
     * Creates a new instance of the DashboardActionMode.
     *
     * @param listener the {@link DashboardActionMode.OnCheckedStatusUpdateListener}
     * @param listView the list view interested
     * @param factory the {@link DashboardModeFactory}
     */
    public DashboardActionMode(OnCheckedStatusUpdateListener listener,
            AdapterView<ListAdapter> listView, DashboardModeFactory factory) {
        mCheckedStatusUpdateListener = listener;
        mListView = listView;
        mDashboardFactory = factory;
    }

    /**
     * Set ID's of all.
     *
     * @param all ids
     */
    public void setAllIds(HashSet<Long> all) {
        // Copies the given ids into this object's own set, so later changes to the caller's set
        // have no effect here.
        mAllIds.clear();
        mAllIds.addAll(all);
    }

    /**
     * Start action mode.
     */
    public void start() {
        // mActionMode is assigned only after startActionMode returns and mIsAlive is set after
        // that, so updateTitlesInActionBar skips invalidate until both are in place.
        mActionMode = mListView.startActionMode(this);
        mIsAlive = true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu used by the action mode
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.dashboard_select_options, menu);
        // The share item and its provider are kept because updateShare hides them or reloads them
        // on every selection change.
        mShareMenuItem = menu.findItem(R.id.selectmode_option_share);
        mShareActionProvider = (ShareActionProvider) mShareMenuItem.getActionProvider();
        mShareActionProvider.setOnShareTargetSelectedListener(
                new ShareActionProvider.OnShareTargetSelectedListener() {

                    @Override
                    public boolean onShareTargetSelected(
                            ShareActionProvider source, Intent intent) {
                        // Logs the chosen target's class name as the share label, or UNKNOWN when
                        // the component has no class name. Nothing is logged when the intent or
                        // its component is null.
                        if (intent != null) {
                            ComponentName component = intent.getComponent();
                            if (component != null) {
                                String className = component.getClassName();
                                if (className == null) {
                                    className = UNKNOWN_CLASS_NAME;
                                }
                                Analytics.sendEvent(Analytics.ACTION_SHARE, className);
                            }
                        }

                        // Picking a share target closes the action mode, which clears the
                        // selection through onDestroyActionMode.
                        mActionMode.finish();
                        return false;
                    }
                });

        // Initiate the custom view in action mode
        ViewGroup customActionbar = (ViewGroup) LayoutInflater.from(mListView.getContext())
                .inflate(R.layout.action_bar_custom_select, null);
        mode.setCustomView(customActionbar);
        mSelectNum = (TextView) customActionbar.findViewById(R.id.select_item_num);
        // The count starts at the current selection size, and tapping the count opens the popup
        // built below.
        mSelectNum.setText(Integer.toString(mSelIds.size()));

        final PopupMenu popupMenu = new PopupMenu(mListView.getContext(), mSelectNum);
        mSelectionMenu = popupMenu.getMenu();
        popupMenu.getMenuInflater()
                .inflate(R.menu.dashboard_multiselect_options, mSelectionMenu);
        // Only one of select all and deselect all is visible at a time, so any click runs
        // whichever action mIsMarkAll currently picks.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mIsMarkAll) {
                    markAll();
                } else {
                    unMarkAll();
                }
                return true;
            }
        });
        mSelectNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
        // Sets the count, the popup items and the share state from whatever is already selected.
        updateActionBar();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // mIsAlive goes false before unMarkAll so the refresh it triggers does not invalidate the
        // ending mode.
        mIsAlive = false;
        // Clears the selection however the mode ends, and the listener then redraws the list
        // without checks.
        unMarkAll();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem deleteMenu = menu.findItem(R.id.selectmode_option_delete);
        MenuItem menuExport = menu.findItem(R.id.selectmode_option_export);

        // With nothing selected, all three actions are hidden. Otherwise share is left to
        // updateShare, whose background task decides whether it shows.
        if (mSelIds.size() == 0) {
            mShareMenuItem.setVisible(false);
            deleteMenu.setVisible(false);
            menuExport.setVisible(false);
        } else {
            deleteMenu.setVisible(true);
            menuExport.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.selectmode_option_delete:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU,
                        "delete");
                doDelete();
                break;
            case R.id.selectmode_option_export:
                Analytics.sendEvent(Analytics.ACTION_DASHBOARD_MENU,
                        Analytics.ACTION_EXPORT);
                Context context = mListView.getContext();
                // Export starts only with a network connection. Without one, a long toast explains
                // and nothing is started.
                boolean isExportable = Utils.hasNetworkConnection(context);
                if (isExportable) {
                    doExport();
                } else {
                    Toast.makeText(context, R.string.dashboard_export_no_network_connection,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // do nothing
        }
        return true;
    }

    private void doDelete() {
        // The count check means the confirm dialog appears only when at least one note is
        // selected.
        if (mSelIds != null && mSelIds.size() > 0) {
            Resources res = mListView.getContext().getResources();
            // The message is a plural resource chosen by the selection count, so one note and
            // several notes get different wording.
            String titleTxt = res.getQuantityString(
                    R.plurals.dashboard_dlg_list_content_delete_txt,
                    mSelIds.size());
            String okTxt = res.getString(R.string.notes_dlg_delete_txt);
            String cancelTxt = res.getString(android.R.string.cancel);
            DialogInterface.OnClickListener deleteConfirmListener =
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent startIntent = new Intent(mListView.getContext(),
                            mDashboardFactory.getDeleteServiceClass());
                    startIntent.putExtra(Constants.DELETE_SERVICE_ID_LIST_EXTRA,
                            new ArrayList<Long>(mSelIds));
                    mListView.getContext().startService(startIntent);
                    // Deleting ends the mode and clears the selection, while export leaves the
                    // mode open.
                    mActionMode.finish();
                }
            };
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mListView.getContext());
            builder.setMessage(titleTxt);
            builder.setNegativeButton(cancelTxt, null);
            builder.setPositiveButton(okTxt, deleteConfirmListener);
            builder.setCancelable(true).show();
        }
    }

    private void doExport() {
        if (mSelIds != null && mSelIds.size() > 0) {
            Resources res = mListView.getContext().getResources();
            String titleTxt = res.getQuantityString(
                    R.plurals.dashboard_dlg_content_export_txt,
                    mSelIds.size());
            String okTxt = res.getString(R.string.dashboard_dlg_export_txt);
            String cancelTxt = res.getString(android.R.string.cancel);
            DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.sendEvent(Analytics.ACTION_EXPORT,
                                    "" + Analytics.ACTION_EXPORT + "_" + mSelIds.size());
                            Intent intent = new Intent(Constants.INTENT_ACTION_NOTES_EXPORT);
                            // mSelIds is read when OK is pressed, not when the dialog opened, and
                            // its ids are unboxed into a long[] in selection order.
                            long[] exportIds = new long[mSelIds.size()];
                            int i = 0;
                            for (Long uid : mSelIds) {
                                exportIds[i] = uid.longValue();
                                i++;
                            }
                            intent.putExtra(Constants.NOTES_EXPORT_EXTRA, exportIds);

                            // Implicit service intent that carries only the export action and the
                            // id array.
                            mListView.getContext().startService(intent);
                        }
                    };
            AlertDialog.Builder builder = new AlertDialog.Builder(mListView.getContext());
            builder.setMessage(titleTxt);
            builder.setNegativeButton(cancelTxt, null);
            builder.setPositiveButton(okTxt, okListener);
            builder.setCancelable(true).show();
        }
    }

    private void unMarkAll() {
        mSelIds.clear();
        mCheckedStatusUpdateListener.onCheckedStatusUpdated();
        updateActionBar();
    }

    private void markAll() {
        mSelIds.clear();
        // Clearing first replaces the selection instead of appending to it, so no id appears
        // twice.
        mSelIds.addAll(mAllIds);
        mCheckedStatusUpdateListener.onCheckedStatusUpdated();
        updateActionBar();
    }

    /**
     * Method that update item selected status.
     *
     * @param uid ID
     * @return boolean true selected, false not selected
     */
    public boolean updateItemSelectedStatus(long uid) {
        boolean hasBeenSelected = false;
        // uid is a long, so remove boxes it and calls remove(Object), removing by value rather
        // than by index.
        if (mSelIds.contains(uid)) {
            mSelIds.remove(uid);
        } else {
            mSelIds.add(uid);
            hasBeenSelected = true;
        }
        // Only the action bar is refreshed here, and the listener is not called.
        updateActionBar();

        return hasBeenSelected;
    }

    private void updateActionBar() {
        updateTitlesInActionBar();
        updateShare();
    }

    private void updateShare() {
        // Exactly one selected note starts a new background lookup. Zero or two or more notes hide
        // share and clear its intent at once. Tasks still running from earlier calls recheck the
        // selection when they finish.
        if (mSelIds.size() == 1) {
            SetShareNoteIntent shareNoteIntent = new SetShareNoteIntent(
                    mShareActionProvider, mShareMenuItem,
                    mListView.getContext().getContentResolver(),
                    mSelIds,
                    mListView.getContext().getFilesDir().getAbsolutePath());
            shareNoteIntent.execute();
        } else {
            mShareMenuItem.setVisible(false);
            mShareActionProvider.setShareIntent(null);
        }
    }

    private void updateTitlesInActionBar() {
        int selectNum = mSelIds.size();
        mSelectNum.setText(Integer.toString(selectNum));

        // For example, 3 of 5 notes selected gives true, so select all is shown, and 5 of 5 gives
        // false, so deselect all is shown.
        mIsMarkAll = selectNum != mAllIds.size();
        final MenuItem unMarkAllItem = mSelectionMenu.findItem(R.id.action_deselect_all);
        final MenuItem markAllItem = mSelectionMenu.findItem(R.id.action_select_all);
        markAllItem.setVisible(mIsMarkAll);
        unMarkAllItem.setVisible(!mIsMarkAll);

        // Invalidating makes onPrepareActionMode run again, which shows or hides delete and export
        // for the new count.
        if (mActionMode != null && mIsAlive) {
            mActionMode.invalidate();
        }
    }

    /**
     * Gets whether item is selected.
     *
     * @param uid ID
     * @return boolean true selected, false not selected
     */
    public boolean isSelected(long uid) {
        // Boxes uid to a Long, so the match is by value.
        return mSelIds.contains(uid);
    }

    /**
     * Gets whether is alive.
     *
     * @return boolean
     */
    public boolean isAlive() {
        return mIsAlive;
    }

    /**
     * This class handles the setting of the intent for sharing the notes
     */
    public static class SetShareNoteIntent extends AsyncTask<Void, Void, Intent> {
        /**
         * Columns read from NotesProvider. Each one is looked up by name on the cursor.
         */
        private static final String[] PROJECTION = new String[] {
                "_id",
                "title",
                "body",
                "body_format",
                "recording_uri",
        };

        private final ShareActionProvider mActionProvider;
        private final MenuItem mMenuItem;
        private final ContentResolver mResolver;
        /**
         * One-element argument array holding the queried note's id as text, fixed when the task is
         * built, for the "_id=?" selection.
         */
        private final String[] mNoteId;
        private final String mPath;

        /**
         * The caller's live selection list, not a copy. onPostExecute compares it with mNoteId.
         */
        private final List<Long> mSelectedIds;

        /**
         * Constructor for SetShareNoteIntent
         *
         * @param shareActionProvider
         *            The provider
         * @param menuItem
         *            The menu item
         * @param resolver
         *            The content resolver
         * @param selectedIds
         *            The ids of the notes selected
         * @param path
         *            The directory holding the note recordings
         */
        public SetShareNoteIntent(ShareActionProvider shareActionProvider, MenuItem menuItem,
                ContentResolver resolver, List<Long> selectedIds, String path) {
            mActionProvider = shareActionProvider;
            mMenuItem = menuItem;
            mResolver = resolver;
            // selectedIds needs at least one element or get(0) throws, and updateShare builds the
            // task only when exactly one is selected.
            mNoteId = new String[] {
                    Long.toString(selectedIds.get(0))
            };
            mSelectedIds = selectedIds;
            mPath = path;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent intent = null;
            Cursor cursor = mResolver.query(
                    NotesProvider.CONTENT_URI,
                    PROJECTION,
                    "_id" + "=?",
                    mNoteId,
                    null);

            // An intent is built only when exactly one row matches. Otherwise null is returned and
            // share stays hidden.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {

                String title = cursor.getString(
                        cursor.getColumnIndex("title"));
                String body = cursor.getString(
                        cursor.getColumnIndex("body"));
                String recordingFileName = cursor.getString(
                        cursor.getColumnIndex("recording_uri"));

                // Don't continue if note is empty
                if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())
                        && (recordingFileName == null || recordingFileName.isEmpty())) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }

                String mimeType = SHARE_TEXT_MIME_TYPE;

                intent = new Intent(Intent.ACTION_SEND);
                // Subject and text are added when either the title or the body has content, and
                // formatShareBody joins the two.
                if ((title != null && !title.isEmpty()) || (body != null && !body.isEmpty())) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, cursor.getString(
                            cursor.getColumnIndex("title")));
                    intent.putExtra(Intent.EXTRA_TEXT, formatShareBody(title, body,
                            cursor.getString(cursor.getColumnIndex(
                            "body_format"))));

                }
                if (recordingFileName != null && !recordingFileName.isEmpty()) {
                    // The recording file is named relative to the app files directory. It is
                    // copied into the public Music directory and attached by file Uri.
                    File storagePath =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    File srcFile = new File(mPath, recordingFileName);
                    File dstFile = new File(storagePath, recordingFileName);

                    // mkdirs returns false for a directory that already exists, so isDirectory
                    // covers that case. If neither holds, the copy is skipped and the intent
                    // carries text only.
                    if (storagePath.mkdirs() || storagePath.isDirectory()) {
                        try {
                            Utils.copyFile(srcFile, dstFile);
                            mimeType = SHARE_AUDIO_MIME_TYPE;
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dstFile));
                        } catch (IOException e) {
                            Log.e(AppConfig.LOGTAG,
                                    "Error copying file to external storage public directory");
                        }
                    }
                }
                intent.setType(mimeType);
            }

            // Closes the cursor both on the success path and when no single row matched.
            if (cursor != null) {
                cursor.close();
            }

            return intent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            // The selection is checked again because it may have changed while the task ran;
            // mSelectedIds is the live list, and its one note must be the note queried here.
            if (result != null && mSelectedIds.size() == 1
                    && Long.toString(mSelectedIds.get(0)).equals(mNoteId[0])) {
                mActionProvider.setShareIntent(result);
                // Share becomes visible only once a ready intent is set on the provider.
                mMenuItem.setVisible(true);
            } else {
                mMenuItem.setVisible(false);
            }

            super.onPostExecute(result);
        }

        private static String formatShareBody(String title, String body, String bodyFormat) {
            StringBuilder sb = new StringBuilder();

            // Append title
            if (!TextUtils.isEmpty(title)) {
                sb.append(title);
            }

            // Cleanup body
            String cleanBody = body != null ? body : "";

            // Check if checkboxes are used
            if (bodyFormat != null) {
                FormatHelper formatHelper = new FormatHelper(bodyFormat);
                if (formatHelper.checkedEnabled()) {
                    cleanBody = formatBodyWithCheckboxes(cleanBody, formatHelper);
                }
            }

            // Append body text
            if (!TextUtils.isEmpty(cleanBody)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(cleanBody);
            }

            return sb.toString();
        }

        private static String formatBodyWithCheckboxes(String body, FormatHelper formatHelper) {
            StringBuilder sb = new StringBuilder();

            // Each body line is one checkbox item, and line i uses formatHelper.checked(i). For
            // example, "milk\neggs" with item 0 checked gives "[*] milk\n[ ] eggs". String.split
            // drops trailing empty lines, so they get no box.
            String[] bodyParts = body.split("\\n");

            for (int i = 0; i < bodyParts.length; i++) {
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append("[");
                if (formatHelper.checked(i)) {
                    sb.append("*");
                } else {
                    sb.append(" ");
                }
                sb.append("] ");
                sb.append(bodyParts[i]);
            }

            return sb.toString();
        }
    }
}
