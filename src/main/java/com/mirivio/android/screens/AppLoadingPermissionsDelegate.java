/*
 * Asks the user to turn on storage permission by hand, sending a message with the app name filled
 * in to the permissions helper's dialog for the held activity.
 */
package com.mirivio.android.screens;

import android.app.Activity;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.PermissionsHelper;
import com.mirivio.android.util.StringUtil;

class AppLoadingPermissionsDelegate {

    private final Activity mActivity;

    AppLoadingPermissionsDelegate(Activity activity) {
        mActivity = activity;
    }

    void showEnableManuallyDialogAndFinish() {
        String message = StringUtil.INSTANCE.getStringWithAppName(R.string.storage_permission_rationale_app_loading);
        // The message comes from the storage-permission rationale string with the app name
        // inserted.
        PermissionsHelper.INSTANCE.showEnablePermissionManuallyDialog(mActivity, message, -1, true);
    }
}
