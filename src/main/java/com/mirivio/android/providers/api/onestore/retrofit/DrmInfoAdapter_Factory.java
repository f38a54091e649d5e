/*
 * Stateless singleton factory producing a fresh DrmInfoAdapter whenever get() is called.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum DrmInfoAdapter_Factory implements Factory<DrmInfoAdapter> {
  INSTANCE;

  @Override public DrmInfoAdapter get() {  
    return new DrmInfoAdapter();
  }

  public static Factory<DrmInfoAdapter> create() {  
    return INSTANCE;
  }
}
