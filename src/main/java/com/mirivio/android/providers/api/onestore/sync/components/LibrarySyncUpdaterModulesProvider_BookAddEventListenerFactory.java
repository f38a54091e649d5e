/*
 * Provides the book-add contribution to the update listener set. It wraps the module method's
 * result in Collections.singleton, which is an immutable one-element set.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

public final class LibrarySyncUpdaterModulesProvider_BookAddEventListenerFactory implements Factory<Set<LibrarySyncUpdateListener>> {
  private final LibrarySyncUpdaterModulesProvider module;

  public LibrarySyncUpdaterModulesProvider_BookAddEventListenerFactory(LibrarySyncUpdaterModulesProvider module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Set<LibrarySyncUpdateListener> get() {  
    // Calls the module method on every get(), and that method constructs a new
    // BookAddEventListener each time.
    return Collections.singleton(module.bookAddEventListener());
  }

  public static Factory<Set<LibrarySyncUpdateListener>> create(LibrarySyncUpdaterModulesProvider module) {  
    return new LibrarySyncUpdaterModulesProvider_BookAddEventListenerFactory(module);
  }
}
