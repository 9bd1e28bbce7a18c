// Stand-in for the app store's in-app update library (not available here).
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManagerFactory {
    private static boolean updateAvailable;
    private static boolean immediateAllowed = true;

    public static AppUpdateManager create(Context context) {
        // Fixed from the static flags at creation; the library's manager asks the store each call.
        return new AppUpdateManager(new AppUpdateInfo(updateAvailable
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE, immediateAllowed));
    }

    /** For tests only: make the stand-in report an update as available. */
    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    /** For tests only: whether an available update may be the immediate kind (else only the flexible kind). */
    public static void setImmediateAllowed(boolean allowed) {
        immediateAllowed = allowed;
    }
}
