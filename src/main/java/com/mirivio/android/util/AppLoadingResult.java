/*
 * Carries the outcome of app start-up. An enum constant says whether the app counts as loaded and
 * supplies a default error message and title resource. The wrapper can also hold a separate dialog
 * title and message, set after construction.
 */
package com.mirivio.android.util;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class AppLoadingResult {

    private AppLoadingResultEnum result;
    private String updateURL = "";
    private String dialogMessage;
    private String dialogTitle;

    public AppLoadingResult(AppLoadingResultEnum res) {
        result = res;
    }

    /**
     * Messages are resolved when the enum class initialises, so Application.getContext() must
     * already return a context on first use.
     */
    public enum AppLoadingResultEnum {
        Success(true),
        NoConnection(false, StringUtil.INSTANCE.getStringWithAppName(R.string.app_loading_offline_msg)),
        InternalMemoryLow(false, Application.getContext().getString(R.string.out_of_internal_memory_error), R.string.error_dialog_title),
        InvalidRootDir(false, StringUtil.INSTANCE.getStringWithAppName(R.string.app_loading_invalid_root_dir), R.string.error_dialog_title),
        GeneralError(false, StringUtil.INSTANCE.getStringWithAppName(R.string.app_loading_generic_error_msg)),
        /**
         * Reports the app as loaded and has no message, so getErrorMessage returns null and
         * getErrorTitleId returns 0.
         */
        StoragePermissionRequired(true)
        ;

        private boolean appLoaded;
        private String errorMessageString;
        private int errorTitleId;

        private AppLoadingResultEnum(boolean appLoaded) {
            this.appLoaded = appLoaded;
        }

        /**
         * Without an explicit title, the generic app_loading_error_dlg_title is used.
         */
        private AppLoadingResultEnum(boolean appLoaded, String errorMessageString) {
            this(appLoaded, errorMessageString, R.string.app_loading_error_dlg_title);
        }

        private AppLoadingResultEnum(boolean appLoaded, String errorMessageString, int errorTitleId) {
            this.appLoaded = appLoaded;
            this.errorMessageString = errorMessageString;
            this.errorTitleId = errorTitleId;
        }

        public String getErrorMessage() {
            return errorMessageString;
        }

        public int getErrorTitleId() {
            return errorTitleId;
        }

        public boolean isAppLoaded() {
            return appLoaded;
        }

    }

    public AppLoadingResultEnum getResultEnum() {
        return result;
    }

    /**
     * Independent of the enum's message, and both getters return null until this is called.
     */
    public void setDialogInfo(String title, String message) {
        this.dialogTitle = title;
        this.dialogMessage = message;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }


}
