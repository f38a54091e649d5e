package com.mirivio.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * One entry of the reading settings: told when it is shown and closed, and of the broadcasts it
 * asked for.
 */
public interface SettingComponent {
    void onShow(SettingComponent previous);

    void onClose(SettingComponent next);

    /** Adds the filters of the broadcasts this component wants to hear. */
    void addIntentsToRegisterFor(Set<IntentFilter> intents);

    /** Gets every broadcast the controller registered for; ignores those it did not ask for. */
    void onActionReceived(Context context, Intent intent);
}
