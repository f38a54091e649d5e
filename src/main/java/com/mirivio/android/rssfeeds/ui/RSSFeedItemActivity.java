/*
 * Shows one news entry passed in through Intent extras: onCreate sets the header, pads the web
 * view's parent and loads the escaped title followed by the content HTML into the inherited
 * webview. When the page finishes loading and the repository reports a connection,
 * onPageFinishedLoading flags the Intent as read and returns it as the result so the list screen
 * can restyle the entry. It then submits a background task that saves the read state through the
 * provider.
 */
package com.mirivio.android.rssfeeds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.screens.SlideOutWebActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;

public class RSSFeedItemActivity extends SlideOutWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AutofitTextView.setText(findViewById(R.id.header_title), R.string.kobo_news);

        // Only horizontal padding is set, so text keeps clear of the side edges while the top and
        // bottom stay flush.
        final int margin = getResources().getDimensionPixelSize(R.dimen.rss_news_item_margin);
        ((ViewGroup) webview.getParent()).setPadding(margin, 0, margin, 0);

        final Intent intent = getIntent();
        final String newsFeedTitle = intent.getStringExtra("RSS_FEED_TITLE_KEY");
        // The title is HTML-escaped but the content extra is appended as is, so its markup
        // renders; a missing title shows as the text "null" through String.valueOf.
        final String html = titleWebViewTag(newsFeedTitle) + intent.getStringExtra("RSS_FEED_CONTENT_KEY");
        String base_url = null;
        String mime = "text/html";
        String encoding = "UTF-8";
        String history_url = null;

        webview.loadDataWithBaseURL(base_url, html, mime, encoding, history_url);
        
        // -1 is the default when no published extra exists, so analytics are recorded only for
        // entries that carry a publish time.
        if (intent.getLongExtra("RSS_FEED_PUBLISHED_KEY", -1) != -1) {
            Analytics.trackKoboNewsItem(newsFeedTitle);
        }
    }

    /**
     * Wraps the title in bold HTML followed by line breaks.
     * 
     * @param title
     *            title of the RSS feed
     * @return HTML fragment showing the title
     */
    private String titleWebViewTag(final String title) {
        String WebViewTagTitle = "<br/><b>";
        WebViewTagTitle += TextUtils.htmlEncode(String.valueOf(title));
        WebViewTagTitle += "</b><br/><br/>";
        return WebViewTagTitle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.slideout_webview_layout;
    }

    @Override
    public void onPageFinishedLoading(WebView view, String url) {
        // The web view's client is detached once this first load has finished, so later page
        // events no longer reach it.
        webview.setWebViewClient(null);

        if (LiveContentRepository.getInstance().isConnected()) {
            Intent intent = getIntent();
            // The returned Intent keeps all original extras, including the id that the list screen
            // reads back alongside this flag.
            intent.putExtra("RSS_FEED_IS_READ_KEY", true);
            setResult(RESULT_OK, intent);

            final String id = intent.getStringExtra("RSS_FEED_ID_KEY");
            // A missing or empty id skips saving, though the read result above has already been
            // set.
            if (!TextUtils.isEmpty(id)) {
                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        RSSFeedsProvider.getInstance().markRSSFeedEntryAsRead(id);
                    }
                }.submit();
            }
        }
    }

    @Override
    public String getTrackingPageName() {
        return "/NewsItem";
    }
}
