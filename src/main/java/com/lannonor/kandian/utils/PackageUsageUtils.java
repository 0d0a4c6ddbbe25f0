package com.lannonor.kandian.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class PackageUsageUtils {

    /**
     * True when the user has given this app usage access (needed to see the app in front).
     */
    public static boolean usageSwitchOpen(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts. MODE_DEFAULT, the mode before the user has chosen, reads as
        // off.
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
