/*
 * Wraps LibrarySyncModule.counter() as a Factory. The stored module is called on every get(), so
 * each call yields a fresh errors counter.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_CounterFactory implements Factory<LibrarySyncErrorsCounter> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_CounterFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncErrorsCounter get() {  
    // The counter is returned only after a non-null check; a null throws NullPointerException.
    return Preconditions.checkNotNull(
        module.counter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncErrorsCounter> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_CounterFactory(module);
  }
}
