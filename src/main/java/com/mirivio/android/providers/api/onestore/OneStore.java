/*
 * Wraps a remote store API as one eagerly built singleton that callers use synchronously, each
 * public method making one or a few blocking requests. Most methods call the main Retrofit
 * service, turn response bodies into app models through OneStoreTransformers, and return null,
 * false or an empty list when the call throws, logging the error instead of rethrowing it. Many
 * lookups also push the prices they receive into PriceProvider as a side effect, so a later price
 * lookup can be served locally. Authentication state lives in one shared AuthenticationHandler,
 * while authentication, recommendation, library-item and reading-state calls go through helper
 * sender objects built fresh on each call.
 */
package com.mirivio.android.providers.api.onestore;

import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Rating;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.Platforms;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.api.onestore.responses.ApiResponseWrapper;
import com.mirivio.android.providers.api.onestore.responses.AutoCompleteSuggestion;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.api.onestore.responses.ProductWrapper;
import com.mirivio.android.providers.api.onestore.responses.Profile;
import com.mirivio.android.providers.api.onestore.responses.PublicationDescriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.PublisherProvidedPrices;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.api.onestore.responses.Subscription;
import com.mirivio.android.providers.api.onestore.responses.Summary;
import com.mirivio.android.providers.api.onestore.responses.TasteProfileRequest;
import com.mirivio.android.providers.api.onestore.responses.changes.LibrarySyncObjectWrapper;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItemsRequest;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagRenameRequest;
import com.mirivio.android.providers.api.onestore.responses.loyalty.LoyaltyBenefitsResponse;
import com.mirivio.android.providers.api.onestore.responses.metadata.BookMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;
import com.mirivio.android.providers.api.onestore.responses.products.Book;
import com.mirivio.android.providers.api.onestore.responses.products.Issue;
import com.mirivio.android.providers.api.onestore.responses.products.Product;
import com.mirivio.android.providers.api.onestore.responses.reviews.Item;
import com.mirivio.android.providers.api.onestore.responses.reviews.PostReviewResponse;
import com.mirivio.android.providers.api.onestore.responses.reviews.RatingResponse;
import com.mirivio.android.providers.api.onestore.responses.reviews.ReviewRequest;
import com.mirivio.android.providers.api.onestore.responses.reviews.ReviewResponse;
import com.mirivio.android.providers.api.onestore.retrofit.RetrofitFactory;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncPage;
import com.mirivio.android.providers.api.utils.HttpClientsFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.reviews.RatingsList;
import com.mirivio.android.reviews.ReviewsList;
import com.mirivio.android.tasteprofile.FeedbackType;
import com.mirivio.android.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Provides access to OneStore to fetch and update data in OneStore.
 * Really only a thin wrapper around the retrofit client.
 * <p/>
 * Calls issued through this implementation should be called synchronously, as callers will
 * be responsible for threading.
 */
public class OneStore {
    public final static String HEADER_X_KOBO_USERKEY = "x-kobo-userkey";
    public final static String HEADER_AUTHORIZATION = "Authorization";
    /**
     * Response header names read in getDrmLinkAndDownloadUrl from the redirect response that the
     * no-redirects client returns unfollowed.
     */
    public final static String LINK = "Link";
    public final static String LOCATION = "Location";

    /**
     * Shared by postReview for formatting and handleReviewResponse for parsing; SimpleDateFormat
     * keeps mutable state and is not thread-safe, so every use is wrapped in a synchronized block
     * on this instance. The English locale keeps the output independent of the device language.
     */
    private final static SimpleDateFormat RATE_REVIEW_DATE_FMT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ", Locale.ENGLISH);

    /**
     * Built when the class loads, so the three HTTP clients and both services exist before any
     * caller can reach the instance.
     */
    private final static OneStore INSTANCE = new OneStore();
    /**
     * One handler shared by the authenticator on the main client and by the auth accessor methods
     * below; it is set by the field initializer, which runs before the constructor body passes it
     * into the main client.
     */
    private final AuthenticationHandler mAuthenticationHandler = new AuthenticationHandler();
    /**
     * Main API service; its client carries an authenticator, so requests that need a user key go
     * through here.
     */
    private final OneStoreService service;
    /**
     * Service used only by AuthenticationSender for getting, refreshing and social-login
     * authentication.
     */
    private final OneStoreAuthenticationService authenticationService;
    /**
     * Raw OkHttp client used by getDrmLinkAndDownloadUrl, where the redirect response itself
     * carries the data wanted.
     */
    private final OkHttpClient mNoRedirectsClient;

    public static OneStore getInstance() {
        return INSTANCE;
    }

    private OneStore() {
        // One factory builds both Retrofit adapters, so the two services differ only in the OkHttp
        // client passed in.
        RetrofitFactory retrofitFactory = new RetrofitFactory();

        // Create a main service that will refresh the user key on 401s
        OkHttpClient mainClient = HttpClientsFactory.getHttpClientWithInterceptor(
                new OneStoreRequestInterceptor(true),
                new OneStoreAuthenticator(mAuthenticationHandler));
        // The interceptor flag is true here and false on the other two clients, and only this
        // client gets an authenticator.
        service = retrofitFactory.getOSRestAdapterWithHttpClient(mainClient).create(OneStoreService.class);

        // the authentication service client has no authenticator
        OkHttpClient authenticationClient = HttpClientsFactory.getHttpClientWithInterceptor(
                new OneStoreRequestInterceptor(false),
                null);
        // Built with a null authenticator, unlike the main client.
        authenticationService = retrofitFactory.getOSRestAdapterWithHttpClient(authenticationClient)
                .create(OneStoreAuthenticationService.class);
        // we don't want to follow redirects!
        mNoRedirectsClient = HttpClientsFactory.getHttpClientWithNoRedirects(new OneStoreRequestInterceptor(false));
    }

    /**
     * Returns null for a null id, an empty body or any exception; otherwise fills the given
     * Volume, or a fresh one when null, from the fetched book.
     */
    public Volume getBook(String productId, Volume volume) {
        Volume book = null;
        if (productId != null) {
            try {
                Book apiBook = service.getBook(productId).execute().body();

                if (apiBook != null) {
                    // The price is saved before the transform, so the price cache is updated even
                    // if the transform later throws.
                    PriceProvider.getInstance().savePrice(OneStoreTransformers.productToPrice(apiBook));
                    book = OneStoreTransformers.book2Volume(apiBook, volume == null ? new Volume() : volume);
                }
            } catch (Exception e) {
                Log.e("OneStore" ,"Exception while getting book" , e);
            }
        }
        return book;
    }

    /**
     * Anonymous users skip the request entirely and get null.
     */
    public BookMetadata getBookMetadata(String activeProductId) {
        BookMetadata metadata = null;
        if (activeProductId != null && !UserProvider.getInstance().isAnonymousUser()) {
            try {
                List<BookMetadata> metadataList = service.getBookMetadata(activeProductId, Platforms.REQUEST_FILTER).execute().body();
                // The endpoint answers with a list; only its first element is used, and an empty
                // list gives null.
                if (metadataList != null && !metadataList.isEmpty()) {
                    metadata = metadataList.get(0);
                }
            } catch (Exception ex) {
                Log.e("OneStore", "Exception while getting book metadata", ex);
            }
        }
        return metadata;
    }

    /**
     * Same shape as getBookMetadata but for magazine issues: null for a null id or an anonymous
     * user, first list element otherwise.
     */
    public MagazineIssueMetadata getMagazineMetadata(String activeProductId) {
        MagazineIssueMetadata metadata = null;
        if (activeProductId != null && !UserProvider.getInstance().isAnonymousUser()) {
            try {
                List<MagazineIssueMetadata> metadataList = service.getMagazineMetadata(
                        activeProductId, Platforms.REQUEST_FILTER).execute().body();
                if (metadataList != null && !metadataList.isEmpty()) {
                    metadata = metadataList.get(0);
                }
            } catch (Exception ex) {
                Log.e("OneStore", "Exception while getting magazine metadata", ex);
            }
        }
        return metadata;
    }

    /**
     * Reuses the book endpoint of getBook but keeps only the active id, and stores no price.
     */
    public String getActiveId(String productId) {
        String activeId = null;
        if (productId != null) {
            try {
                Book book = service.getBook(productId).execute().body();
                if (book != null) {
                    activeId = book.getActiveId();
                }
            } catch (Exception e) {
                Log.e("OneStore", "Exception while getting activeId", e);
            }
        }
        return activeId;
    }

    /**
     * Retrieve DRM information by using the partial URL passed in.
     */
    public DrmInfo getDrm(String partialUrl) {
        DrmInfo drm = null;
        try {
            drm = service.getDrm(partialUrl).execute().body();
        } catch (Exception e) {
            Log.e("OneStore", "Exception while getting DRM info", e);
        }
        return drm;
    }

    /**
     * Needs a second request for the description, so one issue lookup costs two calls.
     */
    public Content getIssue(String productId) {
        Magazine issue = null;
        if (productId != null) {
            try {
                Issue apiIssue = service.getIssue(productId).execute().body();
                // the issue description is fetched from the publication description endpoint
                apiIssue.setDescription(getPublicationDescription(apiIssue.getPublicationId()));
                // getPublicationDescription swallows its own errors, so a missing description
                // leaves it null without aborting the issue lookup.
                PriceProvider.getInstance().savePrice(OneStoreTransformers.productToPrice(apiIssue));
                issue = OneStoreTransformers.issue2Magazine(apiIssue);
            } catch (Exception e) {
                Log.e("OneStore", "Exception while getting issue", e);
            }
        }
        return issue;
    }

    /**
     * Returns a pagedCollection of back issues for the given publicationID, leaving out
     * issues already in the library.
     *
     * @param publicationID The publicationID for which we want the issues back list
     * @param itemCount     Number of items per page
     * @param pageIndex     The page to retrieve (zero based)
     * @return Paged Collection of issues
     */
    public PagedCollection<Content> getBackIssuesList(String publicationID, int itemCount, int pageIndex) {
        // Null is returned on any failure, including an empty body.
        PagedCollection<Content> pagedCollection = null;
        try {
            PagedCollection<Issue> collection = service.getBackIssuesList(publicationID,
                    itemCount, pageIndex).execute().body();
            // Paging figures are copied from the server page before filtering, so they describe
            // the server's page, not the kept items: a page of 10 issues with 3 already owned
            // yields 7 items while the counts still describe 10.
            pagedCollection = new PagedCollection<Content>(
                    collection.getItemCount(),
                    collection.getTotalPageCount(),
                    collection.getTotalItemCount(),
                    collection.getCurrentPageIndex(),
                    collection.getItemsPerPage()
            );
            Collection<Price> prices = new ArrayList<Price>();
            // Library ids are read once before the loop and matched against each issue id.
            Set<String> libraryContentIds = SaxLiveContentProvider.getInstance().getLibraryContentIDs();
            for (Issue issue : collection.getItems()) {
                // we only want items that aren't already in the library
                if (!libraryContentIds.contains(issue.getId())) {
                    pagedCollection.addItem(OneStoreTransformers.issue2Magazine(issue));
                    // Prices are collected only for issues that are kept, and saved in one batch
                    // after the loop.
                    prices.add(OneStoreTransformers.productToPrice(issue));
                }
            }

            PriceProvider.getInstance().savePrices(prices);

        } catch (Exception e) {
            Log.e("OneStore", "Exception in UserLibrary", e);
        }

        return pagedCollection;
    }

    /**
     * Used only by getSubscriptionPrice; returns the raw server page, or null on failure.
     */
    private PagedCollection<Subscription> getSubscriptionList(String publicationId,
                                                              int itemCount,
                                                              int pageIndex) {
        PagedCollection<Subscription> pagedCollection = null;
        try {
            pagedCollection = service.getSubscriptions(
                    publicationId,
                    itemCount,
                    pageIndex)
                    .execute()
                    .body();

        } catch (Exception e) {
            Log.e("OneStore", "Exception while getting the Subscription list", e);
        }
        return pagedCollection;
    }

    /**
     * Returns the subscriptions offered by the platform.
     */
    public AvailableSubscriptionResponse getAvailableBookSubscriptions() {
        // Null on any failure.
        AvailableSubscriptionResponse response = null;
        try {
            response = service.getAvailableBookSubscriptions().execute().body();
        } catch (Exception e) {
            Log.e("OneStore", "Exception while fetching book subscriptions", e);
        }
        return response;
    }

    /**
     * Returns collection of recommendation for a given productID.
     *
     * @param productID The productID for which we want the recommendations
     * @param itemCount The number of items in the collection.
     * @param pageIndex The page to retrieve (zero based)
     * @return Paged Collection of Recommendations
     */
    public PagedCollection<Recommendation> getProductRecommendations(String productID, int itemCount, int pageIndex) {
        // Prices from the page are cached before conversion; each item becomes a Recommendation of
        // type CONTENT.
        PagedCollection<Recommendation> pagedCollection = null;
        if (productID != null) {
            try {
                PagedCollection<ProductWrapper> wrapperPage = service.getProductRecommendations(productID, itemCount, pageIndex).execute().body();
                PriceProvider.getInstance().savePrices(OneStoreTransformers.collectionToPrices(wrapperPage));
                pagedCollection = OneStoreTransformers.collectionToRecommendations(wrapperPage, RecommendationType.CONTENT);
            } catch (Exception e) {
                Log.e("OneStore", "Exception while getting recommendations", e);
            }
        }
        return pagedCollection;
    }

    /**
     * Returns the products to read next after the given product. The list is not paged,
     * so all of it is returned.
     *
     * @param productID The productID for which we want the recommendations
     * @return List of Recommendations
     */
    public List<Recommendation> getProductNextRead(String productID) {
        // Null for a null id or a failed request; a present but empty list gives an empty,
        // non-null result.
        List<Recommendation> recs = null;
        if (productID != null) {
            // The response is a map keyed by product id, so only the entry for the requested id is
            // read and other keys are ignored.
            Map<String, List<Book>> booksMap = null;
            try {
                // A failure here is logged and leaves the map null, which skips the conversion
                // below instead of leaving the method.
                booksMap = service.getProductNextRead(productID).execute().body();
            } catch (Exception e) {
                Log.e("OneStore", "Exception while getting product next read", e);
            }
            if (booksMap != null && booksMap.get(productID) != null) {
                final List<Book> books = booksMap.get(productID);
                // Positions run from 0 in server order: three books get positions 0, 1 and 2.
                int recNumber = 0;
                recs = new ArrayList<Recommendation>(books.size());

                Collection<Price> prices = new ArrayList<Price>();
                for (Book book : books) {
                    Volume volume = OneStoreTransformers.book2Volume(book);
                    Recommendation rec = new Recommendation(volume, RecommendationType.CONTENT, recNumber);
                    recs.add(rec);
                    recNumber++;
                    prices.add(OneStoreTransformers.productToPrice(book));
                }

                PriceProvider.getInstance().savePrices(prices);
            }
        }
        return recs;
    }

    /**
     * Package-private so classes in this package can get the current header value from the shared
     * handler.
     */
    String getAuthHeaderValue() {
        return mAuthenticationHandler.getAuthHeaderValue();
    }

    /**
     * Passes straight to the shared handler; forceRefresh is forwarded unchanged.
     */
    public DeviceAuth getDeviceAuth(boolean forceRefresh) {
        return mAuthenticationHandler.getDeviceAuth(forceRefresh);
    }

    public void clearDeviceAuth() {
        mAuthenticationHandler.clearDeviceAuth();
    }

    /**
     * Each call builds a new AuthenticationSender on the authentication service; IOExceptions
     * reach the caller, unlike most methods here.
     */
    DeviceAuth getDeviceAuthentication() throws IOException {
        return new AuthenticationSender(this.authenticationService).getDeviceAuthentication();
    }

    DeviceAuth refreshDeviceAuthentication(String userKey) throws IOException {
        // The current authorization header value is read from the handler and sent with the user
        // key.
        return new AuthenticationSender(this.authenticationService).refreshDeviceAuthentication(userKey, getAuthHeaderValue());
    }

    public SocialAuthResponse sendAuthenticationToken(String token, String providerName, boolean autoPostToSocialMediaProvider) {
        // Delegates with the arguments unchanged, building a sender on the authentication service.
        return new AuthenticationSender(this.authenticationService).sendAuthenticationToken(token, providerName, autoPostToSocialMediaProvider);
    }

    /**
     * Asks for one subscription (page size 1, page 0) and formats the first publisher price as a
     * display string; null when anything along the way is missing.
     */
    public String getSubscriptionPrice(Magazine magazine) {
        String displayPrice = null;

        PagedCollection<Subscription> pg = getSubscriptionList(magazine.getPublicationID(), 1, 0);
        if (pg != null) {
            if (pg.getItemCount() > 0) {
                Subscription sub = pg.getItems().get(0);
                if (sub != null) {
                    List<PublisherProvidedPrices> prices = sub.getPublisherProvidedPrices();
                    if (prices != null && !prices.isEmpty()) {
                        PublisherProvidedPrices price = prices.get(0);
                        // The temporary Price is keyed by the subscription id and set as the
                        // DEFAULT type; it is only formatted, not saved to PriceProvider.
                        Price p = new Price(sub.getId());
                        p.setValues(Price.Type.DEFAULT, price.getCurrency(), price.getAmount());
                        displayPrice = p.getDefaultDisplayString();
                    }
                }
            }
        }
        return displayPrice;
    }

    /**
     * The wrapper's flag reports whether a page came back, letting callers tell a failed request
     * from an empty list.
     */
    public ApiResponseWrapper<List<Content>> getFeaturedList(String listId, int batchSize, int offset) {
        final PagedCollection<ProductWrapper> page = getFeaturedListPage(listId, batchSize, offset);
        return new ApiResponseWrapper<List<Content>>(OneStoreTransformers.collectionToContent(page), page != null);
    }

    /**
     * A null list id gives null with no request and no price saving.
     */
    private PagedCollection<ProductWrapper> getFeaturedListPage(String listId, int batchSize, int offset) {
        PagedCollection<ProductWrapper> page = null;
        if (listId != null) {
            try {
                page = service.getFeaturedList(listId, batchSize, offset).execute().body();
            } catch (Exception e) {
                Log.e("OneStore", "Unable to fetch merch items for featured list", e);
            }
            // Runs after the try, so it is also reached when the request failed and the page is
            // null.
            PriceProvider.getInstance().savePrices(OneStoreTransformers.collectionToPrices(page));
        }
        return page;
    }

    /**
     * Null on any failure.
     */
    public Profile getUserProfile() {
        Profile profile = null;
        try {
            profile = service.getUserProfile().execute().body();
        } catch (Exception e) {
            Log.e("OneStore", "Exception while getting user profile", e);
        }
        return profile;
    }

    /**
     * Null on any failure.
     */
    public LoyaltyBenefitsResponse getLoyaltyBenefitsResponse() {
        LoyaltyBenefitsResponse loyaltyBenefitsResponse = null;
        try {
            loyaltyBenefitsResponse = service.getLoyaltyBenefits().execute().body();
        } catch (Exception e) {
            Log.e("OneStore", "Exception while getting loyalty benefits response", e);
        }
        return loyaltyBenefitsResponse;
    }

    /**
     * Exceptions are dropped without logging, so a failed purchase shows only as a null result.
     */
    public QuickBuyResponse createQuickBuyPurchase(String activeProductId) {
        QuickBuyResponse quickBuyResponse = null;
        try {
            quickBuyResponse = service.createQuickBuyPurchase(activeProductId).execute().body();
        } catch (Exception ignored) {
        }

        return quickBuyResponse;
    }

    /**
     * A null URL gives null without a request; other failures are dropped silently too.
     */
    public QuickBuyResponse completeQuickBuyPurchase(String quickBuyUrl) {
        QuickBuyResponse quickBuyResponse = null;
        try {
            quickBuyResponse = (quickBuyUrl == null) ? null :
                    service.completeQuickBuyPurchase(quickBuyUrl).execute().body();
        } catch (Exception ignored) {
        }
        return quickBuyResponse;
    }

    /**
     * Null for a null id, an empty body or any failure, none of them logged.
     */
    private String getPublicationDescription(String publicationId) {
        String description = null;

        if (publicationId != null) {
            try {
                PublicationDescriptionResponse res =
                        service.getPublicationDescription(publicationId).execute().body();
                if (res != null) {
                    description = res.getDescription();
                }
            } catch (Exception ignored) {
            }
        }

        return description;
    }

    /**
     * Each call builds a new RecommendationsSender around the main service; paging arguments pass
     * through unchanged.
     */
    public PagedCollection<Recommendation> getUserRecommendations(int itemCount, int pageIndex) {
        return new RecommendationsSender(service).getUserRecommendations(itemCount, pageIndex);
    }

    /**
     * Same delegation as getUserRecommendations, for subscription recommendations.
     */
    public PagedCollection<Recommendation> getSubscriptionRecommendations(int itemCount, int pageIndex) {
        return new RecommendationsSender(service).getSubscriptionRecommendations(itemCount, pageIndex);
    }

    /**
     * Fire-and-forget: nothing is returned to the caller.
     */
    public void sendRecommendationsFeedback(String productId, FeedbackType type) {
        new RecommendationsSender(service).sendRecommendationsFeedback(productId, type);
    }

    /**
     * Null on any failure, including an empty body.
     */
    public PagedCollection<Content> search(String searchTerm, int batchSize, int offset) {
        PagedCollection<Content> filteredCollection = null;

        try {
            PagedCollection<ProductWrapper> collection =
                    service.search(searchTerm, offset, batchSize).execute().body();
            // Paging figures come from the server page, so wrappers skipped below do not lower
            // them.
            filteredCollection = new PagedCollection<Content>(
                    collection.getItemCount(),
                    collection.getTotalPageCount(),
                    collection.getTotalItemCount(),
                    collection.getCurrentPageIndex(),
                    collection.getItemsPerPage()
            );

            Collection<Price> prices = new ArrayList<Price>();
            List<ProductWrapper> wrappers = collection.getItems();
            for (ProductWrapper wrapper : wrappers) {
                Product product;
                Content content = null;
                // A book takes priority; the issue is checked only when the wrapper has no book.
                product = wrapper.getBook();
                if (product == null) {
                    product = wrapper.getIssue();
                    if (product != null) {
                        content = OneStoreTransformers.issue2Magazine((Issue) product);
                    }
                } else {
                    content = OneStoreTransformers.book2Volume((Book) product);
                }
                // A wrapper with neither a book nor an issue adds no content and no price.
                if (content != null) {
                    filteredCollection.addItem(content);
                }

                if (product != null) {
                    prices.add(OneStoreTransformers.productToPrice(product));
                }
            }

            PriceProvider.getInstance().savePrices(prices);
        } catch (Exception e) {
            Log.e("OneStore", "Exception in search", e);
        }

        return filteredCollection;
    }

    /**
     * Posts a review to OneStore
     *
     * @param review Review to be submitted.
     * @return The PostReviewStatus of the POST.
     */
    public PostReviewResponse.Status postReview(Review review) {
        // The request copies the display name, header, content and rating from the review, and
        // stamps the current time as its creation date.
        ReviewRequest reviewRequest = new ReviewRequest();
        reviewRequest.setAuthorDisplayName(review.getDisplayName());
        reviewRequest.setTitle(review.getHeader());
        reviewRequest.setBody(review.getContent());
        reviewRequest.setRating(review.getRating());
        synchronized (RATE_REVIEW_DATE_FMT) {
            reviewRequest.setCreationDate(RATE_REVIEW_DATE_FMT.format(new Date()));
        }
        PostReviewResponse.Status status = null;
        try {
            final PostReviewResponse response = service.postProductReview(
                    review.getContentId(), reviewRequest
            ).execute().body();
            // A null body counts as CREATED; FAILED_ALREADY_APPROVED retries as a PUT, and its
            // status is returned instead; any other status is returned as is. An exception leaves
            // the status null.
            status = response != null
                    ? response.getStatus() == PostReviewResponse.Status.FAILED_ALREADY_APPROVED
                        ? putReview(review.getContentId(), reviewRequest) : response.getStatus()
                    : PostReviewResponse.Status.CREATED;
        } catch (Exception e) {
            // Logged at verbose level, unlike the error logging used elsewhere here.
            Log.v("OneStore", "Failed to POST review", e);
        }
        return status;
    }

    /**
     * Same request body as the POST; a null body again counts as CREATED and an exception gives
     * null.
     */
    private PostReviewResponse.Status putReview(String contentId, ReviewRequest reviewRequest) {
        PostReviewResponse.Status status = null;
        try {
            final PostReviewResponse response =
                    service.putProductReview(contentId, reviewRequest).execute().body();

            status = response == null ? PostReviewResponse.Status.CREATED : response.getStatus();
        } catch (Exception e) {
            Log.e("OneStore", "Fail to PUT review", e);
        }
        return status;
    }

    /**
     * Returns a reviews list for a given productId.
     *
     * @param productId The productID for which we want to fetch the reviews.
     * @param itemCount The number of items to fetch.
     * @param cursor    Fetch reviews after this cursor.  Set to null to start back at beginning.
     *                  Cursor value is available from the previous query results.
     * @param sortBy    The order in which results will be returned. Leave null for default order.
     * @return A ReviewsList, or null on error
     */
    public ReviewsList getVolumeReviews(String productId, int itemCount, String cursor, ReviewSort sortBy) {
        // Null for a null id or when any step throws.
        ReviewsList reviewsList = null;
        if (productId != null) {
            try {
                // A null sort sends null so the server applies its default order; otherwise the
                // enum's string form is sent.
                ReviewResponse reviewResponse = service.getProductReviews(
                                productId, itemCount, cursor,
                                sortBy == null ? null : sortBy.toString()
                        ).execute().body();
                ReviewsList responseList = handleReviewResponse(reviewResponse);

                if (reviewResponse != null && reviewResponse.getReviewSummary() != null) {
                    // Only the first summary is used
                    Summary reviewSummary = reviewResponse.getReviewSummary().values().iterator().next();
                    if (reviewSummary != null) {
                        // The rating count and average come from that summary, not from the
                        // fetched page of reviews.
                        responseList.setNumRatings(reviewSummary.getOpinionCount());
                        responseList.setAvgRating(reviewSummary.getAvgRating());
                    }
                }

                List<Review> reviews = responseList == null ? null : responseList.getReviews();
                if (reviews != null) {
                    for (Review review : reviews) {
                        // The user id is cleared and the content id set to the requested product
                        // on every review returned.
                        review.setUserId(null);
                        review.setContentId(productId);
                    }
                }
                reviewsList = responseList;
            } catch (Exception e) {
                Log.e("OneStore", "fail to get volume reviews", e);
            }
        }
        return reviewsList;
    }

    /**
     * Builds Review models from response items; null when the response or its item list is null.
     */
    private ReviewsList handleReviewResponse(ReviewResponse reviewResponse) {
        ReviewsList reviewsList;
        if (reviewResponse != null && reviewResponse.getItems() != null) {
            List<Item> allItems = reviewResponse.getItems();
            List<Review> reviews = new ArrayList<Review>(allItems.size());
            for (Item item : allItems) {
                // Skip items with no title, body or author name
                if (item != null &&
                        (!TextUtils.isEmpty(item.getTitle())
                                || !TextUtils.isEmpty(item.getBody())
                                || !TextUtils.isEmpty(item.getAuthorDisplayName())
                        )) {
                    Review review = new Review(
                            item.getTitle(),
                            item.getBody(),
                            item.getProductId(),
                            item.getAuthorDisplayName(),
                            item.getRating()
                    );
                    review.setId(item.getId());
                    review.setLikes(item.getLikes());
                    review.setDislikes(item.getDislikes());
                    try {
                        Date tempDate;
                        synchronized (RATE_REVIEW_DATE_FMT) {
                            // Parsing goes through the shared formatter under the same lock used
                            // for formatting.
                            tempDate = RATE_REVIEW_DATE_FMT.parse(item.getCreationDate());
                        }
                        review.setCreationDate(tempDate.getTime());
                    } catch (ParseException e) {
                        Log.e("OneStore", "fail to parse creation time: " + item.getCreationDate(), e);
                    }
                    reviews.add(review);
                }
            }
            // The total passed is the raw item count, including skipped items: 5 items with 2
            // dropped give 3 reviews and a count of 5.
            reviewsList = new ReviewsList(reviews, reviewResponse.getItems().size());
            reviewsList.setCursor(reviewResponse.getCursor());
        } else {
            reviewsList = null;
        }
        return reviewsList;
    }

    /**
     * Builds Rating models from rating items; null when the response or its list is null.
     */
    private RatingsList handleRatingResponse(RatingResponse ratingResponse) {
        RatingsList ratingList;
        if (ratingResponse != null && ratingResponse.getItems() != null) {
            List<RatingResponse.Item> allItems = ratingResponse.getItems();

            List<Rating> ratings = new ArrayList<Rating>(allItems.size());
            for (RatingResponse.Item item : allItems) {
                if (item != null) {
                    // Each rating is built with the third argument set to true, keeping the
                    // product id and rating from the item.
                    Rating userRating = new Rating(item.getProductId(), item.getRating(), true);
                    ratings.add(userRating);
                }
            }
            // Unlike handleReviewResponse, the count is the number kept, so 5 items with one null
            // give 4 ratings and a count of 4.
            ratingList = new RatingsList(ratings, ratings.size());
            ratingList.setCursor(ratingResponse.getCursor());
        } else {
            ratingList = null;
        }
        return ratingList;
    }

    /**
     * Returns a reviews list for the current user. This does not work for anonymous users
     *
     * @param itemCount Maximum number of items to fetch.
     * @param cursor    Fetch reviews after this cursor.  Set to null to start back at beginning.
     *                  Cursor value is available from the previous query results.
     * @param sortBy    The order in which results will be returned. Leave null for default order.
     * @param productId The productId for which reviews will be returned. If this is sent, only
     *                  review corresponding to this productId will be returned. Can be null.
     *                  If null all reviews will be returned.
     * @return A ReviewsList
     */
    public ReviewsList getUserReviews(int itemCount, String cursor, ReviewSort sortBy, String productId) {
        // Anonymous users get null with no request made.
        ReviewsList reviewList = null;
        if (!UserProvider.getInstance().isAnonymousUser()) {
            try {
                ReviewResponse response = service
                        .getUserReviews(itemCount, cursor, sortBy == null ? null : sortBy.toString(), productId).execute().body();
                reviewList = handleReviewResponse(response);
            } catch (Exception e) {
                Log.e("OneStore", "fail to get user reviews", e);
            }
        }
        return reviewList;
    }

    /**
     * Returns a list of ratings for the current user.
     *
     * @param itemCount   Maximum number of items to fetch.
     * @param cursor      Fetch ratings after this cursor.  Set to null to start back at beginning.
     *                    Cursor value is available from the previous query results.
     * @param ratingSort  The order in which results will be returned. Leave null for default order.
     * @return A RatingsList or null if there was an error or the response had no items
     */
    public RatingsList getUserRatings(int itemCount, String cursor, ReviewSort ratingSort) {
        // No anonymous-user check here, unlike getUserReviews; any failure gives null.
        RatingsList ratingsList = null;
        try {
            RatingResponse ratingResponse = service.getUserRatings(
                    itemCount, cursor, ratingSort == null ? null : ratingSort.toString()
            ).execute().body();
            ratingsList = handleRatingResponse(ratingResponse);
        } catch (Exception e) {
            Log.e("OneStore", "Failed to get user ratings", e);
        }
        return ratingsList;
    }


    /**
     * Deletes a review from the OneStore service
     *
     * @param reviewId Review identifier (obtained during retrieval from the
     *                 getVolume(User)Reviews method)
     * @return true if the review was successfully deleted from the service, false otherwise
     */
    public boolean deleteReview(String reviewId) {
        // Only an exact HTTP 200 counts as success, so 201 or 204 responses give false; a null id
        // gives false with no request.
        boolean success = false;
        if (reviewId != null) {
            try {
                Response<Void> response = service.deleteProductReview(reviewId).execute();
                success = response != null && response.code() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Log.e("OneStore", "failed to delete review: " + reviewId, e);
            }
        }
        return success;
    }

    /**
     * Sets the community sentiment for a product review on OneStore
     *
     * @param reviewId     Review identifier (obtained during retrieval from the getVolume(User)Reviews method)
     * @param votePositive the vote of the user for the review.
     * @return true if the vote was successfully sent to the service, false otherwise
     */
    public boolean setReviewSentiment(String reviewId, ReviewSentiment votePositive) {
        boolean success = false;
        if (reviewId != null) {
            try {
                // The sentiment is sent as its enum string; success again needs exactly HTTP 200.
                Response<Void> response = service.postProductReviewSentiment(
                        reviewId,
                        votePositive.toString()
                ).execute();
                success = response != null && response.code() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Log.e("OneStore", "failed to send review review sentiment", e);
            }
        }
        return success;
    }

    /**
     * Sets the rating a product on OneStore
     *
     * @param productId the productID for which we will set rating.
     * @param rating    the new rating for the product.
     * @return true if the service answered with HTTP 200, false otherwise
     */
    public boolean setRating(String productId, int rating) {
        boolean success = false;
        if (productId != null) {
            try {
                // Success needs exactly HTTP 200; a null product id gives false with no request.
                Response<Void> response = service.postProductRating(productId, rating).execute();
                success = response != null && response.code() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Log.e("OneStore", "failed to send rating", e);
            }
        }
        return success;
    }

    /**
     * Retrieves the next library page.
     */
    public LibrarySyncPage getLibrarySync(String nextContinuationToken) {
        // Null on any failure.
        LibrarySyncPage syncPage;
        try {
            Response<List<LibrarySyncObjectWrapper>> response =
                    service.getLibrarySync(nextContinuationToken, Platforms.REQUEST_FILTER, true).execute();
            String syncHeader = response.headers().get("x-kobo-sync");
            // More pages follow only when the sync header equals continue, ignoring case; a
            // missing header gives false.
            boolean hasMore = "continue".equalsIgnoreCase(syncHeader);

            // The page holds the body, the sync token header to send on the next call, and the
            // continue flag.
            syncPage = new LibrarySyncPage(
                    response.body(),
                    response.headers().get("x-kobo-synctoken"),
                    hasMore
            );
        } catch (Exception e) {
            syncPage = null;
            Log.e("OneStore", "Error while doing library sync", e);
        }
        return syncPage;
    }

    public Collection<ReadingState> updateReadingStateAndReturnFailures(Bookmark bookmark, String entitlementId) {
        // Reads the stored reading state for this bookmark and entitlement, then sends it through
        // the collection overload as a single-element set.
        ReadingState state = ReadingStateDbProvider.getInstance().getReadingState(
                bookmark, entitlementId
        );
        return updateReadingStateAndReturnFailures(Collections.singleton(state));
    }

    public Collection<ReadingState> updateReadingStateAndReturnFailures(Collection<ReadingState> states) {
        // A new sender is built per call; the returned collection holds the states it reports as
        // not sent.
        return new ReadingStateSender(states, service).sendAndReturnFailures();
    }

    public boolean addNewLibraryItem(String productIdOrContentId) {
        // Same as the two-argument overload with no subscription revision id.
        return new LibraryItemSender(service).addNewLibraryItem(productIdOrContentId, null);
    }

    public boolean addNewLibraryItem(String productIdOrContentId, String subscriptionCrossRevisionId) {
        // Delegates to a fresh LibraryItemSender on the main service.
        return new LibraryItemSender(service).addNewLibraryItem(productIdOrContentId, subscriptionCrossRevisionId);
    }

    public boolean deleteLibraryItem(String entitlementId) {
        // Delegates to a fresh LibraryItemSender on the main service.
        return new LibraryItemSender(service).deleteLibraryItem(entitlementId);
    }

    /**
     * The response body is plain text rather than a mapped object; its trimmed string is returned
     * as the new tag id, or null when the tag or body is null or the call fails.
     */
    public String addNewTag(Tag newTag) {
        String resultTagId = null;
        if (newTag != null) {
            try {
                final ResponseBody body = service.addNewTag(newTag).execute().body();
                if (body != null) {
                    resultTagId = StringUtil.INSTANCE.trimWhiteSpaceAndPunctuation(body.string());
                }
            } catch (Exception e) {
                Log.e("OneStore", "Error while adding a new tag / shelf", e);
            }
        }
        return resultTagId;
    }

    public boolean renameTag(String tagId, String newName) {
        boolean success = false;
        if (tagId != null && newName != null) {
            try {
                // Unlike the review and rating calls, any 2xx status counts as success here.
                success = service.renameTag(tagId, new TagRenameRequest(newName)).execute().isSuccessful();
            } catch (Exception e) {
                Log.e("OneStore", "Error while renaming a tag / shelf", e);
            }
        }
        return success;
    }

    public boolean deleteTag(String tagId) {
        boolean success = false;
        if (tagId != null) {
            try {
                // Success means any 2xx status; a null id gives false with no request.
                success = service.deleteTag(tagId).execute().isSuccessful();
            } catch (Exception e) {
                Log.e("OneStore", "Error while deleting a tag / shelf", e);
            }
        }
        return success;
    }

    public boolean addItemsToTag(String tagId, Collection<TagItem> items) {
        // Shares editTagItems with removeItemsFromTag; the flag selects the add endpoint.
        return editTagItems(tagId, items, false);
    }

    public boolean removeItemsFromTag(String tagId, Collection<TagItem> items) {
        // Same helper with the flag set, selecting the delete endpoint.
        return editTagItems(tagId, items, true);
    }

    private boolean editTagItems(String tagId, Collection<TagItem> itemsToBeEdited, boolean remove) {
        boolean success = false;
        // A null id or a null or empty collection gives false without a request.
        if (tagId != null && itemsToBeEdited != null && !itemsToBeEdited.isEmpty()) {
            try {
                // Both branches send the same TagItemsRequest body and count any 2xx status as
                // success.
                success = (remove
                        ? service.deleteItemsFromTag(tagId, new TagItemsRequest(itemsToBeEdited))
                        : service.addItemsToTag(tagId, new TagItemsRequest(itemsToBeEdited)))
                        .execute().isSuccessful();
            } catch (Exception e) {
                Log.e("OneStore", remove ?
                        "Error removing items from a tag / shelf" :
                        "Error adding items to a tag / shelf", e
                );
            }
        }
        return success;
    }

    /**
     * Returns the raw response and lets IOExceptions reach the caller, so status and body handling
     * stay with it.
     */
    Response<ResponseBody> getInitialization() throws IOException {
        return service.getInitializationResources().execute();
    }

    /**
     * Passes the flag to the shared handler used by the main client's authenticator.
     */
    public void setNeedsToRefreshAuth(boolean needsToRefreshAuth) {
        mAuthenticationHandler.setNeedsToRefreshAuth(needsToRefreshAuth);
    }

    public List<Recommendation> submitTasteProfileSelection(String selectedContentId, int minNumRecommendations) {
        // Never null: a failure returns the list as filled so far, usually empty; the minimum
        // count is also used as the initial capacity.
        List<Recommendation> recommendations = new ArrayList<Recommendation>(minNumRecommendations);
        try {
            PagedCollection<ProductWrapper> results = service.sendUserTasteProfileSelections(
                    minNumRecommendations,
                    new TasteProfileRequest(Collections.singletonList(selectedContentId))).execute().body();
            // The loop bound comes from the page's item count, and the position given to each
            // recommendation is its index in the results, so non-book entries leave gaps: book,
            // issue, book gives positions 0 and 2.
            for (int i = 0; i < results.getItemCount(); i++) {
                ProductWrapper wrapper = results.getItems().get(i);
                Book book = wrapper.getBook();
                if (book != null) {
                    Content volume = OneStoreTransformers.book2Volume(book);
                    Recommendation recommendation = new Recommendation(volume, RecommendationType.TASTE_PROFILE, i);
                    // Each recommendation records the selected content id it was derived from.
                    recommendation.setRelatedVolumeId(selectedContentId);
                    recommendations.add(recommendation);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Taste Profile Request failed", e);
        }
        return recommendations;
    }

    public List<String> getAutoCompleteSuggestions(String searchQuery, int maximumNumberOfResults) {
        // Never null: a failed request or empty body gives an empty list.
        List<String> autocompletes = new ArrayList<String>();
        try {
            PagedCollection<AutoCompleteSuggestion> results = service.getAutoCompleteSuggestions(searchQuery, maximumNumberOfResults)
                    .execute().body();
            if (results != null) {
                for (AutoCompleteSuggestion suggestion : results.getItems()) {
                    autocompletes.add(suggestion.getSearchSuggestion());
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "AutoComplete Request failed", e);
        }
        return autocompletes;
    }

    /**
     * Both values stay null if the request fails; the Pair itself is always returned.
     */
    public Pair<String, String> getDrmLinkAndDownloadUrl(String drmUrl) {
        String linkUrl = null;
        String downloadUrl = null;

        try {
            Request request = new Request.Builder().url(drmUrl).build();
            // The no-redirects client returns the redirect response itself, so its Location header
            // can be read as the download URL instead of being followed.
            okhttp3.Response response = mNoRedirectsClient.newCall(request).execute();
            linkUrl = response.header(LINK);
            downloadUrl = response.header(LOCATION);
            // The response is closed once both headers are read, since only headers are needed and
            // the body is never read.
            response.close();

            // The Link header value is replaced by the URL that StringUtil extracts from it.
            linkUrl = StringUtil.INSTANCE.getUrlFromLinkHeader(linkUrl);

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "get drm link and download url failed", e);
        }
        return new Pair<String, String>(linkUrl, downloadUrl);
    }
}
