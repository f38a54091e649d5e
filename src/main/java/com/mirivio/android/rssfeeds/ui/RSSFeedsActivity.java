/*
 * Lists news entries in a ListView, first from local storage and then refreshed over the network,
 * and shows read entries differently from unread ones. onCreate wires the adapter, registers for
 * locale-change broadcasts and calls fetchLocalEntries, whose onPostExecute then calls
 * fetchNewEntries, so stored items appear before the refresh. A locale change runs fetchNewEntries
 * again. Both tasks pass their lists to addItems, which replaces the rows only for a non-empty
 * list. Read state comes from the item screen's result in onActivityResult and is combined with
 * each entry's stored flag in RSSAdapter.getView.
 */
package com.mirivio.android.rssfeeds.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.providers.receivers.LocaleChangedReceiver;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.ui.EllipsisTextView;
import com.mirivio.android.util.StringUtil;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RSSFeedsActivity extends SlideOutActivity {
    private ListView listView;
    private RSSAdapter adapter;
    private View loadingSpinner;
    /**
     * IDs the item screen reported as read while this activity lives; getView checks this set in
     * addition to each entry's own flag.
     */
    private HashSet<String> readEntryIDs;
    private final AtomicBoolean entryPageActive = new AtomicBoolean();

    /**
     * Refetches from the network whenever the locale-change action arrives, from registration in
     * onCreate until onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocaleChangedReceiver.LOCALE_CHANGED_ACTION.equals(action)) {
                fetchNewEntries();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page view is tracked only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.KOBO_NEWS_LIST);
        }

        AutofitTextView.setText(findViewById(R.id.header_title), R.string.kobo_news);

        readEntryIDs = new HashSet<String>();

        listView = (ListView) findViewById(R.id.kobo_news_list);
        adapter = new RSSAdapter(this, R.layout.rss_news_item);
        listView.setAdapter(adapter);
        loadingSpinner = findViewById(R.id.loading_spinner);

        IntentFilter filter = new IntentFilter(LocaleChangedReceiver.LOCALE_CHANGED_ACTION);
        registerBroadcastReciever(receiver, filter);
        // Local entries load first; their task then starts the network fetch.
        fetchLocalEntries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers(receiver);
    }

    private void fetchLocalEntries() {
        new StatelessAsyncTask() {
            private List<RSSFeedEntry> list;

            @Override
            protected void doTask() {
                // When handleLanguageChange reports a change, list stays null, so addItems leaves
                // the rows as they are and only the network fetch that follows can fill them.
                boolean hasLanguageChanged = RSSFeedsProvider.getInstance().handleLanguageChange();
                if (!hasLanguageChanged) {
                    list = RSSFeedsProvider.getInstance().getRSSFeedEntries();
                }
            }

            @Override
            protected void onPostExecute() {
                addItems(list);
                // The network fetch is chained here so that it starts only after the local load
                // has finished.
                fetchNewEntries();
            };
        }.submit();
    }

    private void fetchNewEntries() {
        if (!LiveContentRepository.getInstance().isConnected()) {
            // When offline the spinner is hidden and any rows from the local load stay on screen.
            loadingSpinner.setVisibility(View.GONE);
        }
        else {
            new StatelessAsyncTask() {
                private List<RSSFeedEntry> list;

                @Override
                protected void doTask() {
                    // list is read only when refreshNewsItemsIfNeeded reports a fetch; otherwise
                    // it stays null, addItems keeps the current rows, and the spinner is hidden
                    // either way.
                    boolean isFetched = RSSFeedsProvider.getInstance().refreshNewsItemsIfNeeded();
                    if (isFetched) {
                        list = RSSFeedsProvider.getInstance().getRSSFeedEntries();
                    }
                }

                @Override
                protected void onPostExecute() {
                    addItems(list);
                    loadingSpinner.setVisibility(View.GONE);
                };
            }.submit();
        }
    }

    private void addItems(List<RSSFeedEntry> list) {
        // A null or empty list leaves both the rows and the spinner unchanged, so an empty result
        // never wipes the entries already shown.
        if (list == null || list.isEmpty()) {
            return;
        }
        loadingSpinner.setVisibility(View.GONE);

        // The rows are fully replaced: clearing first stops entries from appearing twice when both
        // the local and the network load deliver a list.
        adapter.clear();
        for (RSSFeedEntry entry : list) {
            adapter.add(entry);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rss_feeds_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the news item screen
        if (requestCode == 239) {
            // A null Intent carries no read flag, so there is nothing to update.
            entryPageActive.set(false);
            if (data == null)
                return;
            if (data.getBooleanExtra("RSS_FEED_IS_READ_KEY", false)) {
                final String id = data.getStringExtra("RSS_FEED_ID_KEY");
                // Recording the id and notifying the adapter redraws the rows, so that entry
                // changes from bold to normal weight without a reload from the provider.
                readEntryIDs.add(id);
                adapter.notifyDataSetChanged();
            }
        }
    }

    class RSSAdapter extends ArrayAdapter<RSSFeedEntry> {
        public RSSAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RSSFeedEntry entry = getItem(position);

            View view = convertView;
            // Rows are inflated only when no recycled view is offered; every field below is set on
            // each call so a reused row never keeps another entry's content.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.rss_news_item, null);
            }

            final String id = entry.getId();
            // An entry counts as read if it was reported during this session or is flagged in
            // storage; read titles use normal weight and unread ones bold.
            boolean isRead = readEntryIDs.contains(id) || entry.isRead();
            TextView title = (TextView) view.findViewById(R.id.rss_news_title);
            title.setText(entry.getTitle());
            title.setTypeface(Typeface.SANS_SERIF, isRead ? Typeface.NORMAL : Typeface.BOLD);

            TextView timestamp = (TextView) view.findViewById(R.id.rss_news_datetime);
            timestamp.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.getPublished()));

            EllipsisTextView teaser = (EllipsisTextView) view.findViewById(R.id.rss_news_teaser);
            // Tags are stripped so the teaser shows plain text from the same content that the item
            // screen renders as HTML.
            teaser.setTextAndEllipsize(StringUtil.INSTANCE.removeHtmlTags(entry.getContent()));

            // The listener is set again on every call because a recycled view may previously have
            // shown a different entry.
            view.setOnClickListener(v -> NavigationHelper.INSTANCE.goToNewsItem(RSSFeedsActivity.this, entry));
            return view;
        }
    }

    @Override
    public String getTrackingPageName() {
        return "/News";
    }
}
