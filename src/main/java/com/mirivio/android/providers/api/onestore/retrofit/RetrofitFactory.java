/*
 * Builds Retrofit clients for the store API whose JSON is decoded by a Gson holding custom type
 * adapters. The constructor runs the generated injector, which fills the adapter fields before any
 * method can use them. getOSRestAdapterWithHttpClient then reads the server address from settings
 * and assembles a Retrofit instance. Its converters are an empty-body factory followed by the
 * adapter-aware Gson.
 */
package com.mirivio.android.providers.api.onestore.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.CurrentBookmark;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.Location;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.DownloadUrl;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;
import com.mirivio.android.providers.settings.SettingsHelper;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitFactory {
    /**
     * Shared Gson with no custom adapters, separate from the adapter-aware instance built per
     * Retrofit client.
     */
    public static final Gson BASIC_GSON = new Gson();

    public RetrofitFactory() {
        // Injection happens here, so each RetrofitFactory gets its own injector and its own set of
        // adapter instances.
        DaggerAdaptersInjector.create().inject(this);
    }

    @Inject
    DownloadUrlAdapter mDownloadUrlAdapter;
    @Inject
    AvailableSubscriptionResponseAdapter mAvailableSubscriptionResponseAdapter;
    @Inject
    MagazineIssueMetadataAdapter mMagazineIssueMetadataAdapter;
    @Inject
    BookSubscriptionEntitlementAdapter mBookSubscriptionEntitlementAdapter;
    @Inject
    ReadableEntitlementAdapter mReadableEntitlementAdapter;
    @Inject
    StatusInfoAdapter mStatusInfoAdapter;
    @Inject
    LocationAdapter mLocationAdapter;
    @Inject
    CurrentBookmarkAdapter mCurrentBookmarkAdapter;
    @Inject
    ReadingStateAdapter mReadingStateAdapter;
    @Inject
    TagAdapter mTagAdapter;
    @Inject
    DrmInfoAdapter mDrmInfoAdapter;

    public Retrofit getOSRestAdapterWithHttpClient(OkHttpClient httpClient) {
        // Retrofit consults converter factories in the order added. Gson's factory accepts every
        // type, so the empty-body factory must come before it to get any chance at a response. The
        // base URL is read from settings on each call, so a changed server address applies to
        // clients built afterwards.
        return (new Retrofit.Builder())
                .client(httpClient)
                .baseUrl(SettingsHelper.getInstance().getOneStoreApiServerAddress())
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(getGsonWithTypeAdapters()))
                .build();
    }

    private Gson getGsonWithTypeAdapters() {
        // A new Gson is built on every call. Each adapter is registered for its exact class, so
        // subclasses of these types are not routed to it.
        return new GsonBuilder()
                .registerTypeAdapter(DownloadUrl.class, mDownloadUrlAdapter)
                .registerTypeAdapter(AvailableSubscriptionResponse.class, mAvailableSubscriptionResponseAdapter)
                .registerTypeAdapter(MagazineIssueMetadata.class, mMagazineIssueMetadataAdapter)
                .registerTypeAdapter(BookSubscriptionEntitlement.class, mBookSubscriptionEntitlementAdapter)
                .registerTypeAdapter(ReadableEntitlement.class, mReadableEntitlementAdapter)
                .registerTypeAdapter(StatusInfo.class, mStatusInfoAdapter)
                .registerTypeAdapter(Location.class, mLocationAdapter)
                .registerTypeAdapter(CurrentBookmark.class, mCurrentBookmarkAdapter)
                .registerTypeAdapter(ReadingState.class, mReadingStateAdapter)
                .registerTypeAdapter(Tag.class, mTagAdapter)
                .registerTypeAdapter(DrmInfo.class, mDrmInfoAdapter)
                .create();
    }

}
