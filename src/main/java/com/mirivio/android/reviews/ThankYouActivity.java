/*
 * Fills a screen with a grid of further books once the volume has loaded. A background task takes
 * the first nonempty list from three sources, in order: unreviewed downloaded books from the
 * library (only when isCloseBook is set), related reads for the volume, and top local
 * recommendations. Each source that finds books also sets headerStringId and logs a count to
 * Analytics. When the task ends, either the grid or an empty state is shown, the header is filled
 * if one was chosen, and the spinner is hidden.
 */
package com.mirivio.android.reviews;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadInformation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.AutoSpanGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ThankYouActivity extends AbstractReviewActivity {

    /**
     * Stays 0 when no source finds books, and the header view then stays hidden. It is set inside
     * createResult and read in onPostExecute.
     */
    private int headerStringId;

    @Bind(R.id.grid_view) AutoSpanGridView gridView;

    @Override
    protected int getLayoutId() {
        return R.layout.review_confirmation;
    }

    @Override
    protected boolean enableFacebookFunctionality() {
        return true;
    }

    @Override
    protected void onVolumeLoaded() {
        // Every lookup reads the volume, so the task starts only from this callback.
        handleReviewPosted();
    }

    private void handleReviewPosted() {
        (new AsyncResultTask<List<Volume>>() {

            @Override
            protected void onPreExecute() {
                showLoadingSpinner();
            }

            @Override
            protected List<Volume> createResult() {
                // The order sets priority. A later source is queried only when every earlier one
                // returned null, and each source returns null instead of an empty list.
                List<Volume> volumes = getMoreVolumesToReviewAndSetupHeader();
                List<Volume> retList = null;
                if (null != volumes) {
                    retList = volumes;
                } else {
                    volumes = getRelatedVolumesAndSetupHeader();
                    if (null != volumes) {
                        retList = volumes;
                    } else {
                        volumes = getRecommendedVolumesAndSetupHeader();
                        if (null != volumes) {
                            retList = volumes;
                        }
                    }
                }
                return retList;
            }

            @Override
            protected void onPostExecute(final List<Volume> contents) {

                // contents is null when all three sources came up empty.
                if (null != contents && !contents.isEmpty()) {
                    setupVolumesGrid(contents);
                } else {
                    View emptyState = findViewById(R.id.review_recommendations_empty_state);
                    emptyState.setVisibility(View.VISIBLE);
                }

                // findById may find no header view, so the null check keeps setText from running
                // on a missing view.
                if (headerStringId != 0) {
                    TextView header = (TextView) ButterKnife.findById(ThankYouActivity.this,
                            R.id.review_confirmation_more_titles_header);
                    if (null != header) {
                        header.setText(headerStringId);
                        header.setVisibility(View.VISIBLE);
                    }
                }
                // Runs on both branches, so the spinner shown in onPreExecute is always hidden.
                hideLoadingSpinner();
            }

        }).submit();
    }

    private void setupVolumesGrid(List<Volume> contents) {
        setGridPaddings();
        setAdapter(contents);
    }

    private void setAdapter(List<Volume> contents) {
        BookCoverOnlyAdapter adapter = new BookCoverOnlyAdapter();
        adapter.addAll(contents);
        gridView.setAdapter(adapter);
    }

    private void setGridPaddings() {
        int itemSidePadding = getResources().getDimensionPixelSize(R.dimen.recommendations_side_padding);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.thank_you_content_grid_cover_max_width);

        AutoSpanGridView.PaddingItemDecoration paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration();
        paddingItemDecoration.setPadding(itemSidePadding, 0, itemSidePadding, itemSidePadding);
        gridView.setPadding(itemSidePadding, itemSidePadding, itemSidePadding, itemSidePadding);
        gridView.addItemDecoration(paddingItemDecoration);
        // The width handed to the grid is the cover width plus one side padding. For example, a
        // 100px cover with 8px padding gives 108px.
        gridView.setItemWidth(itemWidth + itemSidePadding);
    }

    private List<Volume> getRecommendedVolumesAndSetupHeader() {
        // Asks for the top 20 local recommendations and keeps only Volume content. For example, 20
        // results that include 3 non-volumes leave 17.
        List<Recommendation> recommendations = RecommendationProvider.getInstance().getTopLocalRecommendations(20);
        List<Volume> volumes = new ArrayList<Volume>(recommendations.size());
        for (Recommendation rec : recommendations) {
            Content recContent = rec.getContent();
            if (recContent instanceof Volume) {
                volumes.add((Volume) recContent);
            }
        }
        if (!volumes.isEmpty()) {
            headerStringId = R.string.review_recommendations;
            Analytics.trackReviewThankYouRelatedBooks(volumes.size());
        } else {
            volumes = null;
        }
        return volumes;
    }

    private List<Volume> getRelatedVolumesAndSetupHeader() {
        List<RelatedReading> related = RelatedReadingProvider.getInstance().
                getRelatedReadingItems(volume, RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, true);
        List<Volume> volumes = new ArrayList<Volume>(related.size());
        for (RelatedReading rr : related) {
            if (rr.getContent() instanceof Volume) {
                volumes.add((Volume) rr.getContent());
            }
        }
        if (!volumes.isEmpty()) {
            headerStringId = R.string.related_reads;
            Analytics.trackReviewThankYouNextReads(volumes.size());
        } else {
            volumes = null;
        }
        return volumes;
    }

    private List<Volume> getMoreVolumesToReviewAndSetupHeader() {
        List<Volume> volumes = null;
        // Books to review are offered only when isCloseBook is set. Otherwise null is returned and
        // related reads are tried next.
        if (isCloseBook) {
            volumes = getMoreReviewItems();
            // getMoreReviewItems always returns a list, so emptiness is checked directly.
            if (!volumes.isEmpty()) {
                headerStringId = R.string.review_rate_other_books;
                Analytics.trackReviewThankYouReviewBooks(volumes.size());
            } else {
                volumes = null;
            }
        }
        return volumes;
    }

    /**
     * Collects fully downloaded, non-sideloaded library books other than the current volume, if
     * they are not being read or are at least 80% read, and if the user has neither rated nor
     * reviewed them. It then sorts them newest bookmark first and returns up to five.
     */
    private List<Volume> getMoreReviewItems() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        ReviewsProvider reviewsProvider = ReviewsProvider.getInstance();
        List<Content> books = contentProvider.getShelfContents(LibraryListType.BOOKS, null);
        List<LibraryItem<Content>> libraryItems = SaxLiveContentProvider.getInstance().getLibraryItems(books);
        List<LibraryItem<Content>> eligibleBooks = new ArrayList<LibraryItem<Content>> ();

        for (LibraryItem<Content> libraryItem : libraryItems) {
            String contentId = libraryItem.getId();
            if (contentId.equals(volume.getId())) {
                continue;
            }
            DownloadInformation downloadInformation = downloadManager.getDownloadInformationForVolume(contentId);
            if (downloadInformation != null && downloadInformation.status == DownloadStatus.COMPLETE) {
                if (libraryItem.getContent() instanceof Volume && !(libraryItem.getContent().isSideloaded())) {
                    // A book marked as reading passes only at progress 0.8 or more: one at 0.5 is
                    // dropped, and one at 0.85 is kept.
                    if (!libraryItem.getReadingStatus().isReading() || !(libraryItem.getProgress() < 0.8)) {
                        int userRating = ReviewHelper.INSTANCE.getUserRatingForContent(contentId);
                        // A rating of 0 counts as no rating, and the book also needs no stored
                        // user review.
                        if (userRating == 0 && null == reviewsProvider.getUserReviewForVolume(libraryItem.getId())) {
                            eligibleBooks.add(libraryItem);
                        }
                    }
                }
            }
        }
        // Most recently bookmarked first
        Collections.sort(eligibleBooks, new Comparator<LibraryItem<Content>>() {
            @Override
            public int compare(final LibraryItem<Content> lhs, final LibraryItem<Content> rhs) {
                long lvalue = lhs.getBookmark().getDate();
                long rvalue = rhs.getBookmark().getDate();
                // The comparison returns -1, 0 or 1 instead of subtracting, because a long
                // difference cast to int could flip sign. A later bookmark date sorts first.
                return lvalue > rvalue ? -1 : lvalue == rvalue ? 0 : 1;
            }
        });
        List<Volume> volumesToReturn = new ArrayList<Volume>(5);
        Iterator<LibraryItem<Content>> iterator = eligibleBooks.iterator();
        // Stops at five books. Items whose content type is not Volume are skipped and not counted,
        // so eight eligible books yield at most the first five volumes.
        while (volumesToReturn.size() < 5 && iterator.hasNext()) {
            LibraryItem<Content> libraryItem = iterator.next();
            if (libraryItem.getContent().getType() == ContentType.Volume) {
                volumesToReturn.add((Volume) libraryItem.getContent());
            }
        }
        return volumesToReturn;
    }

    @OnClick(R.id.my_review_button)
    void onMyReviewClicked() {
        // Opens the write-review screen for this volume with the current review, then finishes, so
        // going back does not return to this screen.
        NavigationHelper.INSTANCE.launchWriteReviewActivity(this, volume.getId(), review);
        finish();
    }

}
