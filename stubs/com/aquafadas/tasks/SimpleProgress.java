/*
 * Stand-in for the magazine engine's task progress (the engine's task library is not served): a
 * percentage of one task.
 */
package com.aquafadas.tasks;

public class SimpleProgress {
    private final int progress;

    public SimpleProgress(int progress) {
        this.progress = progress;
    }

    public Number getProgress() {
        return progress;
    }
}
