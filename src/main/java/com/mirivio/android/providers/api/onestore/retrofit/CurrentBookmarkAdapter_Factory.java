/*
 * Dagger factory that builds a CurrentBookmarkAdapter from an injected LocationAdapter provider.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CurrentBookmarkAdapter_Factory implements Factory<CurrentBookmarkAdapter> {
  private final Provider<LocationAdapter> locationAdapterProvider;
  
  public CurrentBookmarkAdapter_Factory(Provider<LocationAdapter> locationAdapterProvider) {  
    assert locationAdapterProvider != null;
    this.locationAdapterProvider = locationAdapterProvider;
  }

  @Override public CurrentBookmarkAdapter get() {  
    // The location adapter is fetched from the provider on every call. With a caching provider
    // this yields the same shared instance each time.
    return new CurrentBookmarkAdapter(locationAdapterProvider.get());
  }

  public static Factory<CurrentBookmarkAdapter> create(Provider<LocationAdapter> locationAdapterProvider) {  
    return new CurrentBookmarkAdapter_Factory(locationAdapterProvider);
  }
}
