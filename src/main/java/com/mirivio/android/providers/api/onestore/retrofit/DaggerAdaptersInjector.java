/*
 * Dagger component that wires the Gson type adapters into a RetrofitFactory. The initialize method
 * builds one provider per adapter, each wrapped in DoubleCheck, which creates the adapter once and
 * then returns the cached instance. Dependent providers are handed the providers they need, so
 * adapters share instances within one injector. Calling inject copies every adapter into the
 * RetrofitFactory's @Inject fields.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerAdaptersInjector implements AdaptersInjector {
  private Provider<AvailableSubscriptionResponseAdapter> availableSubscriptionResponseAdapterProvider;
  private Provider<BookSubscriptionEntitlementAdapter> bookSubscriptionEntitlementAdapterProvider;
  private Provider<CurrentBookmarkAdapter> currentBookmarkAdapterProvider;
  private Provider<DownloadUrlAdapter> downloadUrlAdapterProvider;
  private Provider<DrmInfoAdapter> drmInfoAdapterProvider;
  private Provider<LocationAdapter> locationAdapterProvider;
  private Provider<MagazineIssueMetadataAdapter> magazineIssueMetadataAdapterProvider;
  private Provider<PeriodAdapter> periodAdapterProvider;
  private Provider<ReadableEntitlementAdapter> readableEntitlementAdapterProvider;
  private Provider<ReadingStateAdapter> readingStateAdapterProvider;
  /**
   * Built last in initialize because it captures eleven of the adapter providers above.
   * PeriodAdapter is not among them and reaches RetrofitFactory only inside the two entitlement
   * adapters.
   */
  private MembersInjector<RetrofitFactory> retrofitFactoryMembersInjector;
  private Provider<StatusInfoAdapter> statusInfoAdapterProvider;
  private Provider<TagAdapter> tagAdapterProvider;
  
  private DaggerAdaptersInjector(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }
  
  public static Builder builder() {  
    return new Builder();
  }
  
  /**
   * Each call returns a separate injector with its own set of cached adapters.
   */
  public static AdaptersInjector create() {  
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  
    this.downloadUrlAdapterProvider = DoubleCheck.provider(DownloadUrlAdapter_Factory.create());
    this.availableSubscriptionResponseAdapterProvider = DoubleCheck.provider(AvailableSubscriptionResponseAdapter_Factory.create());
    this.magazineIssueMetadataAdapterProvider = DoubleCheck.provider(MagazineIssueMetadataAdapter_Factory.create(downloadUrlAdapterProvider));
    this.periodAdapterProvider = DoubleCheck.provider(PeriodAdapter_Factory.create());
    this.statusInfoAdapterProvider = DoubleCheck.provider(StatusInfoAdapter_Factory.create());
    // This one cached LocationAdapter provider feeds the bookmark adapter, the reading state
    // adapter and RetrofitFactory. All three therefore receive the same LocationAdapter instance.
    this.locationAdapterProvider = DoubleCheck.provider(LocationAdapter_Factory.create());
    this.currentBookmarkAdapterProvider = DoubleCheck.provider(CurrentBookmarkAdapter_Factory.create(locationAdapterProvider));
    this.readingStateAdapterProvider = DoubleCheck.provider(ReadingStateAdapter_Factory.create(statusInfoAdapterProvider, currentBookmarkAdapterProvider, locationAdapterProvider));
    // A no-op members injector means the entitlement adapter gets no field injection, only its
    // constructor arguments.
    this.bookSubscriptionEntitlementAdapterProvider = DoubleCheck.provider(BookSubscriptionEntitlementAdapter_Factory.create(MembersInjectors.<BookSubscriptionEntitlementAdapter>noOp(), periodAdapterProvider, readingStateAdapterProvider));
    this.readableEntitlementAdapterProvider = DoubleCheck.provider(ReadableEntitlementAdapter_Factory.create(MembersInjectors.<ReadableEntitlementAdapter>noOp(), periodAdapterProvider, readingStateAdapterProvider));
    this.tagAdapterProvider = DoubleCheck.provider(TagAdapter_Factory.create());
    this.drmInfoAdapterProvider = DoubleCheck.provider(DrmInfoAdapter_Factory.create());
    this.retrofitFactoryMembersInjector = RetrofitFactory_MembersInjector.create(downloadUrlAdapterProvider, availableSubscriptionResponseAdapterProvider, magazineIssueMetadataAdapterProvider, bookSubscriptionEntitlementAdapterProvider, readableEntitlementAdapterProvider, statusInfoAdapterProvider, locationAdapterProvider, currentBookmarkAdapterProvider, readingStateAdapterProvider, tagAdapterProvider, drmInfoAdapterProvider);
  }

  @Override
  public void inject(RetrofitFactory retrofitFactory) {  
    retrofitFactoryMembersInjector.injectMembers(retrofitFactory);
  }

  /**
   * Holds no configuration. It exists only to produce the injector through build().
   */
  public static final class Builder {
    private Builder() {  
    }
    
    public AdaptersInjector build() {  
      return new DaggerAdaptersInjector(this);
    }
  }
}
