/*
 * Builds and holds the objects for one sync run. initialize wraps each LibrarySyncModule method in
 * a DoubleCheck provider, so every lookup through one injector returns the same instance. Each
 * inject method passes its argument to a MembersInjector, which copies those shared instances into
 * the argument's @Inject fields. The updater is built from a set that merges two listener
 * collections from LibrarySyncUpdaterModulesProvider. The Builder must be given a
 * LibrarySyncModule before build, while the listener module is optional. As a result, every object
 * injected through the same injector reaches the same collaborators.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;

import javax.inject.Provider;

public final class DaggerLibrarySyncComponentsInjector implements LibrarySyncComponentsInjector {

    /**
     * initialize assigns each provider field once and nothing replaces it. All of them except the
     * set provider are DoubleCheck wrappers: get() creates the object on the first call, returns
     * that same object afterwards, and a lock guards the first creation across threads.
     */
    private Provider<LibrarySyncNotifier> notifierProvider;
    private Provider<LibrarySyncErrorsCounter> counterProvider;
    private Provider<LibrarySyncPostTasksHandler> handlerProvider;
    private Provider<LibrarySyncBridge> bridgeProvider;
    private Provider<Set<LibrarySyncUpdateListener>> subsEventListenerProvider;
    private Provider<Set<LibrarySyncUpdateListener>> bookAddEventListenerProvider;
    /**
     * This provider is not cached, so each get() builds a new Set from the two listener providers.
     * Only the cached updaterProvider asks it for a set, and it does so once.
     */
    private Provider<Set<LibrarySyncUpdateListener>> setOfLibrarySyncUpdateListenerProvider;
    private Provider<LibrarySyncPageFetcher> fetcherProvider;
    private Provider<LibrarySyncUpdater> updaterProvider;
    private Provider<LibrarySyncPageProcessor> processorProvider;
    private Provider<LibrarySyncTokenMaintainer> tokenProvider;
    private Provider<LibrarySyncPageParser> parserProvider;
    private Provider<LibrarySyncStatsAccumulator> accumulatorProvider;
    /**
     * Each MembersInjector keeps the providers it was created with and reads them only when
     * injectMembers is called.
     */
    private MembersInjector<LibrarySyncTask> librarySyncTaskMembersInjector;
    private MembersInjector<LibrarySyncBridge> librarySyncBridgeMembersInjector;
    private MembersInjector<LibrarySyncPageFetcher> librarySyncPageFetcherMembersInjector;
    private MembersInjector<LibrarySyncPageProcessor> librarySyncPageProcessorMembersInjector;
    private MembersInjector<LibrarySyncPageParser> librarySyncPageParserMembersInjector;
    private MembersInjector<LibrarySyncPostTasksHandler> librarySyncPostTasksHandlerMembersInjector;

    /**
     * The assert is checked only when assertions are enabled; build always passes itself, so
     * builder is non-null on that path.
     */
    private DaggerLibrarySyncComponentsInjector(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {

        // Order matters here: each create call captures the provider fields it is given at that
        // moment. A provider must therefore be assigned before any line that passes it; putting
        // the updater line above the set line would hand the updater factory a null set provider.
        this.fetcherProvider = DoubleCheck.provider(LibrarySyncModule_FetcherFactory.create(builder.librarySyncModule));
        this.subsEventListenerProvider = DoubleCheck.provider(LibrarySyncUpdaterModulesProvider_SubsEventListenerFactory.create(builder.librarySyncUpdaterModulesProvider));
        this.bookAddEventListenerProvider = DoubleCheck.provider(LibrarySyncUpdaterModulesProvider_BookAddEventListenerFactory.create(builder.librarySyncUpdaterModulesProvider));
        // builder(0, 2) sizes the set for zero single-element providers and two collection
        // providers. The result holds every element of both collections, and an element equal in
        // both appears once because the result is a Set.
        this.setOfLibrarySyncUpdateListenerProvider = SetFactory.<LibrarySyncUpdateListener>builder(0, 2).addCollectionProvider(subsEventListenerProvider).addCollectionProvider(bookAddEventListenerProvider).build();
        // The updater is the only collaborator built from another injected value, the merged
        // listener set.
        this.updaterProvider = DoubleCheck.provider(LibrarySyncModule_UpdaterFactory.create(builder.librarySyncModule, setOfLibrarySyncUpdateListenerProvider));
        this.processorProvider = DoubleCheck.provider(LibrarySyncModule_ProcessorFactory.create(builder.librarySyncModule));
        this.tokenProvider = DoubleCheck.provider(LibrarySyncModule_TokenFactory.create(builder.librarySyncModule));
        this.notifierProvider = DoubleCheck.provider(LibrarySyncModule_NotifierFactory.create(builder.librarySyncModule));
        this.counterProvider = DoubleCheck.provider(LibrarySyncModule_CounterFactory.create(builder.librarySyncModule));
        this.handlerProvider = DoubleCheck.provider(LibrarySyncModule_HandlerFactory.create(builder.librarySyncModule));
        // The bridge's injector is created before bridgeProvider exists because it needs only the
        // seven collaborator providers, not the bridge itself.
        this.librarySyncBridgeMembersInjector = LibrarySyncBridge_MembersInjector.create(fetcherProvider, updaterProvider, processorProvider, tokenProvider, notifierProvider, counterProvider, handlerProvider);
        // The bridge comes from the module with its fields unset; they are filled only by a later
        // inject(LibrarySyncBridge) call.
        this.bridgeProvider = DoubleCheck.provider(LibrarySyncModule_BridgeFactory.create(builder.librarySyncModule));
        // The task, the fetcher, the processor and the post-task handler all receive this one
        // cached bridge.
        this.librarySyncTaskMembersInjector = LibrarySyncTask_MembersInjector.create(bridgeProvider);
        this.librarySyncPageFetcherMembersInjector = LibrarySyncPageFetcher_MembersInjector.create(bridgeProvider);
        this.parserProvider = DoubleCheck.provider(LibrarySyncModule_ParserFactory.create(builder.librarySyncModule));
        this.accumulatorProvider = DoubleCheck.provider(LibrarySyncModule_AccumulatorFactory.create(builder.librarySyncModule));
        this.librarySyncPageProcessorMembersInjector = LibrarySyncPageProcessor_MembersInjector.create(bridgeProvider, parserProvider, accumulatorProvider);
        // The parser gets the same cached updater instance that the bridge's mUpdater holds.
        this.librarySyncPageParserMembersInjector = LibrarySyncPageParser_MembersInjector.create(updaterProvider);
        this.librarySyncPostTasksHandlerMembersInjector = LibrarySyncPostTasksHandler_MembersInjector.create(bridgeProvider);
    }

    /**
     * Injecting the same target twice leaves it holding the same cached objects, because every
     * provider here returns one instance per injector.
     */
    @Override
    public void inject(LibrarySyncBridge librarySyncBridge) {
        librarySyncBridgeMembersInjector.injectMembers(librarySyncBridge);
    }

    @Override
    public void inject(LibrarySyncTask librarySyncTask) {
        librarySyncTaskMembersInjector.injectMembers(librarySyncTask);
    }

    @Override
    public void inject(LibrarySyncPageFetcher librarySyncPageFetcher) {
        librarySyncPageFetcherMembersInjector.injectMembers(librarySyncPageFetcher);
    }

    @Override
    public void inject(LibrarySyncPageProcessor librarySyncPageProcessor) {
        librarySyncPageProcessorMembersInjector.injectMembers(librarySyncPageProcessor);
    }

    @Override
    public void inject(LibrarySyncPageParser librarySyncPageParser) {
        librarySyncPageParserMembersInjector.injectMembers(librarySyncPageParser);
    }

    @Override
    public void inject(LibrarySyncPostTasksHandler librarySyncPostTasksHandler) {
        librarySyncPostTasksHandlerMembersInjector.injectMembers(librarySyncPostTasksHandler);
    }

    /**
     * Collects the two modules for build; only librarySyncModule has no default.
     */
    public static final class Builder {
        private LibrarySyncModule librarySyncModule;
        private LibrarySyncUpdaterModulesProvider librarySyncUpdaterModulesProvider;

        private Builder() {
        }

        /**
         * Each build returns a new injector with its own DoubleCheck caches, so two injectors from
         * one builder share module objects but not collaborators.
         */
        public LibrarySyncComponentsInjector build() {
            if (librarySyncModule == null) {
                throw new IllegalStateException(LibrarySyncModule.class.getCanonicalName() + " must be set");
            }
            if (librarySyncUpdaterModulesProvider == null) {
                this.librarySyncUpdaterModulesProvider = new LibrarySyncUpdaterModulesProvider();
            }
            return new DaggerLibrarySyncComponentsInjector(this);
        }

        /**
         * checkNotNull throws NullPointerException at once on null, so the mistake surfaces at
         * this setter rather than later in build.
         */
        public Builder librarySyncModule(LibrarySyncModule librarySyncModule) {
            this.librarySyncModule = Preconditions.checkNotNull(librarySyncModule);
            return this;
        }

        public Builder librarySyncUpdaterModulesProvider(LibrarySyncUpdaterModulesProvider librarySyncUpdaterModulesProvider) {
            this.librarySyncUpdaterModulesProvider = Preconditions.checkNotNull(librarySyncUpdaterModulesProvider);
            return this;
        }
    }
}
