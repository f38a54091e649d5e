/*
 * Sends the two quick-buy server calls, creating a purchase and completing it, and converts each
 * reply into a QuickBuyPurchaseResult through a response adapter. Before each call it checks
 * connectivity and then its input string, returning a failure result without contacting the
 * server.
 */
package com.mirivio.android.purchase.quickbuy;

import android.text.TextUtils;

import com.mirivio.android.content.Price;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;
import com.mirivio.android.util.ConnectionUtil;

class QuickBuyRequestSender {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    static final QuickBuyRequestSender INSTANCE = new QuickBuyRequestSender();

    private QuickBuyRequestSender() {}

    /**
     * The old and updated prices go only to CreatedResponseAdapter. They are not sent to the
     * server with the request.
     */
    public QuickBuyPurchaseResult createQuickBuyPurchase(String contentID,
                                                         Price oldPrice,
                                                         Price updatedPrice) {
        QuickBuyPurchaseResult result;
        // Connectivity is tested before the content ID, so an empty ID while offline yields
        // NOT_CONNECTED_FOR_CHECK_PRODUCT rather than a general error.
        if (!ConnectionUtil.INSTANCE.isConnected()) {
            result = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.NOT_CONNECTED_FOR_CHECK_PRODUCT);
        } else if (TextUtils.isEmpty(contentID)) {
            result = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.GENERAL_ERROR_FOR_CHECK_PRODUCT);
        } else {
            QuickBuyResponse quickBuyCreatedResponse = OneStore.getInstance().createQuickBuyPurchase(contentID);
            QuickBuyServerResponseAdapter adapter = new CreatedResponseAdapter(quickBuyCreatedResponse, oldPrice, updatedPrice);
            result = adapter.getQuickBuyPurchaseResult();
        }
        return result;
    }

    /**
     * Uses the same order as creation. Being offline yields NOT_CONNECTED_FOR_PURCHASE_COMPLETION,
     * and a null or empty purchase ID yields GENERAL_ERROR_FOR_PURCHASE_COMPLETION.
     */
    public QuickBuyPurchaseResult completeQuickBuyPurchase(String purchaseID) {
        QuickBuyPurchaseResult result;
        if (!ConnectionUtil.INSTANCE.isConnected()) {
            result = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.NOT_CONNECTED_FOR_PURCHASE_COMPLETION);
        } else if (TextUtils.isEmpty(purchaseID)) {
            result = new QuickBuyPurchaseResult(QuickBuyPurchaseResult.ResultStatus.GENERAL_ERROR_FOR_PURCHASE_COMPLETION);
        } else {
            QuickBuyResponse quickBuyCompletedResponse = OneStore.getInstance().completeQuickBuyPurchase(purchaseID);
            QuickBuyServerResponseAdapter adapter = new CompletedResponseAdapter(quickBuyCompletedResponse);
            result = adapter.getQuickBuyPurchaseResult();
        }
        return result;
    }
}
