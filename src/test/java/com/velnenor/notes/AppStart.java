/*
 * Two Robolectric tests that bring up a real screen of the app and dump it. Each builds the
 * component and lets the main looper run pending work. Then show measures the root view to an
 * exact size, lays it out, prints every visible text and renders the view into a PNG file. The
 * dashboard is sized to the display, and the small app to its own window's width and height.
 */
package com.velnenor.notes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sony.smallapp.SmallAppWindow;
import com.velnenor.notes.dashboard.DashboardActivity;
import com.velnenor.notes.smallapps.notes.SmallNotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: does the host's part under Robolectric and no more. dashboard launches the dashboard
 * from the launcher intent; smallApp starts the quick-note small app in the stand-in small-app
 * host. Each prints the texts on screen and writes a PNG of it to target/. Not part of the default
 * test run; README tells how to run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void dashboard() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible.
        // Idling the main looper afterwards runs work the activity posted while starting.
        Activity activity = Robolectric.buildActivity(DashboardActivity.class, launcher)
                .setup().get();
        ShadowLooper.idleMainLooper();
        show(activity.getWindow().getDecorView(), "target/dashboard.png");
    }

    @Test
    public void smallApp() throws Exception {
        SmallNotes smallApp = Robolectric.buildService(SmallNotes.class).create().get();
        ShadowLooper.idleMainLooper();
        // The small app is measured at its window's declared width and height rather than at the
        // display size.
        SmallAppWindow.Attributes window = smallApp.getWindow().getAttributes();
        show(smallApp.findViewById(R.id.notes_edit_text).getRootView(), window.width,
                window.height, "target/small_app.png");
    }

    static void show(View root, String png) throws Exception {
        show(root, root.getResources().getDisplayMetrics().widthPixels,
                root.getResources().getDisplayMetrics().heightPixels, png);
    }

    private static void show(View root, int width, int height, String png) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        printTexts(root);
        // createBitmap rejects a zero width or height, so an empty layout still produces a
        // one-pixel image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png);
    }

    private static void printTexts(View view) {
        // An invisible or gone view cuts off its whole subtree, so hidden texts never print; the
        // walk goes depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
