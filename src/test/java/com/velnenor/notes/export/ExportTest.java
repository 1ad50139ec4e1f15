/*
 * Robolectric tests that run an export from the dashboard's selection mode. The test selects
 * cards, presses export, confirms the dialog and then drives NoteExportService. They check the
 * started intents, the files written into a folder on mounted external storage, and the
 * notifications and toasts the export reports. stored and read turn that folder back into a
 * title-to-folder map, and NoteExporterEvernoteTest reuses them.
 */
package com.velnenor.notes.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.notes.R;
import com.velnenor.notes.TestUtil;
import com.velnenor.notes.dashboard.DashboardActionsTest;
import com.velnenor.notes.dashboard.DashboardActivity;
import com.velnenor.notes.dashboard.DashboardTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private Application mApp;

    @Before
    public void setUp() {
        TestUtil.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
        // Marked mounted in every test, because the export writes under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The stand-in store's folder, as the exporter gives it to the session. */
    static File store(Context context) {
        // The folder the export writes into, holding one subfolder per note. The context argument
        // is not used.
        return new File(Environment.getExternalStorageDirectory(),
                "/Android/data/com.velnenor.notes/files/");
    }

    /** Title of each stored note, to its folder. */
    static Map<String, File> stored(Context context) throws Exception {
        Map<String, File> notes = new HashMap<String, File>();
        File[] dirs = store(context).listFiles();
        // listFiles returns null when the folder does not exist, so an export that wrote nothing
        // gives an empty map.
        for (File dir : dirs != null ? dirs : new File[0]) {
            // Keyed by the contents of each folder's title file, so two notes with the same title
            // would keep only one entry.
            notes.put(read(new File(dir, "title")), dir);
        }
        return notes;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Selects the cards at the given places and presses export. */
    private DashboardActivity pressExport(int... positions) {
        DashboardActivity activity = DashboardTest.startDashboard();
        // Select mode is turned on through the menu, and cards are then tapped by position.
        shadowOf(activity).clickMenuItem(R.id.select);
        for (int position : positions) {
            DashboardActionsTest.tap(DashboardActionsTest.card(activity, position));
        }
        // Settling before the export action lets the action mode's menu reflect the selection.
        TestUtil.settle();
        DashboardActionsTest.actionMode(activity).getMenu()
                .performIdentifierAction(R.id.selectmode_option_export, 0);
        return activity;
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
    }

    private Notification notification() {
        // The notification with id 101 is the one whose text the tests read to see progress,
        // completion or failure.
        return shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    @Test
    public void exportStartsOnlyWithANetworkAndAfterConfirming() {
        DashboardTest.saveNote("a", null);
        Uri b = DashboardTest.saveNote("b", null);
        ConnectivityManager connectivity =
                (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, pressing export only shows a toast. No service starts, and the
        // export item stays visible so it can be pressed again.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Card 0 holds b, the note saved second, as the id in the service intent shows further
        // down.
        DashboardActivity activity = pressExport(0);
        assertEquals(mApp.getString(R.string.dashboard_export_no_network_connection),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).peekNextStartedService());
        assertTrue(DashboardActionsTest.actionMode(activity).getMenu()
                .findItem(R.id.selectmode_option_export).isVisible());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        DashboardActionsTest.actionMode(activity).getMenu()
                .performIdentifierAction(R.id.selectmode_option_export, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation message is the plural resource chosen for a count of one note.
        assertEquals(mApp.getResources().getQuantityString(
                R.plurals.dashboard_dlg_content_export_txt, 1),
                shadowOf(dialog).getMessage().toString());
        confirm();
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals("com.velnenor.notes.NOTES_EXPORT", intent.getAction());
        // The selected ids travel as a long array in the NOTES_EXPORT_EXTRA extra.
        assertEquals(ContentUris.parseId(b), intent.getLongArrayExtra("NOTES_EXPORT_EXTRA")[0]);
        assertEquals(NoteExportService.class.getName(),
                mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name);
    }

    @Test
    public void selectedNotesAreSignedInAndStoredWithTheirContent() throws Exception {
        Uri list = DashboardActionsTest.note("Shop", "milk\neggs", 3000);
        DashboardActionsTest.checklist(list, 1);
        // A recording of three bytes on a note with an empty title, whose body is null.
        DashboardActionsTest.recording(DashboardActionsTest.note("", null, 2000),
                "notes_recording_5.amr", (byte) 1, (byte) 2, (byte) 3);
        DashboardActionsTest.note("Math", "1 < 2 & 3", 1000);

        pressExport(0, 1, 2);
        confirm();
        // The service started by confirming only runs here.
        TestUtil.runStartedServices();

        Map<String, File> stored = stored(mApp);
        assertEquals(3, stored.size());
        String todo = read(new File(stored.get("Shop"), "content.enml"));
        assertTrue(todo, todo.contains("<en-todo checked=\"false\"/>milk</div>"
                + "<div><en-todo checked=\"true\"/>eggs"));
        // The plain body is wrapped in a paragraph with < and & escaped.
        assertTrue(read(new File(stored.get("Math"), "content.enml"))
                .contains("<p>1 &lt; 2 &amp; 3</p>"));
        assertEquals("com.velnenor.notes", read(new File(stored.get("Math"), "author")));
        // A note with an empty title is stored under the no-title string.
        File untitled = stored.get(mApp.getString(R.string.dashboard_export_no_title));
        String hash = "5289df737df57326fcdd22597afb1fac";
        // The content references the recording by a hash, and the recording's three bytes are
        // written to a file named with that same hash.
        assertTrue(read(new File(untitled, "content.enml"))
                .contains("<en-media type=\"audio/amr\" hash=\"" + hash + "\"/>"));
        assertEquals(3, new File(untitled, hash).length());
    }

    @Test
    public void progressThenCompletedOrFailedIsReported() throws Exception {
        DashboardTest.saveNote("a", "b");
        pressExport(0);
        confirm();
        // the sign-in, then the export on the service's thread; the main thread reports
        Intent start = shadowOf(mApp).getNextStartedService();
        // The first start is the sign-in. idleBackground runs its work on the service thread.
        Robolectric.buildService(NoteExportService.class, start).create().startCommand(0, 1);
        idleBackground();
        // The sign-in result comes back as a new service start with the AUTH_RESULT action.
        Intent authResult = shadowOf(mApp).getNextStartedService();
        assertEquals("com.velnenor.notes.AUTH_RESULT", authResult.getAction());
        // called directly, as the controller's startCommand also runs the main thread's tasks
        Robolectric.buildService(NoteExportService.class, authResult).create().get()
                .onStartCommand(authResult, 0, 2);
        idleBackground();
        // Exactly one main-thread task runs here, so the progress notification can be read before
        // settle runs the rest and completion replaces it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Notification progress = notification();
        assertEquals(mApp.getString(R.string.dashboard_notification_export_progress_txt),
                shadowOf(progress).getContentText());
        assertEquals(R.drawable.stat_sys_cloud_export, progress.getSmallIcon().getResId());
        TestUtil.settle();
        assertTrue(ShadowToast.showedToast(
                mApp.getString(R.string.dashboard_notification_export_progress_txt)));
        assertEquals(mApp.getString(R.string.dashboard_notification_export_completed_txt),
                shadowOf(notification()).getContentText());

        // the store can't be written: the export fails
        deleteAll(store(mApp));
        // A plain file now sits where the folder was, so the next export cannot write its notes
        // and reports failure.
        new FileOutputStream(store(mApp)).close();
        Robolectric.buildService(NoteExportService.class, authResult).create().startCommand(0, 3);
        TestUtil.settle();
        assertEquals(mApp.getString(R.string.dashboard_notification_export_failed_txt),
                shadowOf(notification()).getContentText());

        // a refused sign-in
        authResult.putExtra("NOTES_EXPORT_AUTH_RESULT_EXTRA", false);
        Robolectric.buildService(NoteExportService.class, authResult).create().startCommand(0, 4);
        TestUtil.settle();
        assertEquals(mApp.getString(R.string.dashboard_toast_export_auth_failed_txt),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles every looper except the main one, so background work runs while main-thread tasks stay
     * queued for the test to run step by step.
     */
    private static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Deletes depth first, so a folder is empty before its own delete. listFiles returns null for
     * a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            deleteAll(child);
        }
        file.delete();
    }
}
