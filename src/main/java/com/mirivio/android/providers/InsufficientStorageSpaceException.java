package com.mirivio.android.providers;

import java.util.Locale;

/**
 * There is no room on the storage for the file being downloaded.
 */
public class InsufficientStorageSpaceException extends RuntimeException {

	public InsufficientStorageSpaceException(String message) {
		super(message);
	}

	public InsufficientStorageSpaceException(long freeBytes, long neededBytes) {
		this(String.format(Locale.US, "%d bytes free, %d bytes needed", freeBytes, neededBytes));
	}
}
