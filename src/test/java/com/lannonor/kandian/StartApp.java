/*
 * Runs the app the way a launcher would and records what ends up on screen, printing rather than
 * asserting. It resolves the launch intent's activity, ticks the agreement box and confirms the
 * first-run dialog, then runs the clock through the splash to the next activity. onScreen walks
 * the home screen's views and collects only texts that are visible and within the screen. The
 * screen and every showing dialog are then drawn onto one bitmap, each dialog at its screen
 * position, and written as a PNG; native graphics mode is what gives the drawing real pixels.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannonor.kandian.dialog.GrantPermissionTipsDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): the stand-in servers up, the app started from the manifest's
 * MAIN/LAUNCHER entry, carried through the first-run dialog and the splash to the home screen,
 * whose visible texts are printed and whose picture is written to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent by name, so whatever the
        // manifest launches is what runs.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        GrantPermissionTipsDialog tips = shown(GrantPermissionTipsDialog.class);
        ((CheckBox) tips.findViewById(R.id.cb_checked)).setChecked(true);
        tips.findViewById(R.id.btn_ok).performClick();
        // Five seconds of clock let the splash finish and start the next activity, which startNext
        // then builds.
        idleFor(5000);
        Activity home = startNext();
        idleFor(1000);

        View screen = home.getWindow().getDecorView();
        List<String> visible = new ArrayList<>();
        onScreen(screen, visible);
        System.out.println("Screen: " + home.getClass().getSimpleName());
        for (String text : visible) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialogs draw in their own windows, so each showing one is painted separately onto the
        // same canvas.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("Dialog: " + dialog.getClass().getSimpleName());
                for (String text : texts(window)) {
                    System.out.println("  " + text);
                }
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                // save and restore keep each dialog's translation from shifting the next one.
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File(System.getProperty("user.dir"), "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void onScreen(View view, List<String> out) {
        // A view that is hidden or wholly off screen is dropped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty text views are skipped so only readable labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                onScreen(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
