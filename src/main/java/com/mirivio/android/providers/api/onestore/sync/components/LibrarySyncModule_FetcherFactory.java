/*
 * Exposes LibrarySyncModule.fetcher() as a Factory. Each get() makes a new fetcher whose bridge
 * field stays unset until it is injected.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_FetcherFactory implements Factory<LibrarySyncPageFetcher> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_FetcherFactory(LibrarySyncModule module) {  
    // Checked only with assertions enabled; otherwise a null module fails at the first get().
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncPageFetcher get() {  
    return Preconditions.checkNotNull(
        module.fetcher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncPageFetcher> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_FetcherFactory(module);
  }
}
