/*
 * Tests the start-up chain of SplashScreenActivity. It checks the network, then looks for an
 * in-app update. After that it either waits two seconds for login or activation, or sends an auto
 * login whose answer fills preferences and may raise a licence warning or a language change before
 * main opens. Update behaviour is steered through the static flags of the play-core
 * AppUpdateManagerFactory. The tests pass later a count of seconds to let timed steps run.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.extra.AppConstants;
import com.welratec.btrackmanager.ui.activity.ActivationActivity;
import com.welratec.btrackmanager.ui.activity.LoginActivity;
import com.welratec.btrackmanager.ui.activity.MainActivity;
import com.welratec.btrackmanager.ui.activity.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import core.common.base.prefs.PrefKeys;

public class SplashScreenTest extends AppTest {

    @After
    public void noUpdate() {
        AppUpdateManagerFactory.setUpdateAvailable(false);
        AppUpdateManagerFactory.setImmediateAllowed(true);
        Locale.setDefault(Locale.US);
    }

    @Test
    public void noNetworkDialogOpensSettingsOrRetriesTheWholeCheck() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        AlertDialog dialog = alert();
        assertEquals(text(R.string.network_connection), shadowOf(dialog).getTitle());

        // The positive button opens system settings as a new task and leaves the dialog up.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The negative button retries the whole check. While offline the dialog stays; once the
        // network is back, it closes after two seconds, and activation opens two seconds later
        // because nothing is stored as activated.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(manager).setActiveNetworkInfo(network);
        later(2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        later(2);
        assertEquals(ActivationActivity.class.getName(), opened(splash));
    }

    @Test
    public void anAvailableUpdateStartsTheImmediateFlowAndItsResultClosesTheSplashOrElseTheSplashGoesOn() {
        AppUpdateManagerFactory.setUpdateAvailable(true);
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        // An available update with immediate allowed starts the update flow for a result, with
        // request code 1001.
        ShadowActivity.IntentForResult flow = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(1001, flow.requestCode);
        // Result code 1 is neither RESULT_OK nor RESULT_CANCELED; it shows the server error toast
        // and finishes the splash.
        shadowOf(splash).receiveResult(flow.intent, 1, null);
        assertEquals(text(R.string.oops_something_wrong_server), toast());
        assertTrue(splash.isFinishing());

        // With immediate not allowed, the update is skipped and the usual two-second path to
        // activation follows.
        AppUpdateManagerFactory.setImmediateAllowed(false);
        SplashScreenActivity flexibleOnly = start(SplashScreenActivity.class, null);
        later(2);
        assertEquals(ActivationActivity.class.getName(), opened(flexibleOnly));
    }

    @Test
    public void withoutAutoLoginTheLoginOrActivationScreenOpensAfterTwoSeconds() {
        // IS_ACTIVATED picks the target, login when activated and activation otherwise. After one
        // second nothing has opened yet.
        prefs.put(PrefKeys.IS_ACTIVATED, true);
        SplashScreenActivity activated = start(SplashScreenActivity.class, null);
        later(1);
        assertNull(opened(activated));
        later(1);
        assertEquals(LoginActivity.class.getName(), opened(activated));

        prefs.put(PrefKeys.IS_ACTIVATED, false);
        SplashScreenActivity notActivated = start(SplashScreenActivity.class, null);
        later(2);
        assertEquals(ActivationActivity.class.getName(), opened(notActivated));
    }

    /**
     * Credentials are stored before start. Their values decide which answer the inherited server
     * gives, and the tests below rely on that.
     */
    private SplashScreenActivity autoLogin(String domain, String login, String password) {
        prefs.put(PrefKeys.IS_AUTO_LOGIN, true);
        prefs.put(PrefKeys.DOMAIN, domain);
        prefs.put(PrefKeys.LOGIN_USER, login);
        prefs.put(PrefKeys.PASSWORD, password);
        return start(SplashScreenActivity.class, null);
    }

    @Test
    public void autoLoginStoresTheUserAndOpensMain() {
        SplashScreenActivity splash = autoLogin("greenvalley", "admin", "bus123");
        // Waits for the asynchronous login, after which every field of the answer has been copied
        // into prefs.
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), opened(splash));
        assertTrue(splash.isFinishing());
        assertTrue(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
        assertEquals("Green Valley Admin", prefs.getString(PrefKeys.USER_NAME));
        assertEquals("MM/dd/yyyy", prefs.getString(PrefKeys.DATE_FORMAT));
        assertEquals(101, prefs.getUserId());
        assertEquals("token-gv-101", prefs.getAuthToken());
        // The settings object is stored whole as JSON, and its date format is also copied into
        // DATE_FORMAT.
        assertEquals("{\"sUserDateFormate\":\"MM/dd/yyyy\"}", prefs.getString(PrefKeys.SETTINGS_JSON));
        assertEquals("Pune", prefs.getString(PrefKeys.CITY));
        assertEquals("12 School Road", prefs.getString(PrefKeys.ADDRESS));
        assertEquals("admin", prefs.getString(PrefKeys.LOGIN_USER));
    }

    @Test
    public void aLicenceWarningComesBeforeMainAndTheServerLanguageIsApplied() {
        SplashScreenActivity splash = autoLogin("lisboa", "gestor", "autocarro");
        // The licence message holds main back until the positive button is pressed. By then the
        // server language pt is already stored and the date format has fallen back to
        // DEFAULT_DATE_FORMAT.
        waitFor("warning", () -> alert() != null && alert().isShowing());
        AlertDialog warning = alert();
        assertEquals("Your licence expires in 5 days", ((TextView) warning.findViewById(R.id.tv_sentence)).getText().toString());
        assertEquals("pt", prefs.getString(PrefKeys.APP_LANGUAGE));
        assertEquals(AppConstants.DEFAULT_DATE_FORMAT, prefs.getString(PrefKeys.DATE_FORMAT));
        assertNull(opened(splash));
        click(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), opened(splash));
    }

    @Test
    public void hebrewBecomesIwAndAnUnsupportedLanguageFallsBackToEnglish() {
        autoLogin("haifa", "menahel", "otobus");
        waitFor("login", () -> prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
        // A Hebrew answer is stored as iw, the older Java code for Hebrew.
        assertEquals("iw", prefs.getString(PrefKeys.APP_LANGUAGE));
        assertEquals("dd-MM-yyyy", prefs.getString(PrefKeys.DATE_FORMAT));

        // Cleared so that the next wait sees the second login and not the first.
        prefs.put(PrefKeys.IS_LOGGED_IN, false);
        autoLogin("testlab", "tester", "check");
        waitFor("login", () -> prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
        // A language the device cannot show falls back to en, with a toast saying so.
        assertEquals("en", prefs.getString(PrefKeys.APP_LANGUAGE));
        assertEquals(text(R.string.selected_language_is_not_support_by_your_mobile), toast());
    }

    @Test
    public void aRefusedLoginOffersRetryAndClose() {
        // A wrong password toasts the server's text and raises a server-unreachable dialog:
        // positive retries, negative closes.
        SplashScreenActivity splash = autoLogin("greenvalley", "admin", "wrong");
        waitFor("refusal", () -> toast() != null);
        assertEquals("Invalid domain, login or password", toast());
        AlertDialog dialog = alert();
        assertEquals(text(R.string.server_unreachable), shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The retry sends a second doLogin and shows a new dialog. Closing finishes the splash
        // still logged out.
        waitFor("second refusal", () -> alert() != dialog);
        assertEquals(2, server.calls().stream().filter("doLogin"::equals).count());
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertFalse(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
    }
}
