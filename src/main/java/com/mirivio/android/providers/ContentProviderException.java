package com.mirivio.android.providers;

/**
 * Content could be had neither from the database nor from the server.
 */
public class ContentProviderException extends RuntimeException {

	public ContentProviderException(String message) {
		super(message);
	}
}
