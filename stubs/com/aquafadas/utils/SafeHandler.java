/*
 * Stand-in for the magazine engine's handler (the engine's task library is not served): runs
 * work on its own thread, one piece at a time.
 */
package com.aquafadas.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class SafeHandler {
    private static SafeHandler instance;

    private final Handler handler;

    private SafeHandler() {
        HandlerThread thread = new HandlerThread("SafeHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized SafeHandler getInstance() {
        if (instance == null) {
            instance = new SafeHandler();
        }
        return instance;
    }

    /** Runs r on the handler's thread and returns once it has run. */
    public void postAndWait(final Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
