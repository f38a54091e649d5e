/*
 * Turns the server's answer to a create-purchase request into a QuickBuyPurchaseResult and reports
 * whether the price shown earlier still holds. The constructor overwrites the caller's
 * updatedPrice with the response's cost before tax. The check in getQuickBuyPurchaseResult then
 * compares oldPrice against that server value, and a currency change is reported ahead of an
 * amount change. Failure statuses map their reason to a matching result status. Every non-null
 * response passes its purchase and product ids into the result.
 */
package com.mirivio.android.purchase.quickbuy;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Price;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse.PurchaseStatus;
import com.mirivio.android.purchase.quickbuy.QuickBuyPurchaseResult.ResultStatus;

/**
 * A package-private class to encapsulate the {@link QuickBuyResponse} for CreatePurchaseRequest
 * @see QuickBuyServerResponseAdapter
 */
class CreatedResponseAdapter implements QuickBuyServerResponseAdapter{

    private final QuickBuyResponse response;
    private final Price oldPrice;
    private Price updatedPrice;

    /**
     * Constructor to accept a {@link QuickBuyResponse}; a null response is reported as a general error.
     *
     * @param oldPrice the old price, could be null
     * @param updatedPrice the price to be updated with the cost before tax from the response
     */
    public CreatedResponseAdapter(QuickBuyResponse response, Price oldPrice, Price updatedPrice) {
        // updatedPrice is changed in place through setValues, so the caller's object also holds
        // the server price afterwards. If the response or its cost before tax is null, it keeps
        // the values it came with.
        this.oldPrice =  oldPrice;
        this.response =  response;
        this.updatedPrice = updatedPrice;
        // Update the price with the cost before tax returned by the server.
        if (response != null && response.getCostBeforeTax() != null) {
            this.updatedPrice.setValues(
                    com.mirivio.android.content.Price.Type.DEFAULT,
                    response.getCostBeforeTax().getCurrency(),
                    response.getCostBeforeTax().getAmount());
        }
    }


    @Override
    public QuickBuyPurchaseResult getQuickBuyPurchaseResult() {
        ResultStatus resultStatus;
        final QuickBuyPurchaseResult quickBuyPurchaseResult;
        if (response == null) {
            Log.e(getClass().getName(), "createQuickBuyPurchase failed");
            resultStatus = QuickBuyPurchaseResult.ResultStatus.GENERAL_ERROR_FOR_CHECK_PRODUCT;
            quickBuyPurchaseResult = new QuickBuyPurchaseResult(resultStatus);
        } else {
            // Starting from the check-product error means that a reason the switch below does not
            // match still yields a failure, never OK.
            resultStatus = ResultStatus.GENERAL_ERROR_FOR_CHECK_PRODUCT; // default
            final String productId = response.getProductId();
            final String purchaseId = response.getPurchaseId();


            if (response.getPurchaseStatus() == QuickBuyResponse.PurchaseStatus.PURCHASE_CREATED) {
                // With a null oldPrice there is nothing to compare, so the purchase goes straight
                // to OK. Example: an old price of 4.99 USD against a server price of 5.49 USD
                // gives PRICE_BEFORE_TAX_CHANGED, and old USD against server CAD gives
                // CURRENCY_CODE_CHANGED whatever the amounts.
                if (oldPrice != null
                        && !(oldPrice.getDefaultCurrency().equals(updatedPrice.getDefaultCurrency()))
                        ) {
                    resultStatus = ResultStatus.CURRENCY_CODE_CHANGED;
                } else if (oldPrice != null && (oldPrice.getDefaultAmount().compareTo(updatedPrice.getDefaultAmount()) != 0)) {
                    resultStatus = ResultStatus.PRICE_BEFORE_TAX_CHANGED;
                } else {
                    resultStatus = ResultStatus.OK;
                }
            } else if (response.getPurchaseStatus() == PurchaseStatus.PURCHASE_CREATED_FOR_ACTIVE_PRODUCT) {
                if (oldPrice != null
                        && !(oldPrice.getDefaultCurrency().equals(updatedPrice.getDefaultCurrency()))
                        ) {
                    resultStatus = ResultStatus.CURRENCY_CODE_CHANGED;
                } else if (oldPrice != null && (oldPrice.getDefaultAmount().compareTo(updatedPrice.getDefaultAmount()) != 0)) {
                    resultStatus = ResultStatus.PRICE_BEFORE_TAX_CHANGED;
                } else {
                    // Runs the same price checks as the branch above; when they pass, this OK
                    // status flags that the product id changed, and the response's productId is
                    // carried in the result.
                    resultStatus = ResultStatus.OK_PRODUCT_ID_CHANGED;
                }
            } else {
                // Any other status is a failure explained by its reason; a reason not listed is
                // only logged and keeps the default error status.
                switch (response.getPurchaseStatusReason()) {
                case UNKNOWN:
                    resultStatus = ResultStatus.GENERAL_ERROR_FOR_CHECK_PRODUCT;
                    break;
                case PRODUCT_NOT_FOUND:
                    resultStatus = ResultStatus.PRODUCT_ID_NOT_FOUND;
                    break;
                case PRODUCT_NOT_AVAILABLE_TO_USER:
                    resultStatus = ResultStatus.PRODUCT_NOT_AVAILABLE_TO_USER;
                    break;
                case PRODUCT_TYPE_NOT_SUPPORTED:
                    resultStatus = ResultStatus.PRODUCT_TYPE_NOT_SUPPORTED;
                    break;
                case PRODUCT_IS_INACTIVE:
                    resultStatus = ResultStatus.PRODUCT_IS_INACTIVE;
                    break;
                case PRODUCT_NOT_PURCHASABLE:
                    resultStatus = ResultStatus.PRODUCT_NOT_PURCHASABLE;
                    break;
                case USER_INFORMATION_NOT_VALID_FOR_PURCHASE:
                    resultStatus = ResultStatus.USER_INFO_NOT_VALID_FOR_PURCHASE;
                    break;
                default:
                    Log.e(getClass().getName(), "None of existing cases handled the response");
                    break;
                }
            }

            // The ids come from the response for every status, failures included.
            quickBuyPurchaseResult = new QuickBuyPurchaseResult(purchaseId, productId, resultStatus);
        }
        return quickBuyPurchaseResult;
    }
}
