/*
 * Small static helpers for RxJava 1 streams. The two transformers move subscription work onto the
 * io scheduler and deliver results on the Android main thread. The other helpers unsubscribe only
 * when still subscribed, filter out nulls, and log errors through the reader library's Log.
 */
package com.mirivio.android.util;

import com.garridex.readerlibrary.util.Log;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class RxHelper {

    private static final Action1<?> EMPTY_ACTION1 = ignored -> {};

    /**
     * Use with compose(). Upstream work runs on Schedulers.io(), and the observer's callbacks run
     * on the main thread.
     */
    public static <T> Observable.Transformer<T, T> getAsyncToUiTransformer() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Boolean filterNotNull(Object t) {
        return t != null;
    }

    public static <T> Single.Transformer<T, T> getAsyncToUiSingleTransformer() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Accepts null and already-unsubscribed subscriptions, so callers can call it from any
     * teardown point without checks.
     */
    public static void unsubscribe(Subscription toUnsubscribe) {
        if (toUnsubscribe != null && !toUnsubscribe.isUnsubscribed()) {
            toUnsubscribe.unsubscribe();
        }
    }

    public static Action1<Throwable> errorAction(String tag, String errorMsg) {
        return throwable -> Log.e(tag, errorMsg, throwable);
    }

    /**
     * Ignores every item and completion, and only logs onError. This keeps a stream that is
     * subscribed for its side effects from raising an unhandled-error exception.
     */
    public static <T> Subscriber<T> emptySafeSubscriber(final String errorTag, final String errorMessage) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                Log.e(errorTag, errorMessage, e);
            }

            @Override
            public void onNext(T t) {}
        };
    }
}
