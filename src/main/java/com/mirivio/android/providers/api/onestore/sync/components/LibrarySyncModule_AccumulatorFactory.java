/*
 * Adapts LibrarySyncModule.accumulator() to a Factory that caches nothing, so every get() builds a
 * new accumulator unless a DoubleCheck wraps it.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_AccumulatorFactory implements Factory<LibrarySyncStatsAccumulator> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_AccumulatorFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncStatsAccumulator get() {  
    // A null from the module becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.accumulator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncStatsAccumulator> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_AccumulatorFactory(module);
  }
}
