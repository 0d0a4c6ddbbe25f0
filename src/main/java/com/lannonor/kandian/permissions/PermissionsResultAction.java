package com.lannonor.kandian.permissions;

/**
 * Answer to a PermissionsManager request: onGranted once every asked permission is granted, or
 * onDenied with the first one refused.
 */
public interface PermissionsResultAction {

    void onGranted();

    /**
     * permission is the first refused one; grants that came before it are not reported.
     */
    void onDenied(String permission);
}
