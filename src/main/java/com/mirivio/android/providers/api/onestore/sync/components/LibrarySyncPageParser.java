/*
 * Turns one LibrarySyncPage into saved data, updater events and a ContentsSynced summary. Each
 * page item's event goes in page order to a fresh set of collector-savers and is recorded for the
 * updater. Each event also adds a content ID to the added or removed set. All collectors then
 * save, and after that the events and an EndOfPageEvent are pushed to the injected
 * LibrarySyncUpdater.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.responses.changes.LibrarySyncObject;
import com.mirivio.android.providers.api.onestore.responses.changes.LibrarySyncObjectWrapper;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.ContentsSynced;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncPage;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedContentEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.EndOfPageEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.inject.Inject;

final class LibrarySyncPageParser {
  @Inject
  LibrarySyncUpdater mUpdater;
  private final EventCollectorsFactory mCollectorsFactory = new EventCollectorsFactory();

  LibrarySyncPageParser() {
    LibrarySyncTask.injector().inject(this);
  }

  ContentsSynced saveAndReturnSyncedContents(LibrarySyncPage page) {
    // A new set of collectors is built for every page, so nothing collected for one page is saved
    // with the next.
    Iterable<SyncEventCollectorAndSaver<?>> collectors = registerEventCollectors();

    Collection<LibrarySyncEvent<?>> events = new ArrayList<>();
    // Sets drop duplicate IDs when the same content appears in several events of one page.
    Collection<String> addedContentIds = new HashSet<>();
    Collection<String> removedContentIds = new HashSet<>();
    collectPageEvents(page, collectors, events, addedContentIds, removedContentIds);

    // Saving finishes before any event is pushed, so listeners see the stored state for this page.
    savePage(collectors);

    Helper.forEach(events, mUpdater::pushEvent);
    // Pushed after every event of the page, marking where this page's updates end.
    mUpdater.pushEvent(new EndOfPageEvent());

    // Removal wins whatever the order. If revision "a" is both added and removed in one page, the
    // result is removed {"a"} and added without "a".
    addedContentIds.removeAll(removedContentIds);
    return new ContentsSynced(addedContentIds, removedContentIds);
  }

  private void savePage(Iterable<SyncEventCollectorAndSaver<?>> collectors) {
    for (SyncEventCollectorAndSaver<?> collector : collectors) {
      collector.saveSyncObjects();
    }
  }

  private void collectPageEvents(
      LibrarySyncPage page,
      Iterable<SyncEventCollectorAndSaver<?>> collectors,
      Collection<LibrarySyncEvent<?>> events,
      Collection<String> addedContentIds,
      Collection<String> removedContentIds) {

    for (LibrarySyncObjectWrapper item : page.getPageItems()) {
      LibrarySyncObject wrapped = item.getEvent();
      // Items with no wrapped object, or with no sync event, are skipped and reach neither the
      // collectors nor the ID sets.
      if (wrapped != null) {
        LibrarySyncEvent<?> event = wrapped.getSyncEvent();

        if (event != null) {
          events.add(event);

          // Every collector sees every event, and each one keeps only the events it handles.
          for (SyncEventCollectorAndSaver<?> collector : collectors) {
            collector.collectEvent(event);
          }

          collectAddedAndRemovedContentIds(event, addedContentIds, removedContentIds);
        }
      }
    }
  }

  /**
   * The order of the list is the order in which savePage runs the saves. For example, new
   * entitlements are saved before download statuses are initialized.
   */
  private Iterable<SyncEventCollectorAndSaver<?>> registerEventCollectors() {
    Collection<SyncEventCollectorAndSaver<?>> syncEventCollectors = new ArrayList<>();
    syncEventCollectors.add(mCollectorsFactory.createNewEntitlementSaver());
    syncEventCollectors.add(mCollectorsFactory.createChangedEntitlementSaver());
    syncEventCollectors.add(mCollectorsFactory.createEntitlementDeleter());
    syncEventCollectors.add(mCollectorsFactory.createContentsSaver());
    syncEventCollectors.add(mCollectorsFactory.createTagSaver());
    syncEventCollectors.add(mCollectorsFactory.createTagsDeleter());
    syncEventCollectors.add(mCollectorsFactory.createReadingStateSaver());
    syncEventCollectors.add(mCollectorsFactory.createBookSubscriptionSaver());
    syncEventCollectors.add(mCollectorsFactory.createPricesSaver());
    syncEventCollectors.add(mCollectorsFactory.createDownloadStatusInitializer());
    syncEventCollectors.add(mCollectorsFactory.createDownloadStatusUpdater());
    syncEventCollectors.add(mCollectorsFactory.createConvertiblePreviewsUndownloader());

    return syncEventCollectors;
  }

  private void collectAddedAndRemovedContentIds(
      LibrarySyncEvent<?> event, Collection<String> addedContents,
      Collection<String> removedContents) {

    // Events that hold an entitlement sort its revision ID by isInLibrary, and changed-content
    // events add their content ID. Other events add nothing.
    ReadableEntitlement entitlement = null;
    if (event instanceof ReadableEntitlementHoldingEvent) {
      entitlement = ((ReadableEntitlementHoldingEvent)event).getEntitlement();
    } else if (event instanceof ChangedContentEvent) {
      addedContents.add(((ChangedContentEvent)event).get().getId());
    }

    if (entitlement != null) {
      if (entitlement.isInLibrary()) {
        addedContents.add(entitlement.mRevisionId);
      } else {
        removedContents.add(entitlement.mRevisionId);
      }
    }
  }
}
