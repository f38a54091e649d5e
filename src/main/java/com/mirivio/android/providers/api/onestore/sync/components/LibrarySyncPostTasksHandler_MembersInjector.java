/*
 * Fills the mBridge field of a LibrarySyncPostTasksHandler from a Provider, calling get() once per
 * injection. injectMembers rejects a null instance with NullPointerException. The static
 * injectMBridge makes the same assignment without that check. The constructor's non-null assert
 * only takes effect when Java assertions are enabled.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncPostTasksHandler_MembersInjector implements MembersInjector<LibrarySyncPostTasksHandler> {
  private final Provider<LibrarySyncBridge> mBridgeProvider;

  public LibrarySyncPostTasksHandler_MembersInjector(Provider<LibrarySyncBridge> mBridgeProvider) {  
    assert mBridgeProvider != null;
    this.mBridgeProvider = mBridgeProvider;
  }

  public static MembersInjector<LibrarySyncPostTasksHandler> create(Provider<LibrarySyncBridge> mBridgeProvider) {  
    return new LibrarySyncPostTasksHandler_MembersInjector(mBridgeProvider);
  }

  @Override
  public void injectMembers(LibrarySyncPostTasksHandler instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mBridge = mBridgeProvider.get();
  }

  public static void injectMBridge(LibrarySyncPostTasksHandler instance, Provider<LibrarySyncBridge> mBridgeProvider) {  
    instance.mBridge = mBridgeProvider.get();
  }
}
