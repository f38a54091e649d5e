/*
 * Exposes LibrarySyncModule.notifier() as a Factory. Each notifier receives the
 * allow-notifications flag that the module was built with.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_NotifierFactory implements Factory<LibrarySyncNotifier> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_NotifierFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncNotifier get() {  
    // Rejects a null result from notifier() with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.notifier(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncNotifier> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_NotifierFactory(module);
  }
}
