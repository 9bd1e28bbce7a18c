/*
 * Sets the process-wide default locale, then changes the context's resource configuration in place
 * and applies it with the deprecated updateConfiguration. Resources of other contexts are not
 * touched here.
 */
package com.welratec.btrackmanager.widget

import android.content.Context
import java.util.Locale

/** Switches the app's locale to a language code. */
class LocaleHelper {
    fun setLocale(context: Context, languageCode: String) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
