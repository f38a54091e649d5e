/*
 * Stand-in for the magazine engine's task manager (the engine's task library is not served): one
 * thread runs the posted chains one after another; putFirst moves a waiting chain to the front.
 */
package com.aquafadas.tasks;

import android.content.Context;

import java.util.concurrent.LinkedBlockingDeque;

public class TasksManagerProxy {
    private static TasksManagerProxy instance;

    private final LinkedBlockingDeque<Task<?, ?, ?>> queue = new LinkedBlockingDeque<Task<?, ?, ?>>();

    private TasksManagerProxy() {
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    queue.take().execute(null);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "TasksManager");
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new TasksManagerProxy();
        }
        return instance;
    }

    /** The stand-in shows no notifications of its own, whatever is asked. */
    public void sendNotifications(boolean send) {
    }

    public void postSerial(Task<?, ?, ?> task) {
        if (!queue.contains(task)) {
            queue.addLast(task);
        }
    }

    public void putFirst(Task<?, ?, ?> task) {
        if (queue.remove(task)) {
            queue.addFirst(task);
        }
    }
}
