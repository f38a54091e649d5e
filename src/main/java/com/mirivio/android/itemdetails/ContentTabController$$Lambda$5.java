/*
 * Maps each LibrarySyncEvent through a static ContentTabController method, for use as an RxJava
 * Func1 when watching subscription status changes.
 */
package com.mirivio.android.itemdetails;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class ContentTabController$$Lambda$5 implements Func1 {
    /**
     * The class holds no state, so a single shared instance is enough.
     */
    private static final ContentTabController$$Lambda$5 instance = new ContentTabController$$Lambda$5();

    private ContentTabController$$Lambda$5() {
    }

    public static Func1 lambdaFactory$() {
        // Always returns the same object, never a new one.
        return instance;
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        return ContentTabController._lambda$subscribeToSubscriptionStatusChanges$132((LibrarySyncEvent) obj);
    }
}
