/*
 * Turns the server's answer to a purchase-completion request into a QuickBuyPurchaseResult. The
 * response is kept from construction and only read when getQuickBuyPurchaseResult is called:
 * PURCHASE_COMPLETED maps to OK, and a null response or any other status maps to
 * GENERAL_ERROR_FOR_PURCHASE_COMPLETION.
 */
package com.mirivio.android.purchase.quickbuy;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;

/**
 * A package-private class to encapsulate the {@link QuickBuyResponse} for PurchaseCompletionRequest
 * @see QuickBuyServerResponseAdapter
 */
class CompletedResponseAdapter implements QuickBuyServerResponseAdapter{

    private final QuickBuyResponse response;
    /**
     * Constructor to accept a {@link QuickBuyResponse}; a null response is reported as a general error
     */
    public CompletedResponseAdapter(QuickBuyResponse quickBuyCompletedResponse) {
        response = quickBuyCompletedResponse;
    }

    @Override
    public QuickBuyPurchaseResult getQuickBuyPurchaseResult() {
        final QuickBuyPurchaseResult quickBuyPurchaseResult;
        // A null response and a non-completed status end in the same result status, so callers
        // cannot tell them apart; only this log line marks the null case.
        if (response == null ) {
            Log.e(getClass().getName(), "PurchaseCompletionRequest failed");
            quickBuyPurchaseResult = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.GENERAL_ERROR_FOR_PURCHASE_COMPLETION);
        } else {

            switch (response.getPurchaseStatus()) {
            case PURCHASE_COMPLETED:
                quickBuyPurchaseResult = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.OK);
                break;
            default:
                quickBuyPurchaseResult = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.GENERAL_ERROR_FOR_PURCHASE_COMPLETION);
                break;
            }
        }
        return quickBuyPurchaseResult;
    }
}
