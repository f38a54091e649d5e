/*
 * Interprets URLs a web view is about to load and turns them into a KoboEventResult that tells the
 * controller what to do. processKoboEvent lets the authenticator delegate claim the URI first and
 * passes http(s) links through unchanged. It sends mail and phone links to a generic handler and,
 * for the event scheme, dispatches on the URI authority. Event branches build follow-up URLs
 * through URIFactory or start side effects: a background login or user switch, library sync, book
 * adding, preview and purchase handling. A returnUrl that is itself an event is processed
 * recursively, and purchased content is routed by its product type.
 */
package com.mirivio.android.web;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.authenticator.LoginListener;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.User;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.IssuePurchaseSyncListener;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.SessionManager;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.UserTracking;

import java.util.EnumSet;

import rx.Subscriber;
import rx.functions.Action1;

public final class URIParser {

    public static final URIParser INSTANCE = new URIParser();

    private URIParser() {}

    /**
     * Returns an instruction object rather than acting on the web view; the five values passed at
     * each construction are url, finish, launchExternalUrl, goHome and goBack in that order, as
     * the end of the event branch shows.
     */
    KoboEventResult processKoboEvent(String uriAsString,  LoadingWebViewController controller) {
        final Uri uri = Uri.parse(uriAsString);
        final Activity webActivity = controller.getActivity();

        //the Rakuten delegate gets the first chance to handle the event
        if (RakutenDelegateProvider.getAuthenticatorDelegate().processKoboEvent(uri, webActivity)) {
            return KoboEventResult.IGNORE;
        }

        //not an http(s) link: generic handlers, kobo events or other external schemes
        if ( !(uri.getScheme().contains("http") || uri.getScheme().contains("https"))) {

            Log.d(getClass().getSimpleName(), String.format("Loading WebView Event: %s", uriAsString));

            // Mail and phone links are checked before the event-scheme test, so they never reach
            // the authority dispatch.
            if (useGenericHandler(uri)) {
                return KoboEventResult.GENERIC;
            } else if (!uri.getScheme().contains("kobo")) {
                // Any other non-http scheme gets a null URL with true in the finish and goHome
                // positions, so nothing is loaded from it.
                return new KoboEventResult(null, true, false, true, false);
            }
            else if (DemoHelper.isDemoVersion()) {
                return KoboEventResult.IGNORE;
            }
            else {
                String authority = uri.getAuthority();
                String url = null;
                boolean goBack = false;
                boolean goHome = false;
                boolean finish = false;
                boolean launchExternalUrl = false;
                // Authorities up to ExternalNavigate compare exactly, while ContentAdded and later
                // use equalsIgnoreCase, so "contentadded" matches but "webstorehome" falls through
                // to IGNORE.
                if (authority.equals("UserAuthenticateRequest")) {
                    url = uri.getQueryParameter("loginUrl");
                    url = URIFactory.getInstance().appendUserAuthenticateAndCreateParamsToURL(url);
                } else if (authority.equals("UserAuthenticated") || authority.equals("UserCreated")) {
                    // The login work runs in a background task, so IGNORE is returned without
                    // waiting for the session to change.
                    handleLoginCreateUser(webActivity, uri, authority);
                    return KoboEventResult.IGNORE;
                } else if (authority.equals("UserCreateRequest")) {
                    url = uri.getQueryParameter("createUrl");
                    url = URIFactory.getInstance().appendUserAuthenticateAndCreateParamsToURL(url);
                } else if (authority.equals("ForgotPassword")) {
                    // The forgot-password page comes from configuration, not from the event URI,
                    // and then gets the affiliate parameter appended.
                    url = URIFactory.getInstance().getEventURLFromConfig("ForgotPassword");
                    url = URIFactory.getInstance().appendForgotPasswordParamsToURL(url);
                } else if (authority.equals("ContentPurchaseRequest")) {
                    final String contentID = uri.getQueryParameter("contentID");
                    url = uri.getQueryParameter("purchaseUrl");
                    // A missing or empty purchaseUrl is passed on as it is, so the result carries
                    // that null or empty value.
                    if (!TextUtils.isEmpty(url)) {
                        url = URIFactory.getInstance().appendPurchaseRequestParamsToURL(url, contentID, false);
                    }
                } else if (authority.equals("ContentPurchased")) {
                    // The purchase side effects happen inside this call; what comes back is the
                    // event's returnUrl, which becomes the page to load.
                    url = processContentPurchasedEvent(uri, controller);
                } else if (authority.equals("ContentDownload")) {
                    final String contentID = uri.getQueryParameter("contentID");
                    BookAdder.INSTANCE.addBookToLibraryFromWebStore(contentID, webActivity);
                    return KoboEventResult.IGNORE;
                } else if (authority.equals("ExternalNavigate")) {
                    url = uri.getQueryParameter("navigateUrl");
                    launchExternalUrl = true;
                } else if (authority.equals("AppLibrarySync") || authority.equals("AppLibrary")) {
                    // Sync here depends on the platform check, but finish and goHome are set
                    // either way.
                    if (Application.isKoboAndNotZeus()) {
                        LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true, 0, false);
                    }
                    finish = true;
                    goHome = true;
                } else if (authority.equals("WebstoreHome")) {
                    goHome = true;
                } else if ("ContentAdded".equalsIgnoreCase(authority)) {
                    LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true, 0, false);
                } else if ("InstantPreview".equalsIgnoreCase(authority)) {
                    final String previewContentId = uri.getQueryParameter("contentID");
                    if (!TextUtils.isEmpty(previewContentId)) {
                        BookHelper.loadInstantPreview(webActivity, previewContentId);
                    }
                } else if ("AppBack".equalsIgnoreCase(authority)) {
                    goBack = true;
                } else {
                    // Unknown authorities are ignored and their returnUrl is never read.
                    return KoboEventResult.IGNORE;
                }

                // The returnUrl is read only after the dispatch, so side effects above, such as a
                // started sync, still happen when a returnUrl event replaces the result.
                String returnUrlString = uri.getQueryParameter("returnUrl");

                Uri returnUri = null;
                if (returnUrlString != null) {
                    returnUri = Uri.parse(returnUrlString);
                }

                String scheme = null;
                if (returnUri != null) {
                    scheme = returnUri.getScheme();
                }

                // An AppBack event whose returnUrl is an encoded event-scheme WebstoreHome URI
                // returns the WebstoreHome result, dropping goBack; an http returnUrl does not
                // replace url and is otherwise unused here.
                if (scheme != null && scheme.contains("kobo")) {
                    return processKoboEvent(returnUrlString, controller);
                } else {
                    return new KoboEventResult(url, finish, launchExternalUrl, goHome, goBack);
                }
            }
        }
        // http and https URIs load unchanged with every flag false.
        return new KoboEventResult(uriAsString, false, false, false, false);
    }

    /**
     * Builds the User from the userId, userKey and email query values and applies it inside the
     * task's doTask; a missing value reaches the User constructor as null.
     */
    private void handleLoginCreateUser(final Activity webActivity, final Uri uri, final String authority) {
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                final String uid = uri.getQueryParameter("userId");
                final String uk = uri.getQueryParameter("userKey");
                final String ue = uri.getQueryParameter("email");

                User user = new User(uid, uk, ue, false);

                final AnalyticsConstants.LoginType loginType = getLoginType();
                // An anonymous session is logged in with the chosen login type, while an existing
                // user is replaced through switchUser, which takes no login type.
                if (UserProvider.getInstance().isAnonymousUser()) {
                    SessionManager.getInstance().login(user, loginType);
                } else {
                    SessionManager.getInstance().switchUser(user);
                }

                //signal the web activity that the login is complete
                if (webActivity instanceof LoginListener) {
                    ((LoginListener)webActivity).onFinishLogin(user);
                }

                // Sign-in clears the taste-profile block, while account creation sets it and marks
                // the user as new without purchase; the created-account analytics reuse the login
                // type given to the session.
                if (authority.equals("UserAuthenticated")) {
                    UserTracking.INSTANCE.trackLogin(uid);
                    SettingsProvider.BooleanPrefs.SETTING_BLOCK_TASTE_PROFILE.put(false);
                } else if (authority.equals("UserCreated")) {
                    UserTracking.INSTANCE.trackRegisterUser(uid);
                    Analytics.trackCreatedAccount(loginType);
                    SettingsProvider.BooleanPrefs.SETTING_BLOCK_TASTE_PROFILE.put(true);
                    SettingsProvider.BooleanPrefs.SETTINGS_NEW_USER_WITHOUT_PURCHASE.put(true);
                }

            }

            // Only a SocialSignInActivity supplies its own login type; any other activity reports
            // Default.
            private AnalyticsConstants.LoginType getLoginType() {
                AnalyticsConstants.LoginType loginType = AnalyticsConstants.LoginType.Default;
                if (webActivity instanceof SocialSignInActivity) {
                    SocialSignInActivity socialSignInActivity = (SocialSignInActivity) webActivity;
                    loginType = socialSignInActivity.getLoginType();
                }
                return loginType;
            }
        }.submit();
    }

    /**
     * The first test asks whether the scheme is a substring of "mailto:", so "mailto" matches; the
     * second matches any scheme containing "tel".
     */
    private boolean useGenericHandler(Uri uri) {
        return "mailto:".contains(uri.getScheme()) || uri.getScheme().contains("tel");

    }

    private String processContentPurchasedEvent(Uri uri, LoadingWebViewController controller) {
        final Activity webActivity = controller.getActivity();

        // Flags a web store fragment to reset its web view; other controllers are left alone.
        if (controller instanceof WebStoreFragment) {
            ((WebStoreFragment) controller).setResetWebView(true);
        }

        final String contentIdList = uri.getQueryParameter("contentID");
        // A list such as "a1,b2" is reduced by the helper, with "," as the delimiter, to the
        // single id used in every step below.
        final String contentID = StringUtil.INSTANCE.getFirstStringFromList(contentIdList, ",");

        final String productTypeList = uri.getQueryParameter("productType");
        final String productType = StringUtil.INSTANCE.getFirstStringFromList(productTypeList, ",");

        OneStoreProductType oneStoreProductType = null;
        // valueOf is case-sensitive and throws for unknown names, so "Book" is logged and leaves
        // the type null, which routes the purchase to the final book branch just as a missing
        // productType does.
        try {
            if (!TextUtils.isEmpty(productType)) {
                oneStoreProductType =
                        OneStoreProductType.valueOf(productType);
            }
        }
        catch (Exception e) {
            Log.e(URIParser.class.getSimpleName(), "Exception while getting OneStoreProductType for product id", e);
        }

        Runnable postStorageCheck = null;
        // Book subscriptions sync at once, through a service on one platform and the sync manager
        // otherwise, and create no runnable, so the purchase notification below is not sent for
        // them.
        if (oneStoreProductType == OneStoreProductType.booksubscription) {
            if (!Application.isKoboAndNotZeusLauncher()) {
                LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible();
            }
            else {
                webActivity.startService(IntentContract.createStartLibrarySyncServiceIntent(true, true));
            }
            ActivitiesManager.INSTANCE.finishReadingExperienceActivities();

        } else if (supportedOneStoreProductTypes.contains(oneStoreProductType)) {
            final OneStoreProductType finalOneStoreProductType = oneStoreProductType;
            // The work waits for the storage check; the effectively final copy exists because the
            // lambda cannot capture the reassigned variable.
            postStorageCheck = () -> {
                Action1<String> listener = new IssuePurchaseSyncListener(webActivity);

                trackWebStorePurchase(contentID, finalOneStoreProductType);
                // notify the listener once the library sync reports the purchased entitlement
                LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true, 0, false).filter(
                        event -> event instanceof ReadableEntitlementHoldingEvent
                ).cast(ReadableEntitlementHoldingEvent.class).map(
                        event -> event.getEntitlement().mRevisionId
                ).takeFirst(
                        contentId -> TextUtils.equals(contentId, contentID)
                ).subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Completion and errors do nothing, so a sync that never reports the id never
                    // calls the listener.
                    @Override
                    public void onError(Throwable ignore) {

                    }

                    @Override
                    public void onNext(String magazine) {
                        listener.call(magazine);
                    }
                });

                ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
            };
        } else if (oneStoreProductType == OneStoreProductType.KoboLoveMembership) {
            //reload profile
            UserProvider.getInstance().loadProfile(true);
        } else {
            // Every other type, including null and unknown names, takes the book path: tracked
            // without a product type, added to the library, then reading activities are closed.
            postStorageCheck = () -> {
                trackWebStorePurchase(contentID, null);
                BookAdder.INSTANCE.addPurchasedBookToLibraryFromWebStore(contentID, webActivity);
                ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
            };
        }
        if (postStorageCheck != null) {
            // The runnable and the storage warning text go to runIfStorageAvailable; the purchase
            // notification on the next call is sent right after this hand-off, not from inside the
            // runnable.
            UIHelper.INSTANCE.runIfStorageAvailable(
                    postStorageCheck,
                    webActivity,
                    webActivity.getString(R.string.usb_storage_message_for_adding_book),
                    false
            );
            BookDataContentChangedNotifier.notifyBookPurchased(webActivity, contentID);
        }
        // Returned for every product type, so the page after a purchase is whatever returnUrl the
        // event carried, possibly null.
        return uri.getQueryParameter("returnUrl");
    }

    /**
     * Package-visible set of the periodical types that take the sync-and-listener path instead of
     * the book path.
     */
    static final EnumSet<OneStoreProductType> supportedOneStoreProductTypes = EnumSet.of(
            OneStoreProductType.issue,
            OneStoreProductType.subscription
    );

    /**
     * The item is looked up by contentID in the local library; the analytics call receives the
     * product type, or null on the book path.
     */
    private void trackWebStorePurchase(final String contentID, OneStoreProductType oneStoreProductType) {
        LibraryItem<Content> contentItem = SaxLiveContentProvider.getInstance().getLibraryItem(contentID);
        // track it only when the content is not yet fully in the library
        if (contentItem == null || contentItem.isPreview()) {
            Analytics.trackWebStorePurchasePageView(contentID, oneStoreProductType);
        }
    }

    /**
     * Constant names double as the accepted productType strings, so their exact spelling and case
     * must match the productType query values.
     */
    public enum OneStoreProductType {
        unknown, book, subscription, issue, giftcard, publication, KoboLoveMembership, booksubscription
    }

}
