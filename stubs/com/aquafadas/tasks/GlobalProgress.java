/*
 * Stand-in for the magazine engine's chain progress (the engine's task library is not served):
 * the weights of the finished tasks of a chain, out of size, and the last progress of the
 * running one.
 */
package com.aquafadas.tasks;

public class GlobalProgress {
    private int size = 100;
    private double global;
    private Object progress;

    public synchronized void setSize(int size) {
        this.size = size;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void addGlobalProgress(double done) {
        global += done;
    }

    public synchronized double getGlobalProgress() {
        return global;
    }

    public synchronized Object getProgress() {
        return progress;
    }

    synchronized void setProgress(Object progress) {
        this.progress = progress;
    }
}
