/*
 * Main screen that hosts the bottom navigation and keeps the stored login checked while it is
 * open. Creating the activity applies the saved language, registers it as the current activity,
 * binds the navigation bar and sends the filter-data request. Each resume makes sure one repeating
 * timer exists; every tick resends the stored credentials. When the server answers with a status
 * other than SUCCESS, the locale is changed and the user is logged out or sent to login. A
 * notification intent delivered to the running activity opens ReportsSettingsActivity instead.
 */
package com.welratec.btrackmanager.ui.activity

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.sahaj.schoolbusmanager.R
import com.welratec.btrackmanager.extra.AppConstants
import com.welratec.btrackmanager.extra.RootApplication
import com.welratec.btrackmanager.extra.utils.LanguageUtils
import com.welratec.btrackmanager.widget.BaseActivity
import com.welratec.btrackmanager.widget.LocaleHelper
import core.common.base.api.ApiResponse
import core.common.base.api.StatusResponse
import core.common.base.prefs.PrefKeys
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Set in onCreate, so reading activity before any onCreate throws because of lateinit;
         * afterwards it holds the most recently created instance.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var instance: MainActivity
        val activity: MainActivity get() = instance
    }

    /**
     * Created once in startTimer and cancelled in onDestroy and on both logout paths, so at most
     * one timer ticks per activity.
     */
    private var timer: CountDownTimer? = null
    /**
     * Starts as "en" and is replaced by the response's lngCode; it decides which branch of login
     * picks the locale.
     */
    private var languageCode = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Assigned before setupNavigation so the companion accessor, used by logout's setLocale,
        // already points at this activity.
        instance = this
        setupNavigation()
    }

    override fun onDestroy() {
        // Stopping the timer first keeps a pending tick from calling login on a destroyed
        // activity.
        timer?.cancel()
        RootApplication.getInstance().socketManager?.disconnectNotificationSocket()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // startTimer checks for an existing timer, so repeated resumes do not stack timers.
        startTimer()
    }
    private fun setupNavigation() {
        LanguageUtils(this).updateLanguage()
        RootApplication.getInstance().setCurrentActivity(this)

        // Throws ClassCastException if the navigationHost view holds anything other than a
        // NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navigationHost) as NavHostFragment
        bottomNavigation.setupWithNavController(navHostFragment.findNavController())

        fetchFilterData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent) {
        // A missing extra counts as false, so ordinary intents open nothing.
        val isNotification = intent.getBooleanExtra("isFromNotification", false)
        if (isNotification) {
            val intent = Intent(this, ReportsSettingsActivity::class.java)
            intent.putExtra("isFromNotification", isNotification)
            startActivity(intent)
        }
    }

    /**
     * The spinner is switched on here and off in both onNext and onError, so every outcome ends
     * the loading state.
     */
    private fun logout() {
        try {
            setLoading(true)

            apiService.logout(
                "doLogout",
                prefsHelper.getString(PrefKeys.DEVICE_TOKEN),
                prefsHelper.getUserId(),
                "VTS",
                prefsHelper.getString(PrefKeys.DEVICE_ID),
                "Logout",
                "0",
                "Detail",
                "", "0"
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<Any>> {
                    override fun onComplete() {}

                    override fun onSubscribe(disposable: Disposable) {}

                    override fun onNext(response: ApiResponse<Any>) {
                        setLoading(false)
                        // On a non-success answer nothing is cleared and the user stays signed in.
                        if (response.isSuccess()) {
                            prefsHelper.clear()

                            //for clear all notifications from the tray
                            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.cancelAll()
                            try {
                                timer?.cancel()
                                // Takes the device's system locale rather than the app's, so the
                                // language goes back to the phone setting after logout.
                                val local: Locale = Resources.getSystem().getConfiguration().locale
                                val language = local.getLanguage()
                                LocaleHelper().setLocale(activity, language)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            finish()
                            navigateTo(LoginActivity::class.java)
                        } else
                            showMessage(getString(R.string.try_again))
                    }

                    override fun onError(t: Throwable) {
                        setLoading(false)
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resends the stored username and password through a Retrofit Call; the callback checks
     * whether the server still accepts them.
     */
    private fun login() {
        try {
            apiService.login(
                "doLogin",
                prefsHelper.getString(PrefKeys.USER_NAME),
                prefsHelper.getString(PrefKeys.PASSWORD),
                prefsHelper.getString(PrefKeys.DEVICE_ID),
                prefsHelper.getString(PrefKeys.DEVICE_TOKEN),
                "1.4",
                "com.sahaj.schoolbusmanager",
                AppConstants.DEVICE_TYPE,
                showAgreeAndDisAgreeForm = false,
                isLoginAppVersion = true,
                applicationVersion = AppConstants.APPLICATION_VERSION,
                methodName = "Login", actualSpeed = "0",
                returnType = "Detail", lastStopType = "",
                WPR = "0"
            )
                .enqueue(object : Callback<StatusResponse> {
                    override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                        try {
                            // A null body, which Retrofit returns for non-2xx responses, falls
                            // through to the server-error message.
                            response.body()?.let { apiResult ->
                                if (apiResult.status != "SUCCESS") {
                                    // This local shadows the field and starts as the response
                                    // language. If lngCode is "en", setLocale gets that language.
                                    // Otherwise setLocale runs only when
                                    // isHungarianDateFormatRequired returns true, and a non-null
                                    // localeVariant forces "hu". Example: lngCode "en", language
                                    // "de" gives setLocale("de").
                                    var languageCode = apiResult.language
                                    if (apiResult.lngCode != null) {
                                        this@MainActivity.languageCode = apiResult.lngCode
                                    }
                                    if (this@MainActivity.languageCode != "en") {
                                        if (LanguageUtils.isHungarianDateFormatRequired(
                                                this@MainActivity.languageCode
                                            )
                                        ) {
                                            if (apiResult.localeVariant != null) {
                                                languageCode = "hu"
                                            }
                                            setLocale(languageCode)
                                        }
                                    } else {
                                        setLocale(languageCode)
                                    }
                                    timer?.cancel()
                                    // A user still marked logged in goes through the server
                                    // logout; otherwise preferences are cleared locally before the
                                    // login screen opens.
                                    if (isLoggedIn()) {
                                        logout()
                                    } else {
                                        prefsHelper.clear()
                                        navigateTo(LoginActivity::class.java)
                                    }
                                }
                            } ?: showMessage(getString(R.string.oops_something_wrong_server))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("e", "e", e)
                        }
                    }

                    // A network failure only shows a message; the timer keeps running and retries
                    // on the next tick.
                    override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * millisInFuture is the current epoch time in milliseconds, a span of decades, so onTick
     * repeats every 1,800,000 ms (30 minutes) and onFinish in practice never runs. CountDownTimer
     * calls onTick right after start, so the first check happens on the first resume.
     */
    private fun startTimer() {
        if (timer == null) {
            // re-validates the login every 30 minutes while logged in
            timer = object : CountDownTimer(System.currentTimeMillis(), 1800000L)
            {
                override fun onTick(millisUntilFinished: Long) {
                    if (isLoggedIn()) {
                        login()
                    }
                }

                override fun onFinish() {
                }
            }
            timer?.start()
        }
    }

    /**
     * The result is discarded and only errors are printed. No observeOn is needed because nothing
     * touches the UI.
     */
    private fun fetchFilterData()
    {
        if (isLoggedIn()) {
            apiService.getTrakZeeFilterData(
                "getTrakZeeFilterData",
                prefsHelper.getUserId(),
                "School"
            )
                .doOnSuccess { }
                .doOnError { it.printStackTrace() }
                .subscribeOn(Schedulers.io())
                .subscribe()
        } else {
            // With no logged-in user, no request is sent.
            showNotLoggedIn()
        }
    }
}
