package com.mirivio.android.library;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Gathers the items of a stream into batches: each item joins the current batch, and an item the
 * boundary predicate accepts closes it, so the batch (boundary item last) is sent on. What is left
 * when the stream completes is sent before completion.
 */
final class BufferUntil<T> implements Observable.Operator<List<T>, T> {
    private final Func1<? super T, Boolean> mBoundary;

    BufferUntil(Func1<? super T, Boolean> boundary) {
        mBoundary = boundary;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super List<T>> child) {
        return new Subscriber<T>(child) {
            private List<T> mBuffer = new ArrayList<>();

            @Override
            public void onNext(T item) {
                mBuffer.add(item);
                if (mBoundary.call(item)) {
                    final List<T> batch = mBuffer;
                    mBuffer = new ArrayList<>();
                    child.onNext(batch);
                }
            }

            @Override
            public void onError(Throwable e) {
                mBuffer = null;
                child.onError(e);
            }

            @Override
            public void onCompleted() {
                final List<T> batch = mBuffer;
                mBuffer = null;
                if (batch != null && !batch.isEmpty()) {
                    child.onNext(batch);
                }
                child.onCompleted();
            }
        };
    }
}
