package com.mirivio.android.relatedreading;

import android.support.v4.view.ViewPager;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.NextReadsProvider;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.BannerController;
import com.mirivio.android.util.EPubUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller class for frictionless reading (related reading) banner view.
 *
 */

public class FrictionlessReadingController extends BannerController {
    /**
     * Written by the background fetch and read on the UI thread; it stays null until that fetch
     * completes, and showView declines to show anything until then.
     */
    private List<RelatedReading> relatedReads;
    /**
     * The related reads that have a card in the current view, in pager order. Touched only on
     * the UI thread.
     */
    private final List<RelatedReading> shownReads = new ArrayList<>();
    /**
     * Cleared by the banner's close action and never set back to true here, so closing keeps the
     * banner hidden for the rest of this controller's life.
     */
    private boolean isEnabled = true;

    public FrictionlessReadingController(AbstractContentViewer activity) {
        super(activity);

        // Fetch and download related content and stash the result for later.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // Runs off the UI thread. Related reads are reused if they are newer than 24
                // hours.
                relatedReads = NextReadsProvider.getInstance().fetchAndDownloadRelatedReads(viewer.getContent(), RelatedReadingProvider.ExpiryType.TYPE_24_HOURS);
                Analytics.trackOpenFrictionlessContent(relatedReads.size());
            }
        }.submit();
    }

    @Override
    protected boolean isViewAllowed() {
        if (isEnabled) {
            double startPercentage = DeviceFactory.INSTANCE.getFrictionlessReadingStartPercentage();
            // A negative start percentage turns the banner off entirely. Otherwise progress must
            // reach the threshold: with a start of 0.8, progress 0.75 is refused and 0.8 is
            // allowed.
            return startPercentage >= 0 && viewer.getDataManager().getLibraryItem().getProgress() >= startPercentage && super.isViewAllowed();
        }
        return false;
    }

    @Override
    public boolean showView() {
        // Grab the saved related reads data, if any
        if (relatedReads == null || relatedReads.isEmpty() || !isViewAllowed()) {
            return false;
        }
        // Reuse the existing view if it already holds every related read; otherwise
        // fill it in asynchronously with the reads that have been downloaded.
        if (view != null && view.getNumRelatedReads() == relatedReads.size()) {
            view.show(true);
            trackFrictionlessCardShown(view.getCurrentPage());
            return true;
        }
        // True here only means a fill was started. The banner appears later, and only if at least
        // one downloaded read is found.
        new BaseAsyncTask<Void, RelatedReading, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // For each related read entry not yet in the view, add it if a downloaded epub
                // is already saved on disk.
                boolean hasDownloadedBooks = false;
                for (RelatedReading relatedRead : relatedReads) {
                    // A read that already has a card counts as downloaded, so the banner is still
                    // shown when nothing new is found.
                    if (null != view && view.contains(relatedRead.getId())) {
                        hasDownloadedBooks = true;
                        continue;
                    }
                    File possibleFile = new File(EPubUtil.getInstance().getEPubSavePath(relatedRead.getId(), 2));
                    if (possibleFile.exists()) {
                        // Each found read is handed to onProgressUpdate on the UI thread, one per
                        // call, which is why only values[0] is used.
                        publishProgress(relatedRead);
                        hasDownloadedBooks = true;
                    }
                }
                return hasDownloadedBooks;
            }

            @Override
            protected void onProgressUpdate(RelatedReading... values) {
                // Create a view the first time we actually find items to show
                if (view == null) {
                    // The banner is inflated lazily, so nothing is inflated when no related read
                    // has been downloaded. inflateBanner is expected to assign view.
                    inflateBanner();
                    shownReads.clear();

                    // Closing disables the banner for this session and stores the opt-out for this
                    // content id in the background.
                    view.setOnCloseAction(() -> {
                        isEnabled = false;

                        new StatelessAsyncTask() {
                            @Override
                            protected void doTask() {
                                SaxLiveContentProvider.getInstance().setIsFrictionlessReadingEnabled(viewer.getContent().getId(), false);
                            }
                        }.submit();
                    });

                    view.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            trackFrictionlessCardShown(position);
                        }
                    });
                }

                shownReads.add(values[0]);
                view.addView(createCardView(values[0].getContent()));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result && view != null) {
                    view.show(true);
                    trackFrictionlessCardShown(view.getCurrentPage());
                }
            }
        }.submit();
        return true;
    }

    private void trackFrictionlessCardShown(int position) {
        // The pager position is zero-based and analytics counts from one, so page 0 is tracked as
        // card 1.
        Analytics.trackFrictionlessCardShown(position + 1, shownReads.get(position).getId());
    }

    @Override
    protected boolean shouldShowCloseButton() {
        return true;
    }

    protected NextReadCardView createCardView(Content data) {
        NextReadCardView cardView = new NextReadCardView(viewer);
        cardView.setContentViewer(viewer);
        cardView.setData(data);

        return cardView;
    }
}
