/*
 * Enum singleton factory for StatusInfoAdapter: create returns the one constant, and each get()
 * call builds a new adapter.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum StatusInfoAdapter_Factory implements Factory<StatusInfoAdapter> {
  INSTANCE;

  @Override
  public StatusInfoAdapter get() {  
    return new StatusInfoAdapter();
  }

  public static Factory<StatusInfoAdapter> create() {
    return INSTANCE;
  }
}
