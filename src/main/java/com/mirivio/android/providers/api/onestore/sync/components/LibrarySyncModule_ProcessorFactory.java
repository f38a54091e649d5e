/*
 * Dagger factory that hands out a LibrarySyncPageProcessor by asking the module for one on every
 * get call.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_ProcessorFactory implements Factory<LibrarySyncPageProcessor> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_ProcessorFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncPageProcessor get() {  
    // The module's processor method is called again on each get, and a null return makes the
    // precondition check throw instead of injecting null.
    return Preconditions.checkNotNull(
        module.processor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncPageProcessor> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_ProcessorFactory(module);
  }
}
