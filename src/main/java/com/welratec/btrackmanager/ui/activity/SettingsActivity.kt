/*
 * Runs one settings screen built on a ViewFlipper whose children are the pages shown by showPage:
 * a menu page, notification switches, a reorderable port list, map-type choice, about, password
 * change, a support web view and a support-contact card. Row clicks go through handleRowClick to
 * showPage, which sets the toolbar title and flipper child through showPageWithTitle, then
 * re-reads the switch states from preferences and re-attaches the switch listeners. Back presses
 * and the toolbar navigation icon both run onBackPressed. It saves a changed port order to the
 * server before leaving page 2, and otherwise returns to page 0 or finishes. Preferences go
 * through prefsHelper(); password change, logout and port saving go through apiService() and act
 * on the reply on the main thread.
 */
package com.welratec.btrackmanager.ui.activity

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import core.common.base.api.ApiResponse
import core.common.base.api.AppUtils
import core.common.base.api.StatusResponse
import core.common.base.prefs.PrefKeys
import core.common.base.dialog.AlertDialogHelper
import com.sahaj.schoolbusmanager.R
import com.welratec.btrackmanager.extra.ImageLoader
import com.welratec.btrackmanager.extra.RootApplication
import com.welratec.btrackmanager.extra.utils.LanguageUtils
import com.welratec.btrackmanager.model.MapTypeBean
import com.welratec.btrackmanager.ui.adapter.MapTypeAdapter
import com.welratec.btrackmanager.ui.adapter.PortSettingAdapter
import com.welratec.btrackmanager.widget.BaseActivity
import com.welratec.btrackmanager.widget.LocaleHelper
import com.welratec.btrackmanager.widget.PasswordEditText
import com.welratec.btrackmanager.widget.drag.DragListener
import com.welratec.btrackmanager.widget.drag.PortItemTouchCallback
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import lib.maps.provider.MapProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener,
    DragListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the port list edited on page 2. Its getPortJson() is compared with the stored
     * portSettings on back to decide whether a save request is sent, and it is reloaded from
     * preferences each time page 2 opens.
     */
    private var portAdapter: PortSettingAdapter? = null
    /**
     * Attached to rlvPort in onCreate. onStartDrag forwards drag starts from the adapter to this
     * helper, so it must exist before any drag begins.
     */
    private  var itemTouchHelper: ItemTouchHelper? = null
    /**
     * When true, updatePortSettings neither shows nor hides the loader on start or on a response.
     * onBackPressed sets it to false before saving, so that save shows the loader and hides it
     * again.
     */
    private var keepProgress: Boolean = false
    /**
     * Set by onShowFileChooser and used once in onActivityResult for request code 2. It is reset
     * to null afterwards, so a later file input on the page can store a fresh callback.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileCallback: ValueCallback<Uri>? = null
    /**
     * Toolbar save action. Every showPage call and every back press hide it, and only page 5
     * (change password) makes it visible again.
     */
    private var saveMenuItem: MenuItem? = null
    private var mapTypeAdapter: MapTypeAdapter? = null

    /**
     * These two flags are shared by the WebViewClient callbacks in setupWebView. Together they
     * decide whether a finished page load should hide the loader; the trace is at onPageFinished.
     */
    var isPageReady = false
    var isLoading = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_setting)
        // Picking a map applies the choice. A mapId of 1 selects the Google provider, and any
        // other id or a null choice selects OSM. The choice is stored as JSON, map type 1 is
        // saved, and the isDefaultMap flags are recomputed, so that items with the chosen mapId
        // are flagged and all others are cleared.
        mapTypeAdapter = MapTypeAdapter(this, object : MapTypeAdapter.MapTypeListener {
            override fun onItemClick(position: Int, mapType: MapTypeBean?) {
                // a set map status other than "0" or "" needs confirmation first
                if (!RootApplication.getInstance().session()!!.mapStatus().equals("0", true)) {
                    if (!RootApplication.getInstance().session()?.mapStatus().equals("", true)) {
                        // On confirm, the stored map status is cleared and then the same steps as
                        // the direct path below run. On cancel, the adapter is only redrawn from
                        // its unchanged items, so the earlier default stays marked.
                        AlertDialogHelper.show(
                            this@SettingsActivity,
                            getString(R.string.waring),
                            getString(R.string.map_changes_error),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            false, object : AlertDialogHelper.AlertListener {
                                override fun onConfirm() {
                                    RootApplication.getInstance().session()?.clearMapStatus()
                                    val mapTypeProvider =
                                        if (mapType != null && mapType.mapId == 1) MapProvider.MAP_PROVIDER_GOOGLE else MapProvider.MAP_PROVIDER_OSM
                                    RootApplication.getInstance().setMapProvider(mapTypeProvider)
                                    val selectedMap = Gson().toJson(mapType)
                                    prefsHelper().saveSelectedMap(selectedMap)
                                    prefsHelper().setMapType(1)

                                    // With a null mapType this loop clears the flag on every item,
                                    // because the condition fails for all of them.
                                    for (m in mapTypeAdapter?.items!!) {
                                        m.isDefaultMap = mapType != null && m.mapId == mapType.mapId
                                    }
                                    // The whole list is serialized after the flags change, so the
                                    // next onCreate restores the new default from
                                    // prefsHelper().mapTypes.
                                    val mapTypeList = Gson().toJson(mapTypeAdapter?.items)
                                    prefsHelper().saveMapTypes(mapTypeList)
                                    mapTypeAdapter?.notifyDataSetChanged()
                                }

                                override fun onCancel() {
                                    mapTypeAdapter?.notifyDataSetChanged()
                                }
                            })
                        // Returning here keeps the direct apply below from running while the
                        // dialog is still open. The choice is applied only from onConfirm.
                        return
                    }
                }
                // This is the direct path, taken when the map status is "0" or empty. It is
                // identical to onConfirm except that it does not clear the map status.
                val mapTypeProvider = if (mapType != null && mapType.mapId == 1) MapProvider.MAP_PROVIDER_GOOGLE else MapProvider.MAP_PROVIDER_OSM
                RootApplication.getInstance().setMapProvider(mapTypeProvider)
                val selectedMap = Gson().toJson(mapType)
                prefsHelper().saveSelectedMap(selectedMap)
                prefsHelper().setMapType(1)

                for (m in mapTypeAdapter?.items!!) {
                    m.isDefaultMap = mapType != null && m.mapId == mapType.mapId
                }
                val mapTypeList = Gson().toJson(mapTypeAdapter?.items)
                prefsHelper().saveMapTypes(mapTypeList)
                mapTypeAdapter?.notifyDataSetChanged()
            }
        })
        // These rows only flip their switch through onViewClicked. The switch listener attached in
        // setupListeners then writes the preference.
        findViewById<View>(R.id.vgNotification).setOnClickListener {
            onViewClicked(it)
        }
        findViewById<View>(R.id.vgSound).setOnClickListener {
            onViewClicked(it)
        }
        findViewById<View>(R.id.vgVibrate).setOnClickListener {
            onViewClicked(it)
        }

        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapTypeAdapter
        findViewById<RecyclerView>(R.id.rvMapType).layoutManager = LinearLayoutManager(this)

        // The adapter receives this activity as its DragListener, so its drag handles call
        // onStartDrag, which hands them to itemTouchHelper.
        portAdapter = PortSettingAdapter(this, this)

        findViewById<RecyclerView>(R.id.rlvPort).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rlvPort).adapter = portAdapter
        findViewById<RecyclerView>(R.id.rlvPort).layoutManager = LinearLayoutManager(this)

        // The touch callback wraps portAdapter, so drag moves handled by itemTouchHelper act on
        // that same adapter.
        val callback = PortItemTouchCallback(portAdapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(findViewById<RecyclerView>(R.id.rlvPort))

        findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE

        // The save menu is inflated straight into the toolbar. Only menu_save is acted on, where
        // it runs validateAndChangePassword, and the listener returns false in every case.
        findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_setting_save)
        saveMenuItem = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_save)
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_save) {
                validateAndChangePassword()
            }
            false
        }

        // All three password fields start masked. swShowPass switches them between masked and
        // plain text in onCheckedChanged.
        findViewById<PasswordEditText>(R.id.edRetypePass).transformationMethod = PasswordTransformationMethod.getInstance()
        findViewById<PasswordEditText>(R.id.edOldPass).transformationMethod = PasswordTransformationMethod.getInstance()
        findViewById<PasswordEditText>(R.id.edNewPass).transformationMethod = PasswordTransformationMethod.getInstance()

        findViewById<AppCompatTextView>(R.id.tv_username).text = prefsHelper().getString(PrefKeys.USER_NAME)

        // showPage(0) also runs updateNotificationSwitches, updateTrafficLayerSwitch and
        // setupListeners. On this first call the switch states are set before any listener exists,
        // so setting them writes nothing back to preferences.
        showPage(0)

        // The stored map-type list is restored only when the preference is non-null and not empty.
        // Otherwise the adapter keeps the items it was built with.
        if (prefsHelper().mapTypes != null) {
            if (!prefsHelper().mapTypes.equals("", true)) {
                // The TypeToken keeps the generic element type, so Gson builds MapTypeBean objects
                // instead of generic maps.
                val type = object : TypeToken<ArrayList<MapTypeBean>>() {
                }.type
                val mapTypeList = Gson().fromJson<ArrayList<MapTypeBean>>(prefsHelper().mapTypes, type)
                mapTypeAdapter?.items = mapTypeList
            }
        }

        if(prefsHelper().getBoolean(PrefKeys.HIDE_CHANGE_PASSWORD)) {
            findViewById<Group>(R.id.groupChangePassword).visibility = View.GONE
        }
        // Every menu row, and both the text and the tap area of the support email and mobile
        // entries, route through handleRowClick.
        findViewById<View>(R.id.viewNotification).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.viewPort).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.viewMap).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.view_about_us).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.view_change_password).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.view_support).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.view_logout).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.viewDisconnect).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<AppCompatTextView>(R.id.tvSupportEmail).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.viewMailClick).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<AppCompatTextView>(R.id.tvSupportMobile).setOnClickListener {
            handleRowClick(it)
        }
        findViewById<View>(R.id.viewMobileClick).setOnClickListener {
            handleRowClick(it)
        }

        // Support row visibility depends on SUPPORT_TYPE. Type 2 always shows the row. Types above
        // 2 show it only when the stored email or mobile is longer than one character, and any
        // other type hides it. Example: type 3 with an empty email and a one-character mobile
        // hides the row.
        if(prefsHelper().getInt(PrefKeys.SUPPORT_TYPE) == 2) {
            findViewById<Group>(R.id.groupSupport).visibility = View.VISIBLE
        } else {
            findViewById<Group>(R.id.groupSupport).visibility = if(prefsHelper().getInt(PrefKeys.SUPPORT_TYPE) > 2 && (prefsHelper().getString(PrefKeys.SUPPORT_EMAIL).length>1 || prefsHelper().getString(PrefKeys.SUPPORT_MOBILE).length>1)) View.VISIBLE else View.GONE
        }

    }

    /**
     * Maps a clicked view id to an action: about is page 4, support 6, notification 1, port 2, map
     * 3 and password 5. Logout and disconnect share confirmLogout with different titles, and
     * performLogout later compares that title to choose which path it takes.
     */
    private fun handleRowClick(view: View) {
        when (view.id) {
            R.id.view_logout -> confirmLogout(getString(R.string.logout))
            R.id.viewDisconnect -> confirmLogout(getString(R.string.disconnect))
            R.id.view_about_us -> showPage(4)
            R.id.view_support -> showPage(6)
            R.id.viewNotification -> showPage(1)
            R.id.viewPort -> showPage(2)
            R.id.viewMap -> showPage(3)
            R.id.view_change_password -> showPage(5)
            R.id.tvSupportEmail,
            R.id.viewMailClick -> {
                // Builds a mailto URI from the stored support email so a mail app opens with the
                // recipient filled in.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/plain"
                intent.data = Uri.parse("mailto:${prefsHelper().getString(PrefKeys.SUPPORT_EMAIL)}")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            R.id.tvSupportMobile,
            R.id.viewMobileClick -> {
                // ACTION_DIAL only opens the dialer with the stored number filled in; it does not
                // place the call itself.
                val uri = Uri.parse("tel:${prefsHelper().getString(PrefKeys.SUPPORT_MOBILE)}")
                startActivity(Intent(Intent.ACTION_DIAL, uri))
            }
        }
    }

    /**
     * Called by PortSettingAdapter through DragListener; the helper then tracks the drag for that
     * row.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }

    /**
     * The close item is visible only when flipper child 5 (change password) is displayed. This is
     * computed when the options menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        val itemClose = menu.findItem(R.id.menu_close)
        itemClose.isVisible = findViewById<ViewFlipper>(R.id.vsSetting).displayedChild == 5
        return true
    }

    /**
     * Close calls the superclass back handling directly. This skips the overridden onBackPressed,
     * so no port save, field clearing or page walk-back happens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_close) super.onBackPressed()
        return true
    }


    /**
     * The first steps always run on any page: the save item is hidden, password visibility is
     * turned off, all three password fields are emptied and the keyboard is hidden. Page-specific
     * handling follows.
     */
    override fun onBackPressed() {
        saveMenuItem?.isVisible = false
        findViewById<SwitchCompat>(R.id.swShowPass).isChecked = false
        findViewById<PasswordEditText>(R.id.edNewPass).setText("")
        findViewById<PasswordEditText>(R.id.edOldPass).setText("")
        findViewById<PasswordEditText>(R.id.edRetypePass).setText("")
        LanguageUtils.hideKeyboard(
            this@SettingsActivity,
            findViewById<PasswordEditText>(R.id.edNewPass)
        )

        //call here save api if port json change
        if (findViewById<ViewFlipper>(R.id.vsSetting).displayedChild == 2) {
            // A port save happens only on page 2, when the adapter's JSON differs from the stored
            // JSON. The comparison ignores case, so JSON that differs only in letter case counts
            // as unchanged and the page simply closes below.
            if (!portAdapter?.getPortJson().equals(
                    prefsHelper().portSettings,
                    true
                )
            ) {
                keepProgress = false
                if (isNetworkAvailable())
                    // Online, the save request is sent and its success handler switches to page 0.
                    // Offline, the page returns to 0 without saving, and the next opening reloads
                    // the stored order.
                    updatePortSettings(portAdapter?.getPortJson()!!, "port_info")
                else
                    showPageWithTitle(0, R.string.profile)
                // Returning keeps page 2 on screen until the save response arrives, instead of
                // falling through to the page walk-back below.
                return
            }
        }

        // Page 6 steps back through the web view history. Page 0 clears the fields and finishes,
        // and every other page returns to page 0 with the profile title.
        if (findViewById<ViewFlipper>(R.id.vsSetting).displayedChild == 6)
            goBackInWebView()
        else
            if (findViewById<ViewFlipper>(R.id.vsSetting).displayedChild == 0) {
                resetAndFinish()
            } else
                showPageWithTitle(0, R.string.profile)
    }

    /**
     * Falls back to page 0 once the support web view has no earlier history entry, so repeated
     * back presses walk through the history before leaving the page.
     */
    private fun goBackInWebView() {
        if (findViewById<WebView>(R.id.wvSupportContact).canGoBack()) {
            findViewById<WebView>(R.id.wvSupportContact).goBack()
        } else {
            showPageWithTitle(0, R.string.profile)
        }
    }

    /**
     * Each switch writes its own preference. The show-password switch swaps the transformation
     * method on all three fields. The master notification switch enables and sets sound and
     * vibrate to its own value, which re-enters this listener for them. Example: turning
     * notifications off writes false to NOTIFICATION_ENABLED, NOTIFICATION_SOUND and
     * NOTIFICATION_VIBRATE.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when(compoundButton.id) {
            R.id.switchSound -> prefsHelper().setBoolean(PrefKeys.NOTIFICATION_SOUND, isChecked)
            R.id.switchVibrate -> prefsHelper().setBoolean(PrefKeys.NOTIFICATION_VIBRATE, isChecked)
            R.id.swTrafficLayer -> prefsHelper().isTrafficLayer = isChecked
            R.id.swShowPass -> {
                if (isChecked) {
                    findViewById<PasswordEditText>(R.id.edRetypePass).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                    findViewById<PasswordEditText>(R.id.edOldPass).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                    findViewById<PasswordEditText>(R.id.edNewPass).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<PasswordEditText>(R.id.edRetypePass).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    findViewById<PasswordEditText>(R.id.edOldPass).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    findViewById<PasswordEditText>(R.id.edNewPass).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
            }
            R.id.switchNotification -> {
                findViewById<SwitchCompat>(R.id.switchSound).isEnabled = isChecked
                findViewById<SwitchCompat>(R.id.switchVibrate).isEnabled = isChecked

                findViewById<SwitchCompat>(R.id.switchSound).isChecked = isChecked
                findViewById<SwitchCompat>(R.id.switchVibrate).isChecked = isChecked
                prefsHelper().setBoolean(PrefKeys.NOTIFICATION_ENABLED, isChecked)
            }
        }
    }

    /**
     * Tapping a row flips its switch. The sound and vibrate rows do nothing while the master
     * notification switch is off, which matches those switches being disabled.
     */
    private fun onViewClicked(view: View) {
        when (view.id) {
            R.id.vgNotification -> findViewById<SwitchCompat>(R.id.switchNotification).isChecked = !findViewById<SwitchCompat>(R.id.switchNotification).isChecked
            R.id.vgSound -> {
                if (findViewById<SwitchCompat>(R.id.switchNotification).isChecked) {
                    findViewById<SwitchCompat>(R.id.switchSound).isChecked =
                        !findViewById<SwitchCompat>(R.id.switchSound).isChecked
                }
            }
            R.id.vgVibrate -> {
                if (findViewById<SwitchCompat>(R.id.switchNotification).isChecked) {
                    findViewById<SwitchCompat>(R.id.switchVibrate).isChecked =
                        !findViewById<SwitchCompat>(R.id.switchVibrate).isChecked
                }
            }
        }
    }

    /**
     * The navigation icon is removed only when the resolved title text equals the SETTINGS string,
     * ignoring case; every other title gets the back icon. Unlike showPage, this does not touch
     * saveMenuItem or re-read the switches.
     */
    fun showPageWithTitle(pageIndex: Int, stringResId: Int) {
        if (getString(stringResId).equals(getString(R.string.SETTINGS), true)) {
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
        } else {
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        }
        findViewById<Toolbar>(R.id.toolbar).title = getString(stringResId)
        findViewById<ViewFlipper>(R.id.vsSetting).displayedChild = pageIndex
    }

    /**
     * Request code 2 matches the chooser started in onShowFileChooser, and any other code goes to
     * the superclass. On Lollipop and later, a cancelled pick or a missing data string passes null
     * to the callback. The WebView still needs that answer before it can open another chooser.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 2 || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            } else {
                var results: Array<Uri>? = null
                //Check if response is positive
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    }
                }
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // In this branch the single-Uri callback gets the picked URI, or null when cancelled.
            // An exception while reading the result is shown in a toast, and the callback still
            // receives null.
            if (requestCode == 2) {
                if (fileCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data)
                    return
                }
                var result: Uri? = null
                try {
                    if (resultCode == RESULT_OK && data != null) {
                        result = data.data
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext, "activity :" + e,
                        Toast.LENGTH_LONG
                    ).show()
                }
                fileCallback?.onReceiveValue(result)
                fileCallback = null
            } else super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The checks run in order, and the first one that fails shows its message and stops: old
     * password empty after trim, new or retyped password empty, trimmed new and retyped not equal,
     * then a space in either field. Example: "abc " and "abc" pass the match check because both
     * trim to "abc".
     */
    private fun validateAndChangePassword() {
        if (findViewById<PasswordEditText>(R.id.edOldPass).text.toString().trim() == "") {
            showMessage(getString(R.string.please_enter_old_password))
        } else if (findViewById<PasswordEditText>(R.id.edNewPass).text.toString() == "") {
            showMessage(getString(R.string.please_enter_new_password))
        } else if (findViewById<PasswordEditText>(R.id.edRetypePass).text.toString() == "") {
            showMessage(getString(R.string.please_retype_new_password))
        } else if (findViewById<PasswordEditText>(R.id.edNewPass).text.toString().trim() !=
            findViewById<PasswordEditText>(R.id.edRetypePass).text.toString().trim()
        ) {
            showMessage(getString(R.string.retype_password_doesn_match))
        } else if (LanguageUtils.containsSpace(findViewById<PasswordEditText>(R.id.edNewPass))
            || LanguageUtils.containsSpace(findViewById<PasswordEditText>(R.id.edRetypePass))
        ) {
            showMessage(getString(R.string.space_not_allowed_in_password))
        } else {
            try {
                LanguageUtils.hideKeyboard(
                    this@SettingsActivity,
                    findViewById<PasswordEditText>(R.id.edOldPass)
                )
            } catch (e: Exception) {
                // A failure while hiding the keyboard is only logged, so the request below still
                // goes out.
                e.printStackTrace()
            }
            //change password api call here
            if (isNetworkAvailable()) {
                // The trimmed old password and the trimmed retyped password are sent as the new
                // one. The match check above makes it equal to the trimmed new field.
                changePassword(
                    findViewById<PasswordEditText>(R.id.edOldPass).text.toString().trim(),
                    findViewById<PasswordEditText>(R.id.edRetypePass).text.toString().trim()
                )
            } else showNetworkError()
        }
    }

    /**
     * Called at the end of every showPage, after the switch states are loaded from preferences.
     * Setting a listener replaces the previous one, so repeated calls do not stack handlers. The
     * toolbar navigation icon routes to onBackPressed.
     */
    private fun setupListeners() {

        findViewById<SwitchCompat>(R.id.switchSound).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.switchVibrate).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.switchNotification).setOnCheckedChangeListener(this)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            this.onBackPressed()
        }

        findViewById<SwitchCompat>(R.id.swShowPass).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.swTrafficLayer).setOnCheckedChangeListener(this)
    }

    /**
     * On a reply whose status is exactly "SUCCESS", all preferences and user data are cleared,
     * this screen and MainActivity.activity are finished, and the login screen opens. Any other
     * status shows the server message. A transport error shows the generic error and hides the
     * loader.
     */
    private fun changePassword(strOldPass: String, strNewPass: String) {
        showLoader(true)
        apiService().requestObservable(
            "changePassword",
            prefsHelper().userId,
            prefsHelper().getString(PrefKeys.USER_NAME, ""),
            strOldPass, strNewPass,
            "Update",
            "0", "Detail", "From Tree", prefsHelper().userId.toString()
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                Observer<ApiResponse<Any>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {}
                override fun onNext(response: ApiResponse<Any>) {
                    showLoader(false)
                    try {
                        if (response.status == "SUCCESS") {
                            prefsHelper().clear()
                            AppUtils.clearUserData()
                            finish()
                            MainActivity.activity.finish()
                            openActivity(LoginActivity::class.java)
                            showMessage(getString(R.string.password_change_successfully))
                        } else {
                            showMessage(response.message)
                        }
                    } catch (e: Exception) {
                        showLoader(false)
                        showMessage("error")
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                    showError()
                    showLoader(false)
                }
            })
    }

    /**
     * Used only when leaving from page 0; empties the password fields before finishing.
     */
    private fun resetAndFinish() {
        findViewById<PasswordEditText>(R.id.edNewPass).setText("")
        findViewById<PasswordEditText>(R.id.edOldPass).setText("")
        findViewById<PasswordEditText>(R.id.edRetypePass).setText("")
        finish()
    }

    /**
     * Hides the save item first, so only page 5 shows it. Page 2 reloads the port adapter from
     * stored JSON each time, which drops any reorder that was never saved. Page 6 depends on
     * SUPPORT_TYPE: type 2 loads the web view, and types above 2 switch on to child 7. Example:
     * type 3 online ends on child 7 titled contact support.
     */
    private fun showPage(i: Int) {
        saveMenuItem?.isVisible = false
        when (i) {
            0 -> showPageWithTitle(0, R.string.profile)
            1 -> showPageWithTitle(1, R.string.notification)
            2 -> {
                portAdapter?.setPortJson(prefsHelper().portSettings)
                showPageWithTitle(2, R.string.port)
            }
            3 -> showPageWithTitle(3, R.string.map)
            4 -> {
                // The version label is built from the version string resource followed by a fixed
                // text.
                findViewById<TextView>(R.id.tv_version).text = "${getString(R.string.version)} 1.4"
                showPageWithTitle(4, R.string.about_us)
            }
            5 -> {
                saveMenuItem?.isVisible = true
                showPageWithTitle(5, R.string.change_password)
            }
            6 -> {
                showPageWithTitle(6, R.string.contact_support)
                if (isNetworkAvailable()) {
                    if(prefsHelper().getInt(PrefKeys.SUPPORT_TYPE) == 2) {
                        setupSupportWebView()
                    } else if(prefsHelper().getInt(PrefKeys.SUPPORT_TYPE) > 2) {
                        showPageWithTitle(7, R.string.contact_support)
                        updateSupportContact()
                    }
                } else {
                    // Offline, child 6 stays displayed with the contact support title, and only
                    // the network error is shown.
                    showNetworkError()
                }
            }
            7 -> showPageWithTitle(7, R.string.logout)
        }
        // These three calls run for every page, so the switches always match preferences after a
        // page change. Listeners are re-attached last.
        updateNotificationSwitches()
        updateTrafficLayerSwitch()
        setupListeners()
    }

    private fun updateTrafficLayerSwitch() {
        findViewById<SwitchCompat>(R.id.swTrafficLayer).isChecked = prefsHelper().isTrafficLayer
    }

    /**
     * Sound and vibrate are read first and the master switch is set last. When listeners are
     * already attached and the master value changes, onCheckedChanged cascades to sound and
     * vibrate. NOTIFICATION_ENABLED defaults to true when it has never been stored.
     */
    private fun updateNotificationSwitches() {
        findViewById<SwitchCompat>(R.id.switchSound).isChecked = prefsHelper().getBoolean(PrefKeys.NOTIFICATION_SOUND)
        findViewById<SwitchCompat>(R.id.switchVibrate).isChecked = prefsHelper().getBoolean(PrefKeys.NOTIFICATION_VIBRATE)

        var switchNotification = true

        if (!prefsHelper().getBoolean(PrefKeys.NOTIFICATION_ENABLED, true)) {
            switchNotification = false
            findViewById<SwitchCompat>(R.id.switchSound).isEnabled = false
            findViewById<SwitchCompat>(R.id.switchVibrate).isEnabled = false
            findViewById<SwitchCompat>(R.id.switchSound).isEnabled = false
            findViewById<SwitchCompat>(R.id.switchVibrate).isEnabled = false
        }
        findViewById<SwitchCompat>(R.id.switchNotification).isChecked = switchNotification
    }

    /**
     * Pull-to-refresh reinstalls the web clients and reloads the support page. The spinner is
     * cleared at once, and the loader is left to the page callbacks.
     */
    override fun onRefresh() {
        setupWebView()
        findViewById<SwipeRefreshLayout>(R.id.swipe_support_contact).isRefreshing = false
    }

    /**
     * The chrome client sends page file inputs to the system chooser with request code 2.
     * Returning true tells the WebView that the answer will come through filePathCallback in
     * onActivityResult. This replaces the plain chrome client set in setupSupportWebView, so it
     * must run after it.
     */
    private fun setupWebView() {
        findViewById<WebView>(R.id.wvSupportContact).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                this@SettingsActivity.filePathCallback = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    2
                )
                return true
            }
        }
        findViewById<WebView>(R.id.wvSupportContact).webViewClient = object : WebViewClient() {

            // Trace of the flags: a normal load runs onPageStarted (isLoading false), then
            // finishes with isPageReady false, which sets isLoading true and hides the loader.
            // When shouldOverrideUrlLoading runs while isLoading is false, isPageReady becomes
            // true, so the next finish only clears that flag and the following finish hides the
            // loader.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isPageReady)
                    isLoading = true
                if (isLoading && !isPageReady) {
                    showLoader(false)
                } else {
                    isPageReady = false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isLoading = false
            }

            // Every navigation is loaded into this same view and true is returned, so links stay
            // inside the support page. isLoading is reset for the flag logic in onPageFinished.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!isLoading) {
                    isPageReady = true
                }
                isLoading = false
                view?.loadUrl(url)
                return true
            }
        }
        findViewById<WebView>(R.id.wvSupportContact).loadUrl("https://helpdesk.example/portal/home")
    }

    /**
     * Shows the loader, which onPageFinished later hides. It then enables cookies, including
     * third-party cookies on Lollipop and later, and sets JavaScript, DOM storage and zoom options
     * before setupWebView loads the page. The refresh listener is registered only here, so
     * pull-to-refresh is wired up only after the web view support page has been opened.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupSupportWebView() {
        showLoader(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.wvSupportContact), true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        findViewById<WebView>(R.id.wvSupportContact).webChromeClient = WebChromeClient()
        val webSettings: WebSettings = findViewById<WebView>(R.id.wvSupportContact).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        setupWebView()
        findViewById<SwipeRefreshLayout>(R.id.swipe_support_contact).setOnRefreshListener(this)

    }

    /**
     * On a successful reply, all notifications are cancelled and MainActivity's locale is set back
     * to the system language, with any failure there only logged. If the title matches the logout
     * string, all preferences are cleared and the login screen opens. Any other title resets
     * activation, unregisters this device and opens the activation screen. The new screen opens
     * before this one finishes.
     */
    private fun performLogout(title: String) {
        if (isNetworkAvailable()) {
            try {
                showLoader(true)
                val sessionKey: String = prefsHelper().getString(PrefKeys.SESSION_KEY)
                apiService().requestObservable(
                    "doLogout", sessionKey, prefsHelper().userId,
                    "VTS", prefsHelper().getString(PrefKeys.DEVICE_KEY), "Logout",
                    "0", "Detail", "", "0"
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ApiResponse<Any>> {
                        override fun onComplete() {}
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(response: ApiResponse<Any>) {
                            showLoader(false)
                            if (response.isSuccess) {
                                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                notificationManager.cancelAll()
                                try {
                                    val systemLocale = Resources.getSystem().configuration.locale.language
                                    LocaleHelper()
                                        .setLocale(MainActivity.activity, systemLocale)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                                val intent : Class<*>
                                if (title.equals(getString(R.string.logout), true)) {
                                    prefsHelper().clear()
                                    intent = LoginActivity::class.java
                                } else {
                                    prefsHelper().resetActivation()
                                    AppUtils.unregisterDevice(deviceId())
                                    intent = ActivationActivity::class.java

                                }

                                openActivity(intent)
                                finish()

                            } else {
                                // A reply that is not successful leaves the session as it is and
                                // asks the user to try again.
                                showMessage(getString(R.string.try_again))
                            }
                        }

                        override fun onError(e: Throwable) {
                            showLoader(false)
                            showMessage(getString(R.string.oops_something_wrong_server))
                        }
                    })
            } catch (exception: java.lang.Exception) {
                exception.printStackTrace()
            }
        } else {
            showNetworkError()
        }
    }

    /**
     * Logout and disconnect share the same confirmation message and differ only in the dialog
     * title, which is passed on to performLogout. Cancel does nothing.
     */
    private fun confirmLogout(title: String) {
        try {
            AlertDialogHelper.show(
                this@SettingsActivity,
                title, getString(R.string.are_you_sure_want_to_log_out),
                getString(R.string.yes), getString(R.string.no),
                object : AlertDialogHelper.AlertListener {
                    override fun onConfirm() {
                        performLogout(title)
                    }
                    override fun onCancel() {
                    }
                }
            )
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * A contact counts as present only when its stored string is longer than one character. Both
     * present shows both groups. With the mobile missing, the mail group is shown if the email is
     * present and otherwise everything is hidden. With only the email missing, only the mobile
     * group is shown. The value texts are filled in every case.
     */
    private fun updateSupportContact() {
            ImageLoader.load(this, findViewById<AppCompatImageView>(R.id.ivSupportPersonProfile), prefsHelper().getInt(PrefKeys.SUPPORT_PERSON_PROFILE))
            findViewById<AppCompatTextView>(R.id.tvSupportPersonName).text = prefsHelper().getString(PrefKeys.SUPPORT_PERSON_NAME)

            if(prefsHelper().getString(PrefKeys.SUPPORT_MOBILE).length > 1 && prefsHelper().getString(PrefKeys.SUPPORT_EMAIL).length > 1) {
                findViewById<Group>(R.id.groupMobile).visibility = View.VISIBLE
                findViewById<Group>(R.id.groupMail).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvSupportEmail).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvSupportMobile).visibility = View.VISIBLE
            } else {
                if(prefsHelper().getString(PrefKeys.SUPPORT_MOBILE).length <= 1) {
                    if(prefsHelper().getString(PrefKeys.SUPPORT_EMAIL).length > 1) {
                        findViewById<Group>(R.id.groupMobile).visibility = View.GONE
                        findViewById<Group>(R.id.groupMail).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.tvSupportEmail).visibility = View.VISIBLE
                    } else {
                        findViewById<Group>(R.id.groupMobile).visibility = View.GONE
                        findViewById<Group>(R.id.groupMail).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.tvSupportEmail).visibility = View.GONE
                    }
                    findViewById<AppCompatTextView>(R.id.tvSupportMobile).visibility = View.GONE
                } else {
                    findViewById<Group>(R.id.groupMobile).visibility = View.VISIBLE
                    findViewById<Group>(R.id.groupMail).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tvSupportEmail).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tvSupportMobile).visibility = View.VISIBLE
                }
            }
            findViewById<AppCompatTextView>(R.id.tvSupportMailValue).text = prefsHelper().getString(PrefKeys.SUPPORT_EMAIL)
            findViewById<AppCompatTextView>(R.id.tvSupportMobileValue).text = prefsHelper().getString(PrefKeys.SUPPORT_MOBILE)

    }

    /**
     * The reply arrives through Retrofit's enqueue callback. Only "SUCCESS" with param "port_info"
     * stores the adapter's current JSON, shows the saved message and returns to page 0. "SUCCESS"
     * with any other param returns silently, and a null body or any other status shows the generic
     * error.
     */
    private fun updatePortSettings(portJson: String, param: String) {
        if (!keepProgress) showLoader(true)

        val userId = prefsHelper().userId
        apiService().requestCall(
            "setMobilesetting",
            userId, param, portJson, "Update", "0", "Detail", "fromTripDetail", prefsHelper().userId.toString()
        )
            .enqueue(object : Callback<StatusResponse> {
                // A failed request always hides the loader, whatever keepProgress is, and shows
                // the generic error, leaving page 2 on screen.
                override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                    showLoader(false)
                    showError()
                }

                override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                    if (!keepProgress) showLoader(false)

                    try {
                        val genericResponse = response.body()
                        if (genericResponse != null) {
                            if (genericResponse.status == "SUCCESS") {
                                if (param == "port_info") {
                                    prefsHelper().savePortSettings(portAdapter?.getPortJson())
                                    showMessage(getString(R.string.port_save_successfully))
                                    showPageWithTitle(0, R.string.profile)
                                }
                                return
                            }
                        }
                        showError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

}
