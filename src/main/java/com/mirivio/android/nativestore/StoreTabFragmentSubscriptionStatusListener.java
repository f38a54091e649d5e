/*
 * An RxJava action that, for each library sync event, refreshes the given fragment's adapter only
 * when the event is a SubscriptionHoldingEvent; it ignores every other event.
 */
package com.mirivio.android.nativestore;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;

import rx.functions.Action1;

final class StoreTabFragmentSubscriptionStatusListener implements Action1<LibrarySyncEvent<?>> {
    
    private final StoreTabFragment mFragment;
    
    StoreTabFragmentSubscriptionStatusListener(StoreTabFragment fragment) {
        mFragment = fragment;
    }
    
    @Override
    public void call(LibrarySyncEvent librarySyncEvent) {
        if (librarySyncEvent instanceof SubscriptionHoldingEvent) {
            mFragment.getAdapter().notifyDataSetChanged();
        }
    }
    
}
