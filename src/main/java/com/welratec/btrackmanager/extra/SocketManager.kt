/*
 * Closing clears the reference, so a second disconnect call does nothing.
 */
package com.welratec.btrackmanager.extra

import java.net.Socket

/** Holds the notification socket while one is open. */
class SocketManager(private var notificationSocket: Socket?) {
    fun disconnectNotificationSocket() {
        notificationSocket?.close()
        notificationSocket = null
    }
}
