// Stand-in for the app store's in-app update library (not available here).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    private static boolean updateAvailable;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(updateAvailable);
    }

    /** For tests only: make the stand-in report an update as available. */
    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }
}
