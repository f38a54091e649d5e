package com.mirivio.android.providers.api.onestore.responses;

import com.google.common.base.CaseFormat;
import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this from the quick-buy response. Status and reason arrive as UpperCamel strings.
 */
public class QuickBuyResponse {
    @SerializedName("PurchaseId")           String purchaseId;
    @SerializedName("ProductId")            String productId;
    @SerializedName("PurchaseStatus")       String purchaseStatus;
    @SerializedName("PurchaseStatusReason") String purchaseStatusReason;
    @SerializedName("CostBeforeTax")        Price costBeforeTax;

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The server text is converted to an enum name, for example "CannotQuickBuy" to
     * CANNOT_QUICK_BUY. Any value without a matching constant becomes UNKNOWN_STATUS rather than
     * throwing. It is reparsed on every call.
     */
    public PurchaseStatus getPurchaseStatus() {
        PurchaseStatus ps;
        try {
            ps = PurchaseStatus.valueOf(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, purchaseStatus));
        } catch(IllegalArgumentException e) {
            ps = PurchaseStatus.UNKNOWN_STATUS;
        }
        return ps;
    }

    /**
     * Same mapping as the status: "ProductIsInactive" becomes PRODUCT_IS_INACTIVE, and unmatched
     * text becomes UNKNOWN.
     */
    public PurchaseStatusReason getPurchaseStatusReason() {
        PurchaseStatusReason psr;
        try {
            psr = PurchaseStatusReason.valueOf(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, purchaseStatusReason));
        } catch(IllegalArgumentException e) {
            psr = PurchaseStatusReason.UNKNOWN;
        }
        return psr;
    }

    public Price getCostBeforeTax() {
        return costBeforeTax;
    }

    /**
     * Constant names must stay the UPPER_UNDERSCORE form of the server strings. Renaming one makes
     * that status map to UNKNOWN_STATUS.
     */
    public enum PurchaseStatus {
        UNKNOWN_STATUS,                             // Enum Value Does Not Exist
        PURCHASE_CREATED,                           // Purchase Created
        PURCHASE_CREATED_FOR_ACTIVE_PRODUCT,        // Purchase Created and an Entitlement for the product already exists
        CANNOT_QUICK_BUY,                           // Cannot create QuickBuy Purchase - look at the Purchase status reason for details
        CANNOT_PURCHASE,                            // Can't purchase this product at all.
        PURCHASE_COMPLETED,                         // Purchase Completed
        PURCHASE_FAILED,                            // Purchase Failed
    };

    public enum PurchaseStatusReason {
        OK,                                         // OK
        UNKNOWN,
        PRODUCT_NOT_FOUND,                          // Product Not Found
        PRODUCT_NOT_AVAILABLE_TO_USER,
        PRODUCT_TYPE_NOT_SUPPORTED,                 // Product Type is not supported
        PRODUCT_IS_INACTIVE,                        // Product is Inactive
        PRODUCT_NOT_PURCHASABLE,                    // Product exists but is not purchasable
        USER_INFORMATION_NOT_VALID_FOR_PURCHASE,    // User does not have enough information to make a purchase or can't purchase this product
        INVALID_PURCHASE_ID                         // The Purchase does not have an id
    };
}
