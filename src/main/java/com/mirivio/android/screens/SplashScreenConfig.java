/*
 * Maps an affiliate name to a splash logo drawable. Each constant holds its lowercase affiliate
 * names and a drawable ID, and the lookup returns the first constant whose names contain the
 * lowercased input, falling back to DEFAULT.
 */
package com.mirivio.android.screens;

import com.mirivio.android.tw.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

enum SplashScreenConfig
{
    FNAC(new String[]{"fnac"}, R.drawable.splash_logo_fnac),
    LIBRA_CULTURA(new String[]{"livrariacultura"}, R.drawable.splash_logo_lc),
    DEFAULT(new String[]{}, R.drawable.splash);

    String[] mAffiliateNames;
    int mLogoDrawableId;
    SplashScreenConfig(String[] affiliateNames, int logoDrawableId) {
        this.mAffiliateNames = affiliateNames;
        this.mLogoDrawableId = logoDrawableId;
    }

    public static SplashScreenConfig getAffiliateSplashScreenDetail(String affiliateName) {
        for (SplashScreenConfig xAffiliateObj : values()) {
            // Matching ignores case only because every stored name is lowercase; a null name
            // throws NullPointerException.
            if(xAffiliateObj.getAffiliateNames().contains(affiliateName.toLowerCase())) {
                return xAffiliateObj;
            }
        }
        return DEFAULT;
    }

    public int getLogoDrawableId() {
        return this.mLogoDrawableId;
    }

    public Set<String> getAffiliateNames() {
        // A new set is built on each call, so callers cannot change the stored array through it.
        return new HashSet<>(Arrays.asList(this.mAffiliateNames));
    }
}
