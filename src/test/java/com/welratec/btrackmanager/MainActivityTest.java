/*
 * Checks MainActivity against the server. The tests cover bottom navigation to the reports and
 * settings screens, the notification intent and closing the screen. They also cover the repeated
 * login check with three outcomes: accepted, refused and logged out, and refused with a failing
 * logout. Sessions are stored through AppTest.signIn, and the server's answers follow from the
 * stored user id and password.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.extra.RootApplication;
import com.welratec.btrackmanager.extra.SocketManager;
import com.welratec.btrackmanager.ui.activity.LoginActivity;
import com.welratec.btrackmanager.ui.activity.MainActivity;
import com.welratec.btrackmanager.ui.activity.ReportsSettingsActivity;
import com.welratec.btrackmanager.ui.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;

import core.common.base.prefs.PrefKeys;

public class MainActivityTest extends AppTest {

    @Test
    public void bottomNavigationOpensItsDestinationsAndSaysWhenNotLoggedIn() {
        MainActivity main = start(MainActivity.class, null);
        // Without a stored session a not-logged-in toast appears, but the home destination still
        // loads.
        assertEquals(text(R.string.not_logged_in), toast());
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigation);
        assertEquals(3, navigation.getMenu().size());
        assertEquals(R.id.homeFragment, Navigation.findNavController(main, R.id.navigationHost).getCurrentDestination().getId());

        navigation.setSelectedItemId(R.id.reportsSettingsActivity);
        // The looper is idled so the selection's work runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reports = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportsSettingsActivity.class.getName(), reports.getComponent().getClassName());
        // The reports intent is started for real to check where its navigation host begins.
        ReportsSettingsActivity report = start(ReportsSettingsActivity.class, reports);
        assertEquals(R.id.alert_report_fragment,
                Navigation.findNavController(report, R.id.navigationHostReport).getCurrentDestination().getId());

        navigation.setSelectedItemId(R.id.settingsActivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), opened(main));
    }

    @Test
    public void aNotificationIntentOpensTheReports() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers the intent to the running activity, as a notification tap on an open
        // app would.
        controller.newIntent(new Intent().putExtra("isFromNotification", true));
        Intent reports = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReportsSettingsActivity.class.getName(), reports.getComponent().getClassName());
        assertTrue(reports.getBooleanExtra("isFromNotification", false));

        // An intent without the flag must start nothing.
        controller.newIntent(new Intent());
        assertNull(opened(controller.get()));
    }

    @Test
    public void closingMainDisconnectsTheNotificationSocketAndStopsTheLoginChecks() throws Exception {
        Socket socket = new Socket();
        // A plain unconnected socket whose isClosed state shows whether the manager disconnected
        // it.
        RootApplication.Companion.getInstance().setSocketManager(new SocketManager(socket));
        signIn(101, "Green Valley Admin", "bus123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("login check", () -> server.calls().contains("doLogin"));
        main.destroy();
        assertTrue(socket.isClosed());
        // An hour of looper time would fire any pending login re-check; the real sleep gives a
        // call it started time to reach the server.
        later(3600);
        Thread.sleep(500);
        // Only the check made while the activity was alive may have reached the server.
        assertEquals(1, server.calls().stream().filter("doLogin"::equals).count());
    }

    @Test
    public void aLoggedInUserGetsTheFilterDataAndAnAcceptedLoginChangesNothing() {
        signIn(101, "Green Valley Admin", "bus123");
        MainActivity main = start(MainActivity.class, null);
        waitFor("filter data and login check", () ->
                server.calls().contains("getTrakZeeFilterData") && server.calls().contains("doLogin"));
        // One more second of looper time lets any reaction to the accepted login run before the
        // test checks that nothing changed.
        later(1);
        assertNull(opened(main));
        assertFalse(main.isFinishing());
        assertTrue(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
    }

    @Test
    public void aRefusedLoginLogsOutOnTheServerAndOpensLogin() {
        // The server refuses this password, so the login check fails and the app logs out.
        signIn(101, "Green Valley Admin", "changed-elsewhere");
        MainActivity main = start(MainActivity.class, null);
        waitFor("logout", main::isFinishing);
        assertTrue(server.calls().contains("doLogout"));
        assertFalse(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
        assertEquals("", prefs.getString(PrefKeys.USER_NAME));
        assertEquals(LoginActivity.class.getName(), opened(main));
    }

    @Test
    public void aFailedLogoutKeepsTheSession() {
        // User id 999 makes the server's logout fail, so the session must survive and a try-again
        // message appears.
        signIn(999, "Green Valley Admin", "changed-elsewhere");
        MainActivity main = start(MainActivity.class, null);
        waitFor("logout answer", () -> text(R.string.try_again).equals(toast()));
        assertFalse(main.isFinishing());
        assertTrue(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
    }
}
