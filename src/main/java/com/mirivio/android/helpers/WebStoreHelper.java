/*
 * Builds the web store URLs that a WebView loads and sets the store cookies and user agent on it.
 * getUrlFromIntent reads an integer page code and extras from an Intent and sends each code to a
 * builder method. Most builders fetch a URL template from the InitializationManager singleton.
 * They then pass it through setCulture and fill product, tier, slug or query placeholders by
 * replacing the text of string resources. Builders catch failures from the init manager and return
 * null, so callers must accept a null URL.
 */
package com.mirivio.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ProductType;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.web.URIFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Stateless helper reached only through INSTANCE, because the constructor is private. Every method
 * reads shared singletons (InitializationManager, URIFactory, SaxLiveContentProvider, the
 * application Context and CookieManager) rather than fields of its own.
 */
public class WebStoreHelper {

    private static final String TAG = WebStoreHelper.class.getSimpleName();

    /**
     * The field is public and not final, so code that reads it expects it to stay this one shared
     * instance.
     */
    public static WebStoreHelper INSTANCE = new WebStoreHelper();

    private WebStoreHelper() {

    }

    /**
     * This method parses the intent and returns the URL to be loaded in the webview.
     *
     * @param intent
     * @return The URL
     */
    public String getUrlFromIntent(Intent intent) {
        String finalUrlToLoad = null;
        // A missing "WebStorePage" extra gives 0, which matches no branch below and reaches
        // getLoginCreatePasswordLinkURL, where 0 yields null.
        int linkToLaunch = intent.getIntExtra("WebStorePage", 0);
        String productId = intent.getStringExtra("ContentID");
        // When OneStore knows the product, its own non-empty id replaces the id from the Intent,
        // so the purchase, redeem and slug lookups below use that id.
        if (!TextUtils.isEmpty(productId)) {
            Content productContent = OneStore.getInstance().getBook(productId, null);
            if (productContent != null) {
                if (!TextUtils.isEmpty(productContent.getId())) {
                    productId = productContent.getId();
                }
            }
        }
        // Each page code maps to one builder. Codes 13 and 4 both use getPurchaseURL, but 13 takes
        // its product id from UserProvider instead of the Intent.
        if (linkToLaunch == 4) {
            finalUrlToLoad = getPurchaseURL(productId);
        } else if (linkToLaunch == 12) {
            finalUrlToLoad = getRedeemURL(productId);
        } else if (linkToLaunch == 13) {
            finalUrlToLoad = getPurchaseURL(UserProvider.getInstance().getKoboLoveVIPProductId());
        } else if (linkToLaunch == 14) {
            finalUrlToLoad = getLoveDashboardUrl();
        } else if (linkToLaunch == 15) {
            finalUrlToLoad = getSearchPageUrl(intent);
        } else if (linkToLaunch == 8) {
            // With no "ProductType" extra this branch falls back to the store home page. With the
            // extra, it picks the books landing page for ProductType.books and the magazines
            // landing page for any other value.
            ProductType productType = (ProductType) intent.getSerializableExtra("ProductType");
            if (productType != null) {
                try {
                    InitializationManager initMgr = InitializationManager.getInstance();
                    finalUrlToLoad = (productType == ProductType.books) ? initMgr.getBooksLandingPage() : initMgr.getMagazinesLandingPage();
                    // A landing page that was found is given a trailing "/". When the init manager
                    // throws or has no landing page, the url stays null.
                    if (finalUrlToLoad != null) {
                        finalUrlToLoad += "/";
                    }
                } catch (Exception e) {
                    // Landing page unavailable, the url stays unset.
                }
            } else {
                // Same result as code 5.
                finalUrlToLoad = getHomeURL();
            }

        } else if (linkToLaunch == 5) {
            finalUrlToLoad = getHomeURL();
        } else if (linkToLaunch == 6) {
            String path = intent.getStringExtra("PagePath");
            finalUrlToLoad = getGenericWebstorePageURL(path);
        } else if (linkToLaunch == 7) {
            // The "PagePath" extra is returned as the full URL with no culture or other
            // substitution, unlike code 6, which appends it to the configured home URL.
            finalUrlToLoad = intent.getStringExtra("PagePath");
        } else if (linkToLaunch == 9) {
            // The slug and content type may come in the Intent. If either is missing, both are
            // replaced from a remote OneStore lookup by productId.
            String slug = intent.getStringExtra("Slug");
            Serializable contentTypeSer = intent.getSerializableExtra("ContentType");
            ContentType contentType = null;
            if (contentTypeSer != null) {
                contentType = (ContentType) contentTypeSer;
            }
            // A remote result without a slug ends this branch early with a null URL.
            if (contentType == null || TextUtils.isEmpty(slug)) {
                // We don't have the slug or the content type, fetch the details remotely
                Content content = SaxLiveContentProvider.getInstance().getRemoteContentFromOneStore(productId, contentType);
                if (content != null && !TextUtils.isEmpty(content.getSlug())) {
                    contentType = content.getType();
                    slug = content.getSlug();
                } else {
                    // We can't find the details remotely, can't display anything
                    return finalUrlToLoad;
                }
            }
            // Only ContentType.Magazine maps to the issues details page; every other type, and a
            // null type, uses the book details page.
            ProductType productType = (contentType == ContentType.Magazine) ? ProductType.issues : ProductType.books;
            finalUrlToLoad = getOneStoreAddress(productType, slug);
        } else if (linkToLaunch == 10) {
            finalUrlToLoad = getTop50Url();
        } else if (linkToLaunch == 11) {
            finalUrlToLoad = getNewReleasesUrl();
        } else if (linkToLaunch == 16) {
            // getSubscriptionPurchaseURL returns null unless both extras are non-empty.
            String subscriptionId = intent.getStringExtra("SubscriptionId");
            String tierId = intent.getStringExtra("TierId");
            finalUrlToLoad = getSubscriptionPurchaseURL(subscriptionId, tierId);
        } else if (linkToLaunch == 17) {
            finalUrlToLoad = getSubsManagementUrl();
        } else {
            // Codes not handled above, including 1 to 3 and the default 0, go here.
            finalUrlToLoad = getLoginCreatePasswordLinkURL(linkToLaunch);
        }

        return finalUrlToLoad;
    }

    /**
     * This method returns the Kobo webstore search page with the query and the filter.
     *
     * @param intent
     */
    private String getSearchPageUrl(Intent intent) {
        // A null query or filter is passed on as is to getSearchURL.
        String urlToLoad = null;
        String searchFilter = intent.getStringExtra("QueryFilter");
        String searchQuery = intent.getStringExtra("query");
        urlToLoad = getSearchURL(searchQuery, searchFilter);
        return urlToLoad;
    }

    /**
     * Returns null when the init manager throws or has no dashboard URL. Otherwise it returns the
     * URL with the culture filled in.
     */
    private String getLoveDashboardUrl() {
        String url = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            url = initMgr.getLoveDashboardPageUrl();
        } catch (Exception e) {
            return null;
        }
        url = (TextUtils.isEmpty(url)) ? null : setCulture(url);
        return url;
    }

    /**
     * This method returns the url for create password and the user create and the sign in URL's
     *
     * @param linkToLaunch
     */
    public String getLoginCreatePasswordLinkURL(int linkToLaunch) {
        String linkUrl = null;
        // Codes 1 and 2 both add the authenticate-and-create parameters to different configured
        // event URLs. Code 3 uses the forgot-password parameters, and any other code returns null.
        if (linkToLaunch == 1) {
            linkUrl = URIFactory.getInstance().getEventURLFromConfig("UserAuthenticateRequest");
            linkUrl = URIFactory.getInstance().appendUserAuthenticateAndCreateParamsToURL(linkUrl);
        } else if (linkToLaunch == 2) {
            linkUrl = URIFactory.getInstance().getEventURLFromConfig("UserCreateRequest");
            linkUrl = URIFactory.getInstance().appendUserAuthenticateAndCreateParamsToURL(linkUrl);
        } else if (linkToLaunch == 3) {
            linkUrl = URIFactory.getInstance().getEventURLFromConfig("ForgotPassword");
            linkUrl = URIFactory.getInstance().appendForgotPasswordParamsToURL(linkUrl);
        }
        return linkUrl;
    }

    /**
     * This method returns the URL for the content purchase.
     *
     * @param productId
     * @return The webstore URL.
     */
    public String getPurchaseURL(String productId) {
        // An empty or null productId skips the lookup and returns null.
        String purchaseURLToLoad = null;
        if (!TextUtils.isEmpty(productId)) {
            try {
                InitializationManager initMgr = InitializationManager.getInstance();
                String purchaseURL = initMgr.getPurchaseUrl();
                // An empty template is returned as it is, with no substitution, while an exception
                // gives null after logging.
                if (!TextUtils.isEmpty(purchaseURL)) {
                    purchaseURL = setCulture(purchaseURL);
                    purchaseURL = setProductId(purchaseURL, productId);
                }
                purchaseURLToLoad = purchaseURL;
            } catch (Exception e) {
                Log.e(TAG, "Unable to fetch the purchase url", e);
                purchaseURLToLoad = null;

            }
        }
        return purchaseURLToLoad;
    }

    /**
     * Fills both the culture and the product id placeholders. An empty configured URL is
     * normalised to null.
     */
    private String getRedeemURL(String productId) {
        String url = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            url = initMgr.getLovePointsRedemptionPageUrl();
        } catch (Exception e) {
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else {
            url = setCulture(url);
            url = setProductId(url, productId);
        }
        return url;
    }


    /**
     * Needs a non-empty slug. The content type picks the magazine issues page for Magazine and the
     * book details page otherwise, as in getUrlFromIntent code 9.
     */
    public String getOneStoreItemURL(Content productContent) {
        String finalUrlToLoad = null;
        if (productContent != null && !TextUtils.isEmpty(productContent.getSlug())) {
            ProductType productType = (productContent.getType() == ContentType.Magazine) ?
                    ProductType.issues : ProductType.books;
            finalUrlToLoad = getOneStoreAddress(productType, productContent.getSlug());
        }
        return finalUrlToLoad;
    }

    /**
     * Uses locally stored content first and asks OneStore remotely only when there is no local
     * entry or it has no slug.
     */
    public String getOneStoreItemURL(String productId, ContentType contentType) {
        Content productContent = SaxLiveContentProvider.getInstance().getLocalContent(productId);
        if (productContent == null || TextUtils.isEmpty(productContent.getSlug())) {
            productContent = SaxLiveContentProvider.getInstance().getRemoteContentFromOneStore(productId, contentType);
        }
        String finalUrlToLoad = null;
        if (productContent != null && !TextUtils.isEmpty(productContent.getSlug())) {
            finalUrlToLoad = getOneStoreItemURL(productContent);
        }
        return finalUrlToLoad;
    }

    /**
     * This method returns the search URL for the query and the filter.
     *
     * @param searchQuery
     * @param filterName
     */
    public String getSearchURL(String searchQuery, String filterName) {
        // Fills placeholders in a fixed order: culture, then encoded query, then the search filter
        // parameter from URIFactory. A missing configured search URL gives null.
        String urlToLoad;
        urlToLoad = URIFactory.getInstance().getEventURLFromConfig("WebstoreSearch");
        if (urlToLoad == null) {
            urlToLoad = null;
        } else {
            urlToLoad = setCulture(urlToLoad);
            urlToLoad = setQuery(urlToLoad, searchQuery);
            urlToLoad = URIFactory.getInstance().appendSearchFilterParamToURL(urlToLoad, filterName);
        }
        return urlToLoad;
    }

    /**
     * Returns null for an empty url or when encoding fails. Otherwise the placeholder resource
     * text is replaced by the URL-encoded query.
     */
    private String setQuery(String url, String userQuery) {
        String urlToReturn = null;
        Resources resources = Application.getContext().getResources();
        if (!TextUtils.isEmpty(url)) {
            String encodedQuery;
            try {
                encodedQuery = Helper.encodeURL(userQuery);
            } catch (UnsupportedEncodingException e) {
                Log.e(WebStoreHelper.class.getSimpleName(), "Error while encoding query");
                return urlToReturn;
            }
            // replaceFirst fills only the first match of the placeholder, while the other setters
            // use replaceAll and fill every match. Both treat the resource text as a regular
            // expression.
            urlToReturn = url.replaceFirst(resources.getString(R.string.store_search_url_query), encodedQuery);
        }
        return urlToReturn;
    }

    /**
     * This method returns the webstore home url with the device culture, or null if it can't be fetched.
     */
    public String getHomeURL() {
        // If the home URL is null, setCulture throws on it inside the try, so the catch also
        // covers that case and returns null.
        String urlToReturn = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            String homeUrl = initMgr.getWebstoreHome();
            homeUrl = setCulture(homeUrl);
            urlToReturn = homeUrl;
        } catch (Exception e) {
            urlToReturn = null;
        }
        return urlToReturn;
    }

    /**
     * Joins the configured home URL and the page path with a single "/", with no culture
     * substitution or encoding of the path.
     */
    private String getGenericWebstorePageURL(String pagePath) {
        String urlToLoad = null;
        String homeUrl = URIFactory.getInstance().getEventURLFromConfig("WebstoreHome");
        urlToLoad = homeUrl + "/" + pagePath;
        return urlToLoad;
    }

    /**
     * Appends the app version, platform id and affiliate tokens to the WebView's current user
     * agent string. Each call appends again, so it is meant to be made once per WebView.
     */
    public void addKoboUserAgentParameters(WebView webView) {
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent = userAgent + " KoboApp/" + Application.APPLICATION_VERSION;
        userAgent += " KoboPlatform Id/" + DeviceFactory.INSTANCE.getPlatformID();
        userAgent += " KoboAffiliate/" + Application.getAffiliate();
        webView.getSettings().setUserAgentString(userAgent);
    }

    /**
     * Returns the OneStore url for the product type and slug passed
     *
     * @param productType Book or magazine
     * @param slug
     * @return The product url if it was found, otherwise null.
     */
    private String getOneStoreAddress(ProductType productType, String slug) {
        // A null slug returns null before the init manager is queried.
        if (slug == null) {
            return null;
        }
        String urlToLaunch = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            // Only ProductType.books uses the book details template; issues and any other type use
            // the magazine template.
            urlToLaunch = (productType == ProductType.books) ? initMgr.getBookDetailsUrl() : initMgr.getMagazineDetailsUrl();
        } catch (Exception e) {
            urlToLaunch = null;
        }
        Resources resources = Application.getContext().getResources();
        if (urlToLaunch != null) {
            urlToLaunch = setCulture(urlToLaunch);
            // Every match of the slug placeholder is replaced. The culture placeholder has already
            // been filled one line above.
            urlToLaunch = urlToLaunch.replaceAll(resources.getString(R.string.details_url_slug), slug);
            Log.d("ONESTORE URL", urlToLaunch);
        }
        return urlToLaunch;
    }

    /**
     * Shortcut for the magazine issues details page by slug.
     */
    public String getMagazineUrl(String slug) {
        return getOneStoreAddress(ProductType.issues, slug);
    }

    /**
     * Returns null when the init manager throws, including when it returns null and setCulture
     * then fails on it.
     */
    private String getTop50Url() {
        String stringToReturn = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            stringToReturn = initMgr.getTop50Url();
            stringToReturn = setCulture(stringToReturn);
        } catch (Exception e) {
            stringToReturn = null;
        }
        return stringToReturn;
    }

    private String getNewReleasesUrl() {
        String stringToReturn = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            stringToReturn = initMgr.getNewReleasesUrl();
            stringToReturn = setCulture(stringToReturn);
        } catch (Exception e) {
            stringToReturn = null;
        }
        return stringToReturn;
    }

    /**
     * The device language code goes to the init manager to select the free books page before the
     * culture is filled in.
     */
    public String getFreeBooksPageUrl() {
        String stringToReturn = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            stringToReturn = initMgr.getFreeBooksPageUrl(Locale.getDefault().getLanguage());
            stringToReturn = setCulture(stringToReturn);
        } catch (Exception e) {
            stringToReturn = null;
        }
        return stringToReturn;
    }

    /**
     * Same pattern as the other landing pages, but a failure is logged.
     */
    public String getSubscriptionBooksPageUrl() {
        String stringToReturn = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            stringToReturn = initMgr.getSubsLandingPage();
            stringToReturn = setCulture(stringToReturn);
        } catch (Exception e) {
            Log.e(TAG, "Unable to fetch subscriptions landing page url", e);
            stringToReturn = null;
        }
        return stringToReturn;
    }

    /**
     * Replace the culture segment in the passed url with the appropriate culture for this device.
     * <p/>
     * The culture is built as language-country, each part cut to 2 chars.
     * <p/>
     * If a part is missing or shorter than 2 chars, we fall back to the matching part of Locale.CANADA
     *
     * @param urlToLoad
     */
    public String setCulture(String urlToLoad) {
        // Example: default locale fr with an empty country gives language "fr". The country falls
        // back to Locale.CANADA's "CA", so the placeholder becomes "fr-CA". A null urlToLoad
        // throws here.
        Resources resources = Application.getContext().getResources();
        String language = Locale.getDefault().getLanguage();
        int languageLength = 2;
        String defaultLanguage = Locale.CANADA.getLanguage();
        language = enforceCultureLength(language, languageLength, defaultLanguage);

        String country = Locale.getDefault().getCountry();
        int countryLength = 2;
        String defaultCountry = Locale.CANADA.getCountry();
        country = enforceCultureLength(country, countryLength, defaultCountry);

        // The result is always two chars, a hyphen and two chars, because both parts pass through
        // enforceCultureLength.
        String finalCulture = language + "-" + country;
        urlToLoad = urlToLoad.replaceAll(resources.getString(R.string.details_url_culture), finalCulture);
        return urlToLoad;
    }

    /**
     * Example with desiredLength 2: "en" is kept, "fil" becomes "fi", and "" or null becomes
     * defaultValue. defaultValue itself is not checked.
     */
    private String enforceCultureLength(String original, int desiredLength, String defaultValue) {
        String finalValue = original;
        if (original == null || original.length() < desiredLength) {
            finalValue = defaultValue;
        } else if (original.length() > desiredLength) {
            finalValue = original.substring(0, desiredLength);
        }
        return finalValue;
    }

    /**
     * The product id is used as the replacement for every match, so a null productId makes
     * replaceAll throw.
     */
    private String setProductId(String url, String productId) {
        Context context = Application.getContext();
        url = url.replaceAll(context.getString(R.string.details_url_product_id), productId);
        return url;
    }

    /**
     * Replaces every match of the tier placeholder in the same way setProductId handles the
     * product id.
     */
    private String setTierId(String url, String tierId) {
        Context context = Application.getContext();
        url = url.replaceAll(context.getString(R.string.details_url_tier_id), tierId);
        return url;
    }

    /**
     * Sets a "lang" cookie for the given URL holding only the device language code, without the
     * country.
     */
    public void setCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, "lang=" + Locale.getDefault().getLanguage());
    }

    public void updateLastViewedContentCookie(String storeUrl, String productId) {
        // The cookie's name is lastViewedProductId and its value is the text "productId=" followed
        // by the id. Example: id 123 gives the value "productId=123".
        String cookieString = "lastViewedProductId=productId=" + productId;

        // The old cookie is always expired first. An empty or null productId therefore just clears
        // it, and a non-empty one replaces it.
        removeCookie(storeUrl, cookieString);
        if (!TextUtils.isEmpty(productId)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(storeUrl, cookieString);
        }

    }

    /**
     * Expires the cookie by name, with the same text that updateLastViewedContentCookie writes
     * before its id.
     */
    public void removeLastViewedContentCookie(String storeUrl) {
        String cookieName = "lastViewedProductId=productId=";
        removeCookie(storeUrl, cookieName);
    }

    /**
     * Deletes a cookie by setting it again with an expiry date in the past, which makes the cookie
     * store drop it. Errors are logged and not rethrown.
     */
    private void removeCookie(String storeUrl, String cookieName) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String oldCookie = cookieName + "; Expires=Thu, 01 Jan 1970 00:00:01 GMT";
            cookieManager.setCookie(storeUrl, oldCookie);
        } catch (Exception e) {
            Log.e(TAG, "Error removing cookie", e);
        }
    }

    private String getSubscriptionPurchaseURL(String subscriptionId, String tierId) {
        // Both ids are required, because each one fills a placeholder in the template below.
        if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(tierId)) {
            return null;
        }
        String purchaseURLToLoad = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            String purchaseURL = initMgr.getSubscriptionPurchaseUrl();
            if (!TextUtils.isEmpty(purchaseURL)) {
                purchaseURL = setCulture(purchaseURL);
                // The subscription id goes into the product id placeholder and the tier id then
                // fills its own placeholder. The culture is filled first, as in the other purchase
                // URL.
                purchaseURL = setProductId(purchaseURL, subscriptionId);
                purchaseURL = setTierId(purchaseURL, tierId);
            }
            purchaseURLToLoad = purchaseURL;
        } catch (Exception e) {
            Log.e(TAG, "Unable to fetch the subscriptionPurchase url", e);
            purchaseURLToLoad = null;

        }
        return purchaseURLToLoad;
    }

    /**
     * Returns the subscriptions management page with the culture filled in, or null after logging
     * when the init manager fails.
     */
    private String getSubsManagementUrl() {
        String newSubsUrl = null;
        try {
            InitializationManager initMgr = InitializationManager.getInstance();
            newSubsUrl = initMgr.getSubsManagementPage();
            newSubsUrl = setCulture(newSubsUrl);
        } catch (Exception e) {
            Log.e(TAG, "Unable to fetch subscriptions management page url", e);
            newSubsUrl = null;
        }
        return newSubsUrl;
    }
}
