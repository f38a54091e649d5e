package com.mirivio.android.providers.external;

import android.content.ContentProvider;

/**
 * Base of the providers that answer the reader library's contracts. Subclasses set themselves up
 * in doOnCreate.
 */
public abstract class AbstractContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		doOnCreate();
		return true;
	}

	protected void doOnCreate() {
	}
}
