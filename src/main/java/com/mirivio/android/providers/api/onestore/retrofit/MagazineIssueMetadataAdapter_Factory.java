/*
 * Dagger factory that builds a MagazineIssueMetadataAdapter around a DownloadUrlAdapter supplied
 * by an injected provider.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MagazineIssueMetadataAdapter_Factory implements Factory<MagazineIssueMetadataAdapter> {
  private final Provider<DownloadUrlAdapter> downloadUrlAdapterProvider;
  
  public MagazineIssueMetadataAdapter_Factory(Provider<DownloadUrlAdapter> downloadUrlAdapterProvider) {  
    // Java assert checks run only when assertions are enabled. Otherwise a null provider passes
    // here and fails later inside get().
    assert downloadUrlAdapterProvider != null;
    this.downloadUrlAdapterProvider = downloadUrlAdapterProvider;
  }

  @Override public MagazineIssueMetadataAdapter get() {  
    // Each call constructs a new metadata adapter. The download URL adapter inside it is whatever
    // the provider returns at that moment.
    return new MagazineIssueMetadataAdapter(downloadUrlAdapterProvider.get());
  }

  public static Factory<MagazineIssueMetadataAdapter> create(Provider<DownloadUrlAdapter> downloadUrlAdapterProvider) {  
    return new MagazineIssueMetadataAdapter_Factory(downloadUrlAdapterProvider);
  }
}
