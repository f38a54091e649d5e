package com.mirivio.android.ui;

import android.app.Activity;

import com.garridex.readerlibrary.util.Log;

/**
 * Runs work on a screen's UI thread without letting a failure (or a finished screen) crash it.
 */
public final class UITaskHelper {

    /**
     * Work for the UI thread; an exception it throws is logged and dropped.
     */
    public abstract static class FailSafeAdapter implements Runnable {
    }

    private UITaskHelper() {
    }

    public static void runOnUI(final Activity activity, final FailSafeAdapter task) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Log.e(UITaskHelper.class.getSimpleName(), "UI task failed", e);
                }
            }
        });
    }
}
