package com.mirivio.android.providers;

import com.mirivio.android.Application;
import com.mirivio.android.content.Price;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager for populating and providing persisted prices
 */
public final class PriceProvider {

    /**
     * Created eagerly when the class loads, so Application.getContext() must already be available.
     */
    private static final PriceProvider sInstance = new PriceProvider();

    private final PriceDbProvider mDatabase;

    private final Map<String, Price> mCache;

    public static PriceProvider getInstance() {
        return sInstance;
    }

    private PriceProvider() {
        mDatabase = new PriceDbProvider(Application.getContext());
        mCache = new HashMap<String, Price>();
    }

    /**
     * Load all the prices in the database into the local cache.
     */
    public void initAllPrices() {
        // Clearing first makes the cache mirror the table rather than merge with old entries.
        mCache.clear();
        Map<String, Price> prices = mDatabase.getAllPrices();
        mCache.putAll(prices);
    }

    /**
     * Persist prices into database and cache.
     * @param prices Prices to persist.
     */
    public void savePrices(Collection<Price> prices) {
        if (prices != null && !prices.isEmpty()) {
            Map<String, Price> savedPrices = mDatabase.savePrices(prices);
            // Only prices the database accepted, the valid ones, reach the cache.
            if (!savedPrices.isEmpty()) {
                mCache.putAll(savedPrices);
            }
        }
    }

    /**
     * Update the persisted Price with the given one.
     * @param price to persist.
     */
    public void savePrice(Price price) {
        if (price != null && price.isValid()) {
            // The cache is updated before the database write.
            mCache.put(price.getContentId(), price);
            mDatabase.savePrice(price);
        }
    }

    /**
     * Provide the persisted price for the given contentId
     * @param contentId of content to get pricing information for
     * @return Price object if it is stored, null otherwise
     */
    public Price getPriceByContentId(String contentId) {
        Price price = mCache.get(contentId);
        if (price == null) {
            price = mDatabase.getPriceByContentId(contentId);
            mCache.put(contentId, price);
        }
        return price;
    }

    /**
     * Whether the content is free or not. Content without price information is treated as free.
     * @param contentId Id of the content to check the price of.
     * @return true if the content is free or has no stored price information, false otherwise.
     */
    public boolean isFree(String contentId) {
        Price price = getPriceByContentId(contentId);
        // A missing price counts as free. This excludes such content from next reads.
        return price == null || price.isFree();
    }
}
