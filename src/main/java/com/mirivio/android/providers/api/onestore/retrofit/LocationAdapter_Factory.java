/*
 * Stateless singleton factory returning a new LocationAdapter on each get() call.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum LocationAdapter_Factory implements Factory<LocationAdapter> {
  INSTANCE;

  @Override public LocationAdapter get() {  
    return new LocationAdapter();
  }

  public static Factory<LocationAdapter> create() {  
    return INSTANCE;
  }
}
