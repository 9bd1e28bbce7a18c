// Stand-in for the app store's in-app update library (not available here): what the store says of an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final boolean immediateAllowed;

    AppUpdateInfo(int updateAvailability, boolean immediateAllowed) {
        this.updateAvailability = updateAvailability;
        this.immediateAllowed = immediateAllowed;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        // Flexible updates always count as allowed here, unlike the store library.
        return updateType != AppUpdateType.IMMEDIATE || immediateAllowed;
    }
}
