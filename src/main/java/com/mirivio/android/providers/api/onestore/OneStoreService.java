/*
 * Declares the Retrofit HTTP endpoints of the store and library API, each returning a Call that
 * does nothing until the caller runs execute() or enqueue(). Relative paths resolve against the
 * Retrofit instance's base URL, and getDrm instead takes a full URL. Retrofit fills each
 * {placeholder} from the matching @Path argument, adds @Query and @Header values, and serializes
 * @Body objects with the configured converter. Null @Query and @Header values are left out of the
 * request, so optional arguments can be passed as null. The senders in this package run these
 * calls synchronously on the calling thread.
 */
package com.mirivio.android.providers.api.onestore;

import com.mirivio.android.providers.api.onestore.responses.AutoCompleteSuggestion;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.api.onestore.responses.ProductWrapper;
import com.mirivio.android.providers.api.onestore.responses.Profile;
import com.mirivio.android.providers.api.onestore.responses.PublicationDescriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;
import com.mirivio.android.providers.api.onestore.responses.RecommendationsFeedbackRequest;
import com.mirivio.android.providers.api.onestore.responses.Subscription;
import com.mirivio.android.providers.api.onestore.responses.TasteProfileRequest;
import com.mirivio.android.providers.api.onestore.responses.changes.LibrarySyncObjectWrapper;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingStates;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItemsRequest;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagRenameRequest;
import com.mirivio.android.providers.api.onestore.responses.loyalty.LoyaltyBenefitsResponse;
import com.mirivio.android.providers.api.onestore.responses.metadata.BookMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;
import com.mirivio.android.providers.api.onestore.responses.products.Book;
import com.mirivio.android.providers.api.onestore.responses.products.Issue;
import com.mirivio.android.providers.api.onestore.responses.reviews.PostReviewResponse;
import com.mirivio.android.providers.api.onestore.responses.reviews.RatingResponse;
import com.mirivio.android.providers.api.onestore.responses.reviews.ReviewRequest;
import com.mirivio.android.providers.api.onestore.responses.reviews.ReviewResponse;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface OneStoreService {

    /**
     * There is no request body; the purchase id fills the {PurchaseId} segment, and the checkout
     * result is read from QuickBuyResponse.
     */
    @POST("v1/store/quickbuy/{PurchaseId}/checkout")
    Call<QuickBuyResponse> completeQuickBuyPurchase(@Path("PurchaseId") String purchaseId);

    /**
     * The product id goes in the ProductId query string, not in a body.
     */
    @POST("v1/store/quickbuy/purchase")
    Call<QuickBuyResponse> createQuickBuyPurchase(@Query("ProductId") String productId);

    /**
     * Returns the raw ResponseBody without conversion, so the caller parses it and must close it
     * to release the OkHttp connection.
     */
    @GET("v1/initialization")
    Call<ResponseBody> getInitializationResources();

    /**
     * The sync token travels in a header and is omitted when null. The boolean is sent as the text
     * "true" or "false".
     */
    @GET("v1/library/sync")
    Call<List<LibrarySyncObjectWrapper>> getLibrarySync(@Header("x-kobo-synctoken") String syncToken,
                                                        @Query("DownloadUrlFilter") String contentFormat,
                                                        @Query("PrioritizeRecentReads") boolean partialSyncEnabled);

    /**
     * The BookSubId query is optional; passing null leaves it out.
     */
    @POST("v1/library/{ProductId}")
    Call<Void> addNewLibraryItem(@Path("ProductId") String productId, @Query("BookSubId") String subscriptionId);

    /**
     * Retrofit maps parameters by annotation, so having the body before the path argument is
     * harmless. ReadingStateSender passes ReadingStates.getIdsForRequest() here, so one PUT
     * carries a whole batch of states under a single path segment.
     */
    @PUT("v1/library/{EntitlementId}/state")
    Call<Void> updateReadingState(@Body ReadingStates readingStates, @Path("EntitlementId") String entitlementId);

    @DELETE("v1/library/{EntitlementId}")
    Call<Void> deleteLibraryItem(@Path("EntitlementId") String entitlementId);

    /**
     * The fixed ByRevisionIds=True in the path is merged with the DownloadUrlFilter query. The
     * parameter named body is a query value, not a request body.
     */
    @GET("v1/library/{ProductId}/metadata?ByRevisionIds=True")
    Call<List<BookMetadata>> getBookMetadata(@Path("ProductId") String bookId,
                                             @Query("DownloadUrlFilter") String body);

    @GET
    Call<DrmInfo> getDrm(@Url String url);

    @GET("v1/products/books/{ProductId}")
    Call<Book> getBook(@Path("ProductId") String bookId);

    /**
     * Hits the same URL as getBookMetadata and differs only in the type the response is
     * deserialized into.
     */
    @GET("v1/library/{ProductId}/metadata?ByRevisionIds=True")
    Call<List<MagazineIssueMetadata>> getMagazineMetadata(@Path("ProductId") String bookId,
                                                          @Query("DownloadUrlFilter") String body);

    @GET("v1/products/issues/{ProductId}")
    Call<Issue> getIssue(@Path("ProductId") String magazineId);

    /**
     * This endpoint takes snake_case paging names (page_size, page_index); other endpoints here
     * use PageSize, pageindex and so on, and each name must match its endpoint exactly.
     */
    @GET("v1/products/issues")
    Call<PagedCollection<Issue>> getBackIssuesList(@Query("publicationId") String publicationId,
                                                   @Query("page_size") int pageSize,
                                                   @Query("page_index") int pageIndex);

    @GET("v1/publications/{PublicationId}")
    Call<PublicationDescriptionResponse> getPublicationDescription(@Path("PublicationId") String publicationId);

    /**
     * Paging is cursor based: a null cursor is omitted, which requests the first page. SortBy is
     * passed through as given.
     */
    @GET("v1/products/{ProductId}/reviews")
    Call<ReviewResponse> getProductReviews(@Path("ProductId") String bookId,
                                           @Query("PageSize") int pageSize,
                                           @Query("Cursor") String cursor,
                                           @Query("SortBy") String sortBy);

    @GET("v1/user/loyalty/benefits")
    Call<LoyaltyBenefitsResponse> getLoyaltyBenefits();

    /**
     * ProductIds is a single string, so several ids must already be joined by the caller.
     */
    @GET("v1/user/reviews")
    Call<ReviewResponse> getUserReviews(@Query("PageSize") int pageSize,
                                        @Query("Cursor") String cursor,
                                        @Query("SortBy") String sortBy,
                                        @Query("ProductIds") String productIds);

    @GET("v1/user/ratings")
    Call<RatingResponse> getUserRatings(@Query("PageSize") int pageSize,
                                        @Query("Cursor") String cursor,
                                        @Query("SortBy") String sortBy);

    /**
     * RecommendationsSender uses this endpoint for both user and subscription recommendations and
     * sends a Filters string only for the subscription kind.
     */
    @GET("v1/user/recommendations")
    Call<PagedCollection<ProductWrapper>> getUserRecommendations(@Query("page_size") int itemsOnPage,
                                                                 @Query("page_index") int pageIndex,
                                                                 @Query("Filters") String filters);

    /**
     * The sentiment is a path segment, so its value must be URL-safe. No body is sent.
     */
    @POST("v1/products/reviews/{ReviewId}/sentiment/{Sentiment}")
    Call<Void> postProductReviewSentiment(@Path("ReviewId") String reviewId,
                                          @Path("Sentiment") String sentiment);

    /**
     * POST and putProductReview's PUT share this path and body type; only the HTTP method differs.
     */
    @POST("v1/products/{ProductId}/reviews")
    Call<PostReviewResponse> postProductReview(@Path("ProductId") String productId,
                                               @Body ReviewRequest request);

    @DELETE("v1/products/reviews/{ReviewId}")
    Call<Void> deleteProductReview(@Path("ReviewId") String reviewId);

    @PUT("v1/products/{ProductId}/reviews")
    Call<PostReviewResponse> putProductReview(@Path("ProductId") String productId,
                                              @Body ReviewRequest request);

    /**
     * The int rating becomes a path segment through its decimal text, so 4 gives ".../rating/4".
     */
    @POST("v1/products/{ProductId}/rating/{Rating}")
    Call<Void> postProductRating(@Path("ProductId") String productId,
                                 @Path("Rating") int rating);

    @GET("v1/products/autocomplete")
    Call<PagedCollection<AutoCompleteSuggestion>> getAutoCompleteSuggestions(@Query("q") String query,
                                                                             @Query("NumResults") int numResults);

    /**
     * Returns the raw ResponseBody, so the caller reads the response and must close it.
     */
    @POST("v1/library/tags")
    Call<ResponseBody> addNewTag(@Body Tag tag);

    @POST("v1/library/tags/{TagId}/items")
    Call<Void> addItemsToTag(@Path("TagId") String tagId, @Body TagItemsRequest request);

    /**
     * Removing items uses POST to an /items/delete path with a TagItemsRequest body rather than
     * DELETE.
     */
    @POST("v1/library/tags/{TagId}/items/delete")
    Call<Void> deleteItemsFromTag(@Path("TagId") String tagId, @Body TagItemsRequest request);

    @PUT("v1/library/tags/{TagId}")
    Call<Void> renameTag(@Path("TagId") String tagId, @Body TagRenameRequest tagRenameRequest);

    @DELETE("v1/library/tags/{TagId}")
    Call<Void> deleteTag(@Path("TagId") String tagId);

    @GET("v1/user/profile")
    Call<Profile> getUserProfile();

    @GET("v1/products/{ProductId}/recommendations")
    Call<PagedCollection<ProductWrapper>> getProductRecommendations(@Path("ProductId") String productId,
                                                                    @Query("page_size") int itemsOnPage,
                                                                    @Query("page_index") int pageIndex);

    /**
     * The response is deserialized as a map from string keys to lists of books.
     */
    @GET("v1/products/{ProductId}/nextread")
    Call<Map<String, List<Book>>> getProductNextRead(@Path("ProductId") String productId);

    @GET("v1/products/featured/{FeaturedListId}")
    Call<PagedCollection<ProductWrapper>> getFeaturedList(@Path("FeaturedListId") String featuredListId,
                                                          @Query("page_size") int itemsOnPage,
                                                          @Query("page_index") int pageIndex);

    @GET("v1/products/subscriptions")
    Call<PagedCollection<Subscription>> getSubscriptions(@Query("publicationId") String publicationId,
                                                         @Query("page_size") int itemsOnPage,
                                                         @Query("page_index") int pageIndex);

    @GET("v1/products/books/subscriptions")
    Call<AvailableSubscriptionResponse> getAvailableBookSubscriptions();

    @POST("v1/user/recommendations/feedback")
    Call<Void> sendUserRecommendationsFeedback(@Body RecommendationsFeedbackRequest recommendationsFeedbackRequest);

    /**
     * Sends the selections as the body and ItemsPerProduct as a query value in the same request.
     */
    @POST("v1/user/tasteprofile")
    Call<PagedCollection<ProductWrapper>> sendUserTasteProfileSelections(@Query("ItemsPerProduct") int productsPerSelection,
                                                                         @Body TasteProfileRequest setupProfileReq);

    /**
     * Uses the lowercase paging names pageindex and pagesize, unlike the page_index and page_size
     * of the other product lists.
     */
    @GET("v1/products")
    Call<PagedCollection<ProductWrapper>> search(@Query("q") String query,
                                                 @Query("pageindex") int pageIndex,
                                                 @Query("pagesize") int pageSize);
}
