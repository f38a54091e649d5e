/*
 * Holds the outcome of one quick-buy step as an immutable value: a purchase ID, the active product
 * ID and a status. Failure results built from a status alone carry null IDs.
 */
package com.mirivio.android.purchase.quickbuy;

class QuickBuyPurchaseResult {

    /**
     * Statuses are grouped by step. The CHECK_PRODUCT values come from creating a purchase, and
     * the PURCHASE_COMPLETION values come from completing it.
     */
    enum ResultStatus {
        OK,
        OK_PRODUCT_ID_CHANGED,
        PRICE_BEFORE_TAX_CHANGED,
        CURRENCY_CODE_CHANGED,
        NOT_CONNECTED_FOR_CHECK_PRODUCT,
        GENERAL_ERROR_FOR_CHECK_PRODUCT,
        PRODUCT_ID_NOT_FOUND,
        PRODUCT_NOT_AVAILABLE_TO_USER,
        PRODUCT_TYPE_NOT_SUPPORTED,
        PRODUCT_IS_INACTIVE,
        PRODUCT_NOT_PURCHASABLE,
        USER_INFO_NOT_VALID_FOR_PURCHASE,
        NOT_CONNECTED_FOR_PURCHASE_COMPLETION,
        GENERAL_ERROR_FOR_PURCHASE_COMPLETION,
        ITEM_ALREADY_PURCHASED
    }

    private final String purchaseId;
    private final String activeProductId;
    private final ResultStatus resultStatus;

    public QuickBuyPurchaseResult(String purchaseId, String activeProductId, ResultStatus resultStatus) {
        this.purchaseId = purchaseId;
        this.activeProductId = activeProductId;
        this.resultStatus = resultStatus;
    }

    public QuickBuyPurchaseResult(ResultStatus resultStatus) {
        this.purchaseId = null;
        this.activeProductId = null;
        this.resultStatus = resultStatus;
    }

    /**
     * Keeps both IDs from an existing result and replaces only the status. This lets a successful
     * creation be downgraded to another outcome without losing its purchase ID.
     */
    public QuickBuyPurchaseResult(QuickBuyPurchaseResult resultToCopy, ResultStatus newResultStatus) {
        this.purchaseId = resultToCopy.purchaseId;
        this.activeProductId = resultToCopy.activeProductId;
        this.resultStatus = newResultStatus;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }
}
