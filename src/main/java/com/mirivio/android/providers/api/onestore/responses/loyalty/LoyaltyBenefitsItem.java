package com.mirivio.android.providers.api.onestore.responses.loyalty;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.responses.products.Product;

/**
 * The benefits of one loyalty level: the level it upgrades to and the product that buys it.
 */
public class LoyaltyBenefitsItem {
    @SerializedName("UpgradeLevel") String upgradeLevel;
    @SerializedName("LoveProduct") Product loveProduct;

    public String getUpgradeLevel() {
        return upgradeLevel;
    }

    public Product getLoveProduct() {
        return loveProduct;
    }
}
