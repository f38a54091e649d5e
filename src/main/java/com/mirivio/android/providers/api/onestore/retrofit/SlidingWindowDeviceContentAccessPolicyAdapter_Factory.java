/*
 * Enum singleton factory for SlidingWindowDeviceContentAccessPolicyAdapter: create returns the
 * single constant, and each get() constructs a new adapter.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum SlidingWindowDeviceContentAccessPolicyAdapter_Factory implements Factory<SlidingWindowDeviceContentAccessPolicyAdapter> {
  INSTANCE;

  @Override
  public SlidingWindowDeviceContentAccessPolicyAdapter get() {  
    return new SlidingWindowDeviceContentAccessPolicyAdapter();
  }

  public static Factory<SlidingWindowDeviceContentAccessPolicyAdapter> create() {
    return INSTANCE;
  }
}
