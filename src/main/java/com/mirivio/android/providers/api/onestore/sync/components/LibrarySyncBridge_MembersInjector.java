/*
 * Fills the seven @Inject fields of a LibrarySyncBridge by calling get() on one provider per
 * field. create and the constructor only store the providers, and no collaborator is requested
 * until injectMembers runs. The providers therefore decide whether each call yields a new or a
 * shared object. The static single-field methods set one field from a given provider and leave the
 * others untouched.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibrarySyncBridge_MembersInjector implements
    MembersInjector<LibrarySyncBridge> {
  private final Provider<LibrarySyncPageFetcher> mFetcherProvider;
  private final Provider<LibrarySyncUpdater> mUpdaterProvider;
  private final Provider<LibrarySyncPageProcessor> mProcessorProvider;
  private final Provider<LibrarySyncTokenMaintainer> mTokenMaintainerProvider;
  private final Provider<LibrarySyncNotifier> mNotifierProvider;
  private final Provider<LibrarySyncErrorsCounter> mErrorsCounterProvider;
  private final Provider<LibrarySyncPostTasksHandler> mPostTasksHandlerProvider;

  /**
   * Every parameter has a distinct Provider type, so passing the arguments in the wrong order
   * fails to compile instead of wiring the wrong objects.
   */
  public LibrarySyncBridge_MembersInjector(
      Provider<LibrarySyncPageFetcher> mFetcherProvider,
      Provider<LibrarySyncUpdater> mUpdaterProvider,
      Provider<LibrarySyncPageProcessor> mProcessorProvider,
      Provider<LibrarySyncTokenMaintainer> mTokenMaintainerProvider,
      Provider<LibrarySyncNotifier> mNotifierProvider,
      Provider<LibrarySyncErrorsCounter> mErrorsCounterProvider,
      Provider<LibrarySyncPostTasksHandler> mPostTasksHandlerProvider) {  
    // These asserts reject a null provider only when the JVM runs with assertions enabled.
    // Otherwise the null is stored, and the failure appears later as a NullPointerException in
    // injectMembers.
    assert mFetcherProvider != null;
    this.mFetcherProvider = mFetcherProvider;  
    assert mUpdaterProvider != null;
    this.mUpdaterProvider = mUpdaterProvider;  
    assert mProcessorProvider != null;
    this.mProcessorProvider = mProcessorProvider;  
    assert mTokenMaintainerProvider != null;
    this.mTokenMaintainerProvider = mTokenMaintainerProvider;  
    assert mNotifierProvider != null;
    this.mNotifierProvider = mNotifierProvider;  
    assert mErrorsCounterProvider != null;
    this.mErrorsCounterProvider = mErrorsCounterProvider;  
    assert mPostTasksHandlerProvider != null;
    this.mPostTasksHandlerProvider = mPostTasksHandlerProvider;
  }

  public static MembersInjector<LibrarySyncBridge> create(
      Provider<LibrarySyncPageFetcher> mFetcherProvider,
      Provider<LibrarySyncUpdater> mUpdaterProvider,
      Provider<LibrarySyncPageProcessor> mProcessorProvider,
      Provider<LibrarySyncTokenMaintainer> mTokenMaintainerProvider,
      Provider<LibrarySyncNotifier> mNotifierProvider,
      Provider<LibrarySyncErrorsCounter> mErrorsCounterProvider,
      Provider<LibrarySyncPostTasksHandler> mPostTasksHandlerProvider) {  
    return new LibrarySyncBridge_MembersInjector(mFetcherProvider, mUpdaterProvider, mProcessorProvider, mTokenMaintainerProvider, mNotifierProvider, mErrorsCounterProvider, mPostTasksHandlerProvider);
  }

  @Override
  public void injectMembers(LibrarySyncBridge instance) {
    // A null target is rejected with a message before any provider is asked for an object, so a
    // bad call triggers no provider work.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in this fixed order. If a get() throws, the fields assigned before it
    // keep their new values and the later ones keep their old values.
    instance.mFetcher = mFetcherProvider.get();
    instance.mUpdater = mUpdaterProvider.get();
    instance.mProcessor = mProcessorProvider.get();
    instance.mTokenMaintainer = mTokenMaintainerProvider.get();
    instance.mNotifier = mNotifierProvider.get();
    instance.mErrorsCounter = mErrorsCounterProvider.get();
    instance.mPostTasksHandler = mPostTasksHandlerProvider.get();
  }
  
  /**
   * Like the other static methods, this has no null check on instance, so a null instance throws
   * NullPointerException at the assignment.
   */
  public static void injectMFetcher(LibrarySyncBridge instance, Provider<LibrarySyncPageFetcher> mFetcherProvider) {
    instance.mFetcher = mFetcherProvider.get();
  }
  
  public static void injectMUpdater(LibrarySyncBridge instance, Provider<LibrarySyncUpdater> mUpdaterProvider) {
    instance.mUpdater = mUpdaterProvider.get();
  }
  
  public static void injectMProcessor(LibrarySyncBridge instance, Provider<LibrarySyncPageProcessor> mProcessorProvider) {
    instance.mProcessor = mProcessorProvider.get();
  }
  
  public static void injectMTokenMaintainer(LibrarySyncBridge instance, Provider<LibrarySyncTokenMaintainer> mTokenMaintainerProvider) {
    instance.mTokenMaintainer = mTokenMaintainerProvider.get();
  }
  
  public static void injectMNotifier(LibrarySyncBridge instance, Provider<LibrarySyncNotifier> mNotifierProvider) {
    instance.mNotifier = mNotifierProvider.get();
  }
  
  public static void injectMErrorsCounter(LibrarySyncBridge instance, Provider<LibrarySyncErrorsCounter> mErrorsCounterProvider) {
    instance.mErrorsCounter = mErrorsCounterProvider.get();
  }
  
  public static void injectMPostTasksHandler(LibrarySyncBridge instance, Provider<LibrarySyncPostTasksHandler> mPostTasksHandlerProvider) {
    instance.mPostTasksHandler = mPostTasksHandlerProvider.get();
  }
}
