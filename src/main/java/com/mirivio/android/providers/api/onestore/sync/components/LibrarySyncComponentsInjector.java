/*
 * Lists the types whose @Inject fields one sync's injector can fill; @PerSync ties its cached
 * collaborators to that injector.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

@PerSync
interface LibrarySyncComponentsInjector {
    void inject(LibrarySyncBridge bridge);

    void inject(LibrarySyncTask task);

    void inject(LibrarySyncPageFetcher fetcher);

    void inject(LibrarySyncPageProcessor processor);

    void inject(LibrarySyncPageParser pageParser);

    void inject(LibrarySyncPostTasksHandler handler);
}
