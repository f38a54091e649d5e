/*
 * Fetches library sync pages one after another from OneStore on the io scheduler and forwards each
 * one to the injected LibrarySyncBridge. An AsyncOnSubscribe fetches the first page when
 * subscribed. Each later step emits the current page and then fetches the next one through its
 * continuation token, or completes the stream. A failed fetch reaches the bridge as onFetchFailed,
 * and the end of the pages as onFetchCompleted.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncPage;
import com.mirivio.android.util.RxHelper;

import javax.inject.Inject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.observables.AsyncOnSubscribe;
import rx.schedulers.Schedulers;

final class LibrarySyncPageFetcher {
  @Inject
  LibrarySyncBridge mBridge;
  /**
   * Held so that stopFetching can unsubscribe the running fetch stream.
   */
  private Subscription mFetchingSubscription;

  LibrarySyncPageFetcher() {
    LibrarySyncTask.injector().inject(this);
  }

  /**
   * Both subscribing and observing happen on io, so network calls and the bridge callbacks stay
   * off the main thread.
   */
  void startFetchingPages(final String startToken) {
    mFetchingSubscription =
        Observable.create(getFetchingEngine(startToken))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(this::sendPage, this::handleError, this::handleCompletion);
  }

  void stopFetching() {
    RxHelper.unsubscribe(mFetchingSubscription);
  }

  void restartFetchingFrom(String continuationToken) {
    // The old stream is unsubscribed before the new one starts, so pages from the earlier token
    // stop reaching the bridge.
    stopFetching();
    startFetchingPages(continuationToken);
  }

  final void handleError(Throwable e) {
    Log.e(LibrarySyncPageFetcher.class.getSimpleName(), "Error while fetching a new page", e);
    mBridge.onFetchFailed();
  }

  final void handleCompletion() {
    mBridge.onFetchCompleted();
  }


  private Observable.OnSubscribe<LibrarySyncPage> getFetchingEngine(final String startToken) {
    return new AsyncOnSubscribe<LibrarySyncPage, LibrarySyncPage>() {
      @Override
      protected LibrarySyncPage generateState() {
        // The first page is fetched here, when subscription starts, and becomes the state for the
        // first next call.
        return getSyncPage(startToken);
      }

      @Override
      protected LibrarySyncPage next(
          LibrarySyncPage state, long requested,
          Observer<Observable<? extends LibrarySyncPage>> observer) {
        return emitPageAndGenerateNext(state, observer);
      }
    };
  }

  private LibrarySyncPage emitPageAndGenerateNext(
      LibrarySyncPage state,
      Observer<Observable<? extends LibrarySyncPage>> observer) {
    LibrarySyncPage result;
    // The current page is emitted before the next one is fetched. So the bridge gets each page as
    // soon as it exists, not after its successor.
    observer.onNext(Observable.just(state));

    // The last page, with no next page, completes the stream and returns null as the final state.
    if (state != null && state.hasNextPage()) {
      result = getSyncPage(state.getContinuationToken());
    } else {
      observer.onCompleted();
      result = null;
    }

    return result;
  }

  /**
   * A null page is a failed fetch: it is thrown so that handleError counts it.
   */
  private LibrarySyncPage getSyncPage(String continuationToken) {
    // A null token is passed through unchanged when the caller starts from null.
    LibrarySyncPage page = OneStore.getInstance().getLibrarySync(continuationToken);
    if (page == null) {
      throw new IllegalStateException("Library sync page could not be fetched");
    }
    return page;
  }

  final void sendPage(LibrarySyncPage page) {
    mBridge.onNewPageFetched(page);
  }
}
