/*
 * Dagger factory that wraps the listener returned by the module's subsEventListener method in a
 * one-element set, so it can be contributed to a set of LibrarySyncUpdateListener.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.Set;

public final class LibrarySyncUpdaterModulesProvider_SubsEventListenerFactory
    implements Factory<Set<LibrarySyncUpdateListener>> {
  private final LibrarySyncUpdaterModulesProvider module;

  public LibrarySyncUpdaterModulesProvider_SubsEventListenerFactory(
      LibrarySyncUpdaterModulesProvider module) {
    // The assert only runs when assertions are enabled, so otherwise a null module is stored and
    // fails later inside get.
    assert module != null;
    this.module = module;
  }

  @Override
  public Set<LibrarySyncUpdateListener> get() {
    // Calls the module on every get with no caching, so each call builds a new set around whatever
    // the module method returns.
    return Collections.singleton(module.subsEventListener());
  }

  public static Factory<Set<LibrarySyncUpdateListener>> create(
      LibrarySyncUpdaterModulesProvider module) {
    return new LibrarySyncUpdaterModulesProvider_SubsEventListenerFactory(module);
  }
}
