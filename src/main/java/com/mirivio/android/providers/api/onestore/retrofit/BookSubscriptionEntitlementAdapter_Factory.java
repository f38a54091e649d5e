/*
 * Creates a BookSubscriptionEntitlementAdapter from the period and reading state adapter
 * providers, then applies member injection to it before returning it.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class BookSubscriptionEntitlementAdapter_Factory implements Factory<BookSubscriptionEntitlementAdapter> {
  private final MembersInjector<BookSubscriptionEntitlementAdapter> bookSubscriptionEntitlementAdapterMembersInjector;

  /**
   * Supplies the PeriodAdapter passed to each new adapter's constructor.
   */
  private final Provider<PeriodAdapter> periodAdapterProvider;

  private final Provider<ReadingStateAdapter> readingStateAdapterProvider;

  /**
   * The asserts run only when Java assertions are enabled; otherwise a null argument is stored and
   * fails later in get.
   */
  public BookSubscriptionEntitlementAdapter_Factory(
      MembersInjector<BookSubscriptionEntitlementAdapter> bookSubscriptionEntitlementAdapterMembersInjector,
      Provider<PeriodAdapter> periodAdapterProvider,
      Provider<ReadingStateAdapter> readingStateAdapterProvider) {
    assert bookSubscriptionEntitlementAdapterMembersInjector != null;
    this.bookSubscriptionEntitlementAdapterMembersInjector = bookSubscriptionEntitlementAdapterMembersInjector;
    assert periodAdapterProvider != null;
    this.periodAdapterProvider = periodAdapterProvider;
    assert readingStateAdapterProvider != null;
    this.readingStateAdapterProvider = readingStateAdapterProvider;
  }

  @Override
  public BookSubscriptionEntitlementAdapter get() {
    // Each call asks the providers for their adapters and builds a new adapter. Whether those
    // adapters are shared depends on how the providers are scoped.
    return MembersInjectors.injectMembers(
        bookSubscriptionEntitlementAdapterMembersInjector,
        new BookSubscriptionEntitlementAdapter(periodAdapterProvider.get(), readingStateAdapterProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, returning the factory as its interface type.
   */
  public static Factory<BookSubscriptionEntitlementAdapter> create(
      MembersInjector<BookSubscriptionEntitlementAdapter> bookSubscriptionEntitlementAdapterMembersInjector,
      Provider<PeriodAdapter> periodAdapterProvider,
      Provider<ReadingStateAdapter> readingStateAdapterProvider) {
    return new BookSubscriptionEntitlementAdapter_Factory(bookSubscriptionEntitlementAdapterMembersInjector, periodAdapterProvider, readingStateAdapterProvider);
  }
}
