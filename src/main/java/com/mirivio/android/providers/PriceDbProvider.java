package com.mirivio.android.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirivio.android.content.Price;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Access to the Prices table. PriceProvider keeps an in-memory cache in front of it.
 */
final class PriceDbProvider extends DbProviderImpl {
    PriceDbProvider(Context context) {
        super(context);
    }

    /**
     * Save the given list of Price objects to the database
     * @param prices Iterable of Price objects to save
     * @return Map from content ID to Price associated with that ID, one for each entry saved
     */
    Map<String, Price> savePrices(final Iterable<Price> prices) {
        // Runs through tryQueryInTransaction so the whole batch is written as one transaction.
        return new Querier<Map<String, Price>>().tryQueryInTransaction(new DbQuery() {
            @Override
            public Map<String, Price> run(CursorContainer outCursor) {
                Map<String, Price> savedPrices = new HashMap<String, Price>();

                for (Price price : prices) {
                    // Invalid prices are skipped and left out of the returned map, so callers
                    // cache only rows that were written.
                    if (price.isValid()) {
                        // replaceOrThrow overwrites a conflicting row instead of failing, and
                        // throws on other errors.
                        getDb().replaceOrThrow("Prices", null, getPriceContentValues(price));
                        savedPrices.put(price.getContentId(), price);
                    }
                }

                return savedPrices;
            }
        });
    }

    /**
     * Save the price to the database
     * @param price the Price to save
     */
    void savePrice(final Price price) {
        // No isValid check is made here. PriceProvider.savePrice checks before calling.
        new Querier<Void>().tryQuery(new DbQuery() {
            @Override
            public Void run(CursorContainer outCursor) {
                getDb().replaceOrThrow("Prices", null, getPriceContentValues(price));
                return null;
            }
        });
    }

    private ContentValues getPriceContentValues(Price price) {
        ContentValues values = new ContentValues();

        values.put("ContentID", price.getContentId());
        // Amounts are stored as strings and read back as strings in populatePrice.
        values.put("Amount", price.getDefaultAmount().toString());
        values.put("Currency", price.getDefaultCurrency());
        values.put("LoveAmount", price.getLoveAmount().toString());
        values.put("LoveCurrency", price.getLoveCurrency());
        values.put("LovePoints", price.getLovePoints());
        values.put("IsEligibleForLoveDiscount", price.isEligibleForLoveDiscount());

        return values;
    }

    /**
     * Get all contents with an associated price from the database
     * @return a Map of Price objects with associated ContentIds. If no prices exist, a Map with size 0 is returned
     */
    Map<String, Price> getAllPrices() {
        final String query = String.format(
                Locale.ENGLISH,
                "SELECT * FROM %s",
                "Prices");

        return new Querier<Map<String, Price>>().tryQuery(new DbQuery() {
            @Override
            public Map<String, Price> run(CursorContainer outCursor) {
                // The cursor is handed out through outCursor rather than closed here.
                outCursor.cursor = getDb().rawQuery(query, null);

                Map<String, Price> prices = new HashMap<String, Price>();
                while (outCursor.cursor.moveToNext()) {
                    Price price = populatePrice(outCursor.cursor);
                    // If two rows share a content ID, the last one read wins.
                    prices.put(price.getContentId(), price);
                }

                return prices;
            }
        });
    }

    /**
     * Gets the persisted price model for the requested contentId
     * @param contentId Id for the requested Price.
     * @return The corresponding Price object if it exists, null otherwise.
     */
    public Price getPriceByContentId(final String contentId) {
        final String query = String.format(
                Locale.ENGLISH,
                "SELECT * FROM %s WHERE %s = ?",
                "Prices",
                "ContentID");

        return new Querier<Price>().tryQuery(new DbQuery() {
            @Override
            public Price run(CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, new String[] { contentId });
                Price price = null;
                // Only the first matching row is used. No row gives null.
                if (outCursor.cursor.moveToFirst()) {
                    price = populatePrice(outCursor.cursor);
                }

                return price;
            }
        });
    }

    /**
     * Creates a Price object from the database row pointed at by the given Cursor
     * @param cursor A cursor pointing to the row of the Price data to convert to a Price object
     * @return The newly created Price object
     */
    private Price populatePrice(Cursor cursor) {
        // Column names here must match those written in getPriceContentValues.
        Price price = new Price(getString(cursor, "ContentID"));
        price.setValues(Price.Type.DEFAULT, getString(cursor, "Currency"), getString(cursor, "Amount"));
        price.setValues(Price.Type.LOVE, getString(cursor, "LoveCurrency"), getString(cursor, "LoveAmount"));
        price.setLovePoints(getInt(cursor, "LovePoints"));
        price.setIsEligibleForLoveDiscount(getBoolean(cursor, "IsEligibleForLoveDiscount"));

        return price;
    }
}
