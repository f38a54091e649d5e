/*
 * Reacts to library sync events for the home fragment and calls back into it. Subscription-holding
 * and end-of-page events reload current reads and carousels right away. A sync status change first
 * refreshes the enabled state of the refresh-library menu item. For any status other than started
 * or canceled, it then treats the sync as finished: it may show an error dialog, marks current
 * reads as loaded, and either reloads the contents on success or updates the loading screen
 * otherwise.
 */
package com.mirivio.android.screens.home;

import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.EndOfPageEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

import rx.functions.Action1;

/**
 * Listener for library sync events on the new home screen.
 */
final class NewHomeLibrarySyncListener implements Action1<LibrarySyncEvent<?>> {

    private final NewHomeFragment mFragment;

    NewHomeLibrarySyncListener(final NewHomeFragment fragment) {
        mFragment = fragment;
    }

    @Override // Action1
    public void call(final LibrarySyncEvent<?> event) {
        if (event instanceof SubscriptionHoldingEvent || event instanceof EndOfPageEvent) {
            mFragment.loadCurrentReadsAndCarousels();
        } else if (event instanceof LibrarySyncStatusChangedEvent) {
            setUpdatingRelatedMenuItemsEnabled();
            final LibrarySyncStatus newStatus = ((LibrarySyncStatusChangedEvent)event).get();
            // Only SYNC_STARTED and SYNC_FINISHED_CANCELED are skipped, so every other status
            // reaches onSyncFinished, including SYNC_FINISHED_ERROR.
            if (!Helper.equalsAny(newStatus, LibrarySyncStatus.SYNC_STARTED, LibrarySyncStatus.SYNC_FINISHED_CANCELED)) {
                onSyncFinished(newStatus);
            }
        }
    }

    private void onSyncFinished(final LibrarySyncStatus syncResult) {
        final KoboActivity activity = (KoboActivity) mFragment.getActivity();
        final boolean isActivityDisplayed = activity != null && activity.isCurrentlyDisplayed();

        // The dialog appears only when three things hold: the sync failed, the settings say the
        // database has no valid library data, and the activity is non-null and currently
        // displayed. An error with valid local data just goes on to the loading-screen update.
        final boolean shouldShowErrorDialog = syncResult == LibrarySyncStatus.SYNC_FINISHED_ERROR
                && !SettingsProvider.BooleanPrefs.SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA.get() && isActivityDisplayed;

        if (shouldShowErrorDialog) {
            mFragment.showLibrarySyncErrorDialog(this);
        }
        mFragment.areCurrentReadsLoaded = true;
        if (syncResult == LibrarySyncStatus.SYNC_FINISHED_SUCCESS) {
            mFragment.loadCurrentReadsAndCarousels();
        } else {
            mFragment.updateLoadingScreen(true);
        }
    }

    private void setUpdatingRelatedMenuItemsEnabled() {
        final KoboActivity koboActivity = (KoboActivity) mFragment.getActivity();
        if (koboActivity != null) {
            koboActivity.getOptionsMenuDelegate().setMenuItemEnabled(R.id.refresh_library_menu_item, !mFragment.isUpdating());
        }
    }

}
