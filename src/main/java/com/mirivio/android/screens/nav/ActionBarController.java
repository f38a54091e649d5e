/*
 * Sets up the standard action bar with the app logo and a custom-view slot. The home button is
 * enabled everywhere except on the home activity. While alive, it listens for login, logout and
 * user-profile-loaded broadcasts, and on each one it asks the host activity's options menu
 * delegate to refresh, so menu items track the session. The receiver is registered in the
 * constructor and released in onDestroy.
 */
package com.mirivio.android.screens.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.SessionManager;

public class ActionBarController extends AbstractActionBarController {
    public static final String FROM_ACTION_BAR = ActionBarController.class.getName() + ".fromActionBar";

    protected Activity activity;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // All three actions trigger the same menu refresh; any other action is ignored.
            if (SessionManager.LOGOUT_ACTION.equals(action)) {
                updateMenuItems();
            } else if (SessionManager.LOGIN_ACTION.equals(action)) {
                updateMenuItems();
            } else if (UserProvider.LOADED_USER_PROFILE.equals(action)) {
                updateMenuItems();
            }
        }
    };

    public ActionBarController(Activity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;

        IntentFilter filter = new IntentFilter();
        filter.addAction(SessionManager.LOGIN_ACTION);
        filter.addAction(SessionManager.LOGOUT_ACTION);
        filter.addAction(UserProvider.LOADED_USER_PROFILE);
        // The receiver is registered against the activity, so onDestroy has to run before the
        // activity is gone in order to unregister it.
        activity.registerReceiver(receiver, filter);

        // The home button is disabled only when the activity's class is the home activity class.
        actionBar.setHomeButtonEnabled(!NavigationHelper.INSTANCE.isHomeActivityClass(activity.getClass()));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setLogo(R.drawable.reading_top_nav_app_logo);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    private void updateMenuItems() {
        // Only activities of that base class expose an options menu delegate. For any other
        // activity, or when the delegate is still null, the broadcast has no effect.
        if (activity instanceof KoboActivity) {
            KoboActivity koboActivity = (KoboActivity) activity;
            OptionsMenuDelegate delegate = koboActivity.getOptionsMenuDelegate();
            if (delegate != null) {
                delegate.update();
            }
        }
    }

    @Override
    public void onResume() {
        // Do nothing.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws. The exception is logged at debug
        // level and swallowed, so teardown carries on.
        try {
            this.activity.unregisterReceiver(this.receiver);
        } catch (Exception e) {
            // If the receiver is not registered an IllegalArgumentException is
            // thrown.
            Log.d(this.getClass().getName(), "Unable to unregister receiver", e);
        }
    }
}
