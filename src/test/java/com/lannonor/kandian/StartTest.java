/*
 * Walks the first start of the app from the manifest's launch entry to HomeActivity. The first
 * test waits until the app has its config and splash ad slots, then checks OK is refused until the
 * agreement box is ticked, that the splash shows an ad and finishes after its time, and that a
 * second launch shows no new dialog. The second test closes the dialog instead and checks the app
 * leaves without starting anything.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.ads.AdSlotUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dialog.GrantPermissionTipsDialog;
import com.lannonor.kandian.utils.ConfigUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher, from the manifest's MAIN/LAUNCHER entry to the home screen. */
public class StartTest extends AppTest {

    /**
     * The manifest's launch intent is passed to MainActivity so it starts as a launcher would
     * start it.
     */
    private static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(MainActivity.class, launch);
    }

    @Test
    public void firstRunAgreesThenSplashThenHome() throws Exception {
        MyApplication app = MyApplication.getInstance();
        assertEquals("official", app.getChannel());
        // Launching only after config and splash ad slots are loaded lets the splash show an ad.
        waitUntil(() -> ConfigUtils.getString(app, "browser_ua") != null
                && !AdSlotUtils.getInstance(app).getAdSlotUtils("splash").isEmpty());

        Activity main = launch();
        Dialog tips = shown(GrantPermissionTipsDialog.class);
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.btn_ok).performClick();
        // OK with the box unticked keeps the dialog open and asks the user with a toast instead.
        idleFor(1000);
        assertTrue("agree needs the box ticked", tips.isShowing());
        assertEquals("请阅读并点击同意下方的用户协议", latestToast());

        ((CheckBox) tips.findViewById(R.id.cb_checked)).setChecked(true);
        tips.findViewById(R.id.btn_ok).performClick();
        idleFor(1000);
        assertFalse(tips.isShowing());
        // The ad label in the splash container shows the splash ad was drawn.
        assertTrue(texts(main.findViewById(R.id.splash_container)).toString().contains("广告"));
        assertFalse(main.isFinishing());

        // Three more seconds end the splash, which finishes MainActivity and starts HomeActivity.
        idleFor(3000);
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class, startNext().getClass());

        // Agreeing is kept: the next start goes straight to the splash.
        Activity again = launch();
        // shown() still finds the earlier dialog, so this launch opened none of its own.
        assertTrue(shown(GrantPermissionTipsDialog.class) == tips);
        idleFor(4000);
        assertTrue(again.isFinishing());
    }

    @Test
    public void closingTheFirstRunDialogLeaves() {
        Activity main = launch();
        shown(GrantPermissionTipsDialog.class).findViewById(R.id.iv_close).performClick();
        idleFor(1000);
        assertTrue(main.isFinishing());
        // Closing finishes the activity without starting another, so nothing is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
