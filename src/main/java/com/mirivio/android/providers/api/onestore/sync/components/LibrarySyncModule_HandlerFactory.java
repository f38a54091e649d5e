/*
 * Exposes LibrarySyncModule.handler() as a Factory. Each new handler carries the module's
 * ignore-previous-sync-time flag fixed at module construction.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_HandlerFactory implements Factory<LibrarySyncPostTasksHandler> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_HandlerFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncPostTasksHandler get() {  
    // A null from handler() throws NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(
        module.handler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncPostTasksHandler> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_HandlerFactory(module);
  }
}
