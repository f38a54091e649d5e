/*
 * Stateless singleton factory producing a fresh PeriodAdapter whenever get() is called.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum PeriodAdapter_Factory implements Factory<PeriodAdapter> {
  INSTANCE;

  @Override public PeriodAdapter get() {  
    return new PeriodAdapter();
  }

  public static Factory<PeriodAdapter> create() {  
    return INSTANCE;
  }
}
