/*
 * Runs Android's runtime permission request in two steps. requestPermissions reports success at
 * once if everything is already granted; otherwise it stores the request code and listener and
 * asks the system. onRequestPermissionsResult must be called by the activity from its own
 * callback; it matches the code and reports either full success or the denied subset. The pending
 * listener lives in static fields, so one request is tracked at a time and a newer one replaces an
 * older one.
 */
package com.talranor.ocr.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionUtils {

    private static int mRequestCode = -1;
    private static OnPermissionListener mOnPermissionListener;

    /**
     * 已全部授权时直接回调onPermissionGranted，否则申请全部权限，结果由onRequestPermissionsResult处理
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                          OnPermissionListener listener) {
        if (getDeniedPermissions(activity, permissions).isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        mRequestCode = requestCode;
        mOnPermissionListener = listener;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 权限申请结果：全部授权回调onPermissionGranted，否则回调onPermissionDenied(被拒绝的权限)
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Results for any other request code, or results that arrive after the listener was
        // already used, are ignored.
        if (requestCode != mRequestCode || mOnPermissionListener == null) {
            return;
        }
        OnPermissionListener listener = mOnPermissionListener;
        // The field is cleared before calling back, so a repeated result for the same code fires
        // the listener only once.
        mOnPermissionListener = null;

        // An empty result means the request was cancelled: nothing was granted.
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching entry in grantResults counts as denied. For example,
            // two permissions with grantResults {GRANTED} leave only the second one denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }

    private static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }
}
