/*
 * Single-instance factory that builds a new AvailableSubscriptionResponseAdapter on every get
 * call, with no dependencies to supply.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum AvailableSubscriptionResponseAdapter_Factory implements Factory<AvailableSubscriptionResponseAdapter> {
  INSTANCE;

  @Override
  public AvailableSubscriptionResponseAdapter get() {
    return new AvailableSubscriptionResponseAdapter();
  }

  public static Factory<AvailableSubscriptionResponseAdapter> create() {
    return INSTANCE;
  }
}
