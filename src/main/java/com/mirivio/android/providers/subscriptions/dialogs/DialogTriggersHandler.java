/*
 * Holds the two Rx subscriptions that watch settings flags and raise the previews-conversion and
 * expired-subscription dialogs. startTriggers drops any earlier subscription before creating a new
 * one, so calling it twice leaves one live trigger of each kind. stopTriggers ends both, and it is
 * harmless before startTriggers.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.content.Context;

import com.mirivio.android.util.RxHelper;

import rx.Subscription;

final class DialogTriggersHandler {
    private final Context mContext;

    private Subscription mConversionDialogSubscription;
    private Subscription mExpiredSubscriptionDialogSubscription;

    DialogTriggersHandler(Context context) {
        mContext = context;
    }

    void startTriggers() {
        RxHelper.unsubscribe(mConversionDialogSubscription);
        mConversionDialogSubscription = EligiblePreviewsConversionHandler.setupDialogTrigger(mContext);

        RxHelper.unsubscribe(mExpiredSubscriptionDialogSubscription);
        mExpiredSubscriptionDialogSubscription = ExpiredSubscriptionHandler.setupDialogTrigger(mContext);
    }

    void stopTriggers() {
        RxHelper.unsubscribe(mConversionDialogSubscription);
        RxHelper.unsubscribe(mExpiredSubscriptionDialogSubscription);
    }
}
