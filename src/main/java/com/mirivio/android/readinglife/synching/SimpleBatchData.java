package com.mirivio.android.readinglife.synching;

/**
 * A single batch with no data of its own, for requests whose body depends only on the user and
 * the request's own fields.
 */
class SimpleBatchData implements BatchData<SimpleBatchData> {
    private boolean sent;

    @Override
    public SimpleBatchData getNextBatch() {
        sent = true;
        return this;
    }

    @Override
    public boolean hasNextBatch() {
        return !sent;
    }
}
