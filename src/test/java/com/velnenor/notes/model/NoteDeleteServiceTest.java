/*
 * A Robolectric test that inserts rows straight into NotesProvider, starts NoteDeleteService with
 * a list of ids and watches every change notification. The observer records how many rows are
 * flagged as deleted at any moment. The assertions show that the service flags rows before
 * removing them, works in slices of 200, and also finishes a row flagged earlier, deleting that
 * row's screenshot file.
 */
package com.velnenor.notes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.notes.TestUtil;
import com.velnenor.notes.configuration.Constants;
import com.velnenor.notes.provider.NotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteDeleteServiceTest {

    private static int count(ContentResolver resolver, String selection) {
        Cursor c = resolver.query(NotesProvider.CONTENT_URI, null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void deletesInSlicesFlaggingFirstAndFinishingEarlierRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = app.getContentResolver();
        ArrayList<Long> ids = new ArrayList<Long>();
        // 450 ids need three slices: 200, 200 and 50.
        for (int i = 0; i < 450; i++) {
            ids.add(ContentUris.parseId(resolver.insert(NotesProvider.CONTENT_URI,
                    new ContentValues())));
        }
        // This row is not in the id list, so it is the one row expected to survive.
        Uri kept = resolver.insert(NotesProvider.CONTENT_URI, new ContentValues());
        // left flagged by an earlier run that did not finish
        ContentValues flagged = new ContentValues();
        flagged.put("deleted", 1);
        File shot = new File(app.getFilesDir(), "shot.png");
        new FileOutputStream(shot).close();
        // The flagged row points at a real file, so the test can check that the file is deleted
        // along with the row.
        flagged.put("screenshot_uri", Uri.fromFile(shot).toString());
        resolver.insert(NotesProvider.CONTENT_URI, flagged);

        // A one-element array, so the anonymous observer can update the peak count.
        final int[] mostFlagged = {0};
        resolver.registerContentObserver(NotesProvider.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Every notification re-queries the flagged rows and keeps the largest
                        // count seen.
                        mostFlagged[0] = Math.max(mostFlagged[0], count(resolver, "deleted= 1"));
                    }
                });

        Intent intent = new Intent(app, NoteDeleteService.class);
        intent.putExtra(Constants.DELETE_SERVICE_ID_LIST_EXTRA, ids);
        app.startService(intent);
        TestUtil.runStartedServices();

        // All 450 listed rows and the row flagged earlier are gone, leaving only the kept row.
        assertEquals(1, count(resolver, null));
        assertEquals(1, count(resolver, "_id=" + ContentUris.parseId(kept)));
        // the first slice of 200 is flagged, together with the earlier run's row, before removal
        assertEquals(201, mostFlagged[0]);
        assertFalse(shot.exists());
    }
}
