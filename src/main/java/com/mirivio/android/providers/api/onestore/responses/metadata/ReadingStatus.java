/*
 * Reading states for an item, with one helper per state that tests for that single constant;
 * Undefined has no helper.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

public enum ReadingStatus {
    Reading,
    Finished,
    ReadyToRead,
    Undefined;
    public boolean isFinished() {
        return this == Finished;
    }
    public boolean isReading() {
        return this == Reading;
    }
    public boolean isReadyToRead() {
        return this == ReadyToRead;
    }
}
