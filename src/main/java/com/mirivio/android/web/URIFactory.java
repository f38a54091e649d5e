/*
 * Builds outgoing web-store URLs: it parses a base URL with android.net.Uri, turns it into a
 * Uri.Builder, appends query parameters and renders it back to a string. Base addresses for named
 * events come from InitializationManager. User, device, install-campaign and purchase values come
 * from the app's providers and helpers. The shared appendBasicParams step supplies the common
 * client parameters for the login and account-creation URL, and callers reach every method through
 * the lazily created singleton.
 */
package com.mirivio.android.web;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.purchase.PurchaseHelper;

import java.util.Date;

public class URIFactory {


    /**
     * Maps an event name to the page address held by InitializationManager; the match is exact and
     * case-sensitive, and any other name, e.g. "AppBack", leaves the result null.
     */
    public String getEventURLFromConfig(String eventName) {
        String urlFromConfig = null;
        if (eventName.equals("UserCreateRequest")) {
            urlFromConfig = InitializationManager.getInstance().getNewAccountRegistrationPage();
        }
        else if (eventName.equals("UserAuthenticateRequest")) {
            urlFromConfig = InitializationManager.getInstance().getSignInPage();
        }
        else if (eventName.equals("WebstoreHome")) {
            urlFromConfig = InitializationManager.getInstance().getWebstoreHome();
        }
        else if (eventName.equals("ForgotPassword")) {
            urlFromConfig = InitializationManager.getInstance().getPasswordRetrievalPage();
        }
        else if (eventName.equals("WebstoreSearch")) {
            urlFromConfig = InitializationManager.getInstance().getWebStoreSearch();
        }
        return urlFromConfig;
    }

    public String appendForgotPasswordParamsToURL(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("affiliate", "Kobo");
        return uriBuilder.build().toString();
    }

    public String appendPurchaseRequestParamsToURL(String url, String bookId, boolean hasAppenedIdParam) {
        // One millisecond timestamp feeds both the hash and the pwst parameter, so the hash input
        // and the sent value are the same string; reading the clock twice could make them differ.
        final String purchaseStartTime = Long.toString(new Date().getTime());
        final String userKey = UserProvider.getInstance().getUser().getUserKey();
        String key = PurchaseHelper.INSTANCE.generatePurchaseKeyHash(bookId, purchaseStartTime);

        String fullUrl;
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        // With the flag false, as in the purchase-request event path, the id parameter is left out
        // and only the four fixed parameters follow.
        if (hasAppenedIdParam) {
            uriBuilder.appendQueryParameter("id", bookId );
        }
        uriBuilder.appendQueryParameter("ctype", "5")
                .appendQueryParameter("wsukey", userKey)
                .appendQueryParameter("pwspkey",key)
                .appendQueryParameter("pwst", purchaseStartTime);

        fullUrl = uriBuilder.build().toString();
        return fullUrl;
    }

    public String appendUserAuthenticateAndCreateParamsToURL(String url) {
        String fullUrl = null;
        // A null base URL, e.g. from an event that lacked its loginUrl or createUrl query
        // parameter, returns null rather than building anything.
        if (url != null) {
            // Passing a null uid means no wsuid parameter is added for these requests.
            Uri.Builder uriBuilder = appendBasicParams(url, null);

            String deviceModel = DeviceFactory.INSTANCE.getEncodedDeviceModel();
            // Device id, SDK level (30 becomes "30"), platform, encoded model and the three
            // campaign values saved in settings are appended after the basic parameters.
            uriBuilder.appendQueryParameter("pwsdid", SaxLiveContentProvider.getInstance().getDeviceId(false))
                    .appendQueryParameter("pwspov", Integer.toString(Build.VERSION.SDK_INT))
                    .appendQueryParameter("pwspt", DeviceFactory.INSTANCE.getPlatformType())
                    .appendQueryParameter("pwsdm", deviceModel)
                    .appendQueryParameter("utm_campaign", SettingsProvider.StringPrefs.SETTINGS_INSTALL_CAMPAIGN.get())
                    .appendQueryParameter("utm_medium", SettingsProvider.StringPrefs.SETTINGS_INSTALL_MEDIUM.get())
                    .appendQueryParameter("utm_source", SettingsProvider.StringPrefs.SETTINGS_INSTALL_SOURCE.get());
            fullUrl = uriBuilder.build().toString();
        }
        return fullUrl;
    }

    public String appendSearchFilterParamToURL(String url, String queriedFilter) {
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        // Null skips the parameter, but an empty string would still add "fcsearchfield="; a filter
        // of "Author" gives "...?fcsearchfield=Author".
        if (queriedFilter != null )
            uriBuilder.appendQueryParameter("fcsearchfield", queriedFilter);
        return uriBuilder.build().toString();
    }

    /**
     * Returns the open builder instead of a string so callers can keep chaining parameters before
     * building; the six client parameters always come first.
     */
    private Uri.Builder appendBasicParams(String url, String uid) {
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();

        uriBuilder.appendQueryParameter("wsa", Application.AFFILIATE)
                .appendQueryParameter("wscfv", DeviceFactory.INSTANCE.getWebStorePlatformVersion())
                .appendQueryParameter("wscf", "kepub")
                .appendQueryParameter("wsmc", Application.CARRIER)
                .appendQueryParameter("pwsav", Application.APPLICATION_VERSION)
                .appendQueryParameter("pwspid", DeviceFactory.INSTANCE.getPlatformID());

        // Only a non-null uid adds wsuid; the one caller in this class passes null.
        if (uid != null) uriBuilder.appendQueryParameter("wsuid", uid);
        return uriBuilder;
    }

    public String appendUTMParams(String appendingUrl, String campaign, String source, String medium, String content, String term) {
        Uri uri = Uri.parse(appendingUrl);
        Uri.Builder uriBuilder = uri.buildUpon();

        // TextUtils.isEmpty treats null and "" alike, so each blank argument is skipped; campaign
        // "spring" with all others null yields only utm_campaign=spring.
        if (!TextUtils.isEmpty(campaign))
            uriBuilder.appendQueryParameter("utm_campaign", campaign);

        if (!TextUtils.isEmpty(source))
            uriBuilder.appendQueryParameter("utm_source", source);

        if (!TextUtils.isEmpty(medium))
            uriBuilder.appendQueryParameter("utm_medium", medium);

        if (!TextUtils.isEmpty(content))
            uriBuilder.appendQueryParameter("utm_content", content);

        if (!TextUtils.isEmpty(term))
            uriBuilder.appendQueryParameter("utm_term", term);

        return uriBuilder.build().toString();
    }

    private static URIFactory INSTANCE;

    /**
     * Created on the first call and shared by every later caller.
     */
    public static URIFactory getInstance() {
        if (INSTANCE == null) INSTANCE = new URIFactory();
        return INSTANCE;
    }

    /**
     * Its toString gives the mixed-case form, e.g. SERIES prints "Series", which is the kind of
     * value appendSearchFilterParamToURL appends as fcsearchfield.
     */
    public enum QueryFilter {
        AUTHOR("Author"), SERIES("Series"), IMPRINT("Imprint");

        private final String urlParamString;

        private QueryFilter(String typeAsUrlString) {
            this.urlParamString = typeAsUrlString;
        }

        @Override
        public String toString() {
            return urlParamString;
        }

    }
}
