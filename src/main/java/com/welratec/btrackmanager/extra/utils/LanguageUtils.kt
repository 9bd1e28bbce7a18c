/*
 * Gathers helpers that need no state apart from the context given to updateLanguage; every other
 * helper is static and callable from Java. The input checks test the whole string, with no
 * trimming.
 */
package com.welratec.btrackmanager.extra.utils

import android.app.Activity
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.core.common.prefs.PrefsHelper
import com.welratec.btrackmanager.widget.LocaleHelper
import core.common.base.prefs.PrefKeys
import java.util.Locale

/** Language, keyboard, input and status bar helpers shared by the screens. */
class LanguageUtils(private val context: Context) {

    /** Applies the stored app language, if one was stored. */
    fun updateLanguage() {
        // A language that was never stored reads as "", so nothing changes.
        val language = PrefsHelper(context).getString(PrefKeys.APP_LANGUAGE)
        if (language.isNotEmpty()) LocaleHelper().setLocale(context, language)
    }

    companion object {
        @JvmStatic
        fun isHungarianDateFormatRequired(code: String?) = code == "hu"

        @JvmStatic
        fun isLanguageSupported(code: String?) =
            code != null && Locale.getAvailableLocales().any { it.language == Locale(code).language }

        @JvmStatic
        fun hideKeyboard(activity: Activity, view: View) {
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The 0 flags let the keyboard be hidden whether it was shown on request or
            // implicitly.
            manager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        @JvmStatic
        fun containsSpace(editText: EditText) = editText.text.toString().contains(" ")

        @JvmStatic
        fun isValidMobileNumber(number: String) = number.matches(Regex("\\d{10,15}"))

        @JvmStatic
        fun isValidEmail(email: CharSequence) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        @JvmStatic
        fun setStatusBarColor(activity: Activity, colorRes: Int) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
        }
    }
}
