/*
 * Static helpers the tests call in order: runTasksInline before the app starts, settle after
 * actions that post work, and runStartedServices to carry out queued service requests.
 */
package com.velnenor.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the device's part in tests: runs background work and loopers until they are idle, and
 * starts the services that the app asked for.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /** AsyncTasks then run on the thread that starts them; call before the app starts any. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    public static void settle() {
        // Five passes over every looper let work that one looper posts to another run on a later
        // pass. Anything still posting after five passes stays queued.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Starts each service the app has asked for, as the system would, and lets it finish. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The queue is read again after each service, so services that a started service itself
        // requests are also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            String name = component != null ? component.getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            // create and then startCommand with flags 0 and start id 1 act as one system start.
            // settle lets the service's posted work finish before the next service runs.
            Robolectric.buildService((Class<Service>) Class.forName(name), intent)
                    .create().startCommand(0, 1);
            settle();
        }
    }
}
