package com.mirivio.android.providers;

import java.io.IOException;

/**
 * A download could not be started or carried on; the download is failed, not paused.
 */
public class DownloadFailedException extends IOException {

	public DownloadFailedException(String message) {
		super(message);
	}

	public DownloadFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
