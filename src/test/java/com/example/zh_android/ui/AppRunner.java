/*
 * Drives the app under Robolectric as a user would: it fakes Wi-Fi, sets the app's card and config
 * endpoints, launches MainActivity and taps texts by name. It keeps its own stack of activity
 * controllers in screens, parallel to startedBy. report() plays Android's part by launching what
 * the top screen started, destroying finished screens and handing their results to the screen
 * below. settle() runs the main looper and watches AsyncTask's pool until three quiet passes in a
 * row, and each tap ends with a settle. dialogsSeen and toastsSeen make each dialog and toast
 * print once.
 */
package com.example.zh_android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalraro.control.comm.LedCommWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start command. Robolectric is the app's host here, so this does what Android and the user's
 * hands do, and no more: it sets the phone's Wi-Fi (-Dwifi=SSID; absent: not connected), copies
 * the files in -Dfiles= into external storage, launches MainActivity, taps its menu button, then
 * taps each visible text in -Dtaps= (comma separated), waiting each time until the app's
 * background work has ended. It launches each screen the app starts, hands results back, and
 * prints every screen, dialog and toast as it appears. -Dcard=host:port and -Dconfig=URL point
 * the app at the stand-ins in stubs/, so no run goes to the addresses fixed in the code.
 *
 *   mvn -q test -Dtest=AppRunner -Dwifi=ZH-W1 -Dtaps="Power on,Sync time"
 *
 * The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Bottom-to-top stack of live screens; index i here always pairs with index i in startedBy,
     * since launch adds to both and report removes from both.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * How each screen was started; a requestCode of -1 marks one whose result goes to no one.
     */
    private final List<ShadowActivity.IntentForResult> startedBy = new ArrayList<>();
    /**
     * Compared by reference, so a dialog is recorded by object and printed once.
     */
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * How many of the shown toasts have been printed; report prints from this index on and
     * advances it.
     */
    private int toastsSeen;
    private String configUrl;

    @Test
    public void run() throws Exception {
        // The card property must be host:port; the split gives the host in [0] and the port in
        // [1].
        String[] card = System.getProperty("card", "127.0.0.1:8899").split(":");
        String wifi = System.getProperty("wifi", "");
        // An empty wifi property skips connectWifi and leaves the connectivity shadow as
        // Robolectric set it up.
        if (!wifi.isEmpty()) {
            connectWifi(wifi);
        }
        point(card[0], Integer.parseInt(card[1]),
                System.getProperty("config", "http://127.0.0.1:8000/ZH_WIFI_Config.xml"));
        // Files are copied after launch and before the first tap, so screens opened by taps can
        // list them; Files.copy without options throws if that name already exists in external
        // storage, e.g. the same file listed twice.
        start();
        for (String name : System.getProperty("files", "").split(",")) {
            if (!name.isEmpty()) {
                File file = new File(name);
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath());
            }
        }
        // The menu is opened once up front; later taps it does not show fall back on tap()'s
        // back-and-reopen walk.
        tap(menuText());
        for (String text : System.getProperty("taps", "").split(",")) {
            // Once every screen has closed, say after Exit, top() is null and the remaining taps
            // are skipped rather than failing.
            if (!text.trim().isEmpty() && top() != null) {
                tap(text.trim());
            }
        }
    }

    /** Connects the phone to the Wi-Fi network of that name. */
    public static void connectWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the per-type info and the active info are set, so a lookup by TYPE_WIFI, as
        // WifiConnectionCheck does, and one through the active network both see Wi-Fi.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // The SSID is set on the WifiManager's connection info, separately from the connectivity
        // state.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** Points the app at the card and the config server. */
    public void point(String host, int port, String config) {
        // These are static fields of LedCommWifi, so they hold for every link the app creates
        // afterwards in this process.
        LedCommWifi.ServerIP = host;
        LedCommWifi.ServerPort = port;
        // Only stored here; launch hands it over when it builds a MenuActivity.
        configUrl = config;
    }

    /** Launches the app on a phone whose external storage is mounted. */
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null start is recorded with request code -1, so MainActivity closing returns no
        // result.
        launch(MainActivity.class, new Intent(), null);
        settle();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /**
     * Taps the visible text: a view, a dialog's item or a list's entry. Where the top screen or
     * dialog does not show it, goes back, and from the main screen opens the menu, as a user would.
     */
    public void tap(String text) {
        // Eight rounds bound the search, so a text that no screen shows ends in an AssertionError
        // instead of backing out without end.
        for (int tries = 0; tries < 8; tries++) {
            Dialog dialog = topDialog();
            // A showing dialog covers the screen, so only its views are searched; otherwise the
            // top activity's views are.
            View root = dialog != null ? dialog.getWindow().getDecorView() : top() != null ? top().getWindow().getDecorView() : null;
            if (root != null && tap(root, text)) {
                System.out.println("tap: " + text);
                settle();
                return;
            }
            if (dialog != null) {
                System.out.println("back");
                dialog.onBackPressed();
            } else if (top() instanceof MainActivity && !text.equals(menuText())) {
                tap(menuText());
            } else if (top() != null) {
                System.out.println("back");
                top().onBackPressed();
            }
            settle();
        }
        throw new AssertionError("nothing shows \"" + text + "\"");
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String menuText() {
        return text(com.example.zh_android.R.string.menu);
    }

    private static Dialog topDialog() {
        // Scanning from the end picks the most recently added dialog still showing and skips
        // dismissed ones.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static boolean tap(View view, String text) {
        // Lists are matched on the string form of their adapter items, not their row views, so an
        // entry needs no laid-out row to be tapped.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list.performItemClick(null, i, list.getAdapter().getItemId(i));
                }
            }
            // A list with an adapter is not searched further, even when no item matched.
            return false;
        }
        // Only a shown TextView whose text equals this exactly counts; Buttons match too, being
        // TextViews.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            // Climbs to the nearest ancestor with a click listener, e.g. a label inside a
            // clickable row; if none has one, the outermost view is clicked.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main thread until the app's background work has ended and nothing is left to do. */
    public void settle() {
        // Background work is measured on AsyncTask's shared pool only; work on other threads is
        // not waited for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-minute cap keeps a task that never ends from hanging the run; settle then simply
        // returns.
        long deadline = System.currentTimeMillis() + 60_000;
        // Three quiet passes in a row are needed because finishing work can post to the main
        // looper just after a pass looked idle; busy, quiet, busy resets the count to 0.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            report();
            // busy is read before idle() runs, so work flushed in this pass still counts and
            // forces another pass.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // report runs before and after the looper is drained, so screens and dialogs that
            // posted work opens or closes are handled in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            report();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Does what Android does with the screens started and finished, and prints what appeared. */
    private void report() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints only the toasts added since the last call.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // add returns false for a dialog already printed, so showing it again prints nothing.
            if (dialog.isShowing() && dialogsSeen.add(dialog)) {
                System.out.println("dialog: " + describe(dialog));
            }
        }
        // Scans from the top down and handles one finished screen per call, then recurses, so a
        // chain of closings unwinds one screen at a time.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity.isFinishing()) {
                // The controller is stepped through pause, stop and destroy as Android would, so
                // onDestroy code such as MainActivity clearing its instance runs.
                screens.remove(i).pause().stop().destroy();
                ShadowActivity.IntentForResult start = startedBy.remove(i);
                System.out.println("closed: " + activity.getClass().getSimpleName());
                // Only a screen that has one below it and was started with a real request code
                // returns its result code and intent, e.g. OpenFileActivity's 17, to the lower
                // screen's onActivityResult.
                if (i > 0 && start.requestCode >= 0) {
                    shadowOf(screens.get(i - 1).get()).receiveResult(start.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                report();
                return;
            }
        }
        if (top() == null) {
            return;
        }
        // Activity.startActivity goes through startActivityForResult with code -1, so plain starts
        // are picked up here too; the requestCode check in the closing branch keeps them from
        // returning results.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            try {
                // The class comes from the intent's component, so only explicit intents that name
                // an app class can be launched.
                launch(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class),
                        next.intent, next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            report();
        }
    }

    private void launch(Class<? extends Activity> type, Intent intent, ShadowActivity.IntentForResult start) {
        System.out.println("screen: " + type.getSimpleName());
        // setup() runs create, start, resume and makes the screen visible before it is pushed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // The URL is set after setup, so MenuActivity's onCreate has already run with its own
        // value; only code that reads urlDownload later sees this one.
        if (controller.get() instanceof MenuActivity) {
            ((MenuActivity) controller.get()).urlDownload = configUrl;
        }
        screens.add(controller);
        // Pairs with the new screen in screens; -1 means the screen below gets no result when this
        // one closes.
        startedBy.add(start == null ? new ShadowActivity.IntentForResult(intent, -1) : start);
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            List<String> parts = new ArrayList<>();
            // An empty title or message is left out, so an alert with only a message prints just
            // that.
            for (CharSequence part : new CharSequence[] {alert.getTitle(), alert.getMessage()}) {
                if (part != null && part.length() > 0) {
                    parts.add(part.toString());
                }
            }
            // getListView is non-null only for list dialogs, whose items are then appended in the
            // form [a, b].
            if (((AlertDialog) dialog).getListView() != null) {
                parts.add(Arrays.toString(alert.getItems()));
            }
            return String.join(" ", parts);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        // Other dialogs print as class name plus their texts, e.g. NewProgressBar followed by its
        // title and message.
        return dialog.getClass().getSimpleName() + (texts.isEmpty() ? "" : " " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Texts are gathered depth first in layout order, and empty TextViews are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
