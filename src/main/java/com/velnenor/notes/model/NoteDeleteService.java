package com.velnenor.notes.model;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.provider.NotesProvider;
import com.velnenor.notes.utils.DeleteServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling deletion of notes and their files in a background
 * thread.
 */
public class NoteDeleteService extends IntentService {

    private static final String TAG = "NoteDeleteService";

    /**
     * Maximum number of ids handled in one batch.
     */
    private static final int MAX_NBR_OF_DELETIONS = 200;

    public NoteDeleteService() {
        super("NoteDeleteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Long> idArray = null;
        if (intent != null) {
            // The caller must put a serializable List<Long> under this key. A null intent or a
            // missing list throws below.
            idArray = (List<Long>)intent.getSerializableExtra(
                    Constants.DELETE_SERVICE_ID_LIST_EXTRA);
        }
        if (idArray == null) {
            throw new IllegalStateException(TAG + " started with no list of ids to delete.");
        }

        // Ids are handled in slices of MAX_NBR_OF_DELETIONS. For example, 450 ids give slices of
        // 200, 200 and 50, and each slice gets its own update and delete.
        for (int idx = 0; idx < idArray.size(); idx += MAX_NBR_OF_DELETIONS) {
            List<Long> idList = idArray.subList(idx,
                    Math.min(idArray.size(), idx + MAX_NBR_OF_DELETIONS));

            if (idList != null && !idList.isEmpty()) {
                // Mark the note as being deleted
                ContentValues values = new ContentValues();
                // Rows are flagged before anything is removed. A row that is flagged but not yet
                // removed is still found by the deleted = 1 query in a later pass or a later run.
                values.put("deleted", "1");
                getContentResolver().update(NotesProvider.CONTENT_URI,
                        values,
                        DeleteServiceUtils.createSelectionFromIds(idList),
                        null);
            }

            idList = new ArrayList<Long>();
            List<String> fileList = new ArrayList<String>();

            final String[] projection = new String[] {
                    "_id",
                    "recording_uri",
                    "screenshot_uri"
            };

            // This selects every flagged row, not only the current slice. Rows left flagged
            // earlier are removed here as well.
            final String selection = "deleted= 1";
            Cursor c = null;
            try {
                c = getContentResolver()
                        .query(NotesProvider.CONTENT_URI, projection, selection, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        idList.add(c.getLong(c.getColumnIndex("_id")));

                        String uri = c.getString(c.getColumnIndex("recording_uri"));
                        if (uri != null) {
                            fileList.add(uri);
                        }

                        uri = c.getString(c.getColumnIndex("screenshot_uri"));
                        if (uri != null) {
                            fileList.add(uri);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Files are handled while their uris are still known from the query. The rows holding
            // those uris are deleted only afterwards. Only the last path segment is used, so
            // the file deleted is always one in the app's files directory.
            for (String file : fileList) {
                deleteFile(new File(file).getName());
            }

            if (!idList.isEmpty()) {
                getContentResolver().delete(
                        NotesProvider.CONTENT_URI, DeleteServiceUtils.createSelectionFromIds(idList), null);
            }
        }
    }
}
