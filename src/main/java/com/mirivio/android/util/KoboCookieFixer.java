package com.mirivio.android.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * After an update of the app, the web store's cookies set by the older version are replaced:
 * the stale last-viewed-item cookie is dropped and the language cookie is written again.
 */
public class KoboCookieFixer {

    public static final KoboCookieFixer INSTANCE = new KoboCookieFixer();

    private KoboCookieFixer() {
    }

    public boolean needsToFixCookie() {
        String lastVersion = SettingsProvider.StringPrefs.SETTINGS_LAST_VERSION.get();
        return !TextUtils.isEmpty(lastVersion) && !lastVersion.equals(Application.APPLICATION_VERSION);
    }

    public void fixCookie() {
        String storeUrl = WebStoreHelper.INSTANCE.getHomeURL();
        if (TextUtils.isEmpty(storeUrl)) {
            return;
        }
        WebStoreHelper.INSTANCE.removeLastViewedContentCookie(storeUrl);
        WebStoreHelper.INSTANCE.setCookies(storeUrl);
        CookieManager.getInstance().flush();
    }
}
