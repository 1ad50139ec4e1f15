/*
 * Stand-in for the device's small-app host (not rebuilt here). A small app is a Service whose
 * content lives in a floating SmallAppWindow; finish closes that window, and onStop and then
 * onDestroy follow. A configuration change the small app does not consume closes the window.
 */
package com.sony.smallapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SmallApplication extends Service {

    private SmallAppWindow mWindow;
    private boolean mFinished;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindow = new SmallAppWindow(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SmallAppWindow getWindow() {
        return mWindow;
    }

    public void setContentView(int layoutResId) {
        mWindow.getContent().removeAllViews();
        LayoutInflater.from(this).cloneInContext(this)
                .inflate(layoutResId, mWindow.getContent(), true);
    }

    public View findViewById(int id) {
        return mWindow.getContent().findViewById(id);
    }

    public void finish() {
        if (!mFinished) {
            mFinished = true;
            onStop();
            onDestroy();
            stopSelf();
        }
    }

    protected void onStop() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!onSmallAppConfigurationChanged(newConfig)) {
            finish();
        }
    }

    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return false;
    }
}
