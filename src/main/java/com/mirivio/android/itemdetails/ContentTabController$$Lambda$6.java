/*
 * Handles each LibrarySyncEvent by passing it to an instance method of the held
 * ContentTabController, so the controller can react to subscription status changes inside an
 * RxJava subscription.
 */
package com.mirivio.android.itemdetails;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class ContentTabController$$Lambda$6 implements Action1 {
    private final ContentTabController arg$1;

    private ContentTabController$$Lambda$6(ContentTabController contentTabController) {
        this.arg$1 = contentTabController;
    }

    public static Action1 lambdaFactory$(ContentTabController contentTabController) {
        return new ContentTabController$$Lambda$6(contentTabController);
    }

    @LambdaForm$Hidden
    public void call(Object obj) {
        // Any item that is not a LibrarySyncEvent makes the cast throw before the controller is
        // reached.
        this.arg$1._lambda$subscribeToSubscriptionStatusChanges$133((LibrarySyncEvent) obj);
    }
}
