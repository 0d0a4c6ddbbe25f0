/*
 * Works out which permissions are missing, asks the system for them and keeps each waiting action
 * with its still-missing set in pending. When the activity forwards a result, every pending action
 * is checked against it. An action with a refused permission gets onDenied and is dropped, one
 * whose set empties gets onGranted and is dropped, and the rest keep waiting.
 */
package com.lannonor.kandian.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks for runtime permissions. The activity hands its onRequestPermissionsResult to
 * notifyPermissionsChange, which answers the waiting actions.
 */
public class PermissionsManager {

    /**
     * Every request uses this one code, and notifyPermissionsChange takes no code, so results are
     * matched to actions only by permission name.
     */
    private static final int REQUEST_CODE = 1001;
    private static PermissionsManager instance;

    /** Each waiting action with the permissions it still needs. */
    private final Map<PermissionsResultAction, Set<String>> pending = new HashMap<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Asks only for the permissions not granted yet; when none are missing, onGranted is called at
     * once.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        // Keeps a copy of the missing list as a set that notifyPermissionsChange shrinks; asking
        // again with the same action replaces its set.
        pending.put(action, new HashSet<>(missing));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<Map.Entry<PermissionsResultAction, Set<String>>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PermissionsResultAction, Set<String>> entry = iterator.next();
            Set<String> waiting = entry.getValue();
            String denied = null;
            // Walks both arrays only up to the shorter length, and skips any permission this
            // action did not ask for.
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (waiting.contains(permissions[i])) {
                    if (results[i] == PackageManager.PERMISSION_GRANTED) {
                        waiting.remove(permissions[i]);
                    } else {
                        denied = permissions[i];
                        // The first refusal ends the scan. For example, asking for camera and
                        // storage, with camera granted and storage refused, gives onDenied with
                        // storage.
                        break;
                    }
                }
            }
            if (denied != null) {
                iterator.remove();
                entry.getKey().onDenied(denied);
            } else if (waiting.isEmpty()) {
                iterator.remove();
                entry.getKey().onGranted();
            }
        }
    }
}
