/*
 * A map status that was never set reads as "". Clearing stores "" rather than removing the key, so
 * both cases read the same.
 */
package com.welratec.btrackmanager.extra

import app.core.common.prefs.PrefsHelper
import core.common.base.prefs.PrefKeys

/** State of the running session that other screens set: the map status. */
class AppSession(private val prefs: PrefsHelper) {
    fun mapStatus(): String? = prefs.getString(PrefKeys.MAP_STATUS)
    fun clearMapStatus() = prefs.put(PrefKeys.MAP_STATUS, "")
}
