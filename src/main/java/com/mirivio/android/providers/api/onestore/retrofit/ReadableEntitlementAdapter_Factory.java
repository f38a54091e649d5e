/*
 * Creates ReadableEntitlementAdapter instances from the period and reading state adapter
 * providers, and runs member injection on each new instance before returning it.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ReadableEntitlementAdapter_Factory implements Factory<ReadableEntitlementAdapter> {
  /**
   * Applied to every adapter made by get.
   */
  private final MembersInjector<ReadableEntitlementAdapter> readableEntitlementAdapterMembersInjector;

  private final Provider<PeriodAdapter> periodAdapterProvider;

  private final Provider<ReadingStateAdapter> readingStateAdapterProvider;

  public ReadableEntitlementAdapter_Factory(
      MembersInjector<ReadableEntitlementAdapter> readableEntitlementAdapterMembersInjector,
      Provider<PeriodAdapter> periodAdapterProvider,
      Provider<ReadingStateAdapter> readingStateAdapterProvider) {
    // These null checks take effect only when Java assertions are enabled; otherwise a null is
    // stored and fails when get uses it.
    assert readableEntitlementAdapterMembersInjector != null;
    this.readableEntitlementAdapterMembersInjector = readableEntitlementAdapterMembersInjector;
    assert periodAdapterProvider != null;
    this.periodAdapterProvider = periodAdapterProvider;
    assert readingStateAdapterProvider != null;
    this.readingStateAdapterProvider = readingStateAdapterProvider;
  }

  @Override
  public ReadableEntitlementAdapter get() {
    // Each call builds a new adapter; nothing here caches it.
    return MembersInjectors.injectMembers(
        readableEntitlementAdapterMembersInjector,
        new ReadableEntitlementAdapter(periodAdapterProvider.get(), readingStateAdapterProvider.get()));
  }

  /**
   * Static creator that only calls the constructor with the same three arguments.
   */
  public static Factory<ReadableEntitlementAdapter> create(
      MembersInjector<ReadableEntitlementAdapter> readableEntitlementAdapterMembersInjector,
      Provider<PeriodAdapter> periodAdapterProvider,
      Provider<ReadingStateAdapter> readingStateAdapterProvider) {
    return new ReadableEntitlementAdapter_Factory(readableEntitlementAdapterMembersInjector, periodAdapterProvider, readingStateAdapterProvider);
  }
}
