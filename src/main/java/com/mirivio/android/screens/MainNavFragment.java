/*
 * Base class for the main navigation screens, adding shared lifecycle bookkeeping on top of the
 * support Fragment. It records whether the screen is resumed and holds back intents that arrive
 * before the fragment is added, delivering them in onStart. It shows connection and library sync
 * error dialogs at most once at a time, and only while the hosting KoboActivity is displayed. It
 * also gives a shared menu delegate the first chance at every options menu.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.rakuten.RakutenDelegateProvider;

import rx.functions.Action1;

public abstract class MainNavFragment extends Fragment {
    /**
     * True between onResume and onPause.
     */
    private boolean isShowing;
    /**
     * Holds an intent that arrived before the fragment was added, until onStart delivers it.
     */
    private Intent mPendingIntent;
    /**
     * Prevents stacking duplicate connection error dialogs; the dialog's dismiss callback clears
     * it.
     */
    private boolean isConnectionErrorDialogShowing;
    private boolean isLibrarySyncErrorDialogShowing;

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void onPause() {
        super.onPause();

        isShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        isShowing = true;
    }

    /**
     * When the fragment is not yet added, a later call before onStart replaces any intent still
     * pending.
     */
    public void setNewIntent(final Intent intent) {
        if (isAdded()) {
            onNewIntent(intent);
        } else {
            mPendingIntent = intent;
        }
    }

    /**
     * Called when a new Intent has been given to the fragment through
     * {@link #setNewIntent(android.content.Intent)}. Only called when the
     * fragment has been added (via {@link #isAdded()} returning true.)
     * @param intent the newly sent Intent
     */
    protected void onNewIntent(final Intent intent) {}

    public abstract String getTitle();

    public abstract AnalyticsConstants.AnalyticPageView getTrackingEvent();

    /**
     * This function can be overridden by sub classes that want to do some processing when the back
     * button is pressed.
     * @return true if the back press event has been handled otherwise false.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackPageView();
        final Bundle args = getArguments();
        // The options menu is on by default and turned off only when the arguments hold the key
        // set to false. No arguments, or arguments without the key, give true.
        setHasOptionsMenu(args == null || args.getBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", true));
    }

    public void trackPageView() {
        Analytics.trackPageView(getTrackingEvent());
    }

    public ContextMenuDelegate initContextMenuDelegate() {
        return null;
    }

    protected KoboActivity getKoboActivity() {
        return (KoboActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPendingIntent != null) {
            onNewIntent(mPendingIntent);
            // Cleared after delivery so the same intent is not handled again on the next onStart.
            mPendingIntent = null;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Makes the activity rebuild its options menu so it reflects this fragment.
        activity.invalidateOptionsMenu();
    }

    public boolean shouldExpandSearchItem() {
        return false;
    }

    public synchronized void showConnectionErrorDialog() {
        // The flag is set before the dialog is posted to the UI thread, and the method is
        // synchronized. A second call that arrives before the dialog appears is therefore ignored.
        // The callback given to the factory resets the flag.
        if (!isConnectionErrorDialogShowing && isAdded() && getKoboActivity().isCurrentlyDisplayed()) {
            final Activity activity = getActivity();
            isConnectionErrorDialogShowing = true;
            activity.runOnUiThread(() -> {
                DialogFactory.getConnectionErrorDialog(activity, () -> isConnectionErrorDialogShowing = false).show(activity);
            });
        }
    }

    public synchronized void showLibrarySyncErrorDialog(final Action1<LibrarySyncEvent<?>> onRefresh) {
        // The same guard as the connection dialog, with its own flag, so both dialogs can be shown
        // at once.
        if (!isLibrarySyncErrorDialogShowing && isAdded() && getKoboActivity().isCurrentlyDisplayed()) {
            final Activity activity = getActivity();
            isLibrarySyncErrorDialogShowing = true;
            activity.runOnUiThread(() -> {
                DialogFactory.getSyncErrorDialog(activity, onRefresh, (DialogInterface dialog) -> isLibrarySyncErrorDialogShowing = false).show(activity);
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        RakutenDelegateProvider.getMenuDelegate().onPrepareOptionsMenu((KoboActivity) getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The shared delegate handles the item first; when it returns true, the superclass is
        // never asked.
        if (RakutenDelegateProvider.getMenuDelegate().onOptionsItemSelected((KoboActivity) getActivity(), item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
