package com.mirivio.android.readinglife.synching;

/**
 * Told how a social request ended.
 */
public interface ISuccessHandler<T> {
    void handleSuccess(T result);

    void handleFailure();
}
