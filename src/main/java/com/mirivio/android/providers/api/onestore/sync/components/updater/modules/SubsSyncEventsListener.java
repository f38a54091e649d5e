/*
 * Watches library sync events for subscription changes and, when a sync finishes, raises settings
 * flags that other components read to show a dialog. Events holding a subscription set one of two
 * pending flags; a finished-status event then consumes each set flag and writes the matching
 * boolean preference. The flags are static and atomic, so all instances share them, and they
 * persist across events until a finish event clears them.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updater.modules;

import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedSubscriptionEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.settings.SettingsProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener for subscription status changes. Determines if we have new subscription, or an existing one has expired, and
 * set the corresponding application settings to signal application components that they need to
 * show corresponding dialog to the user.
 */
public final class SubsSyncEventsListener implements LibrarySyncUpdateListener {
    /**
     * Static, so every instance shares the pending state; set by onSubscriptionStatusChanged and
     * reset by onSyncFinished.
     */
    private static final AtomicBoolean mSubscriptionAdded = new AtomicBoolean();
    private static final AtomicBoolean mSubscriptionExpired = new AtomicBoolean();

    public SubsSyncEventsListener() {
    }

    @Override
    public void accept(LibrarySyncEvent<?> librarySyncEvent) {
        BookSubscriptionEntitlement subEntitlement = null;
        // The two branches are exclusive, so a finished status is only looked at for events that
        // do not hold a subscription.
        if (librarySyncEvent instanceof SubscriptionHoldingEvent) {
            subEntitlement = ((SubscriptionHoldingEvent) librarySyncEvent).getSubscription();
        } else if (isFinishedEvent(librarySyncEvent)) {
            onSyncFinished();
        }
        if (subEntitlement != null) {
            // Example: a non-changed event with a valid subscription marks it added; a
            // ChangedSubscriptionEvent with an inactive subscription marks it expired.
            onSubscriptionStatusChanged(librarySyncEvent instanceof ChangedSubscriptionEvent,
                    subEntitlement.isValid(),
                    subEntitlement.isInactive());
        }
    }

    private void onSubscriptionStatusChanged(boolean isChangedEvent, boolean isValid, boolean isInActive) {
        // Only non-changed events can mark a subscription added, so a changed event never does
        // even when valid.
        if (isValid && !isChangedEvent) {
            mSubscriptionAdded.set(true);
        } else if (isChangedEvent && isInActive) {
            mSubscriptionExpired.set(true);
        }
    }

    private void onSyncFinished() {
        // compareAndSet reads and clears in one atomic step, so each pending flag writes its
        // preference once and is then reset for the next sync.
        if (mSubscriptionAdded.compareAndSet(true, false)) {
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_PREVIEWS_CONVERSION_DIALOG.put(true);
        }
        if (mSubscriptionExpired.compareAndSet(true, false)) {
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_EXPIRED_SUBSCRIPTION_DIALOG.put(true);
        }
    }

    private boolean isFinishedEvent(LibrarySyncEvent<?> event) {
        return event instanceof LibrarySyncStatusChangedEvent && ((LibrarySyncStatusChangedEvent) event).isFinished();
    }
}
