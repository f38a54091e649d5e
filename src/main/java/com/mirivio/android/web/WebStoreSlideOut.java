/*
 * Shows one store page in a web activity, usually the detail page for a content item. On create it
 * reads intent extras, then in the background it resolves the page URL and, when an ID and type
 * were given, fetches the content. It then loads the page, records analytics and picks a toolbar
 * title. In purchase mode each URL load sets a last-viewed cookie with the content ID, and back
 * closes the screen. Loading-complete events send the user to the library, to the store in main
 * navigation, or back.
 */
package com.mirivio.android.web;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.WebActivity;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;

import java.io.Serializable;

public class WebStoreSlideOut extends WebActivity {

    private String mContentId;
    /**
     * True only when the intent's IS_PURCHASE extra is true. It controls both cookie handling and
     * back behaviour.
     */
    private boolean mIsPurchase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mContentId = intent.getStringExtra("ContentID");
        mIsPurchase = intent.getBooleanExtra("IS_PURCHASE", false);
        final String screen = intent.getStringExtra("Screen");
        final String origin = intent.getStringExtra("Origin");
        final Serializable contentType = intent.getSerializableExtra("ContentType");
        final String title = intent.getStringExtra("INTENT_PARAM_TITLE");

        // A title passed in the intent is shown at once, before the background work ends.
        // onPostExecute sets it again.
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        new AsyncResultTask<Content>() {
            // Written by createResult in the background and read in onPostExecute after it
            // finishes.
            private String url;

            @Override
            protected Content createResult() {
                // The URL is resolved before the content lookup. If only the lookup throws, the
                // error is logged and null is returned, but url is already set, so the page still
                // loads without analytics.
                try {
                    url = WebStoreHelper.INSTANCE.getUrlFromIntent(intent);
                    // Content is fetched only when both a content ID and a content type were
                    // supplied.
                    if (!TextUtils.isEmpty(mContentId) && contentType != null) {
                        return contentProvider.getContentOneStore(mContentId, (ContentType) contentType);
                    }
                } catch (Exception e) {
                    Log.e(WebStoreSlideOut.class.getSimpleName(), "Could not retrieve content", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Content result) {
                // An empty URL shows a connection error dialog and nothing is loaded.
                if (!TextUtils.isEmpty(url)) {
                    mLoadingWebView.loadUrl(url);

                    // The title is chosen in this order: the intent title, then the magazine's
                    // publication name or the content title, then the store string.
                    String newTitle = title;
                    if (result != null) {
                        Analytics.trackStoreItemDetail(result, origin, screen);

                        if (TextUtils.isEmpty(newTitle)) {
                            if (result.getType() == ContentType.Magazine) {
                                final Magazine magazine = (Magazine) result;
                                newTitle = magazine.getPublicationName();
                            } else {
                                newTitle = result.getTitle();
                            }
                        }
                    }

                    if (TextUtils.isEmpty(newTitle)) {
                        newTitle = getString(R.string.homepage_dropdown_store);
                    }
                    getSupportActionBar().setTitle(newTitle);
                } else {
                    DialogFactory.getConnectionErrorDialog(WebStoreSlideOut.this, null, true).show(WebStoreSlideOut.this);
                }
            }

        }.submit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the last-viewed cookie for the page showing when the activity is destroyed.
        WebStoreHelper.INSTANCE.removeLastViewedContentCookie(mLoadingWebView.getUrl());
    }

    /**
     * Runs before every URL load through onPreUrlLoad. It sets the cookie with the content ID in
     * purchase mode and removes it otherwise.
     */
    private void updateLastViewedContentCookie(String url) {
        if (mIsPurchase) {
            WebStoreHelper.INSTANCE.updateLastViewedContentCookie(url, mContentId);
        } else {
            WebStoreHelper.INSTANCE.removeLastViewedContentCookie(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copying the content ID consumes the menu item even when there is no ID to copy. Other
        // items go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.copy_content_id_item: {
                if (!TextUtils.isEmpty(mContentId)) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", mContentId);
                    clipboard.setPrimaryClip(clip);
                }
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPreUrlLoad(String url) {
        super.onPreUrlLoad(url);
        updateLastViewedContentCookie(url);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public void onLoadingComplete(KoboEventResult result) {
        if (result != null) {
            // A finished event opens the library and closes this screen.
            if (result.getFinished()) {
                NavigationHelper.INSTANCE.goToLibrary(this);
                finish();
            } else if (result.isGoHome() && !UserProvider.getInstance().isAnonymousUser()) {
                Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.WEBSTORE);
                intent.putExtra("WebStorePage", 5);
                startActivity(intent);
                finish();
            } else if (result.isGoHome() || result.isGoBack()) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In purchase mode back closes the screen instead of going back through the web view's
        // history.
        if (mIsPurchase) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
