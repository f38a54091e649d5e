/*
 * Turns one server reply into a QuickBuyPurchaseResult for the request sender.
 */
package com.mirivio.android.purchase.quickbuy;

interface QuickBuyServerResponseAdapter {
    QuickBuyPurchaseResult getQuickBuyPurchaseResult();
}
