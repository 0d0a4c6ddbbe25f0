package com.lannonor.kandian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.lannonor.kandian.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstRunAgreesThenSplashThenHome() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = start(MainActivity.class, launch);
        Dialog tips = latestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.btn_ok).performClick();
        assertTrue("agree needs the box ticked", tips.isShowing());
        ((CheckBox) tips.findViewById(R.id.cb_checked)).setChecked(true);
        tips.findViewById(R.id.btn_ok).performClick();
        idleFor(1000);
        assertFalse(tips.isShowing());
        System.out.println(texts(main.getWindow().getDecorView()));
        idleFor(5000);
        assertTrue(main.isFinishing());
        Activity home = startNext();
        assertEquals(HomeActivity.class, home.getClass());
        System.out.println(texts(home.getWindow().getDecorView()));
    }
}
