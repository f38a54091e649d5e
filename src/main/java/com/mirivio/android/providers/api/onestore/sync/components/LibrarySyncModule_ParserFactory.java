/*
 * Exposes LibrarySyncModule.parser() as a Factory. Each get() makes a new parser whose updater
 * field stays unset until it is injected.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibrarySyncModule_ParserFactory implements Factory<LibrarySyncPageParser> {
  private final LibrarySyncModule module;

  public LibrarySyncModule_ParserFactory(LibrarySyncModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LibrarySyncPageParser get() {  
    // A null from parser() throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.parser(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LibrarySyncPageParser> create(LibrarySyncModule module) {  
    return new LibrarySyncModule_ParserFactory(module);
  }
}
