/*
 * Runs the app under Robolectric as a scripted session rather than as a check: it sets
 * preferences, follows each in-app activity start, applies user steps and records every screen as
 * a numbered PNG. Control moves from launch to bringToFront to settle. settle drives the looper
 * until the app is quiet; when an activity of this package starts, it saves the current screen and
 * recurses into bringToFront, so front always names the newest activity. shownDialog and
 * shownToast remember what was last reported, so each prints once, and steps act on the shown
 * dialog.
 */
package com.welratec.btrackmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.sahaj.schoolbusmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;

import apiserver.ApiServer;
import app.core.common.prefs.PrefsHelper;
import core.common.base.prefs.PrefKeys;

/**
 * The host's part of starting the app (see README): starts the replacement API server, points the app at it,
 * launches the manifest's launcher activity and follows each screen that comes to the front, printing it and
 * saving a PNG of it under screens/. Properties: prefs (key=value;...), open (an activity to start after
 * that, with extras key=value;...), steps (what a user does next, ';'-separated: click:viewId,
 * item:listId=position, pick:position (in the dialog's list), type:viewId=text, menu:itemId, nav:menuItemId, dialog:positive|negative, back).
 * Values: "text" a string, 12 an int, 12L a long, 1.5 a double, true/false, Model{json} a model object, anything else a string.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {
    private final File screens = new File("../screens");
    /**
     * Newest activity followed; steps act on it, and settle watches it for further starts.
     */
    private Activity front;
    /**
     * Last dialog reported; the pick and dialog steps act on it, and view looks into it first
     * while it shows.
     */
    private Dialog shownDialog;
    private CharSequence shownToast;
    /**
     * Screenshot counter; each save increments it first, so files are numbered 01, 02 and so on in
     * the order taken.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        // Port comes from the server.port system property, 0 when unset.
        ApiServer server = new ApiServer(Integer.getInteger("server.port", 0));
        PrefsHelper prefs = new PrefsHelper(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit().putString("url", server.url()).commit();
        System.out.println("API server (stand-in) at " + server.url());
        // Each preference value is typed by value(), so a=true;b=12 stores a boolean and an int.
        for (String[] pair : pairs(System.getProperty("prefs", ""))) prefs.put(pair[0], value(pair[1]));
        screens.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher activity, and everything it opens in turn, runs before the open
        // property is looked at.
        bringToFront(launch);
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.welratec.btrackmanager.ui.activity." + open);
            for (String[] pair : pairs(System.getProperty("extras", ""))) {
                Object value = value(pair[1]);
                // Values that aren't Serializable are left out of the intent.
                if (value instanceof Serializable) intent.putExtra(pair[0], (Serializable) value);
            }
            bringToFront(intent);
        }
        // Entries are split on ';', empty ones are skipped and the rest are trimmed.
        for (String step : System.getProperty("steps", "").split(";")) if (!step.isEmpty()) step(step.trim());
        server.stop();
    }

    private void step(String step) {
        System.out.println("  step " + step);
        // Text before the first ':' is the action, so item:rvList=2 gives action item, argument
        // rvList=2 and pair [rvList, 2]. back has no ':' and gets an empty argument.
        String action = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String argument = step.substring(action.length() + (step.contains(":") ? 1 : 0));
        // The limit of 2 keeps later '=' signs in the value, so type:field=a=b types a=b.
        String[] pair = argument.split("=", 2);
        switch (action) {
            case "click": view(argument).performClick(); break;
            case "item": {
                RecyclerView list = (RecyclerView) view(pair[0]);
                // Lays the list out at screen size so the holder for that position exists.
                screenSized(list);
                list.findViewHolderForAdapterPosition(Integer.parseInt(pair[1])).itemView.performClick();
                break;
            }
            case "pick": {
                // The first ListView found in the dialog's window, such as the one a picker dialog
                // shows.
                ListView list = firstList(shownDialog.getWindow().getDecorView());
                int position = Integer.parseInt(argument);
                // A freshly built row view from the adapter is passed as the clicked view, and the
                // position doubles as the row id.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                break;
            }
            case "type": ((TextView) view(pair[0])).setText(pair[1]); break;
            case "menu": {
                Toolbar toolbar = front.findViewById(R.id.toolbar);
                // Items on the toolbar's menu run through that menu; any other id goes to
                // onOptionsItemSelected as a RoboMenuItem.
                if (toolbar != null && toolbar.getMenu().findItem(id(argument)) != null) toolbar.getMenu().performIdentifierAction(id(argument), 0);
                else front.onOptionsItemSelected(new RoboMenuItem(id(argument)));
                break;
            }
            case "nav": ((BottomNavigationView) front.findViewById(R.id.bottomNavigation)).setSelectedItemId(id(argument)); break;
            // Any argument other than positive presses the negative button; the cast requires the
            // shown dialog to be an AlertDialog.
            case "dialog": ((AlertDialog) shownDialog).getButton(argument.equals("positive")
                    ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick(); break;
            case "back": front.onBackPressed(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step is followed by settling, so its effects, including newly started activities,
        // are reported before the next step.
        settle(front);
    }

    private static int id(String name) {
        // getIdentifier returns 0 for a name with no id resource.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private View view(String name) {
        // A showing dialog is searched first, so an id that exists there wins over the same id in
        // the activity behind it.
        View view = shownDialog != null && shownDialog.isShowing() ? shownDialog.findViewById(id(name)) : null;
        return view != null ? view : front.findViewById(id(name));
    }

    /** Starts the activity of the intent, then follows whatever it opens in turn. */
    private void bringToFront(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        front = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("front: " + type.getSimpleName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        settle(front);
    }

    /** Runs the app (its looper and its server calls) until nothing new happens for 1.5 s, reporting what shows. */
    private void settle(Activity activity) {
        long quietSince = System.currentTimeMillis();
        // Ends after 1.5 s of real time with nothing new. With 50 ms sleeps that is at most 30
        // rounds, each idling the looper for 250 ms, so up to about 7.5 s of app time pass per
        // quiet period.
        while (System.currentTimeMillis() - quietSince < 1500) {
            try {
                // The real sleep lets background network threads answer; the virtual idle then
                // fires delayed posts such as timers.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                shadowOf(activity).getNextStartedActivity();
                // Implicit intents have no component and count as outside the app, like starts of
                // other packages.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
                    try {
                        bringToFront(next);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    // The new activity's settle has already saved its screens, so this one ends
                    // without saving again.
                    return;
                }
                System.out.println("starts outside the app: " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
                quietSince = System.currentTimeMillis();
            }
            // The text is compared with the last printed one, so a repeated toast with the same
            // text isn't printed again.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(shownToast)) {
                shownToast = ShadowToast.getTextOfLatestToast();
                System.out.println("message: " + shownToast);
                quietSince = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
                quietSince = System.currentTimeMillis();
            }
        }
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        // The dialog gets its own picture because it draws in a separate window.
        if (shownDialog != null && shownDialog.isShowing()) save(shownDialog.getWindow().getDecorView(), "dialog");
    }

    private static void screenSized(View view) {
        // 360 x 640 px equals the configured w360dp-h640dp at mdpi, where one dp is one pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 640);
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = firstList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static String texts(View view) {
        // Buttons and edit fields are TextViews too, so a dialog prints as, for example, [Title]
        // [Message] [OK]; empty texts are skipped.
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private void save(View root, String name) {
        // The root is measured and laid out first, so the drawing fills the bitmap even if no
        // layout pass ran.
        screenSized(root);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("  screen saved: screens/" + file.getName());
    }

    private static String[][] pairs(String list) {
        // Entries without '=' are dropped, so a=1;b;c=x=y gives [a, 1] and [c, x=y].
        return java.util.Arrays.stream(list.split(";")).filter(s -> s.contains("=")).map(s -> s.split("=", 2)).toArray(String[][]::new);
    }

    private static Object value(String text) throws ClassNotFoundException {
        // A quoted value is always a string, so "12" stays text instead of becoming an int.
        if (text.matches("\".*\"")) return text.substring(1, text.length() - 1);
        // At most nine digits always fit an int; 1234567890 without an L falls through and stays a
        // plain string.
        if (text.matches("-?\\d{1,9}")) return Integer.parseInt(text);
        if (text.matches("-?\\d+L")) return Long.parseLong(text.substring(0, text.length() - 1));
        if (text.matches("-?\\d+\\.\\d+")) return Double.parseDouble(text);
        if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
        // The JSON keeps its braces, and the named class must exist in the model package.
        if (text.matches("\\w+\\{.*}")) {
            String type = text.substring(0, text.indexOf('{'));
            return new Gson().fromJson(text.substring(type.length()), Class.forName("com.welratec.btrackmanager.model." + type));
        }
        return text;
    }
}
