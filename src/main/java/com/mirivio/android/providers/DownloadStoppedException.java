package com.mirivio.android.providers;

import java.io.IOException;

/**
 * The user cancelled a download while it streamed.
 */
public class DownloadStoppedException extends IOException {

	public DownloadStoppedException(String message) {
		super(message);
	}
}
