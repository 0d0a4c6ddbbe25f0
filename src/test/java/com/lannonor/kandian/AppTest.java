package com.lannonor.kandian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.ads.AdSlotUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in servers up, the real screens driven as a user drives
 * them, the main looper idled while the request threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * TestServers are started before every test, so each test talks to servers that are already up
     * when its first screen loads.
     */
    @Before
    public void startServers() {
        TestServers.start();
    }

    /**
     * A phone keeps one external storage, where Constants' paths point once loaded; Robolectric
     * gives each test its own, so each test gets the one Constants knows, emptied.
     */
    @Before
    public void freshExternalStorage() {
        // Constants' paths are fixed once loaded, so the storage root is worked out from DB_PATH
        // rather than from the shadow environment.
        File root = new File(Constants.DB_PATH).getParentFile();
        // External storage is pointed at the parent of DB_PATH's directory, so that directory sits
        // directly under external storage, where Constants expects it.
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        // Whatever an earlier test left under the root is removed, so no test sees another's
        // database or downloads.
        delete(root);
        // mkdirs also recreates the root and any parents that were just deleted.
        new File(Constants.DOWNLOAD_PATH).mkdirs();
    }

    /** AdSlotUtils lives once per process, holding its first context; each test's app starts it afresh. */
    @After
    public void resetAdSlots() throws Exception {
        // This goes by the field's name, so renaming the singleton field breaks every test here.
        Field field = AdSlotUtils.class.getDeclaredField("mAdSlotUtils");
        field.setAccessible(true);
        // Clearing the static field lets the next test's application build a new instance with its
        // own context.
        field.set(null, null);
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete leaves a non-empty directory in place.
        // listFiles gives null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds (request threads post their answers). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because the request threads run in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling before the check lets answers already posted by the request threads land
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that turns true at
            // the last moment still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The short sleep gives the background threads time to get on without spinning the
            // loop.
            Thread.sleep(20);
        }
    }

    /** Lets the main looper's clock run on, for the ads' and timers' delays. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume and makes the window visible. The idle then runs
        // whatever those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity the app started last, built and shown as the system would. */
    protected static Activity startNext() throws Exception {
        // Taking the intent consumes it, so a second call sees the activity started after this
        // one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return start(type, next);
    }

    /** Logs a new user in through LoginActivity with an SMS code read from the server, as a person reads their phone. */
    protected static String loginNewUser() throws Exception {
        // "139" plus the last 8 digits of a microsecond clock, zero-padded, gives an 11-digit
        // number new on each call. For example, nanoTime 12345678901234567 gives "13978901234".
        String phone = "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
        final LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.btn_send_code).performClick();
        final String p = phone;
        // The code exists on the server only once the send-code request has been answered.
        waitUntil(() -> TestServers.smsCode(p) != null);
        ((EditText) login.findViewById(R.id.et_verifi_code)).setText(TestServers.smsCode(phone));
        ((CheckBox) login.findViewById(R.id.cb_checked)).setChecked(true);
        login.findViewById(R.id.tv_login).performClick();
        // Login is asynchronous, and isLogin is the flag the application sets once it finishes.
        waitUntil(() -> MyApplication.getInstance().getUserInfo().isLogin);
        return phone;
    }

    /** The home screen, as the launcher leaves it after the first-run dialog and the splash. */
    protected static HomeActivity home() {
        // This saved agreement is what lets HomeActivity start without the privacy prompt.
        ConfigUtils.setBoolean(RuntimeEnvironment.getApplication(), "agree_privacy", true);
        return start(HomeActivity.class);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog of this type the app showed last, or null. */
    protected static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searching from the end makes the most recently shown dialog of the type win.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first visible view under root showing exactly this text, or null. */
    protected static TextView find(View root, String text) {
        // Both GONE and INVISIBLE views are skipped, and so is their whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly; a view whose text only contains it does not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text as a user does: the nearest clickable view holding it gets the click. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("no " + text + " in " + texts(root), view != null);
        // The walk climbs parents until it reaches one that handles clicks, as a touch on a row's
        // label reaches the row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // A second of looper time lets click-delayed work and short animations run out.
        idleFor(1000);
    }

    /** Every visible text under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, so lists compare against visible words only.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
