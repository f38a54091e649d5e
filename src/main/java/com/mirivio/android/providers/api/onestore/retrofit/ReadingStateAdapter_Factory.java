/*
 * Dagger factory that builds a ReadingStateAdapter from three injected providers: status info,
 * current bookmark and location.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReadingStateAdapter_Factory implements Factory<ReadingStateAdapter> {
  private final Provider<StatusInfoAdapter> statusInfoAdapterProvider;
  private final Provider<CurrentBookmarkAdapter> currentBookmarkAdapterProvider;
  private final Provider<LocationAdapter> locationAdapterProvider;
  
  public ReadingStateAdapter_Factory(Provider<StatusInfoAdapter> statusInfoAdapterProvider, Provider<CurrentBookmarkAdapter> currentBookmarkAdapterProvider, Provider<LocationAdapter> locationAdapterProvider) {  
    // These asserts are active only when assertions are enabled. Otherwise a null provider is
    // stored and fails later inside get().
    assert statusInfoAdapterProvider != null;
    this.statusInfoAdapterProvider = statusInfoAdapterProvider;
    assert currentBookmarkAdapterProvider != null;
    this.currentBookmarkAdapterProvider = currentBookmarkAdapterProvider;
    assert locationAdapterProvider != null;
    this.locationAdapterProvider = locationAdapterProvider;
  }

  @Override public ReadingStateAdapter get() {  
    // Arguments follow the constructor's parameter order of status info, bookmark, then location.
    // Each is fetched from its provider at call time. When the providers are the cached ones from
    // the injector, the bookmark adapter and this adapter share one LocationAdapter.
    return new ReadingStateAdapter(statusInfoAdapterProvider.get(), currentBookmarkAdapterProvider.get(), locationAdapterProvider.get());
  }

  public static Factory<ReadingStateAdapter> create(Provider<StatusInfoAdapter> statusInfoAdapterProvider, Provider<CurrentBookmarkAdapter> currentBookmarkAdapterProvider, Provider<LocationAdapter> locationAdapterProvider) {  
    return new ReadingStateAdapter_Factory(statusInfoAdapterProvider, currentBookmarkAdapterProvider, locationAdapterProvider);
  }
}
