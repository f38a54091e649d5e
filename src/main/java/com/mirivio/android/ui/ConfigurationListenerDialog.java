package com.mirivio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.mirivio.android.IKoboActivity;

/**
 * A dialog that hears its screen's configuration changes while it is shown (the screen must be
 * an IKoboActivity to pass them on).
 */
public class ConfigurationListenerDialog extends Dialog implements ComponentCallbacks {

    private final Activity ownerActivity;

    public ConfigurationListenerDialog(Activity activity, int theme) {
        super(activity, theme);
        this.ownerActivity = activity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ownerActivity instanceof IKoboActivity) {
            ((IKoboActivity) ownerActivity).addConfigurationListener(this);
        }
    }

    @Override
    protected void onStop() {
        if (ownerActivity instanceof IKoboActivity) {
            ((IKoboActivity) ownerActivity).removeConfigurationListener(this);
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
