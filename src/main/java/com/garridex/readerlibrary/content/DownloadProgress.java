package com.garridex.readerlibrary.content;

/**
 * Bytes or percent done out of a length. Travels in intents and cursors as one long: the
 * progress in the high 32 bits, the length in the low 32 bits.
 */
public class DownloadProgress {
    private final int mProgress;
    private final int mLength;

    public DownloadProgress(int progress, int length) {
        mProgress = progress;
        mLength = length;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getLength() {
        return mLength;
    }

    public long toLong() {
        return ((long) mProgress << 32) | (mLength & 0xFFFFFFFFL);
    }

    public static DownloadProgress fromLong(long value) {
        return new DownloadProgress((int) (value >> 32), (int) value);
    }

    @Override
    public String toString() {
        return mProgress + "/" + mLength;
    }
}
