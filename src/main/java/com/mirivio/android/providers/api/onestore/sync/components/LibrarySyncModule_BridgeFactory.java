/*
 * Turns LibrarySyncModule.bridge() into a Factory. Each get() returns a new bridge with none of
 * its @Inject fields set, so it must be injected afterwards.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_BridgeFactory implements Factory<LibrarySyncBridge> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_BridgeFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncBridge get() {  
    // checkNotNull throws NullPointerException with this message if bridge() returns null.
    return Preconditions.checkNotNull(
        module.bridge(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncBridge> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_BridgeFactory(module);
  }
}
