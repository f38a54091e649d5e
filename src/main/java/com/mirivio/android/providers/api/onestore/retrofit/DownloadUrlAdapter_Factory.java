/*
 * Stateless singleton factory returning a new DownloadUrlAdapter on each get() call.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

public enum DownloadUrlAdapter_Factory implements Factory<DownloadUrlAdapter> {
  INSTANCE;

  @Override public DownloadUrlAdapter get() {  
    return new DownloadUrlAdapter();
  }

  public static Factory<DownloadUrlAdapter> create() {  
    return INSTANCE;
  }
}
