/*
 * Two Robolectric shadows grouped in a class that cannot be instantiated. One turns package
 * monitor registration into no-ops; the other lets implicit service intents through unless the app
 * targets Lollipop or later.
 */
package com.velnenor.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part where Robolectric differs from the platform the app targets (see
 * robolectric.properties).
 */
public final class HostShadows {

    private HostShadows() {
    }

    /**
     * Robolectric's package manager can't register package monitors on SDK 35, which
     * ShareActionProvider's chooser model asks for. No package changes happen here anyway.
     */
    @Implements(value = PackageMonitor.class, isInAndroidSdk = false)
    public static class NoPackageMonitor {
        /**
         * Both methods do nothing, so registering or unregistering a monitor never fails and no
         * package events are delivered.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }

        @Implementation
        protected void unregister() {
        }
    }

    /**
     * The platform refuses implicit service intents only from apps that target Lollipop or later;
     * Robolectric refuses them always.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TargetSdkServiceIntents extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // Validation runs only when the app targets SDK 21 or later. Below that an implicit
            // service intent passes, and TestUtil.runStartedServices can later resolve it through
            // the package manager.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }
}
