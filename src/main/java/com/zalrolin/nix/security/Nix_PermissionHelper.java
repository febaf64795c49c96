/*
 * Checks a set of Android runtime permissions for an activity and can also ask the system to grant
 * them. The convenience method always requests, while the general method lets the caller only
 * check.
 */
package com.zalrolin.nix.security;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zalrolin.nix.Nlog;

public class Nix_PermissionHelper {

    public static boolean checkAndRequestPermissions(Activity activity, int requestCode, String... permissions) {
        return checkPermissions(activity, requestCode, true, permissions);
    }

    public static boolean checkPermissions(Activity activity, int requestCode, boolean requestPermissions, String... permissions) {
        try {
            boolean granted = true;
            int[] permissionsCodes = new int[permissions.length];
            // Every permission is checked even after one fails; the result is true only if all are
            // granted, so an empty list returns true and requests nothing.
            for (int i = 0; i < permissions.length; i++) {
                permissionsCodes[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
                if (permissionsCodes[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // On API 23 and later the whole list is requested, including entries already granted.
            // The answer arrives later in the activity's onRequestPermissionsResult with
            // requestCode, so false here only means not granted yet.
            if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestPermissions) {
                activity.requestPermissions(permissions, requestCode);
            }
            return granted;
        } catch (Exception e) {
            // Any exception is logged and reported as not granted.
            Nlog.ex("checkPermission Exception ", e);
            return false;
        }
    }
}
