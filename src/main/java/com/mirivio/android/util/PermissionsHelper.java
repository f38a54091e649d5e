/*
 * Wraps the platform permission API for two permissions, external storage write and account
 * access, behind one shared instance. Callers check with the has methods and ask with the request
 * methods. They then read the answer in their permission callback through the granted methods,
 * which pick the named permission out of the returned arrays. When a request is refused, the
 * rationale checks and the settings dialog let the caller explain, or send the user to the app's
 * system settings page.
 */
package com.mirivio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.tw.R;

public final class PermissionsHelper {
    public static final PermissionsHelper INSTANCE = new PermissionsHelper();

    /**
     * Request code used when the caller gives none, so the settings page is then opened with 0.
     */
    private static final int NO_REQUEST_CODE = 0;

    private PermissionsHelper() {
    }

    public boolean hasStoragePermission(final Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The request runs asynchronously. The answer arrives in the activity's permission result
     * callback with request code 0, which is the code callers must match on.
     */
    public void requestStoragePermission(final Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }

    public boolean hasAccountsPermission(final Context context) {
        return hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Uses request code 1, so the callback can tell this request from the storage one.
     */
    public void requestAccountsPermissionForGoogleSignIn(final Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS},
                1);
    }

    private boolean hasPermission(final Context context, final String permissionName) {
        final int permissionCheckResult = ContextCompat.checkSelfPermission(context, permissionName);
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
    }

    public boolean grantedStoragePermission(final String[] permissions, final int[] grantResults) {
        return grantedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
    }

    public boolean grantedAccountsPermission(final String[] permissions, final int[] grantResults) {
        return grantedPermission(Manifest.permission.GET_ACCOUNTS, permissions, grantResults);
    }

    /**
     * Finds the first entry equal to the requested name and reads the result at the same index. An
     * empty or unrelated array, as when the request was interrupted, yields false.
     */
    private boolean grantedPermission(final String permissionRequested, final String[] permissions,
                                      final int[] grantResults) {
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permissionRequested)) {
                granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                break;
            }
        }

        return granted;
    }

    public boolean shouldShowStoragePermissionRationale(@NonNull final Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean shouldShowAccountsPermissionRationale(@NonNull final Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.GET_ACCOUNTS);
    }

    public void showEnablePermissionManuallyDialog(final Activity activity, final String message) {
        showEnablePermissionManuallyDialog(activity, message, NO_REQUEST_CODE);
    }

    public void showEnablePermissionManuallyDialog(final Activity activity, final String message, final int requestCode) {
        showEnablePermissionManuallyDialog(activity, message, requestCode, false);
    }

    /**
     * The settings action always opens the details page. When andFinishActivity is set, both
     * buttons close the activity; otherwise cancel has no action and the activity stays open.
     */
    public void showEnablePermissionManuallyDialog(final Activity activity, final String message, final int requestCode, final boolean andFinishActivity) {
        final String positiveLabel = activity.getString(R.string.open_settings);
        final String negativeLabel = activity.getString(R.string.cancel_camelcase);

        final Runnable goToSettingsAction = () -> {
            NavigationHelper.INSTANCE.goToApplicationDetailsDeviceSettingsPage(activity, requestCode);
            if (andFinishActivity) {
                activity.finish();
            }
        };

        // Left null when the activity should stay, so cancelling only dismisses the dialog.
        Runnable cancelAction = null;
        if (andFinishActivity) {
            cancelAction = activity::finish;
        }

        DialogFactory.getTwoButtonDialog(null, message,
                positiveLabel, negativeLabel, goToSettingsAction, cancelAction, false).show(activity);
    }
}
