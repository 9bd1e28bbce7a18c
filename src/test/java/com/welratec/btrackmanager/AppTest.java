/*
 * Base class for Robolectric tests. Each test gets a new ApiServer, and the app's stored server
 * URL points at it. Helpers then drive the main looper, inspect toasts, dialogs and started
 * activities, and store a signed-in session in preferences. Subclasses start activities only
 * inside tests, after startServer has run.
 */
package com.welratec.btrackmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import app.core.common.prefs.PrefsHelper;
import core.common.base.prefs.PrefKeys;

/** Runs each test against a fresh replacement API server that the app's server setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected PrefsHelper prefs;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0);
        prefs = new PrefsHelper(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the URL is stored before any activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit().putString("url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, letting background work go on, until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The real sleep gives background threads, such as network calls, time to finish;
                // idling then runs the callbacks they posted to the main thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void later(long seconds) {
        // Advances the paused main looper's clock, running every task due within that many
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The class name of the next activity the given one started, or null. */
    protected static String opened(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so a second call looks at the
        // following start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Measures and lays out a view at 320 x 480, as a window would, so its children can be touched. */
    protected static <T extends View> T laidOut(T view) {
        // RecyclerView creates view holders only during layout; without this,
        // findViewHolderForAdapterPosition returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 480);
        return view;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click handler posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void signIn(int userId, String userName, String password) {
        prefs.put(PrefKeys.IS_LOGGED_IN, true);
        // The remaining user details are fixed values shared by every test.
        prefs.saveUserDetails(1, userId, "admin", "UTC", 7, "admin", "key");
        prefs.put(PrefKeys.USER_NAME, userName);
        prefs.put(PrefKeys.PASSWORD, password);
    }
}
