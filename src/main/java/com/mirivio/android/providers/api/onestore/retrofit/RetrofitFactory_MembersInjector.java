/*
 * Copies eleven JSON adapter instances into a RetrofitFactory's fields, one Provider per adapter
 * type. The providers are fixed when the injector is built, either through the constructor or
 * create. injectMembers then pulls one value from each provider and assigns it straight to the
 * matching field, so those fields must be visible from this package. The static inject methods do
 * the same for a single field, and take the provider as an argument instead of using the stored
 * ones. The injector keeps no adapter itself: each injection calls get() on every provider again,
 * and whether that yields a fresh or shared adapter is up to the provider.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * All fields are final, so one injector can fill any number of RetrofitFactory objects with the
 * same set of providers.
 */
public final class RetrofitFactory_MembersInjector implements MembersInjector<RetrofitFactory> {
  /**
   * Each provider feeds the RetrofitFactory field whose name drops the Provider suffix; that
   * pairing comes only from the assignments in injectMembers.
   */
  private final Provider<DownloadUrlAdapter> mDownloadUrlAdapterProvider;

  private final Provider<AvailableSubscriptionResponseAdapter> mAvailableSubscriptionResponseAdapterProvider;

  private final Provider<MagazineIssueMetadataAdapter> mMagazineIssueMetadataAdapterProvider;

  private final Provider<BookSubscriptionEntitlementAdapter> mBookSubscriptionEntitlementAdapterProvider;

  private final Provider<ReadableEntitlementAdapter> mReadableEntitlementAdapterProvider;

  private final Provider<StatusInfoAdapter> mStatusInfoAdapterProvider;

  private final Provider<LocationAdapter> mLocationAdapterProvider;

  private final Provider<CurrentBookmarkAdapter> mCurrentBookmarkAdapterProvider;

  private final Provider<ReadingStateAdapter> mReadingStateAdapterProvider;

  private final Provider<TagAdapter> mTagAdapterProvider;

  private final Provider<DrmInfoAdapter> mDrmInfoAdapterProvider;

  /**
   * The asserts run only when the JVM has assertions enabled; otherwise a null provider is stored
   * without complaint and fails with a NullPointerException at the first injection.
   */
  public RetrofitFactory_MembersInjector(Provider<DownloadUrlAdapter> mDownloadUrlAdapterProvider, Provider<AvailableSubscriptionResponseAdapter> mAvailableSubscriptionResponseAdapterProvider, Provider<MagazineIssueMetadataAdapter> mMagazineIssueMetadataAdapterProvider, Provider<BookSubscriptionEntitlementAdapter> mBookSubscriptionEntitlementAdapterProvider, Provider<ReadableEntitlementAdapter> mReadableEntitlementAdapterProvider, Provider<StatusInfoAdapter> mStatusInfoAdapterProvider, Provider<LocationAdapter> mLocationAdapterProvider, Provider<CurrentBookmarkAdapter> mCurrentBookmarkAdapterProvider, Provider<ReadingStateAdapter> mReadingStateAdapterProvider, Provider<TagAdapter> mTagAdapterProvider, Provider<DrmInfoAdapter> mDrmInfoAdapterProvider) {  
    assert mDownloadUrlAdapterProvider != null;
    this.mDownloadUrlAdapterProvider = mDownloadUrlAdapterProvider;  
    assert mAvailableSubscriptionResponseAdapterProvider != null;
    this.mAvailableSubscriptionResponseAdapterProvider = mAvailableSubscriptionResponseAdapterProvider;  
    assert mMagazineIssueMetadataAdapterProvider != null;
    this.mMagazineIssueMetadataAdapterProvider = mMagazineIssueMetadataAdapterProvider;  
    assert mBookSubscriptionEntitlementAdapterProvider != null;
    this.mBookSubscriptionEntitlementAdapterProvider = mBookSubscriptionEntitlementAdapterProvider;  
    assert mReadableEntitlementAdapterProvider != null;
    this.mReadableEntitlementAdapterProvider = mReadableEntitlementAdapterProvider;  
    assert mStatusInfoAdapterProvider != null;
    this.mStatusInfoAdapterProvider = mStatusInfoAdapterProvider;  
    assert mLocationAdapterProvider != null;
    this.mLocationAdapterProvider = mLocationAdapterProvider;  
    assert mCurrentBookmarkAdapterProvider != null;
    this.mCurrentBookmarkAdapterProvider = mCurrentBookmarkAdapterProvider;  
    assert mReadingStateAdapterProvider != null;
    this.mReadingStateAdapterProvider = mReadingStateAdapterProvider;  
    assert mTagAdapterProvider != null;
    this.mTagAdapterProvider = mTagAdapterProvider;  
    assert mDrmInfoAdapterProvider != null;
    this.mDrmInfoAdapterProvider = mDrmInfoAdapterProvider;  
  }

  /**
   * Equivalent to calling the constructor. Every parameter has a distinct Provider type, so
   * passing two of them in the wrong order fails to compile rather than wiring the wrong adapter
   * to a field.
   */
  public static MembersInjector<RetrofitFactory> create(Provider<DownloadUrlAdapter> mDownloadUrlAdapterProvider, Provider<AvailableSubscriptionResponseAdapter> mAvailableSubscriptionResponseAdapterProvider, Provider<MagazineIssueMetadataAdapter> mMagazineIssueMetadataAdapterProvider, Provider<BookSubscriptionEntitlementAdapter> mBookSubscriptionEntitlementAdapterProvider, Provider<ReadableEntitlementAdapter> mReadableEntitlementAdapterProvider, Provider<StatusInfoAdapter> mStatusInfoAdapterProvider, Provider<LocationAdapter> mLocationAdapterProvider, Provider<CurrentBookmarkAdapter> mCurrentBookmarkAdapterProvider, Provider<ReadingStateAdapter> mReadingStateAdapterProvider, Provider<TagAdapter> mTagAdapterProvider, Provider<DrmInfoAdapter> mDrmInfoAdapterProvider) {  
    return new RetrofitFactory_MembersInjector(mDownloadUrlAdapterProvider, mAvailableSubscriptionResponseAdapterProvider, mMagazineIssueMetadataAdapterProvider, mBookSubscriptionEntitlementAdapterProvider, mReadableEntitlementAdapterProvider, mStatusInfoAdapterProvider, mLocationAdapterProvider, mCurrentBookmarkAdapterProvider, mReadingStateAdapterProvider, mTagAdapterProvider, mDrmInfoAdapterProvider);
  }

  @Override
  public void injectMembers(RetrofitFactory instance) {  
    // The check comes before any provider is touched, so a null target never causes an adapter to
    // be created.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are filled in declaration order. If one provider's get() throws, the fields before it
    // are already set and those after it keep their previous values.
    instance.mDownloadUrlAdapter = mDownloadUrlAdapterProvider.get();
    instance.mAvailableSubscriptionResponseAdapter = mAvailableSubscriptionResponseAdapterProvider.get();
    instance.mMagazineIssueMetadataAdapter = mMagazineIssueMetadataAdapterProvider.get();
    instance.mBookSubscriptionEntitlementAdapter = mBookSubscriptionEntitlementAdapterProvider.get();
    instance.mReadableEntitlementAdapter = mReadableEntitlementAdapterProvider.get();
    instance.mStatusInfoAdapter = mStatusInfoAdapterProvider.get();
    instance.mLocationAdapter = mLocationAdapterProvider.get();
    instance.mCurrentBookmarkAdapter = mCurrentBookmarkAdapterProvider.get();
    instance.mReadingStateAdapter = mReadingStateAdapterProvider.get();
    instance.mTagAdapter = mTagAdapterProvider.get();
    instance.mDrmInfoAdapter = mDrmInfoAdapterProvider.get();
  }

  /**
   * Unlike injectMembers, this method has no null check. A null instance surfaces as a
   * NullPointerException on the field write, which happens after the provider's get() has already
   * run.
   */
  public static void injectMDownloadUrlAdapter(RetrofitFactory instance, Provider<DownloadUrlAdapter> mDownloadUrlAdapterProvider) {
    instance.mDownloadUrlAdapter = mDownloadUrlAdapterProvider.get();
  }

  public static void injectMAvailableSubscriptionResponseAdapter(RetrofitFactory instance, Provider<AvailableSubscriptionResponseAdapter> mAvailableSubscriptionResponseAdapterProvider) {
    instance.mAvailableSubscriptionResponseAdapter = mAvailableSubscriptionResponseAdapterProvider.get();
  }

  public static void injectMMagazineIssueMetadataAdapter(RetrofitFactory instance, Provider<MagazineIssueMetadataAdapter> mMagazineIssueMetadataAdapterProvider) {
    instance.mMagazineIssueMetadataAdapter = mMagazineIssueMetadataAdapterProvider.get();
  }

  public static void injectMBookSubscriptionEntitlementAdapter(RetrofitFactory instance, Provider<BookSubscriptionEntitlementAdapter> mBookSubscriptionEntitlementAdapterProvider) {
    instance.mBookSubscriptionEntitlementAdapter = mBookSubscriptionEntitlementAdapterProvider.get();
  }

  public static void injectMReadableEntitlementAdapter(RetrofitFactory instance, Provider<ReadableEntitlementAdapter> mReadableEntitlementAdapterProvider) {
    instance.mReadableEntitlementAdapter = mReadableEntitlementAdapterProvider.get();
  }

  /**
   * StatusInfoAdapter is the StatusInfo serializer defined in this package; only that field is
   * replaced, and the other ten are left as they were.
   */
  public static void injectMStatusInfoAdapter(RetrofitFactory instance, Provider<StatusInfoAdapter> mStatusInfoAdapterProvider) {
    instance.mStatusInfoAdapter = mStatusInfoAdapterProvider.get();
  }

  public static void injectMLocationAdapter(RetrofitFactory instance, Provider<LocationAdapter> mLocationAdapterProvider) {
    instance.mLocationAdapter = mLocationAdapterProvider.get();
  }

  public static void injectMCurrentBookmarkAdapter(RetrofitFactory instance, Provider<CurrentBookmarkAdapter> mCurrentBookmarkAdapterProvider) {
    instance.mCurrentBookmarkAdapter = mCurrentBookmarkAdapterProvider.get();
  }

  public static void injectMReadingStateAdapter(RetrofitFactory instance, Provider<ReadingStateAdapter> mReadingStateAdapterProvider) {
    instance.mReadingStateAdapter = mReadingStateAdapterProvider.get();
  }

  public static void injectMTagAdapter(RetrofitFactory instance, Provider<TagAdapter> mTagAdapterProvider) {
    instance.mTagAdapter = mTagAdapterProvider.get();
  }

  public static void injectMDrmInfoAdapter(RetrofitFactory instance, Provider<DrmInfoAdapter> mDrmInfoAdapterProvider) {
    instance.mDrmInfoAdapter = mDrmInfoAdapterProvider.get();
  }
}
