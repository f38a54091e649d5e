/*
 * Shared base listener for a content viewer. It keeps the library's reading status, progress,
 * bookmark and current-read state in step with what the reader does, and it drives the
 * first-time-experience (FTE) dialogs. Opening a book records a progress baseline in
 * `currentBookProgress`. Pausing compares the new progress with that baseline and saves and
 * broadcasts any change. Page turns feed `pageTurnCount`, which `showPulseFTE` checks.
 */
package com.mirivio.android.reading.callbacks;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.content.library.item.ProgressEstimator;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

import java.util.Locale;

public class BaseContentViewerListener<T extends Content> implements ContentViewerListener<T> {
    private static final String TAG = BaseContentViewerListener.class.getSimpleName();

    /**
     * Progress last reported to the rest of the app. It is written by the background tasks in
     * `onOpenBook` and `onPause` and is the baseline that decides whether a pause saves a
     * bookmark.
     */
    private double currentBookProgress;
    /**
     * Counts forward turns only while social reading is active and the pulse FTE is still pending;
     * it is never reset here.
     */
    private int pageTurnCount;

    @Override
    public void onOpenBook(final AbstractContentViewer<T> viewer) {
        final LibraryItem<T> libraryItem = viewer.getDataManager().getLibraryItem();
        final T volume = libraryItem.getContent();
        // The database work runs on a background task, so `onOpenBook` returns before the status
        // or baseline is updated.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // Items not in the user's library (for example, an item with no entitlement row)
                // get no status change, no notifications and no baseline, so `currentBookProgress`
                // stays at its previous value, which starts at 0.
                if (EntitlementsDbProvider.getInstance().isInLibrary(libraryItem.getId())) {
                    currentBookProgress = libraryItem.getProgress();
                    // Only a move from another status into Reading stores the change and sends the
                    // book-opened and started-reading notices; reopening a book that is already
                    // Reading skips straight to the reading notice.
                    if (!libraryItem.getReadingStatus().isReading()) {
                        // The old status is captured before it is overwritten because
                        // `updateReadingStatus` takes both the old and the new status.
                        ReadingStatus previousReadingStatus = libraryItem.getReadingStatus();
                        libraryItem.setReadingStatus(ReadingStatus.Reading);
                        ReadingStateDbProvider.getInstance().updateReadingStatus(
                                libraryItem.getEntitlementId(), libraryItem.getReadingStatus(), previousReadingStatus);
                        BookDataContentChangedNotifier.notifyBookOpened(
                                viewer, volume.getId());
                        Analytics.trackStartedReadingBook(libraryItem);
                    }
                    BookDataContentChangedNotifier.notifyReadingBook(viewer, volume.getId());
                    CurrentReadHelper.getInstance().onCurrentReadChanged(libraryItem);
                }
            }
        }.submit();
    }

    @Override
    public void onCloseBook(AbstractContentViewer<T> viewer) {
    }


    @Override
    public void onCreate(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onResume(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onPostResume(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onPause(AbstractContentViewer<T> viewer) {
        final LibraryItem<T> libraryItem = viewer.getDataManager().getLibraryItem();
        final T volume = libraryItem.getContent();
        // The date-last-read notice and the current-read update run straight away on the calling
        // thread; only progress estimation and saving go to the background.
        if (EntitlementsDbProvider.getInstance().isInLibrary(libraryItem.getId())) {
            BookDataContentChangedNotifier.notifyBookDateLastReadChanged(viewer, volume.getId(), libraryItem.getBookmark().getDate());
            CurrentReadHelper.getInstance().onCurrentReadChanged(libraryItem);
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    // Only `Volume` content gets its progress re-estimated here; other content
                    // types keep whatever progress the item already holds.
                    if (libraryItem.getContent() instanceof Volume) {
                        ProgressEstimator.setEstimatedBookProgress(libraryItem);
                    }
                    // This is an exact double comparison against the baseline. For example, a
                    // baseline of 0.40 and a new progress of 0.42 saves the bookmark, sends both
                    // values in the change notice, and then moves the baseline to 0.42, so a
                    // second pause with no reading saves nothing.
                    if (libraryItem.getProgress() != currentBookProgress) {
                        BookmarkProvider.getInstance().saveBookmark(libraryItem.getBookmark(), libraryItem.isPreview());
                        BookDataContentChangedNotifier.notifyBookProgressChanged(
                                viewer,
                                volume.getId(),
                                libraryItem.getProgress(),
                                currentBookProgress
                        );
                        currentBookProgress = libraryItem.getProgress();
                    }
                }
            }.submit();
        }
        // Runs on every pause, whether or not the item is in the library.
        SocialRequestHelper.getInstance().sendStatsAndAwards();
    }

    @Override
    public void onDestroy(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onChapterLoaded(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        // The FTE check runs before progress is read, on each loaded page.
        viewer.runFTEs();
        double bookProgress = viewer.getCurrentChapterLocationDelegate().getBookProgress();
        // The cast truncates, so a progress of 0.456 is logged as 45%.
        int bookProgressPercentage = (int) (100 * bookProgress);
        Log.d(TAG, String.format(Locale.ENGLISH, "Current progress: %d%%", bookProgressPercentage));
    }

    @Override
    public boolean showFTEs(AbstractContentViewer<T> viewer) {
        // Short-circuits so at most one FTE dialog is shown per call, and the reading-menu help
        // always has priority over the pulse dialog.
        return showReadingMenuFTE(viewer)
                || showPulseFTE(viewer);
    }

    public int getPageTurnCount() {
        return pageTurnCount;
    }

    @Override
    public boolean shouldShowMoreFTEs(int dialogId) {
        // True only for the two FTE dialogs this class shows; every other dialog id returns false.
        return dialogId == R.id.fte_message_reading_menu_help
                || dialogId == R.id.fte_comments_pulse_dialog;
    }

    /**
     * Unlike the pulse FTE, this never clears its own preference, so it shows again until other
     * code turns `SETTINGS_NEEDS_FTE_READING_MENU_HELP` off.
     */
    protected boolean showReadingMenuFTE(final AbstractContentViewer<T> viewer) {
        // Show reading menu help dialog
        if (SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_READING_MENU_HELP.get()
                && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ANONYMOUS_FTE.get()
                && !UserProvider.getInstance().isAnonymousUser()
                ) {
            UIHelper.INSTANCE.showDialogOnUIThread(viewer, R.id.fte_message_reading_menu_help);
            return true;
        }

        return false;
    }

    protected boolean showPulseFTE(final AbstractContentViewer<T> viewer) {
        // Fires only when `pageTurnCount` is exactly 2. Because that counter grows only while the
        // same preference is true, clearing the preference below also stops the counting, so the
        // dialog shows at most once.
        if (viewer.isSocialReadingActive(true) && SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.get() &&
                Application.IS_JAPAN_APP && pageTurnCount == 2 && !UserProvider.getInstance().isUserChild()) {
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.put(false);
            UIHelper.INSTANCE.showDialogOnUIThread(viewer, R.id.fte_comments_pulse_dialog);
            viewer.hideOverlay();
            return true;
        }

        return false;
    }

    @Override
    public void onGoForward(AbstractContentViewer<T> viewer) {
        // Uses the same two conditions as the first two checks in `showPulseFTE`, so turns made
        // while social reading is off do not count toward the pulse dialog.
        if (viewer.isSocialReadingActive(true) && SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.get()) {
            pageTurnCount++;
        }
    }

    @Override
    public void onGoBackward(AbstractContentViewer<T> viewer) {
    }
}
