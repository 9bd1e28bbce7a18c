/*
 * Base class for every screen, holding the behaviour screens share. Most public methods are
 * aliases that forward to one implementation, so changing the behaviour means changing that one
 * method. The PrefsHelper and the loader dialog are made on first use and kept for the life of the
 * activity. The ApiService always comes from RootApplication, so screens follow a change of
 * server.
 */
package com.welratec.btrackmanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.extra.RootApplication;

import app.core.common.network.ApiService;
import app.core.common.prefs.PrefsHelper;
import core.common.base.prefs.PrefKeys;

/** What every screen shares: prefs, the API server, the loader, messages, network state, navigation and toolbar. */
public class BaseActivity extends AppCompatActivity {
    private PrefsHelper prefsHelper;
    private Dialog loader;

    public PrefsHelper getPrefsHelper() {
        // Created on the first call and reused after that.
        if (prefsHelper == null) prefsHelper = new PrefsHelper(this);
        return prefsHelper;
    }

    public PrefsHelper prefsHelper() { return getPrefsHelper(); }

    public PrefsHelper prefs() { return getPrefsHelper(); }

    public PrefsHelper getHelper() { return getPrefsHelper(); }

    public ApiService getApiService() {
        // Each call reads the server setting again, so a changed URL gives a newly built service.
        return RootApplication.Companion.getInstance().getApiService();
    }

    public ApiService apiService() { return getApiService(); }

    public boolean isLoggedIn() {
        // False when the flag was never stored.
        return getPrefsHelper().getBoolean(PrefKeys.IS_LOGGED_IN);
    }

    public void showNotLoggedIn() {
        showMessage(getString(R.string.not_logged_in));
    }

    public void showLoader(boolean show) {
        if (show) {
            // The dialog is built once and reused. It cannot be cancelled, so only
            // showLoader(false) or hideLoader closes it.
            if (loader == null) {
                loader = new Dialog(this);
                loader.setContentView(new ProgressBar(this));
                loader.setCancelable(false);
            }
            // Skipped while the screen is finishing, so no window is opened for a screen that is
            // closing.
            if (!isFinishing()) loader.show();
        } else if (loader != null) {
            // Dismissing a dialog that is not showing does nothing.
            loader.dismiss();
        }
    }

    public void showLoader() { showLoader(true); }

    public void hideLoader() { showLoader(false); }

    public void showProgress(boolean show) { showLoader(show); }

    /**
     * A null Boolean throws NullPointerException when it is unboxed.
     */
    public void setLoading(Boolean loading) { showLoader(loading); }

    public void showMessage(String message) {
        // A null message is ignored; any other message shows as a long toast.
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showError(String message) { showMessage(message); }

    public void showErrorMessage(String message) { showMessage(message); }

    public void showError() { showMessage(getString(R.string.oops_something_wrong_server)); }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only when an active network exists and is connected; it says nothing about whether
        // the API server answers.
        return info != null && info.isConnected();
    }

    public boolean isInternetAvailable() { return isNetworkAvailable(); }

    public void showNetworkError() {
        showMessage(getString(R.string.internet_connection_not_available));
    }

    public void showNoInternetMessage() { showNetworkError(); }

    public void openActivity(Class<?> activity) {
        // A plain intent with no extras or flags.
        startActivity(new Intent(this, activity));
    }

    public void navigateTo(Class<?> activity) { openActivity(activity); }

    /** The layout's toolbar as a plain bar whose navigation goes back; its title and icon stay the screen's. */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Does nothing when the layout has no R.id.toolbar.
        if (toolbar != null) toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /** The layout's toolbar as this screen's action bar, holding its options menu. */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
    }

    public void showBackArrow() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Prefers the action bar's up arrow, whose taps reach onOptionsItemSelected as
        // android.R.id.home. Without an action bar it sets only the toolbar's icon, which goes
        // back only after initToolbar has added its listener.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else if (toolbar != null) toolbar.setNavigationIcon(R.drawable.ic_back_blue);
    }

    public void initViews() { showBackArrow(); }

    public void setToolbarTitle(String title) {
        // Does nothing when the screen has no action bar, for example when setupToolbar was not
        // called.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns true to mark the tap as handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Switches this screen and the app to the language code. */
    public void setLocale(String languageCode) {
        // Text already on screen keeps its old language until it is set again.
        new LocaleHelper().setLocale(this, languageCode);
    }

    public String deviceId() {
        // Returns "" when no device id was stored.
        return getPrefsHelper().getString(PrefKeys.DEVICE_ID);
    }

    public DataConverter dataConverter() {
        // A new converter on each call; it holds no state.
        return new DataConverter();
    }

    /** Turns a JSON value of an answer into the text the app stores. */
    public static class DataConverter {
        public String convert(JsonElement element) {
            // A JSON number 5 gives "5", a string gives its text without quotes, an object gives
            // its JSON text, and a JSON null or a missing element gives null.
            if (element == null || element.isJsonNull()) return null;
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }
    }
}
