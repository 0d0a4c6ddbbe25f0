/*
 * Follows the update path in one test on a 360x800 dp screen. The start-up checks on home must
 * raise exactly one tips dialog, whose button downloads the package, shows percentages and then
 * asks the system to install it. After login, the About row on the me tab carries a red dot, About
 * reports an update, and its check opens the tips dialog again. The button's passing texts are
 * collected with a TextWatcher, since only its last text remains when the test reads it.
 */
package com.lannonor.kandian;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonor.kandian.dialog.AppUpdateTipsDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.lannonor.kandian.AccountTest.meTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 the update check: home, the tips dialog, the download, the installer, About and the me tab. */
@Config(qualifiers = "w360dp-h800dp")
public class UpdateTest extends AppTest {

    @Test
    public void homeOffersNewVersionDownloadsItOpensInstallerAndAboutAndMeTabShowIt() throws Exception {
        // The system keeps the last connectivity change sticky and hands it to home's receiver.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        home();
        waitUntil(() -> latestDialog() instanceof AppUpdateTipsDialog);
        // A real sleep plus an idle gives a later check time to show a second dialog before the
        // dialogs are counted.
        Thread.sleep(500);
        idleFor(500);
        assertEquals("one dialog for the checks at start", 1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AppUpdateTipsDialog).count());
        Dialog tips = latestDialog();
        assertTrue(texts(tips.getWindow().getDecorView()).get(1).startsWith("1. 新增金币商城"));
        TextView button = tips.findViewById(R.id.btn_update);
        // Every text the button takes, in order, as the download runs.
        final List<String> shown = new ArrayList<>();
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        button.performClick();
        final Intent[] installer = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                installer[0] = next;
            }
            return installer[0] != null;
        });
        // The first text is "0%" and the second a percentage; more than two texts means the count
        // moved on before the final label.
        assertTrue(shown.toString(), shown.size() > 2 && shown.get(0).equals("0%") && shown.get(1).matches("\\d+%"));
        assertEquals("立即安装", button.getText().toString());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The intent's path starts with /external/; the rest names the file under external
        // storage, which must hold all 256 KiB.
        File apk = new File(Environment.getExternalStorageDirectory(), installer[0].getData().getPath().substring("/external/".length()));
        assertEquals(256 * 1024, apk.length());

        loginNewUser();
        View me = meTab(home());
        View row = find(me, "关于我们");
        // Climbs to the ListView's direct child, the whole row, which is where iv_red_point is
        // found.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_red_point).getVisibility());
        tap(me, "关于我们");
        View about = startNext().getWindow().getDecorView();
        assertTrue(texts(about).contains("可更新"));
        // Kept before the tap so the wait can tell a new dialog from the one already shown.
        Dialog last = latestDialog();
        tap(about, "检查更新");
        waitUntil(() -> latestDialog() != last && latestDialog() instanceof AppUpdateTipsDialog);
    }
}
