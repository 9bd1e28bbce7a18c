/*
 * Clears per-session, per-device and per-user state held in the application object and its
 * preferences.
 */
package core.common.base.api

import app.core.common.prefs.PrefsHelper
import com.welratec.btrackmanager.extra.RootApplication
import core.common.base.prefs.PrefKeys

/** Resets what the app keeps for a session, a user and a device. */
object AppUtils {
    /** Starts a sign-in from a clean session: no map status is left over. */
    @JvmStatic
    fun resetState() = RootApplication.getInstance().session().clearMapStatus()

    /** Forgets this device's registration. */
    @JvmStatic
    fun unregisterDevice(deviceId: String) {
        val prefs = PrefsHelper(RootApplication.getInstance())
        // Only a stored id equal to the given one is cleared, so a call with another device's id
        // leaves the registration in place.
        if (prefs.getString(PrefKeys.DEVICE_ID) == deviceId) {
            prefs.put(PrefKeys.DEVICE_ID, null)
            prefs.put(PrefKeys.DEVICE_TOKEN, null)
        }
    }

    /** Drops what is held in memory for the signed-in user: the notification socket. */
    @JvmStatic
    fun clearUserData() {
        val app = RootApplication.getInstance()
        // Disconnect first, because once the reference is null the socket can't be reached; with
        // no manager nothing happens.
        app.socketManager?.disconnectNotificationSocket()
        app.socketManager = null
    }
}
