/*
 * A singleton that answers image requests from the in-memory Cache or through one background
 * download thread. A cache hit reports success at once. A miss adds the task to a static priority
 * queue that is created lazily, and a thread polls it, fetches each image through the content
 * provider, caches it, and reports the outcome as a Handler message plus a notifyAll on the task.
 * The thread pauses up to 3 seconds between passes and exits once the queue is empty; enqueue
 * either wakes it or starts a new one.
 */
package com.mirivio.android.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;

import java.util.Comparator;
import java.util.PriorityQueue;

public class ImageDownloader {

    public static ImageDownloader INSTANCE = new ImageDownloader();
    private static PriorityQueue<ImageDownloadTask> queue;
    private static DownloadThread downloadThread;
    private static Object keepAliveWaitObject = new Object();
    private ImageDownloader() {
        // Private constructor
    }

    public void getImage(ImageDownloadTask task) {
        getImage(task, false);
    }

    /**
     * In synchronous mode the caller holds the task's monitor from before enqueuing until wait
     * releases it. Because sendMessage must take that same monitor to notify, the notification
     * cannot fire before the caller is waiting. An interrupt returns early without a result.
     */
    public void getImage(ImageDownloadTask task, boolean synchronous) {
        Bitmap bitmap = Cache.getImage(task.getImageConfig());
        if (bitmap != null) {
            sendMessage(task, true);
        } else {
            if (!synchronous) {
                enqueue(task);
            } else {
                synchronized (task) {
                    enqueue(task);
                    try {
                        task.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the instance, the same lock hasWork uses. So either the thread that is still
     * alive will see the new task, or it has already cleared downloadThread and a new thread is
     * started here.
     */
    private synchronized void enqueue(ImageDownloadTask task) {
        if (queue == null) {
            queue = new PriorityQueue<ImageDownloadTask>(11, new Comparator<ImageDownloadTask>() {
                public int compare(ImageDownloadTask image1, ImageDownloadTask image2) {
                    // PriorityQueue polls the smallest element first, so a lower ordinal is
                    // downloaded earlier. For example, ordinal 0 goes before ordinal 3. The order
                    // among equal priorities is unspecified.
                    return image1.getPriority().ordinal() - image2.getPriority().ordinal();
                }
            });
        }

        synchronized (queue) {
            queue.add(task);
        }

        if (downloadThread != null && downloadThread.isAlive()) {
            wakeDownloadThread();
        } else {
            downloadThread = new DownloadThread();
            downloadThread.start();
        }
    }

    /**
     * Posts an image_download_result message carrying the image id, type, volume id and success
     * flag. notifyAll runs even when there is no handler, so synchronous waiters are always
     * released.
     */
    private void sendMessage(ImageDownloadTask task, boolean success) {
        if (task.getHandler() != null) {
            Message msg = task.getHandler().obtainMessage();
            msg.what = R.id.image_download_result;
            Bundle data = new Bundle();
            data.putString("IMAGE_ID", task.getImageConfig().getImageId());
            data.putString("IMAGE_TYPE", task.getImageConfig().getType().getImageTypeString());
            data.putBoolean("DOWNLOAD_SUCCESSFUL", success);
            data.putString("VOLUME_ID", task.getVolumeId());
            msg.setData(data);
            task.getHandler().sendMessage(msg);
        }
        synchronized (task) {
            task.notifyAll();
        }
    }

    private void wakeDownloadThread() {
        // Cuts short the download thread's 3-second pause so new work is handled at once.
        synchronized (keepAliveWaitObject) {
            keepAliveWaitObject.notify();
        }
    }

    private class DownloadThread extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            while (hasWork()) {

                processQueue();

                synchronized (keepAliveWaitObject) {
                    try {
                        // The wait is bounded, so the thread rechecks the queue after 3 seconds
                        // even if no wake arrives.
                        keepAliveWaitObject.wait(3000);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            }
        }

        /**
         * Clears downloadThread only when it still refers to this thread, so the reference to a
         * newer thread is not erased.
         */
        private boolean hasWork() {
            synchronized (ImageDownloader.this) {
                if (queue.isEmpty()) {
                    if (downloadThread == this) {
                        downloadThread = null;
                    }
                    return false;
                }
                return true;
            }
        }

        private void processQueue() {
            // The poll happens under the queue lock, and a null result is skipped, in case the
            // queue emptied after the isEmpty check.
            while (!queue.isEmpty()) {
                ImageDownloadTask task;
                synchronized (queue) {
                    task = queue.poll();
                }

                if (task != null) {
                    // A wifi-only task polled without wifi is not downloaded and is reported as
                    // failed.
                    if (!task.getDownloadOnWifiOnly() || ConnectionUtil.INSTANCE.isWifiConnected()) {
                        // On success the bitmap is cached before the message is sent, so handlers
                        // can find it in Cache. A null bitmap is reported as a failure.
                        Bitmap bitmap = SaxLiveContentProvider.getInstance().getImage(task.getImageConfig(), true, task.getSaveOnDownloadThread(), task.shouldEnforceFileSizeCheck());
                        if (bitmap != null) {
                            Cache.addImage(task.getImageConfig(), bitmap);
                            sendMessage(task, true);
                        } else {
                            sendMessage(task, false);
                        }
                    } else {
                        sendMessage(task, false);
                    }
                }
            }
        }
    }
}
