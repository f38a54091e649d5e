/*
 * Holds the prices of one content item, with one entry per price type, each a currency code plus a
 * decimal amount, along with love points and love-discount eligibility. An amount that is missing
 * or empty is stored as the INVALID_PRICE sentinel. For a type never set, the getters return that
 * sentinel or an empty currency. getDisplayString turns an entry into text: a localized free label
 * for zero, an amount formatted by createFormat when a currency exists, and otherwise the empty
 * string.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class Price {

    public enum Type {
        DEFAULT, LOVE
    }

    // Cached value used when the price is invalid to indicate that the price is not available.
    private static final BigDecimal INVALID_PRICE = new BigDecimal(-1);
    
    private static final class Values {
        private final String mCurrency;
        private BigDecimal mAmount = INVALID_PRICE;
        
        private Values(String currency, String amount) {
            mCurrency = currency;
            if (!TextUtils.isEmpty(amount)) {
                // A non-numeric string makes BigDecimal throw NumberFormatException here, so the
                // whole setValues call fails.
                mAmount = new BigDecimal(amount);
            }
        }
        
        public String getCurrency() {
            return mCurrency;
        }
        
        public BigDecimal getAmount() {
            return mAmount;
        }
    }
    
    private final String mContentId;
    private final Map<Type, Values> mValuesMap;

    
    private boolean mIsEligibleForLoveDiscount;
    private int mLovePoints;
    
    public Price(String id) {
        mContentId = id;
        mValuesMap = new HashMap<Type, Values>();
    }

    /**
     * Copies only the content ID and the entries per type; love points and eligibility start at 0
     * and false. Both prices share the same Values objects, which have no setters.
     */
    public Price(Price otherPrice) {
        mContentId = otherPrice.mContentId;
        mValuesMap = new HashMap<Type, Values>(otherPrice.mValuesMap);
    }
    
    public String getContentId() {
        return mContentId;
    }

    public void setValues(Type type, String currency, String amount) {
        // Replaces any earlier entry for the same type.
        mValuesMap.put(type, new Values(currency, amount));
    }
    
    private String getCurrency(Type type) {
        Values values = mValuesMap.get(type);
        return values != null? values.getCurrency() : "";
    }
    
    private BigDecimal getAmount(Type type) {
        Values values = mValuesMap.get(type);
        return values != null? values.getAmount() : INVALID_PRICE;
    }

    private String getDisplayString(Type type) {
        final Values values = mValuesMap.get(type);
        if (values != null) {
            final BigDecimal amount = values.getAmount();
            final String currency = values.getCurrency();
            // Skipped when the type was never set or its amount was empty. A zero amount shows the
            // free label even without a currency.
            if (amount != null && !INVALID_PRICE.equals(amount)) {
                if (isFree(amount)) {
                    return Application.getContext().getString(R.string.free_upper);
                } else if (!TextUtils.isEmpty(currency)) {
                    return createFormat(currency).format(amount);
                }
            }
        }
        
        return "";
    }
    
    public BigDecimal getDefaultAmount() {
        return getAmount(Type.DEFAULT);
    }

    public String getDefaultCurrency() {
        return getCurrency(Type.DEFAULT);
    }
    
    public String getDefaultDisplayString() {
        return getDisplayString(Type.DEFAULT);
    }

    public BigDecimal getLoveAmount() {
        return getAmount(Type.LOVE);
    }
    
    public String getLoveCurrency() {
        return getCurrency(Type.LOVE);
    }
    
    public String getLoveDisplayString() {
        return getDisplayString(Type.LOVE);
    }
    
    public int getLovePoints() {
        return mLovePoints;
    }
    
    public void setLovePoints(int lovePoints) {
        mLovePoints = lovePoints;
    }
    
    public boolean isEligibleForLoveDiscount() {
        return mIsEligibleForLoveDiscount;
    }
    
    public void setIsEligibleForLoveDiscount(boolean isEligableForLoveDiscount) {
        mIsEligibleForLoveDiscount = isEligableForLoveDiscount;
    }

    public boolean isFree() {
        return isFree(getDefaultAmount());
    }
    
    public boolean isValid() {
        // True when at least one type has a real amount, so a price with only a LOVE amount is
        // valid even though getDefaultAmount returns the sentinel.
        for (Type type : Type.values()) {
            if (!INVALID_PRICE.equals(getAmount(type))) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Price [mAmount=");
        // Default price
        builder.append(getDefaultAmount());
        builder.append(", mCurrency=");
        // Default currency
        builder.append(getDefaultCurrency());
        builder.append(", mLoveAmount=");
        // Love price
        builder.append(getLoveAmount());
        builder.append(", mLoveCurrency=");
        // Love currency
        builder.append(getLoveCurrency());
        builder.append(", mLovePoints=");
        // Love points
        builder.append(mLovePoints);
        builder.append(", mIsEligibleForLoveDiscount=");
        // Love points eligibility
        builder.append(mIsEligibleForLoveDiscount);
        builder.append("]");
        return builder.toString();
    }
    
    private static boolean isFree(BigDecimal amount) {
        // Tests the unscaled value so that zero at any scale counts: '0', '0.00' and '0E+2' are
        // all free, while the -1 sentinel and null are not.
        return (amount != null) && (BigInteger.ZERO.compareTo(amount.unscaledValue()) == 0);
    }

    /**
     * Builds a DecimalFormat pattern from the symbol, one integer digit and the currency's default
     * number of decimal places, so USD with 2 digits gives '$0.00'. Currency.getInstance throws
     * IllegalArgumentException for a code it does not know.
     */
    public static DecimalFormat createFormat(String currencyCode) {
        Currency currencyObj = Currency.getInstance(currencyCode);
        String symbol;
        if (currencyCode.equals("USD") || currencyCode.equals("CAD")) {
            symbol = "$";
        } else if (currencyCode.equals("EUR")) {
            // Use the euro sign directly.
            symbol = "\u20ac";
        } else {
            symbol = currencyObj.getSymbol();
            // Quote dots in the symbol so DecimalFormat treats them as literal characters.
            if (symbol.contains(".")) {
                symbol = symbol.replace(".", "'.'");
            }
        }
        // getDefaultFractionDigits returns -1 for codes without a fixed count. Math.max keeps the
        // buffer size non-negative, and the check below then adds no decimal point.
        int fractionDigits = currencyObj.getDefaultFractionDigits();

        StringBuilder buffer = new StringBuilder(symbol.length() + 1 + 1 + Math.max(fractionDigits, 0));
        buffer.append(symbol);
        // A single '0' keeps at least one integer digit, so 0.5 prints as '$0.50' and not '$.50'.
        // The pattern has no grouping, so 1234.5 prints as '$1234.50'.
        buffer.append('0');
        if (fractionDigits > 0) {
            buffer.append('.');
            for (int i = 0; i < fractionDigits; i++) {
                buffer.append('0');
            }
        }

        return new DecimalFormat(buffer.toString());
    }
}
