package com.mirivio.android.util;

/**
 * Hands one result from a callback thread to a waiting thread. doWait returns once doNotify was
 * called, also when that happened before the wait began.
 */
public class SynchronizeObj {

    private Object data;
    private boolean notified;

    public synchronized Object getData() {
        return data;
    }

    public synchronized void setData(Object data) {
        this.data = data;
    }

    public synchronized void doWait() throws InterruptedException {
        while (!notified) {
            wait();
        }
    }

    public synchronized void doNotify() {
        notified = true;
        notifyAll();
    }
}
