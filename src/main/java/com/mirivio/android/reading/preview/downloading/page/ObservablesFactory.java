/*
 * Builds the Rx pipelines behind a preview/downloading screen and writes their results straight
 * into fields and views of the activity it is given. Download and openable status streams are
 * merged into one status message that drives the activity's status handler and its progress bar on
 * the main thread. The small and large covers are loaded on io threads and combined so that a
 * blurred small cover can show first and the large cover fades in over it, at most once. A
 * separate pipeline loads bookmark, volume and table of contents and reports success as a boolean.
 */
package com.mirivio.android.reading.preview.downloading.page;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadListenerManager.DownloadStatusChangeMessage;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.ui.BaseAnimatorListener;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageConfig;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import static com.mirivio.android.util.RxHelper.errorAction;
import static com.mirivio.android.util.RxHelper.getAsyncToUiTransformer;
import static rx.android.schedulers.AndroidSchedulers.mainThread;

class ObservablesFactory {

    /**
     * Shared by every pipeline here; subscriptions read and replace its package-visible views and
     * content fields.
     */
    private final PreviewDownloadingPage mActivity;
    private final String mContentId;

    ObservablesFactory(PreviewDownloadingPage activity, String contentId) {
        mActivity = activity;
        mContentId = contentId;
    }

    Subscription createDownloadStatusSubscription() {
        // Status changes arrive on io threads and are moved to the main thread before any view is
        // touched.
        return combinedProgressStatus()
                .observeOn(mainThread())
                .doOnSubscribe(() -> mActivity.mProgressIndicator.setLevel(1))
                .doOnNext(newStatus -> {
                    // Runs on each non-null status, so the indeterminate spinner is hidden as soon
                    // as the first real status arrives.
                    mActivity.mInfiniteProgressIndicator.setVisibility(View.GONE);
                    mActivity.mProgressIndicator.setVisibility(View.VISIBLE);
                })
                .subscribe(newStatus -> {
                    mActivity.handleDownloadStatusChanged(newStatus.getDownloadStatus());
                    updateProgressIndicator(newStatus.getDownloadProgress());
                }, errorAction(ObservablesFactory.class.getSimpleName(), "Error downloading content"));
    }

    @RxLogObservable
    private Observable<DownloadStatusChangeMessage> combinedProgressStatus() {
        // combineLatest waits until each source has emitted once, so each source is given an
        // immediate null to let combination start at once. An openable message always wins over
        // download progress. For example, 40/100 progress with openable still null emits the
        // 40/100 message, but once an openable message exists every later combination returns that
        // COMPLETE message. The filter drops the initial null/null pair.
        return Observable.combineLatest(downloadStatus().subscribeOn(Schedulers.io()).mergeWith(Observable.just(null)),
                openableStatus().subscribeOn(Schedulers.io()).mergeWith(Observable.just(null)),
                (downloadProgress, openableStatus) -> openableStatus == null ? downloadProgress : openableStatus).
                filter(newStatus -> newStatus != null);
    }

    private Observable<DownloadStatusChangeMessage> downloadStatus() {
        return DownloadListenerManager.getInstance().
                downloadStatusChanges(mContentId).
                map(newStatus -> {
                    // A COMPLETE status is rebuilt with 100/100 progress, so the bar ends full
                    // whatever progress the event carried.
                    if (newStatus.getDownloadStatus() == DownloadStatus.COMPLETE) {
                        return new DownloadStatusChangeMessage(newStatus.getContentId(), DownloadStatus.COMPLETE, new DownloadProgress(100, 100));
                    }
                    return newStatus;
                });
    }

    private Observable<DownloadStatusChangeMessage> openableStatus() {
        // Only events that report the content as openable pass, and each becomes a COMPLETE
        // 100/100 message, so openable content is shown as fully downloaded.
        return DownloadListenerManager.getInstance().
                openableStatusChanges(mContentId).
                filter(newStatus -> newStatus.isOpenable()).
                map(newStatus -> new DownloadStatusChangeMessage(mContentId, DownloadStatus.COMPLETE, new DownloadProgress(100,100)));
    }

    private void updateProgressIndicator(DownloadProgress downloadProgress) {
        // A message without progress leaves the bar as it was.
        if (downloadProgress != null) {
            mActivity.mProgressIndicator.setMax(downloadProgress.getLength());
            mActivity.mProgressIndicator.setProgress(downloadProgress.getProgress());
        }
    }

    Subscription createCoverLoadingSubscription(ImageConfig smallImageConfiguration, ImageConfig largeImageConfiguration) {

        // Null pairs come from the combine function when nothing new should be shown.
        return smallOrLargeCoverLoaded(smallImageConfiguration, largeImageConfiguration).
                filter(bitmap -> bitmap != null && bitmap.first != null).
                observeOn(mainThread()).
                subscribe(bitmap -> {
                    Boolean isLargeBitmap = bitmap.second;
                    if (isLargeBitmap) {
                        animateLargeCoverIn(bitmap.first);
                    } else {
                        animateSmallCoverIn(bitmap.first);
                    }

                }, errorAction(ObservablesFactory.class.getSimpleName(), "Error downloading bitmap"));
    }

    @RxLogObservable
    private Observable<Pair<Bitmap, Boolean>> smallOrLargeCoverLoaded(ImageConfig smallImageConfiguration, ImageConfig largeImageConfiguration) {
        // Stateful, with one instance per call, so the large-cover flag belongs to a single
        // subscription.
        Func2<Bitmap, Bitmap, Pair<Bitmap, Boolean>> combineFunction = new Func2<Bitmap, Bitmap, Pair<Bitmap, Boolean>>() {

            private boolean isLargeCoverPopulated;

            @Override
            public Pair<Bitmap, Boolean> call(Bitmap smallBitmap, Bitmap largeBitmap) {
                Pair<Bitmap, Boolean> result;
                // Trace: (null, null) gives null; (small, null) gives a blurred small cover,
                // false; the first pair with a large bitmap gives (large, true). After that every
                // pair gives null, so a small cover arriving later never replaces the large one.
                if (largeBitmap != null && !isLargeCoverPopulated) {
                    isLargeCoverPopulated = true;
                    result = new Pair<>(largeBitmap, true);
                } else if (!isLargeCoverPopulated && smallBitmap != null) {
                    result = new Pair<>(ImageHelper.INSTANCE.fastBlur(smallBitmap, 2), false);
                } else {
                    result = null;
                }
                return result;
            }
        };
        return Observable.combineLatest(
                bitmapLoaded(smallImageConfiguration),
                bitmapLoaded(largeImageConfiguration),
                combineFunction);
    }

    private void animateLargeCoverIn(Bitmap bitmap) {
        final ImageView largeCoverView = mActivity.mLargeCoverImageView;
        // Starting at zero alpha makes the new bitmap fade in rather than flash in at full
        // opacity.
        largeCoverView.setAlpha(0f);
        largeCoverView.setImageBitmap(bitmap);

        largeCoverView.animate().
                alpha(1.0f).
                setDuration(300).
                setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The small cover is hidden only after the fade ends, so the large cover
                        // is already fully visible before the small one disappears.
                        mActivity.mSmallCoverImageView.setVisibility(View.GONE);
                    }
                });
    }

    private void animateSmallCoverIn(Bitmap bitmap) {
        final ImageView smallCoverView = mActivity.mSmallCoverImageView;
        smallCoverView.setAlpha(0f);
        smallCoverView.setImageBitmap(bitmap);
        smallCoverView.animate().
                alpha(1.0f).
                setDuration(300);
    }

    private Observable<Bitmap> bitmapLoaded(final ImageConfig imageConfig) {
        // defer postpones getImage until subscription, so it runs on the io scheduler instead of
        // the calling thread. The merged null gives combineLatest a value right away for a cover
        // that is still loading or never loads.
        Observable<Bitmap> startingWithNull = Observable.defer(() -> Observable.just(SaxLiveContentProvider.getInstance().getImage(imageConfig, false, false, false)))
                                        .subscribeOn(Schedulers.io())
                                        .mergeWith(Observable.<Bitmap>just(null));
        return startingWithNull;
    }

    @RxLogObservable
    Observable<Boolean> volumeInfoObtained() {
        // defer makes getVolumeInfo run once per subscription instead of when this method is
        // called.
        return Observable.defer(() -> Observable.just(getVolumeInfo())).compose(getAsyncToUiTransformer());
    }

    /**
     * Returns false if the content cannot be loaded with or without EPUB data, or if building the
     * table of contents throws. The bookmark is assigned before either attempt, so it is set even
     * when loading fails.
     */
    private boolean getVolumeInfo() {
        // Load the content
        String entitlementId = EntitlementsDbProvider.getInstance().getEntitlementId(mContentId);
        mActivity.mBookmark = BookmarkProvider.getInstance().getBookmark(entitlementId);
        try {
            // First try to get book with epub data,
            mActivity.mContent = (Volume) SaxLiveContentProvider.getInstance().getContentWithEPubData(mContentId, true);
        } catch (Exception e1) {
            // Second attempt passes false in place of true; if this also throws, the method
            // returns false.
            try {
                // If this doesn't work, then fallback to get book without epub data.
                mActivity.mContent = (Volume) SaxLiveContentProvider.getInstance().getContentWithEPubData(mContentId, false);
            } catch (Exception e2) {
                return false;
            }
        }

        try {
            // Reset first so non-openable content, or content without EPUB items, ends with an
            // empty table of contents instead of an earlier one.
            mActivity.mToc = new TOCItemList();
            if (BookHelper.isOpenable(mContentId)) {
                EPubUtil.getInstance().updateRenditionSpreadType(mActivity.mContent);
                if (mActivity.mContent.getEPubInfo().getEPubItems() != null) {
                    mActivity.mToc = mActivity.mContent.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
                }
            }
        } catch (Exception e) {
            // An error here still leaves mContent set from the successful load above.
            Log.e(PreviewDownloadingPage.class.getSimpleName(), "Error loading book", e);
            return false;
        }
        return true;
    }

}
