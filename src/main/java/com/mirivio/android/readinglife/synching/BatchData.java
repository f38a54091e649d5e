package com.mirivio.android.readinglife.synching;

/**
 * The data of a social request, handed out in batches: one request is sent per batch.
 */
interface BatchData<E extends BatchData<E>> {
    E getNextBatch();

    boolean hasNextBatch();
}
