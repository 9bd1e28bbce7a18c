/*
 * Decides, each time the splash screen resumes, whether the user must first install an immediate
 * Play update, be logged in silently with stored credentials, or be sent to the activation or
 * login screen. onResume calls checkAppUpdate, which needs a network connection and a successful
 * update-info answer before it reads the auto-login and activation flags from prefs. doLogin sends
 * the stored credentials through the RxJava API on the io scheduler and handles the reply on the
 * main thread. It saves the user's profile, settings, location and language into prefs, then opens
 * MainActivity, possibly after a warning dialog. Failure dialogs call checkAppUpdate or doLogin
 * again, so these flows can repeat.
 */
package com.welratec.btrackmanager.ui.activity

import android.content.Intent
import android.content.IntentSender
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.sahaj.schoolbusmanager.R
import com.welratec.btrackmanager.extra.AppConstants
import com.welratec.btrackmanager.extra.utils.LanguageUtils
import com.welratec.btrackmanager.widget.BaseActivity
import com.welratec.btrackmanager.widget.BaseDialog
import com.welratec.btrackmanager.widget.LocaleHelper
import core.common.base.listener.DialogListener
import core.common.base.network.ApiResponse2
import core.common.base.api.AppUtils
import core.common.base.prefs.PrefKeys
import core.common.base.dialog.AlertDialogHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import login.api.model.UserData
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps no login state of its own besides the language code; everything learned from the server is
 * written to prefs for later screens to read.
 */
class SplashScreenActivity : BaseActivity() {

    /**
     * Passed to startUpdateFlowForResult and compared in onActivityResult, so both places see the
     * same value and the update result can be told apart from other results.
     */
    private val requestCode = 1001
    /**
     * Starts as "en" and is overwritten by the server's language code; applyLanguage then trims
     * and validates it before storing it.
     */
    private var language = "en"
    /**
     * Only assigned inside checkAppUpdate after the network check succeeds, so reading it before
     * that path has run would throw.
     */
    private lateinit var updateManager: AppUpdateManager

    private fun checkAppUpdate() {
        if (isNetworkAvailable()) {
            // A new manager is created on every call, and every onResume makes that call.
            updateManager = AppUpdateManagerFactory.create(this@SplashScreenActivity)

            val appUpdateInfoTask = updateManager.appUpdateInfo

            // Both an offered update and one the developer already started count, but only when
            // the immediate type is allowed; an update that only allows the flexible type falls
            // through to normal navigation.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->

                if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    //If an in-app update is already running, resume the update.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // Opens the full-screen Play update flow; its outcome comes back
                            // through onActivityResult tagged with requestCode.
                            updateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                this@SplashScreenActivity,
                                requestCode
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Only reached when no immediate update is pending. Auto-login is checked
                    // first, then activation decides between login and activation screens.
                    if (prefs().getBoolean(PrefKeys.IS_AUTO_LOGIN, false)) {
                        doLogin()
                    } else {
                        // Example: IS_AUTO_LOGIN false and IS_ACTIVATED true opens LoginActivity;
                        // both false opens ActivationActivity.
                        val activity =
                            if (prefs().getBoolean(PrefKeys.IS_ACTIVATED, false))
                                LoginActivity::class.java
                            else
                                ActivationActivity::class.java
                        openActivityDelayed(activity)
                    }
                }

            }
        } else {
            // No update or login check happens offline; the dialog's retry button reruns
            // checkAppUpdate after a delay.
            showNoNetworkDialog()
        }
    }

    /**
     * Silent login with credentials saved earlier in prefs; called from checkAppUpdate and from
     * the retry button of the server-unreachable dialog.
     */
    private fun doLogin() {
        AppUtils.resetState()

        try {
            showLoader(true)
            // Domain, user, password and time zone come from prefs; the remaining positional
            // arguments are fixed values sent to the "doLogin" call.
            apiService().callApi(
                "doLogin",
                prefs().getString(PrefKeys.DOMAIN),
                prefs().getString(PrefKeys.LOGIN_USER),
                prefs().getString(PrefKeys.PASSWORD),
                prefs().getString(PrefKeys.TIME_ZONE),
                "1.4",
                "com.sahaj.schoolbusmanager",
                AppConstants.LANGUAGE_CODE,
                false,
                false,
                AppConstants.B2B,
                "Login",
                "0",
                "Detail",
                "",
                "0"
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                object : Observer<ApiResponse2<ArrayList<UserData>>> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    // Runs on the main thread because of observeOn, so the Geocoder lookup below
                    // also runs there. A SUCCESS reply with an empty list only hides the loader
                    // and navigates nowhere.
                    override fun onNext(response: ApiResponse2<ArrayList<UserData>>) {
                        showLoader(false)
                        try {
                            if (response.status() == "SUCCESS") {

                                if (response.data().size > 0) {

                                    val geocoder = Geocoder(this@SplashScreenActivity, Locale.getDefault())
                                    try {
                                        val timeZone = TimeZone.getDefault()
                                        // Looks up the device time zone's display name and takes
                                        // up to 3 matches. The first match that has both
                                        // coordinates is stored. With no list, or on an IOException,
                                        // no coordinates are stored and login continues.
                                        val addresses = geocoder.getFromLocationName(timeZone.displayName, 3) as List<Address>?
                                        addresses?.firstOrNull {
                                            it.hasLatitude() && it.hasLongitude()
                                        }?.let { location ->
                                            prefs().putDouble(PrefKeys.LATITUDE, location.latitude)
                                            prefs().putDouble(PrefKeys.LONGITUDE, location.longitude)
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // Only the first user record is used, even if the server
                                    // returns several.
                                    val result = response.data()[0]
                                    prefs().put(PrefKeys.USER_NAME, result.userName())
                                    prefs().put(PrefKeys.IS_LOGGED_IN, true)
                                    if (response.data()[0].profile() != null) {
                                        // The profile object is passed through dataConverter and
                                        // the result is stored as the user token.
                                        val profileUrl: String? =
                                            dataConverter().convert(response.data()[0].profile())
                                        prefs().setUserToken(profileUrl)
                                    }
                                    // The device language is updated first; a language code from
                                    // the server, when present, then overrides it through
                                    // applyLanguage.
                                    LanguageUtils(this@SplashScreenActivity).updateLanguage()

                                    if (response.lngCode() != null) {
                                        language = response.lngCode()!!
                                        applyLanguage()
                                    }

                                    // Settings null keeps the default format; a settings object
                                    // with the key uses its value, and one without it uses
                                    // "dd-MM-yyyy". Example: {"sUserDateFormate":"MM/dd/yyyy"}
                                    // stores "MM/dd/yyyy".
                                    var sUserDisplayDateFormat = AppConstants.DEFAULT_DATE_FORMAT
                                    if (result.settings() != null) {
                                        if (result.settings()?.asJsonObject?.has("sUserDateFormate")!!) {
                                            sUserDisplayDateFormat = result.settings()!!.asJsonObject["sUserDateFormate"].asString
                                        } else {
                                            sUserDisplayDateFormat = "dd-MM-yyyy"
                                        }
                                    }

                                    // The whole settings object is stored as JSON; Gson writes a
                                    // null settings value as the text "null".
                                    prefs()
                                        .put(PrefKeys.SETTINGS_JSON, Gson().toJson(response.data()[0].settings()))

                                    prefs().put(PrefKeys.CITY, result.city())
                                    prefs().put(PrefKeys.EMAIL, result.email())
                                    prefs().put(PrefKeys.PHONE, result.phone())
                                    prefs().put(PrefKeys.DATE_FORMAT, sUserDisplayDateFormat)
                                    // The login name is read back from prefs rather than taken
                                    // from the response.
                                    prefs().saveUserDetails(
                                        result.accountId(),
                                        result.userId(),
                                        result.role(),
                                        result.timeZone(),
                                        result.companyId(),
                                        prefs().getString(PrefKeys.LOGIN_USER),
                                        result.userKey()
                                    )
                                    prefs().put(PrefKeys.STATE, result.state())
                                    prefs().put(PrefKeys.ZIP, result.zip())
                                    prefs().put(PrefKeys.COUNTRY, result.country())
                                    prefs().put(PrefKeys.ADDRESS, result.address())

                                    // a warning from the server is shown in a dialog before the main screen opens
                                    if (response.wrngMsg() != null) {
                                        // With a warning, MainActivity opens only when the
                                        // dialog's OK button is pressed.
                                        showWarningDialog(response.wrngMsg()!!)
                                    } else {
                                        showLoader(false)
                                        openActivity(MainActivity::class.java)
                                        finish()
                                    }
                                }
                            } else {
                                // Even on a failed status the server's language is applied before
                                // the dialog and error message are shown.
                                if (response.lngCode() != null) {
                                    language = response.lngCode()!!
                                    applyLanguage()
                                }

                                // The dialog offers retry, which calls doLogin again, or close,
                                // which finishes the activity.
                                showServerUnreachableDialog()
                                showLoader(false)
                                showErrorMessage(response.wrngMsg())
                            }
                        } catch (e: java.lang.Exception) {
                            // Any exception while reading or storing the reply ends here with a
                            // generic message and no navigation.
                            showLoader(false)
                            e.printStackTrace()
                            showError("error")
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Network and parsing failures end here; the user stays on the splash
                        // screen with only an error message and no retry dialog.
                        showLoader(false)
                        showError(resources.getString(R.string.oops_something_wrong_server))
                    }
                }
            )
        } catch (e: Exception) {
            // Only errors raised while building or subscribing to the request reach this catch;
            // later failures go to onError.
            e.printStackTrace()
        }
    }

    /**
     * Example: "pt-BR" splits into ["pt","BR"] and becomes "pt"; "he" becomes "iw", the legacy
     * Java code for Hebrew. A non-English code the device cannot show falls back to "en" with a
     * message, and the result is stored under "appLanguage".
     */
    private fun applyLanguage() {
        try {
            // dropLastWhile removes trailing empty pieces, so "en-" gives ["en"] and leaves
            // language unchanged.
            val curr = language.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            if (curr.size > 1) {
                language = curr[0]
            }

            if (language == "he")
                language = "iw"

            if (language != "en") {
                if (!LanguageUtils.isLanguageSupported(language)) {
                    language = "en"
                    showError(getString(R.string.selected_language_is_not_support_by_your_mobile))
                }
            }

            LocaleHelper().setLocale(this@SplashScreenActivity, language)
            prefs().put("appLanguage", language)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pressing OK is the only way from this dialog to MainActivity; cancelling leaves the user on
     * the splash screen.
     */
    private fun showWarningDialog(msg: String) {
        try {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.lay_textview, null)
            val dialog = BaseDialog(
                this@SplashScreenActivity,
                object : DialogListener {
                    override fun onCancel() {

                    }

                    override fun onOk() {
                        openActivity(MainActivity::class.java)
                        finish()
                    }
                },
                dialogView,
                getString(R.string.ok),
                true
            )

            // Both views must exist in lay_textview, otherwise the catch below swallows the
            // failure and no dialog appears.
            val sentence = dialogView.findViewById<TextView>(R.id.tv_sentence)
            val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
            sentence.text = msg
            tvTitle.text = getString(R.string.licence_warning)
            tvTitle.isAllCaps = true

            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showNoNetworkDialog() {
        AlertDialogHelper.show(
            this@SplashScreenActivity,
            getString(R.string.network_connection),
            getString(R.string.internet_connection_not_available),
            getString(R.string.SETTINGS),
            getString(R.string.re_try),
            false,
            object : AlertDialogHelper.AlertListener {
                // The loader is shown for 2000 ms before checkAppUpdate runs again, so a retry
                // never fires instantly.
                override fun onCancel() {
                    showLoader()
                    Handler().postDelayed({
                        hideLoader()
                        checkAppUpdate()
                    }, 2000)
                }

                override fun onConfirm() {
                    // Opens the system settings screen so the user can turn on a connection; on
                    // return, onResume runs checkAppUpdate again.
                    val intent = Intent(Settings.ACTION_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            })
    }

    private fun showServerUnreachableDialog() {
        try {
            AlertDialogHelper.show(
                this@SplashScreenActivity,
                getString(R.string.server_unreachable),
                getString(R.string.server_is_out_of_reach_please_try_again_later),
                getString(R.string.re_try),
                getString(R.string.close),
                false,
                object : AlertDialogHelper.AlertListener {
                    override fun onCancel() {
                        finish()
                    }

                    override fun onConfirm() {
                        doLogin()
                    }
                })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Waits 2000 ms so the splash stays visible, then opens the target and finishes so that Back
     * does not return to the splash screen.
     */
    fun openActivityDelayed(activity: Class<*>) {
        Handler().postDelayed(
            {
                showLoader(false)
                openActivity(activity)
                finish()
            }, 2000
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result for the update request finishes the activity, whether the update was
        // accepted, cancelled or failed; resultCode 1 also shows an error first.
        if (requestCode == this.requestCode) {
            if (resultCode == 1) {
                // the update flow failed
                showError(getString(R.string.oops_something_wrong_server))
            }
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
    }

    override fun onResume() {
        super.onResume()
        // Checking in onResume instead of onCreate means every return to this screen, from
        // settings or a dialog, starts a new check.
        checkAppUpdate()
    }
}
