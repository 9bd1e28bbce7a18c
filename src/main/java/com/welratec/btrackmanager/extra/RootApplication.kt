/*
 * Holds process-wide state for the app: its own instance, a lazily made Dagger component, the map
 * provider, a weak reference to the current activity, the session and a cached ApiService.
 * getInstance works only after onCreate has run; before that the lateinit field throws
 * UninitializedPropertyAccessException.
 */
package com.welratec.btrackmanager.extra

import android.app.Activity
import android.app.Application
import androidx.core.content.ContextCompat
import app.core.common.network.ApiService
import app.core.common.prefs.PrefsHelper
import com.sahaj.schoolbusmanager.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.ref.WeakReference

class RootApplication : Application() {

    companion object {
        private lateinit var instance: RootApplication
        /**
         * Built on first access and then reused for the life of the process.
         */
        val appComponent: AppComponent by lazy { DaggerAppComponent.create() }

        fun getInstance() = instance
    }

    var socketManager: SocketManager? = null
    private var mapProvider = 0
    /**
     * Weak, so a closed screen can still be garbage collected.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var service: ApiService? = null
    private var serviceUrl: String? = null
    private val session by lazy { AppSession(PrefsHelper(this)) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** The API server named by the server setting ("url" in the "server" prefs, else the app's own value). */
    val apiService: ApiService
        get() {
            // The setting is read on every access, so a changed "url" takes effect on the next
            // call. The !! holds because the default is a non-null string.
            val url = getSharedPreferences("server", MODE_PRIVATE).getString("url", getString(R.string.api_base_url))!!
            // The service is rebuilt only when the URL changes: switching from server A to server
            // B builds a new service, and asking for A twice returns the same one.
            if (service == null || url != serviceUrl) {
                // Callbacks of Call-based requests run on the main thread.
                service = Retrofit.Builder().baseUrl(url)
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService::class.java)
                serviceUrl = url
            }
            return service!!
        }

    fun setCurrentActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    fun session() = session

    fun setMapProvider(provider: Int) {
        mapProvider = provider
    }

    fun mapProvider() = mapProvider
}
