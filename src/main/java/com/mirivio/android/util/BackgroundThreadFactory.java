package com.mirivio.android.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run at background priority, so they don't compete with the UI thread.
 */
public class BackgroundThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        });
        thread.setDaemon(true);
        return thread;
    }
}
