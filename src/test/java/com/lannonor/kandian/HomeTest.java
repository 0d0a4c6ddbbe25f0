/*
 * Robolectric tests of the home screen: tab switching that depends on login, the two-press back
 * exit, the phone-state permission request at start, and the timed new-user red packet dialog.
 * Each test builds the screen with the inherited home() helper. It drives taps and the looper
 * clock with idleFor, then reads the results from Robolectric shadows: started intents, the latest
 * toast, and shown dialogs.
 */
package com.lannonor.kandian;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.dialog.NewUserHongBaoDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the home screen's tabs, back to leave, permissions, and the new-user red packet. */
public class HomeTest extends AppTest {

    /**
     * Finds the title views under the indicator in depth-first order, so index 0, 1 and 2 are the
     * three tabs whose texts the first test asserts.
     */
    private static View tab(HomeActivity home, int index) {
        ViewGroup indicator = home.findViewById(R.id.magic_indicator);
        return findTitles(indicator).get(index);
    }

    /**
     * Recursive walk that collects every CommonPagerTitleView. It stops descending at a title
     * view, so views nested inside a title are never returned on their own.
     */
    private static java.util.List<View> findTitles(View view) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (view instanceof net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(findTitles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void tabsAskALoggedOutUserToLogInForTasks() throws Exception {
        HomeActivity home = home();
        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals(Arrays.asList("首页", "任务", "我的"), texts(home.findViewById(R.id.magic_indicator)));
        // The permission request is checked before any tap, so it must come from opening the
        // screen.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));

        tab(home, 2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Tapping the tasks tab while logged out keeps the pager on index 2, the me tab chosen
        // just before. It then shows the no-login toast and starts LoginActivity.
        tab(home, 1).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(home.getString(R.string.no_login), latestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // After login, the same tap does move the pager, and it marks the tab's title as selected.
        loginNewUser();
        tab(home, 1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tab(home, 1).findViewById(R.id.title_text).isSelected());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        HomeActivity home = home();
        home.onBackPressed();
        assertEquals(home.getString(R.string.exit_tips), latestToast());
        // A real wall-clock sleep, 100 ms past the three-second window named by the test, so the
        // next press counts as a first press again.
        Thread.sleep(3100);
        home.onBackPressed();
        // The press after the sleep only warns again. The press straight after it falls inside the
        // window and finishes the activity.
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newUserGetsTheRedPacketAfterThreeSeconds() {
        HomeActivity home = home();
        // Checks at 2.5 s and again at 3.5 s, which brackets the three-second delay: there is no
        // dialog at the first check and a shown one at the second.
        idleFor(2500);
        assertNull(shown(NewUserHongBaoDialog.class));
        idleFor(1000);
        Dialog hongbao = shown(NewUserHongBaoDialog.class);
        assertTrue(hongbao.isShowing());
        hongbao.findViewById(R.id.iv_hongbao).performClick();
        // The LoginActivity intent is only looked for after a further second of looper time
        // following the click.
        idleFor(1000);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once shown, a later home screen doesn't offer it again.
        home();
        idleFor(4000);
        // An identity check. The latest shown dialog of that class is still the first one, so the
        // second home screen created no new one within 4 s.
        assertTrue(shown(NewUserHongBaoDialog.class) == hongbao);
    }

    @Test
    public void loggedInUserGetsNoRedPacket() throws Exception {
        loginNewUser();
        home();
        idleFor(4000);
        // A logged-in user starting the home screen gets no red packet, even after waiting past
        // the three-second mark.
        assertNull(shown(NewUserHongBaoDialog.class));
    }
}
