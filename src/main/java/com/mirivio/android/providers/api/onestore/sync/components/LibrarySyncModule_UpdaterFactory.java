package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger factory that builds a LibrarySyncUpdater from the module, giving it the set of update
 * listeners. The set comes from the provider, which is queried on each get call.
 */
public final class LibrarySyncModule_UpdaterFactory implements Factory<LibrarySyncUpdater> {
  private final LibrarySyncModule module;
  /**
   * Supplies the set of LibrarySyncUpdateListener instances that is passed to module.updater.
   */
  private final Provider<Set<LibrarySyncUpdateListener>> pluginsProvider;

  public LibrarySyncModule_UpdaterFactory(
      LibrarySyncModule module,
      Provider<Set<LibrarySyncUpdateListener>> pluginsProvider) {  
    assert module != null;
    this.module = module;
    assert pluginsProvider != null;
    this.pluginsProvider = pluginsProvider;
  }

  @Override
  public LibrarySyncUpdater get() {  
    // The listener set is fetched first and handed to the module. A null updater makes the
    // precondition check throw rather than being injected.
    return Preconditions.checkNotNull(
        module.updater(pluginsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncUpdater> create(
      LibrarySyncModule module,
      Provider<Set<LibrarySyncUpdateListener>> pluginsProvider) {  
    return new LibrarySyncModule_UpdaterFactory(module, pluginsProvider);
  }
}
