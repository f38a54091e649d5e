/*
 * Responds to the outcome of saving the log file. On success it builds an error-log email intent,
 * hides the loading dialog and starts the intent. On failure it only hides the dialog.
 */
package com.mirivio.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.garridex.readerlibrary.util.Log;

import java.io.File;

public class BaseOnLogFileSavedHandler implements Log.OnLogSavedHandler {
    private Activity activity;
    private final Dialog loadingDialog;

    public BaseOnLogFileSavedHandler(Activity activity, Dialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onLogFileSaved(File encryptedLogFile) {
        FeedbackHelper.INSTANCE.createErrorLogsEmailIntent(activity, encryptedLogFile, (final Intent intent) -> {
            // Hiding is posted to the UI thread, whereas startActivity runs on whatever thread
            // invokes the callback.
            activity.runOnUiThread(() -> loadingDialog.hide());
            activity.startActivity(intent);
        });
    }

    @Override
    public void onLogFailed() {
        activity.runOnUiThread(loadingDialog::hide);
    }
}
