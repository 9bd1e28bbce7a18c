/*
 * Dagger component whose generated class injects the fields of ShareLocationActivity.
 */
package com.welratec.btrackmanager.extra

import com.welratec.btrackmanager.ui.activity.ShareLocationActivity
import dagger.Component

@Component
interface AppComponent {
    fun inject(activity: ShareLocationActivity)
}
