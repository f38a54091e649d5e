/*
 * Dagger member injector that sets three fields on an existing LibrarySyncPageProcessor: the sync
 * bridge, the page parser and the stats accumulator. Each injectMembers call asks every provider
 * for a fresh get(), so whether processors share these objects depends on each provider's scope.
 * The static inject methods each set a single field on a given instance.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncPageProcessor_MembersInjector implements MembersInjector<LibrarySyncPageProcessor> {
  private final Provider<LibrarySyncBridge> mBridgeProvider;

  private final Provider<LibrarySyncPageParser> mParserProvider;

  private final Provider<LibrarySyncStatsAccumulator> mStatsAccumulatorProvider;

  public LibrarySyncPageProcessor_MembersInjector(
      Provider<LibrarySyncBridge> mBridgeProvider,
      Provider<LibrarySyncPageParser> mParserProvider,
      Provider<LibrarySyncStatsAccumulator> mStatsAccumulatorProvider) {
    // Every provider must be non-null, but these checks run only when assertions are enabled.
    assert mBridgeProvider != null;
    this.mBridgeProvider = mBridgeProvider;
    assert mParserProvider != null;
    this.mParserProvider = mParserProvider;
    assert mStatsAccumulatorProvider != null;
    this.mStatsAccumulatorProvider = mStatsAccumulatorProvider;
  }

  public static MembersInjector<LibrarySyncPageProcessor> create(
      Provider<LibrarySyncBridge> mBridgeProvider,
      Provider<LibrarySyncPageParser> mParserProvider,
      Provider<LibrarySyncStatsAccumulator> mStatsAccumulatorProvider) {
    return new LibrarySyncPageProcessor_MembersInjector(mBridgeProvider, mParserProvider, mStatsAccumulatorProvider);
  }

  @Override
  public void injectMembers(LibrarySyncPageProcessor instance) {
    // A null instance is rejected with a message before any field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in the order bridge, parser, accumulator; if a provider throws, the fields
    // written before it stay set.
    instance.mBridge = mBridgeProvider.get();
    instance.mParser = mParserProvider.get();
    instance.mStatsAccumulator = mStatsAccumulatorProvider.get();
  }

  /**
   * Sets only the bridge and does not check the instance for null, unlike injectMembers.
   */
  public static void injectMBridge(LibrarySyncPageProcessor instance, Provider<LibrarySyncBridge> mBridgeProvider) {
    instance.mBridge = mBridgeProvider.get();
  }

  public static void injectMParser(LibrarySyncPageProcessor instance, Provider<LibrarySyncPageParser> mParserProvider) {
    instance.mParser = mParserProvider.get();
  }

  public static void injectMStatsAccumulator(LibrarySyncPageProcessor instance, Provider<LibrarySyncStatsAccumulator> mStatsAccumulatorProvider) {
    instance.mStatsAccumulator = mStatsAccumulatorProvider.get();
  }
}
