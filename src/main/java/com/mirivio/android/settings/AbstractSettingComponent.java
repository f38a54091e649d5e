package com.mirivio.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * A setting component that listens to no broadcast.
 */
public abstract class AbstractSettingComponent implements SettingComponent {

    @Override
    public void addIntentsToRegisterFor(Set<IntentFilter> intents) {
    }

    @Override
    public void onActionReceived(Context context, Intent intent) {
    }
}
