/*
 * Makes sure storage permission is granted before opening the sideloading page. The owning
 * activity must forward its permission and activity results here. A grant opens the page. A denial
 * that still allows a rationale shows an explanation dialog whose allow button restarts the check.
 * Otherwise the user is sent to enable the permission manually, and the return from that screen
 * rechecks.
 */
package com.mirivio.android.screens;

import android.app.Activity;

import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.PermissionsHelper;
import com.mirivio.android.util.StringUtil;

class MainNavPermissionsDelegate {

    /**
     * Request code that marks the return from the manual-enable screen in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MANUALLY = 209;

    private final Activity mActivity;

    MainNavPermissionsDelegate(Activity activity) {
        mActivity = activity;
    }

    void checkStoragePermissionAndGoToSideloading(Activity context) {
        if (PermissionsHelper.INSTANCE.hasStoragePermission(context)) {
            goToSideloading();
        } else {
            PermissionsHelper.INSTANCE.requestStoragePermission(context);
        }
    }

    void onRequestPermissionsResult(final String[] permissions, final int[] grantResults) {
        if (PermissionsHelper.INSTANCE.grantedStoragePermission(permissions, grantResults)) {
            goToSideloading();
        } else {
            if (PermissionsHelper.INSTANCE.shouldShowStoragePermissionRationale(mActivity)) {
                showPermissionExplanationDialog();
            } else {
                showEnableManuallyDialog();
            }
        }
    }

    /**
     * Returns false for any other request code so the caller can handle it.
     */
    boolean onActivityResult(final int requestCode) {
        final boolean requestHandled;
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MANUALLY) {
            checkStoragePermissionAndGoToSideloading(mActivity);
            requestHandled = true;
        } else {
            requestHandled = false;
        }

        return requestHandled;
    }

    private void goToSideloading() {
        // Navigation runs only when external storage is available.
        UIHelper.INSTANCE.runIfExternalStorageAvailable(() ->
                NavigationHelper.INSTANCE.goToSideLoadingPage(mActivity), mActivity);
    }

    private void showPermissionExplanationDialog() {
        String message = mActivity.getString(R.string.side_loading_need_permission);
        String positiveButton = mActivity.getString(R.string.permission_dialog_allow_access);
        String negativeButton = mActivity.getString(R.string.cancel_camelcase);
        Runnable positiveRunnable = () -> checkStoragePermissionAndGoToSideloading(mActivity);

        // Passing null as the negative action means cancelling only closes the dialog.
        DialogFactory.getTwoButtonDialog(null, message, positiveButton, negativeButton, positiveRunnable, null, false)
                .show(mActivity);
    }

    private void showEnableManuallyDialog() {
        String message = StringUtil.INSTANCE.getStringWithAppName(R.string.permission_dialog_manual_enabling_storage_permission);
        PermissionsHelper.INSTANCE.showEnablePermissionManuallyDialog(mActivity, message,
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MANUALLY);
    }
}
