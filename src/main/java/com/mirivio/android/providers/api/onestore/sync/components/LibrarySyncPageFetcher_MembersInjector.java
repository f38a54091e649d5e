/*
 * Dagger members injector that fills LibrarySyncPageFetcher.mBridge from a provider. The fetcher's
 * constructor triggers it through LibrarySyncTask.injector().
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncPageFetcher_MembersInjector implements MembersInjector<LibrarySyncPageFetcher> {
  private final Provider<LibrarySyncBridge> mBridgeProvider;

  public LibrarySyncPageFetcher_MembersInjector(Provider<LibrarySyncBridge> mBridgeProvider) {  
    assert mBridgeProvider != null;
    this.mBridgeProvider = mBridgeProvider;
  }

  public static MembersInjector<LibrarySyncPageFetcher> create(Provider<LibrarySyncBridge> mBridgeProvider) {  
    return new LibrarySyncPageFetcher_MembersInjector(mBridgeProvider);
  }

  @Override
  public void injectMembers(LibrarySyncPageFetcher instance) {  
    // A null instance is rejected before any field is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mBridge = mBridgeProvider.get();
  }

  /**
   * Static form used for field-by-field injection. Unlike injectMembers, it does not check the
   * instance for null.
   */
  public static void injectMBridge(LibrarySyncPageFetcher instance, Provider<LibrarySyncBridge> mBridgeProvider) {
    instance.mBridge = mBridgeProvider.get();
  }
}
