/*
 * Writes image bytes to disk through SaxLiveContentProvider and then deletes the matching cached
 * entry through Cache.deleteImage. Callers either save at once or queue a task. Queued tasks are
 * drained one at a time by a background-priority worker thread that is started on demand. When the
 * queue is empty, the worker swaps in a fresh, unstarted thread and exits. saveLock serialises
 * each write-and-evict pair, whether it comes from a caller or the worker.
 */
package com.mirivio.android.providers;

import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;

import java.util.LinkedList;
import java.util.Queue;

// Saves queued images on a separate thread
public class ImageSaver {
	public static ImageSaver INSTANCE = new ImageSaver();

	private Object saveLock = new Object();

	private Queue<SaveImageTask> taskQueue = new LinkedList<SaveImageTask>();

	private ImageSaveRunningThread runningThread;


	private ImageSaver() {
		runningThread = new ImageSaveRunningThread();
	}

	/**
	 * The save path is resolved now, in the SaveImageTask constructor, not when the worker runs.
	 */
	public void queueImageToSave(ImageConfig imageConfig, byte[] image) {
		SaveImageTask task = new SaveImageTask(imageConfig, image);
		synchronized (taskQueue) {
			taskQueue.add(task);
		}
		startDownloading();
	}

	/**
	 * This holds the ImageSaver monitor, the same lock the worker holds while it decides to exit.
	 * A task queued just after the worker finds the queue empty therefore meets the swapped-in
	 * thread in state NEW and starts it, so the task is not stranded.
	 */
	public synchronized void startDownloading() {
		if (!runningThread.isAlive()) {
			// A Java thread can be started only once. A terminated thread is replaced here, and a
			// thread still in state NEW is started as it is.
			if (runningThread.getState() == Thread.State.TERMINATED) {
				runningThread = new ImageSaveRunningThread();
			}
			runningThread.start();
		}
	}

	public void saveImageNow(ImageConfig imageConfig, byte[] image) {
		final String savePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
		saveImageNow(imageConfig, savePath, image);
	}

	public void saveImageNow(ImageConfig imageConfig, final String path, final byte[] image) {
		synchronized (saveLock) {
			SaxLiveContentProvider.getInstance().saveImage(path, image);
			Cache.deleteImage(imageConfig);
		}
	}

	private class ImageSaveRunningThread extends Thread {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			boolean hasItems = true;
			while (hasItems) {
				SaveImageTask task;
				synchronized (ImageSaver.this) {
					synchronized (taskQueue) {
						if (taskQueue.size() > 0) {
							hasItems = true;
						} else {
							hasItems = false;
						}
						if (!hasItems) {
							runningThread = new ImageSaveRunningThread();
							break;
						}
						task = taskQueue.remove();
					}
				}
				// A task with a null path or a null or empty image is dropped without being saved.
				if (task != null &&
					task.path != null &&
					task.image != null &&
					task.image.length > 0) {
					saveImageNow(task.imageConfig, task.path, task.image);
				}
			}
		}
	}

	private class SaveImageTask {
		public String path;
		public byte[] image;
		public ImageConfig imageConfig;
		public SaveImageTask(ImageConfig imageConfig, byte[] image) {
			this.path = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
			this.image = image;
			this.imageConfig = imageConfig;
		}
	}

}
