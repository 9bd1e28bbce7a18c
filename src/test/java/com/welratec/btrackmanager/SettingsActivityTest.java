/*
 * Drives SettingsActivity end to end under Robolectric. Each test seeds preferences through the
 * inherited prefs, starts a fresh activity, and clicks rows, switches or menu items. It then
 * checks the shown ViewFlipper page, the toolbar title, the stored values and, through the
 * inherited server, the remote calls made. The helpers share one pattern: act on a view, then idle
 * the main looper so that posted work and dialogs settle before any assertion. Pages map to
 * flipper children as follows: profile 0, notifications 1, ports 2, map 3, about 4, password 5,
 * support web 6, support card 7.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.extra.RootApplication;
import com.welratec.btrackmanager.ui.activity.ActivationActivity;
import com.welratec.btrackmanager.ui.activity.LoginActivity;
import com.welratec.btrackmanager.ui.activity.MainActivity;
import com.welratec.btrackmanager.ui.activity.SettingsActivity;

import org.junit.Test;

import core.common.base.prefs.PrefKeys;
import lib.maps.provider.MapProvider;

public class SettingsActivityTest extends AppTest {
    /**
     * Three ports in stored order; the drag test moves Ignition from first to last.
     */
    private static final String PORTS = "[{\"id\":1,\"name\":\"Ignition\"},{\"id\":2,\"name\":\"AC\"},{\"id\":3,\"name\":\"Door\"}]";

    /**
     * A null intent means the activity starts with no extras and reads only what prefs already
     * hold.
     */
    private static SettingsActivity settings() {
        return start(SettingsActivity.class, null);
    }

    /**
     * Index of the shown ViewFlipper child; 0 is the profile page.
     */
    private static int page(SettingsActivity settings) {
        return ((ViewFlipper) settings.findViewById(R.id.vsSetting)).getDisplayedChild();
    }

    private static Toolbar toolbar(SettingsActivity settings) {
        return settings.findViewById(R.id.toolbar);
    }

    /**
     * Idling after the click runs whatever the click posted to the main thread, such as a page
     * switch or a dialog, before the caller asserts.
     */
    private static void click(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SwitchCompat switchOf(SettingsActivity settings, int id) {
        return settings.findViewById(id);
    }

    /**
     * Fills all three password fields, then submits through the toolbar's save menu item, the same
     * path a tap takes. Idling lets the validation toast or the request start.
     */
    private static void type(SettingsActivity settings, String old, String fresh, String retype) {
        ((EditText) settings.findViewById(R.id.edOldPass)).setText(old);
        ((EditText) settings.findViewById(R.id.edNewPass)).setText(fresh);
        ((EditText) settings.findViewById(R.id.edRetypePass)).setText(retype);
        toolbar(settings).getMenu().performIdentifierAction(R.id.menu_save, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachRowOpensItsPageAndBackReturnsToTheProfile() {
        // Stored before start because the profile name is read when the activity is created.
        prefs.put(PrefKeys.USER_NAME, "Green Valley Admin");
        SettingsActivity settings = settings();
        assertEquals(0, page(settings));
        assertEquals("Green Valley Admin", ((TextView) settings.findViewById(R.id.tv_username)).getText().toString());
        // Each row holds the clicked view id, the expected flipper page and the expected toolbar
        // title resource.
        int[][] rows = {{R.id.viewNotification, 1, R.string.notification}, {R.id.viewPort, 2, R.string.port},
                {R.id.viewMap, 3, R.string.map}, {R.id.view_about_us, 4, R.string.about_us},
                {R.id.view_change_password, 5, R.string.change_password}};
        for (int[] row : rows) {
            click(settings, row[0]);
            assertEquals(row[1], page(settings));
            assertEquals(text(row[2]), toolbar(settings).getTitle().toString());
            // Back from a sub-page returns to the profile instead of closing the activity.
            settings.onBackPressed();
            assertEquals(0, page(settings));
            assertEquals(text(R.string.profile), toolbar(settings).getTitle().toString());
        }
        // The version text is the resource label, a space, then the version name, 1.4 here.
        assertEquals(text(R.string.version) + " 1.4", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        click(settings, R.id.viewMap);
        // Clicks every ImageButton in the toolbar, which includes its navigation button, and
        // expects the same return to the profile that back gives.
        for (int i = 0; i < toolbar(settings).getChildCount(); i++) {
            if (toolbar(settings).getChildAt(i) instanceof ImageButton) toolbar(settings).getChildAt(i).performClick();
        }
        assertEquals(0, page(settings));
        // Back on the profile page finishes the activity.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationSwitchesLoadAndStoreAndNotificationsOffDisablesTheOthers() {
        // Only sound is stored, yet the notification switch shows checked, so an absent
        // NOTIFICATION_ENABLED counts as on; vibrate, also unset, shows off.
        prefs.setBoolean(PrefKeys.NOTIFICATION_SOUND, true);
        SettingsActivity settings = settings();
        click(settings, R.id.viewNotification);
        assertTrue(switchOf(settings, R.id.switchNotification).isChecked());
        assertTrue(switchOf(settings, R.id.switchSound).isChecked());
        assertFalse(switchOf(settings, R.id.switchVibrate).isChecked());

        // A click on a row group toggles its switch and writes the preference at once, with no
        // save step.
        click(settings, R.id.vgVibrate);
        assertTrue(prefs.getBoolean(PrefKeys.NOTIFICATION_VIBRATE));
        // Turning notifications off also unchecks and disables sound and vibrate, and stores sound
        // as false.
        click(settings, R.id.vgNotification);
        assertFalse(prefs.getBoolean(PrefKeys.NOTIFICATION_ENABLED, true));
        assertFalse(switchOf(settings, R.id.switchSound).isChecked() || switchOf(settings, R.id.switchSound).isEnabled());
        assertFalse(prefs.getBoolean(PrefKeys.NOTIFICATION_SOUND));
        // A click on the disabled sound row leaves it off.
        click(settings, R.id.vgSound);
        assertFalse(switchOf(settings, R.id.switchSound).isChecked());

        // A fresh activity reloads from prefs, so notifications stay off and vibrate stays
        // disabled.
        SettingsActivity reopened = settings();
        assertFalse(switchOf(reopened, R.id.switchNotification).isChecked());
        assertFalse(switchOf(reopened, R.id.switchVibrate).isEnabled());
        // The traffic layer is stored on the switch change itself.
        switchOf(reopened, R.id.swTrafficLayer).setChecked(true);
        assertTrue(prefs.isTrafficLayer());
    }

    /**
     * One synthetic single-pointer event at a point in the view's own coordinates. It is recycled
     * because obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingReordersThePortsAndBackSavesAChangedOrderOnly() {
        // Ports plus a logged-in user are stored so that the activity can send a changed order to
        // the server.
        prefs.savePortSettings(PORTS);
        prefs.put(PrefKeys.IS_LOGGED_IN, true);
        prefs.saveUserDetails(1, 101, "admin", "UTC", 7, "admin", "key");
        SettingsActivity settings = settings();
        click(settings, R.id.viewPort);
        // Leaving the port page without moving anything must not call setMobilesetting.
        settings.onBackPressed();
        assertEquals(0, page(settings));
        assertFalse(server.calls().contains("setMobilesetting"));

        click(settings, R.id.viewPort);
        RecyclerView ports = laidOut(settings.findViewById(R.id.rlvPort));
        // The drag is measured in row heights and starts at the centre of the first row's second
        // child, the drag handle.
        int row = ports.getChildAt(0).getHeight();
        View handle = ((android.view.ViewGroup) ports.getChildAt(0)).getChildAt(1);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        assertEquals("Ignition", ((TextView) ((android.view.ViewGroup) ports.getChildAt(0)).getChildAt(0)).getText().toString());
        touch(ports, MotionEvent.ACTION_DOWN, x, row / 2f);
        // Each MOVE advances a quarter row, so ten steps go from 0.5 to 3 row heights, the bottom
        // of the third row. Ignition therefore passes AC and Door, giving the order AC, Door,
        // Ignition.
        for (int step = 1; step <= 10; step++) {
            touch(ports, MotionEvent.ACTION_MOVE, x, row / 2f + step * row / 4f);
            // Laying out after every move lets the moved rows take their new places before the
            // next step.
            laidOut(ports);
        }
        touch(ports, MotionEvent.ACTION_UP, x, row / 2f + 2.5f * row);
        // Back with a changed order sends it; the toast marks the server's answer, after which the
        // stored JSON holds the new order.
        settings.onBackPressed();
        waitFor("saved ports", () -> text(R.string.port_save_successfully).equals(toast()));
        assertEquals("[{\"id\":2,\"name\":\"AC\"},{\"id\":3,\"name\":\"Door\"},{\"id\":1,\"name\":\"Ignition\"}]", prefs.getPortSettings());
        assertEquals(0, page(settings));
    }

    /**
     * Opens the map page and clicks the row at the given adapter position. Going by the asserts
     * below, 0 is Google Maps and 1 is OpenStreetMap.
     */
    private static void chooseMap(SettingsActivity settings, int position) {
        click(settings, R.id.viewMap);
        laidOut((RecyclerView) settings.findViewById(R.id.rvMapType)).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAMapStoresItAsTheOnlyDefaultAndASetMapStatusAsksFirst() {
        SettingsActivity settings = settings();
        // Position 1 switches the app's provider to OSM, stores mapId 2 as selected and MAP_TYPE
        // 1, and moves isDefaultMap so that only OpenStreetMap is true.
        chooseMap(settings, 1);
        assertEquals(MapProvider.MAP_PROVIDER_OSM, RootApplication.Companion.getInstance().mapProvider());
        assertTrue(prefs.getString(PrefKeys.SELECTED_MAP).contains("\"mapId\":2"));
        assertEquals(1, prefs.getInt(PrefKeys.MAP_TYPE));
        assertTrue(prefs.getMapTypes().contains("\"mapId\":1,\"mapName\":\"Google Maps\",\"isDefaultMap\":false"));
        assertTrue(prefs.getMapTypes().contains("\"mapId\":2,\"mapName\":\"OpenStreetMap\",\"isDefaultMap\":true"));

        // With a MAP_STATUS stored, choosing a map first shows a confirm dialog. Cancel keeps both
        // the provider and the status, while OK switches the provider and empties the status.
        prefs.put(PrefKeys.MAP_STATUS, "3");
        SettingsActivity asked = settings();
        chooseMap(asked, 0);
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MapProvider.MAP_PROVIDER_OSM, RootApplication.Companion.getInstance().mapProvider());
        assertEquals("3", prefs.getString(PrefKeys.MAP_STATUS));
        chooseMap(asked, 0);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MapProvider.MAP_PROVIDER_GOOGLE, RootApplication.Companion.getInstance().mapProvider());
        assertEquals("", prefs.getString(PrefKeys.MAP_STATUS));
        assertTrue(prefs.getMapTypes().contains("\"mapId\":2,\"mapName\":\"OpenStreetMap\",\"isDefaultMap\":false"));
    }

    @Test
    public void passwordChecksRunInOrderAndTheShowSwitchRevealsTheFields() {
        SettingsActivity settings = settings();
        click(settings, R.id.view_change_password);
        assertTrue(toolbar(settings).getMenu().findItem(R.id.menu_save).isVisible());
        // Each case holds old, new, retype, and the resource name of the expected toast. The order
        // shows which check wins: a blank old password of one space fails first even though new
        // and retype match.
        String[][] cases = {{" ", "a", "a", "please_enter_old_password"}, {"old", "", "a", "please_enter_new_password"},
                {"old", "a", "", "please_retype_new_password"}, {"old", "abc", "abd", "retype_password_doesn_match"},
                {"old", "a b", "a b", "space_not_allowed_in_password"}};
        for (String[] c : cases) {
            type(settings, c[0], c[1], c[2]);
            // getIdentifier turns the resource name into its id, and the name doubles as the
            // assertion message.
            assertEquals(c[3], text(settings.getResources().getIdentifier(c[3], "string", settings.getPackageName())), toast());
        }
        // One switch governs both fields: checked gives visible text through
        // HideReturnsTransformationMethod, unchecked restores PasswordTransformationMethod.
        switchOf(settings, R.id.swShowPass).setChecked(true);
        assertTrue(((EditText) settings.findViewById(R.id.edOldPass)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        switchOf(settings, R.id.swShowPass).setChecked(false);
        assertTrue(((EditText) settings.findViewById(R.id.edNewPass)).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aValidChangeIsStoredOnTheServerAndSignsOut() {
        signIn(101, "Green Valley Admin", "bus123");
        // MainActivity is started too, so that the test can check that a successful change
        // finishes it as well.
        MainActivity main = start(MainActivity.class, null);
        SettingsActivity settings = settings();
        click(settings, R.id.view_change_password);
        type(settings, "wrong", "fresh1", "fresh1");
        // The server's refusal text is toasted unchanged and the screen stays open.
        waitFor("refusal", () -> "Old password is incorrect".equals(toast()));
        assertFalse(settings.isFinishing());

        type(settings, "bus123", "fresh1", "fresh1");
        // A valid change finishes both activities, opens login and clears IS_LOGGED_IN.
        waitFor("change", settings::isFinishing);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened(settings));
        assertFalse(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));
        // A fresh login with the new password shows that the server now holds it.
        assertEquals("SUCCESS", RootApplication.Companion.getInstance().getApiService().callApi("doLogin", "greenvalley", "admin",
                "fresh1", "UTC", "1.4", "p", "en", false, false, false, "Login", "0", "Detail", "", "0").blockingFirst().status());
    }

    @Test
    public void supportShowsTheWebPageOrTheContactCardByType() {
        // SUPPORT_TYPE 2 is the web page: the support row opens page 6 and loads the help-desk
        // address into the WebView.
        prefs.put(PrefKeys.SUPPORT_TYPE, 2);
        SettingsActivity web = settings();
        assertEquals(View.VISIBLE, web.findViewById(R.id.view_support).getVisibility());
        click(web, R.id.view_support);
        assertEquals(6, page(web));
        assertEquals("https://helpdesk.example/portal/home", shadowOf((WebView) web.findViewById(R.id.wvSupportContact)).getLastLoadedUrl());

        // Type 3 is the contact card. With no email and a mobile as short as 5, the whole support
        // group is hidden; a ten-digit number shows it.
        prefs.put(PrefKeys.SUPPORT_TYPE, 3);
        prefs.put(PrefKeys.SUPPORT_EMAIL, "");
        prefs.put(PrefKeys.SUPPORT_MOBILE, "5");
        assertEquals(View.GONE, settings().findViewById(R.id.groupSupport).getVisibility());
        prefs.put(PrefKeys.SUPPORT_MOBILE, "9998887776");
        SettingsActivity card = settings();
        assertEquals(View.VISIBLE, card.findViewById(R.id.groupSupport).getVisibility());
        click(card, R.id.view_support);
        assertEquals(7, page(card));
        // Only filled channels show, so mail stays hidden while the email is empty.
        assertEquals(View.GONE, card.findViewById(R.id.groupMail).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.groupMobile).getVisibility());
        // Tapping the number starts ACTION_DIAL with a tel URI, which opens the dialer without
        // placing a call.
        click(card, R.id.viewMobileClick);
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9998887776", dial.getDataString());

        prefs.put(PrefKeys.SUPPORT_EMAIL, "help@bus.example");
        SettingsActivity both = settings();
        click(both, R.id.view_support);
        assertEquals(View.VISIBLE, both.findViewById(R.id.groupMail).getVisibility());
        click(both, R.id.viewMailClick);
        assertEquals("mailto:help@bus.example", shadowOf(both).getNextStartedActivity().getDataString());

        // Type 1 hides support entirely.
        prefs.put(PrefKeys.SUPPORT_TYPE, 1);
        assertEquals(View.GONE, settings().findViewById(R.id.groupSupport).getVisibility());
    }

    @Test
    public void logoutAndDisconnectAskFirstThenEndTheSessionOnTheServer() {
        signIn(101, "Green Valley Admin", "bus123");
        prefs.put(PrefKeys.IS_ACTIVATED, true);
        prefs.put(PrefKeys.DEVICE_ID, "device-1");
        SettingsActivity settings = settings();
        // Logout asks first; cancelling opens nothing and keeps the session.
        click(settings, R.id.view_logout);
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(opened(settings));
        assertTrue(prefs.getBoolean(PrefKeys.IS_LOGGED_IN));

        // A confirmed disconnect ends the session on the server, opens activation and clears
        // IS_ACTIVATED and DEVICE_ID, but keeps the user id.
        click(settings, R.id.viewDisconnect);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor("disconnect", settings::isFinishing);
        assertEquals(ActivationActivity.class.getName(), opened(settings));
        assertFalse(prefs.getBoolean(PrefKeys.IS_ACTIVATED));
        assertEquals("", prefs.getString(PrefKeys.DEVICE_ID));
        assertEquals(101, prefs.getUserId());

        // A confirmed logout opens login and resets the user id to 0. doLogout ran once on each
        // path, so two calls in all.
        SettingsActivity again = settings();
        click(again, R.id.view_logout);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        waitFor("logout", again::isFinishing);
        assertEquals(LoginActivity.class.getName(), opened(again));
        assertEquals(0, prefs.getUserId());
        assertEquals(2, server.calls().stream().filter("doLogout"::equals).count());
    }
}
