/*
 * Enum singleton factory for TagAdapter: create hands back INSTANCE, and every get() builds a
 * fresh TagAdapter.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum TagAdapter_Factory implements Factory<TagAdapter> {
  INSTANCE;

  @Override
  public TagAdapter get() {  
    return new TagAdapter();
  }

  public static Factory<TagAdapter> create() {
    return INSTANCE;
  }
}
