/*
 * Dagger factory that hands out a LibrarySyncTokenMaintainer by asking the module for one on every
 * get call.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_TokenFactory implements Factory<LibrarySyncTokenMaintainer> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_TokenFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncTokenMaintainer get() {  
    // The module's token method is called again on each get, and a null return makes the
    // precondition check throw instead of injecting null.
    return Preconditions.checkNotNull(
        module.token(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncTokenMaintainer> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_TokenFactory(module);
  }
}
