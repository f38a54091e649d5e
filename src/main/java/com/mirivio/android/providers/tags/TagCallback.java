package com.mirivio.android.providers.tags;

/**
 * Told the outcome of a shelf (tag) operation.
 */
public interface TagCallback<S, F> {

    void success(S result);

    void failure(F error);
}
