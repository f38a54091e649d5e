/*
 * Converts API response models into the app's content models: Book into Volume, Issue into
 * Magazine, and product wrappers into Price, Recommendation and Content lists.
 * fillContentFromProduct sets the fields shared by all products, and the book and issue fillers
 * call it first and then add their own fields. A ProductWrapper holds a book or an issue; the book
 * is checked first and an issue only when there is no book. All members are static and the class
 * cannot be instantiated.
 */
package com.mirivio.android.providers.api.onestore;

import com.garridex.readerlibrary.util.Log;
import com.garridex.readerlibrary.util.StringUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.api.onestore.responses.ProductWrapper;
import com.mirivio.android.providers.api.onestore.responses.metadata.OneStoreDownloadUrlFiller;
import com.mirivio.android.providers.api.onestore.responses.products.Book;
import com.mirivio.android.providers.api.onestore.responses.products.Issue;
import com.mirivio.android.providers.api.onestore.responses.products.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class OneStoreTransformers {

    /**
     * The pattern has no zone, so dates are read in the JVM default time zone. 'S' counts
     * milliseconds, so fillIssueFromProduct cuts the fraction to three digits before parsing.
     */
    private static final SimpleDateFormat PUBLICATION_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.ENGLISH);


    /**
     * Builds a new Volume and fills it.
     */
    static Volume book2Volume(Book book) {
        return book2Volume(book, new Volume());
    }

    /**
     * Fills the given Volume in place and returns that same instance, which lets a caller refresh
     * an existing object.
     */
    static Volume book2Volume(Book book, Volume volume) {
        fillBookFromProduct(book, volume);
        return volume;
    }

    /**
     * Sets the shared product fields first, then the book-only fields. A null subscription list
     * becomes an empty list, so Volume never receives null there.
     */
    private static void fillBookFromProduct(Book book, Volume volume) {
        fillContentFromProduct(book, volume);

        volume.setSubtitle(book.getSubtitle());
        volume.setSeriesName(book.getSeriesName());
        volume.setSeriesNumber(book.getSeriesNumber());
        volume.setISBN(book.getIsbn());
        OneStoreDownloadUrlFiller.fillSampleUrl(volume, book.getRedirectPreviewUrls());

        List<String> applicableSubscriptions = book.getApplicableSubscriptions();
        if (applicableSubscriptions == null) {
            applicableSubscriptions = Collections.emptyList();
        }
        volume.setApplicableSubscriptions(applicableSubscriptions);
    }

    /**
     * Rating, rating count, publisher and sharing flag are set only for Book or Issue; any other
     * Product subtype leaves them untouched. The rating is rounded half up, so 3.5 becomes 4 and
     * 3.49 becomes 3. Contributors are trimmed when present, and author stays null when
     * contributors is null.
     */
    private static void fillContentFromProduct(Product product, Content content) {
        content.setId(product.getId());
        content.setCrossRevisionId(product.getCrossRevisionId());
        content.setTitle(product.getTitle());
        content.setDescription(product.getDescription());
        content.setImageId(product.getImageId());
        content.setLanguage(product.getLanguage());

        if (product instanceof Book || product instanceof Issue) {
            content.setRating(Math.round(product.getRating()));
            content.setNumRatings(product.getNumRatings());
            content.setPublisher(product.getPublisherName());
            content.setIsSocialEnabled(product.isContentSharingEnabled());
        }

        String authorName = null;
        if (product.getContributors() != null) {
            // Strip surrounding whitespace from the contributor names
            authorName = product.getContributors().trim();
        }

        String invertedAuthor = StringUtil.invertName(authorName);

        content.setAuthor(authorName);
        content.setInvertedAuthor(invertedAuthor);
        content.setSlug(product.getSlug());
    }

    /**
     * A parse failure is logged and leaves the magazine's publication date unset; the issue number
     * and publication fields below are still filled.
     */
    private static void fillIssueFromProduct(Issue issue, Magazine magazine) {
        fillContentFromProduct(issue, magazine);

        final Date tempDate;
        try {
            // The fraction is read as milliseconds, so only its first three digits are kept.
            String publicationDate = issue.getPublicationDate();
            // Cuts only when more than three digits follow the last dot: "...:05.1234567" becomes
            // "...:05.123", which parses as 123 ms. Without the cut, all seven digits would be
            // read as milliseconds and shift the time forward.
            final int fractionStart = publicationDate.lastIndexOf('.');
            if (fractionStart >= 0 && publicationDate.length() > fractionStart + 4) {
                publicationDate = publicationDate.substring(0, fractionStart + 4);
            }
            tempDate = PUBLICATION_DATE_FMT.parse(publicationDate);
            magazine.setPublicationDate(tempDate.getTime());
        } catch (ParseException e) {
           Log.e("OneStore", "Exception while getting publication date", e);
        }
        magazine.setIssueNumber(issue.getIssueNumber());
        magazine.setPublicationID(issue.getPublicationId());
        magazine.setPublicationName(issue.getPublicationTitle());

    }

    static Magazine issue2Magazine(Issue issue) {
        final Magazine magazine = new Magazine();
        
        fillIssueFromProduct(issue, magazine);
        
        return magazine;
    }

    /**
     * Returns null for a null collection, not an empty list. Each wrapper yields the book's price,
     * or otherwise the issue's price, and a wrapper holding neither is skipped.
     */
    static Collection<Price> collectionToPrices(PagedCollection<ProductWrapper> pagedCollection) {
        final Collection<Price> prices;
        if (pagedCollection == null) {
            prices = null;
        } else {
            prices = new ArrayList<>();
            for (ProductWrapper productWrapper : pagedCollection.getItems()) {
                Price pr = null;
                final Book book = productWrapper.getBook();
                if (book != null) {
                    pr = productToPrice(book);
                } else {
                    final Issue issue = productWrapper.getIssue();
                    if (issue != null) {
                        pr = productToPrice(issue);
                    }
                }
                if (pr != null) {
                    prices.add(pr);
                }
            }
        }
        return prices;
    }

    /**
     * Each price type prefers the active value over the list value. Love points use the active
     * value only when it is above zero, so active 0 with list 150 gives 150. The Price is keyed by
     * the product id.
     */
    static Price productToPrice(Product product) {
        final Price price;
        if (product == null) {
            price = null;
        } else {
            price = new Price(product.getId());
            if (product.getActivePrice() != null) {
                price.setValues(Price.Type.DEFAULT, product.getActivePrice().getCurrency(),
                        product.getActivePrice().getPrice());
            } else if (product.getPrice() != null) {
                price.setValues(Price.Type.DEFAULT, product.getPrice().getCurrency(), product.getPrice().getPrice());
            }
            if (product.getActiveLovePrice() != null) {
                price.setValues(Price.Type.LOVE, product.getActiveLovePrice().getCurrency(),
                        product.getActiveLovePrice().getPrice());
            } else if (product.getLovePrice() != null) {
                price.setValues(Price.Type.LOVE, product.getLovePrice().getCurrency(), product.getLovePrice().getPrice());
            }
            if (product.getActiveLovePointsPrice() > 0) {
                price.setLovePoints(product.getActiveLovePointsPrice());
            } else {
                price.setLovePoints(product.getLovePointsPrice());
            }
            price.setIsEligibleForLoveDiscount(product.isEligibleForKoboLoveDiscount());
        }
        return price;
    }


    /**
     * The body must not be null, since it is read immediately. RecommendationsSender catches the
     * resulting exception and returns null. Paging metadata is copied unchanged, so the item count
     * can be larger than the number of recommendations added.
     */
    static PagedCollection<Recommendation> collectionToRecommendations(PagedCollection<ProductWrapper> body,
                                                                       final RecommendationType type) {
        final PagedCollection<Recommendation> recommendationCollection =
                new PagedCollection<>(body.getItemCount(),
                        body.getTotalPageCount(), body.getTotalItemCount(), body.getCurrentPageIndex(),
                        body.getItemsPerPage());
        // Counts only wrappers that produced content, so positions stay contiguous: a book, an
        // empty wrapper, then an issue give positions 0 and 1.
        int recNumber = 0;
        for (ProductWrapper productWrapper : body.getItems()) {
            Content recommendedContent = null;
            if (productWrapper.getBook() != null) {
                final Book book = productWrapper.getBook();
                recommendedContent = OneStoreTransformers.book2Volume(book);
            } else {
                if (productWrapper.getIssue() != null) {
                    final Issue issue = productWrapper.getIssue();
                    recommendedContent = OneStoreTransformers.issue2Magazine(issue);
                }
            }
            if (recommendedContent != null) {
                recommendationCollection.addItem(new Recommendation(recommendedContent, type, recNumber));
                recNumber++;
            }
        }

        return recommendationCollection;
    }

    /**
     * A null collection gives an empty list, unlike collectionToPrices, which returns null. A
     * wrapper with neither book nor issue adds a null element, so the list size matches the item
     * count and callers must expect nulls.
     */
    static List<Content> collectionToContent(PagedCollection<ProductWrapper> pagedCollection) {
        List<Content> contents;
        if (pagedCollection == null) {
            contents = new ArrayList<>();
        } else {
            contents = new ArrayList<>(pagedCollection.getItemCount());

            for (ProductWrapper productWrapper : pagedCollection.getItems()) {
                Content content = null;
                if (productWrapper.getBook() != null) {
                    content = OneStoreTransformers.book2Volume(productWrapper.getBook());
                } else if (productWrapper.getIssue() != null) {
                    content = OneStoreTransformers.issue2Magazine(productWrapper.getIssue());
                }
                contents.add(content);
            }
        }
        return contents;
    }


    private OneStoreTransformers() {
    }
}
