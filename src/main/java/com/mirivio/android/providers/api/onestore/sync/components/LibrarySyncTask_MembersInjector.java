/*
 * Dagger member injector that sets the bridge field on an existing LibrarySyncTask. It asks the
 * provider once for each injectMembers call. The static injectMBridge does the same for a given
 * instance, but without the null check.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncTask_MembersInjector implements MembersInjector<LibrarySyncTask> {
  private final Provider<LibrarySyncBridge> mBridgeProvider;

  public LibrarySyncTask_MembersInjector(Provider<LibrarySyncBridge> mBridgeProvider) {
    assert mBridgeProvider != null;
    this.mBridgeProvider = mBridgeProvider;
  }

  public static MembersInjector<LibrarySyncTask> create(Provider<LibrarySyncBridge> mBridgeProvider) {
    return new LibrarySyncTask_MembersInjector(mBridgeProvider);
  }

  @Override
  public void injectMembers(LibrarySyncTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes a fresh get(); the provider's scope decides whether tasks share one bridge.
    instance.mBridge = mBridgeProvider.get();
  }

  public static void injectMBridge(LibrarySyncTask instance, Provider<LibrarySyncBridge> mBridgeProvider) {
    instance.mBridge = mBridgeProvider.get();
  }
}
