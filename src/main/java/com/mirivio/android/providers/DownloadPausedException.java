package com.mirivio.android.providers;

import java.io.IOException;

/**
 * The user paused a download while it streamed; the partial file is kept for a resume.
 */
public class DownloadPausedException extends IOException {

	public DownloadPausedException(String message) {
		super(message);
	}
}
