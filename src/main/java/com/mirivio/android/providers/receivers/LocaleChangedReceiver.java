package com.mirivio.android.providers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirivio.android.Application;

/**
 * Registered by Application for the system's locale change; passes it on within the app as
 * LOCALE_CHANGED_ACTION, so the flow tiles and the news list follow the new language.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    public static final String LOCALE_CHANGED_ACTION = Application.getContext().getPackageName() + ".LOCALE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            Intent localeChanged = new Intent(LOCALE_CHANGED_ACTION);
            localeChanged.setPackage(context.getPackageName());
            context.sendBroadcast(localeChanged);
        }
    }
}
