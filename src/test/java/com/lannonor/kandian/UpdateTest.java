package com.lannonor.kandian;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.dialog.AppUpdateTipsDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    @Test
    public void homeOffersNewVersionDownloadsAndOpensInstaller() throws Exception {
        HomeActivity home = home();
        waitUntil(() -> latestDialog() instanceof AppUpdateTipsDialog);
        idleFor(2000);
        System.out.println("dialogs: " + ShadowDialog.getShownDialogs().size());
        Dialog tips = latestDialog();
        System.out.println(texts(tips.getWindow().getDecorView()));
        TextView button = tips.findViewById(R.id.btn_update);
        button.performClick();
        Intent[] installer = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) System.out.println("started " + next + " " + button.getText());
            installer[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : installer[0];
            return installer[0] != null;
        });
        System.out.println(installer[0] + " " + installer[0].getType() + " " + button.getText());
    }
}
