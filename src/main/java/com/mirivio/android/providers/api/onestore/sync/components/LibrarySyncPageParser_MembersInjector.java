/*
 * Dagger members injector that fills LibrarySyncPageParser.mUpdater from a provider. The parser's
 * constructor triggers it through LibrarySyncTask.injector().
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncPageParser_MembersInjector implements MembersInjector<LibrarySyncPageParser> {
  private final Provider<LibrarySyncUpdater> mUpdaterProvider;

  public LibrarySyncPageParser_MembersInjector(Provider<LibrarySyncUpdater> mUpdaterProvider) {  
    assert mUpdaterProvider != null;
    this.mUpdaterProvider = mUpdaterProvider;
  }

  public static MembersInjector<LibrarySyncPageParser> create(Provider<LibrarySyncUpdater> mUpdaterProvider) {  
    return new LibrarySyncPageParser_MembersInjector(mUpdaterProvider);
  }

  @Override
  public void injectMembers(LibrarySyncPageParser instance) {  
    // A null instance is rejected before the updater provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mUpdater = mUpdaterProvider.get();
  }

  /**
   * Static form used for field-by-field injection. Unlike injectMembers, it does not check the
   * instance for null.
   */
  public static void injectMUpdater(LibrarySyncPageParser instance, Provider<LibrarySyncUpdater> mUpdaterProvider) {
    instance.mUpdater = mUpdaterProvider.get();
  }
}
