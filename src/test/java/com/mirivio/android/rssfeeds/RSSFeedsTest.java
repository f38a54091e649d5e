/*
 * Tests the news list page against the server of the StandInServer rule. The test polls until the
 * list's adapter has rows, then clicks the first row's view. It checks that the click starts
 * RSSFeedItemActivity with a title extra, and that the item page builds without finishing.
 */
package com.mirivio.android.rssfeeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.rssfeeds.ui.RSSFeedItemActivity;
import com.mirivio.android.rssfeeds.ui.RSSFeedsActivity;
import com.mirivio.android.tw.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news page lists the feed of the stand-in server; a tapped entry opens on its own page. */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void feedsAreListedAndOneOpens() throws Exception {
        Activity page = Robolectric.buildActivity(RSSFeedsActivity.class).setup().get();
        ListView list = page.findViewById(R.id.kobo_news_list);
        // Polls at most 50 times, 100 ms apart, idling the main looper so the loaded feed reaches
        // the adapter.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);

        // The row view is made by the adapter and clicked directly, so its own click handler
        // starts the item page.
        list.getAdapter().getView(0, null, list).performClick();
        Intent item = shadowOf(page).getNextStartedActivity();
        assertEquals(RSSFeedItemActivity.class.getName(), item.getComponent().getClassName());
        assertFalse(item.getStringExtra("RSS_FEED_TITLE_KEY").isEmpty());
        assertFalse(Robolectric.buildActivity(RSSFeedItemActivity.class, item).setup().get().isFinishing());
    }
}
