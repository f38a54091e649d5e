/*
 * Base activity that shows an ePub volume. It loads the chapter list in a task and checks whether
 * a preview has any readable chapter. When it does, it runs the subclass hooks doOnCreateTasks
 * inside the task and then doPostOnCreateTasks; when it doesn't, it shows an error dialog. Chapter
 * moves go through checkChapter, which uses getUnlockedChapter to find the nearest unlocked
 * chapter and then prompts about locked chapters, purchase or finishing the book. The shared flag
 * shouldShowBackOutPrompt makes back and home actions show a one-time exit dialog for anonymous
 * users; any purchase prompt or exit dialog clears it.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.reading.callbacks.ContentViewerListener;
import com.mirivio.android.reading.callbacks.EPubContentViewerListener;
import com.mirivio.android.reading.callbacks.EPubNavigationViewerListener;
import com.mirivio.android.reading.callbacks.NavigationViewerListener;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.DefaultScrubberModel;
import com.mirivio.android.reading.common.EPubPageHistoryViewController;
import com.mirivio.android.reading.common.PageHistoryViewController;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubViewer;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.screens.nav.ContentViewerActionBarController;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;

/**
 *         This activity will be used to show epubs
 */
public abstract class AbstractEPubViewer extends AbstractContentViewer<Volume> {

    /**
     * Chapters in reading order, assigned by the load task's doTask and read by
     * getChapterNumberFromBookmark and hasUnlockedChapter; it stays null until that task has run.
     */
    protected TOCItemList toc;
    /**
     * Set in onPostExecute only after a successful load, and only for anonymous users; cleared by
     * showPurchasePreviewPromptForChapter and showFTEBackingOutDialog, so the exit dialog appears
     * at most once per load.
     */
    protected boolean shouldShowBackOutPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ePub is loaded on a background thread
        loadEPubViewerTask = new StatelessAsyncTask() {
            // Both flags are written in doTask and read in onPostExecute, where together they pick
            // one of three outcomes: open the book, show the no-preview-chapters dialog or show
            // the loading error.
            private boolean isTOCLoaded = false;
            private boolean tocHasUnlockedChapter = false;

            @Override
            protected void doTask() {
                // If the default item list yields no chapters, the list is fetched again with
                // getEPubItems(true); only an empty result from both calls counts as a failed
                // load.
                toc = content.getEPubInfo().getEPubItems().getChaptersInReadingOrder();

                if (toc.isEmpty()) {
                    toc = content.getEPubInfo().getEPubItems(true).getChaptersInReadingOrder();
                }

                isTOCLoaded = !toc.isEmpty();

                if (isTOCLoaded) {
                    // hasUnlockedChapter iterates over toc, so it must run after toc is assigned
                    // above.
                    tocHasUnlockedChapter = hasUnlockedChapter();

                    if (tocHasUnlockedChapter) {
                        // Subclass setup runs only when there is at least one readable chapter, so
                        // doOnCreateTasks can assume a loaded, non-empty toc.
                        doOnCreateTasks();
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                if (isTOCLoaded && tocHasUnlockedChapter) {
                    shouldShowBackOutPrompt = UserProvider.getInstance().isAnonymousUser();

                    doPostOnCreateTasks();
                } else if (isTOCLoaded) {
                    // Suppressing the immersive-mode response before the dialog keeps the dialog
                    // from being disturbed by the exit-immersive handling while it is shown.
                    setSuppressExitImmersiveModeResponse(true);
                    String errorMessage = getString(R.string.no_preview_chapters_available_dialog_message);
                    DialogFactory.getMessageDialog(AbstractEPubViewer.this, null, errorMessage, null, true)
                            .show(AbstractEPubViewer.this);
                } else {
                    setSuppressExitImmersiveModeResponse(true);
                    DialogFactory.getBookLoadingError(AbstractEPubViewer.this, content.getId(), true)
                            .show(AbstractEPubViewer.this);
                }

                // Runs after every branch, including both error dialogs, so an onLoaded override
                // cannot assume the book opened.
                AbstractEPubViewer.this.onLoaded();
            }
        };

        loadEPubViewerTask.submit();
    }

    /* BEGIN LOAD HANDLING */
    private StatelessAsyncTask loadEPubViewerTask;

    /**
     * False before onCreate has created the task and while the task is still pending or running.
     */
    protected boolean hasLoaded() {
        return loadEPubViewerTask != null && loadEPubViewerTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    protected void onLoaded() {

    }

    /* END LOAD HANDLING */

    @Override
    protected void onContentLinked() {
        super.onContentLinked();
        // Connects once content is linked; onDestroy disconnects the same library item before
        // calling super, while the data manager can still supply it.
        ContentManager.INSTANCE.connect(getDataManager().getLibraryItem());
    }

    @Override
    protected void onDestroy() {
        ContentManager.INSTANCE.disconnect(getDataManager().getLibraryItem());
        super.onDestroy();
    }

    @Override
    protected ContentViewerListener<Volume> createContentViewerListener() {
        return new EPubContentViewerListener();
    }

    @Override
    protected NavigationViewerListener<Volume> createNavigationViewerListener() {
        return new EPubNavigationViewerListener<>();
    }

    @Override
    protected int getChapterNumberFromBookmark(Bookmark bookmark) {
        // The bookmark's chapter path is mapped to an index in toc, so this depends on the load
        // task having filled toc.
        int chapter = Helper.getChapterNumberFromBookmark(bookmark, toc);
        Log.d(getClass().getSimpleName() + ".onCreate", "path: " + bookmark.getChapterPath() + " chapter: " + chapter);

        return chapter;
    }

    @Override
    public EPubScrubber getScrubber() {
        // The cast holds because setupScrubber returns the EPubScrubber found in the layout.
        return (EPubScrubber) super.getScrubber();
    }

    public void linkScrubberToSettings() {
        getSettings().linkScrubber();
    }

    public View getSettingsToast() {
        return findViewById(R.id.setting_buttons_container);
    }

    @Override
    public EPubInfo.PageProgression getPageProgression() {
        return content.getEPubInfo().getPageProgression();
    }

    @Override
    public void showOverlay(InteractionType interaction) {
        super.showOverlay(interaction);

        // Whenever an overlay is shown, the page-history button moves aside, whatever the
        // interaction type.
        getPageHistoryView().moveToSecondaryPosition();
    }

    @Override
    public void hideOverlay() {
        super.hideOverlay();
        // Hiding the overlay also deactivates the scrubber and settings, so isAnyOverlayActive no
        // longer reports them.
        if(isScrubberActive()) {
            getScrubber().deactivate();
        }

        if(isSettingsActive()) {
            getSettings().onHide();
        }
    }

    public void showScrubber() {
        if (!isScrubberActive()) {
            // The scrubber starts at the current page reference. A repeat call while it is already
            // active does nothing, so the history button is not moved twice.
            getScrubber().activate(getPageReference());

            // The history icon is only moved to its secondary position outside of immersive mode
            if (!DeviceUtil.isImmersiveMode(this)) {
                getPageHistoryView().moveToSecondaryPosition();
            }
        }
    }

    public void hideScrubber() {
        if (isScrubberActive()) {
            getScrubber().deactivate();
        }
    }

    public boolean isScrubberActive() {
        return getScrubber().isActive();
    }

    public boolean isSettingsActive() {
        return getSettings().isActive();
    }

    @Override
    public boolean isAnyOverlayActive() {
        return isScrubberActive() || isSettingsActive() || super.isAnyOverlayActive();
    }

    @Override
    protected ContentViewerActionBarController createViewerActionBarController() {
        return new ContentViewerActionBarController<>(this);
    }

    /**
     * This method initializes the epub scrubber
     * @return the EPubScrubber found in the layout
     */
    @Override
    protected EPubScrubber setupScrubber() {
        // The scrubber model takes its direction from isPageProgressionRightToLeft, so
        // right-to-left books get a mirrored scrubber.
        EPubScrubber epubScrubber = (EPubScrubber) findViewById(R.id.scrubber);
        epubScrubber.setDelegate(getOverlayDelegate());
        epubScrubber.setModel(new DefaultScrubberModel(getCurrentChapterLocationDelegate(),
                isPageProgressionRightToLeft()));
        return epubScrubber;
    }

    @Override
    public synchronized EPubPageHistoryViewController getPageHistoryView() {
        return (EPubPageHistoryViewController) super.getPageHistoryView();
    }

    @Override
    protected PageHistoryViewController setupPageHistoryView() {
        return new EPubPageHistoryViewController(this, (ImageView) findViewById(R.id.epub_page_history_view_back));
    }


    @Override
    protected Pair<Integer, Boolean> getInitialChapter(Intent intent) {
        // The chapter chosen by super is moved forward to the first unlocked chapter. For example,
        // if super returns (2, true) and chapters 2 and 3 are locked but 4 is unlocked, the result
        // is (4, false). If no chapter is unlocked before the end, super's pair is returned
        // unchanged.
        Pair<Integer, Boolean> initialChapter = super.getInitialChapter(intent);

        int initialUnlockedChapter = initialChapter.first;
        ChapterState state =  EPubUtil.getInstance().getChapterState(content.getEPubInfo(),
                getDataManager().getLibraryItem().isPreview(), initialUnlockedChapter);

        // The loop relies on getChapterState returning doesNotExist past the last chapter;
        // otherwise it would not stop.
        while (state != ChapterState.unlocked && state != ChapterState.doesNotExist) {
            initialUnlockedChapter += 1;

            state = EPubUtil.getInstance().getChapterState(content.getEPubInfo(),
                    getDataManager().getLibraryItem().isPreview(), initialUnlockedChapter);
        }

        // The second element is forced to false only when the chapter was actually shifted;
        // otherwise super's value is kept.
        if (state == ChapterState.unlocked && initialUnlockedChapter != initialChapter.first) {
            return new Pair<Integer, Boolean>(initialUnlockedChapter, false);
        } else {
            return initialChapter;
        }
    }

    private void showPurchasePreviewPromptForChapter(int newPosition) {
        // A target before the current position opens the locked-chapter screen. A target at or
        // after it is treated as running past the preview and opens the end-of-preview screen.
        if (newPosition < getCurrentTocPosition()) {
            NavigationHelper.INSTANCE.launchLockedChapterActivity(this, content);
        } else {
            setSuppressExitImmersiveModeResponse(true);
            NavigationHelper.INSTANCE.launchEndOfPreviewActivity(this, content);
        }
        this.shouldShowBackOutPrompt = false;
    }

    private void showGoToNextUnlockedChapterPrompt(int oldPosition, int nextUnlockedPosition) {
        // The dialog wording and the skip action follow the direction of travel. Skipping
        // backwards passes goToEndOfChapter true, so the reader lands at the end of the earlier
        // unlocked chapter.
        boolean goingForward = oldPosition < nextUnlockedPosition;

        String title = getString(R.string.locked_chapter_title);
        String message = goingForward ? getString(R.string.locked_chapter_message_next) : getString(R.string.locked_chapter_message_prev);
        String cancel = getString(R.string.locked_chapter_cancel);
        String skip = goingForward ? getString(R.string.locked_chapter_continue) : getString(R.string.locked_chapter_back);
        String buy;

        Price price = PriceProvider.getInstance().getPriceByContentId(getContent().getId());
        // The buy label shows the price only when the price provider has one for this content.
        if (price != null) {
            buy = getString(R.string.locked_chapter_buy_x, price.getDefaultDisplayString());
        } else {
            buy = getString(R.string.locked_chapter_buy);
        }

        DialogFactory.getThreeButtonDialog(this, title, message, cancel, buy, skip,
                null,
                () -> PurchaseHelper.INSTANCE.startPurchase(this, getContent(), null),
                () -> goToChapter(nextUnlockedPosition, !goingForward),
                true,
                null,
                Application.isKoboAndNotZeusLauncher()).show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in/purchase delegate gets the first chance at the result. Only if it does not
        // handle the code, or its onActivityResult returns false, does this method fall back.
        SignInPurchaseDelegate delegate = new SignInPurchaseDelegate(this, null,
                new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), true);
        if (!delegate.handlesRequestCode(requestCode) || !delegate.onActivityResult(requestCode, resultCode, data)) {
            // Request code 269 only turns the immersive-mode suppression back off and is not
            // passed on to super.
            if (requestCode == 269) {
                setSuppressExitImmersiveModeResponse(false);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starting at newPosition, the search steps toward the direction of travel until it finds an
     * unlocked chapter. For example, with old 3, new 5 and 8 entries, if 5 is locked and 6
     * unlocked, it returns 6. When old equals new, the step is -1. If no chapter is found, it
     * returns -1 or tocSize.
     */
    private int getUnlockedChapter(int oldPosition, int newPosition) {
        final int tocSize = getTocSize();
        int increment = oldPosition < newPosition ? 1 : -1;

        while (newPosition >= 0 && newPosition < tocSize) {
            int newChapterNum = newPosition;
            if (this instanceof AbstractFLEPubViewer) {
                // For fixed-layout viewers, a position is converted with getFirstChapterNumber
                // before its lock state is looked up.
                newChapterNum = ((AbstractFLEPubViewer)this).getFirstChapterNumber(newPosition);
            }
            final ChapterState state = EPubUtil.getInstance().getChapterState(content.getEPubInfo(),
                    getDataManager().getLibraryItem().isPreview(), newChapterNum);
            switch (state) {
                case unlocked:
                    return newPosition;
                default:
                    newPosition = newPosition + increment;
                    break;
            }
        }

        return newPosition; // Book doesn't have an unlocked chapter in the given direction
    }

    private boolean hasUnlockedChapter() {
        // Only previews can have locked chapters; the scan checks chapter numbers 0 to
        // toc.size()-1 and returns false for an empty toc.
        if (getDataManager().getLibraryItem().isPreview()) {
            final int tocSize = toc.size();
            for (int chapterNum = 0; chapterNum < tocSize; ++chapterNum) {
                final ChapterState state = EPubUtil.getInstance().getChapterState(content.getEPubInfo(),
                        getDataManager().getLibraryItem().isPreview(), chapterNum);
                if (state == ChapterState.unlocked) {
                    return true;
                }
            }
            return false;
        } else {
            // All chapters are unlocked if we're not a preview
            return true;
        }
    }

    /**
     * We call this method when the user requests to move to a different chapter. It will
     * check if that chapter is valid (i.e. it is not locked) and, if it is, then it returns
     * true so that the position can be passed to goToChapter(). If the chapter is
     * not valid, then it will instead display a prompt asking their next course of action and
     * return false
     * @param newPosition the requested table of contents position
     * @return whether the requested position can be opened
     */
    public boolean checkChapter(int newPosition) {
        // Only an in-range position whose chapter is unlocked returns true; every other path
        // returns false, possibly after showing a dialog.
        if (newPosition < 0) {
            return false;
        } else if (newPosition < getTocSize()) {
            final int oldPosition = getCurrentTocPosition();
            int validNewPosition = getUnlockedChapter(oldPosition, newPosition);
            if (validNewPosition == newPosition) {
                return true;
            } else if (validNewPosition >= 0 && validNewPosition < getTocSize()) {
                showGoToNextUnlockedChapterPrompt(oldPosition, validNewPosition);
            } else {
                showPurchasePreviewPromptForChapter(newPosition);
            }
        } else if (getDataManager().getLibraryItem().isPreview()
                && !PriceProvider.getInstance().isFree(content.getId())) {
            showPurchasePreviewPromptForChapter(newPosition);
        } else if (getDataManager().getLibraryItem().isPreview()) {
            DialogFactory.getDownloadFreeContentDialog(this, content).show(this);
        } else if (!UserProvider.getInstance().isAnonymousUser()) {
            DialogFactory.getMarkAsClosedDialog(this, () -> {
                // The book is marked finished only when the user confirms in the dialog, and the
                // review prompt follows it.
                BookHelper.markAsFinished(contentProvider, getDataManager().getLibraryItem(), false);
                NavigationHelper.INSTANCE.tryWriteReviewAfterBookClosed(this, content);
            }).show(this);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The exit dialog replaces the normal back behaviour once; after it is shown the flag is
        // false and back works normally.
        if (shouldShowBackOutPrompt) {
            showFTEBackingOutDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean doHomeButtonAction() {
        // Anonymous users either get the exit dialog or go through doBackPressedAction(true).
        // Signed-in users get the default back and then the inherited home action. The method
        // always returns true.
        if (UserProvider.getInstance().isAnonymousUser()) {
            if (shouldShowBackOutPrompt) {
                showFTEBackingOutDialog();
            } else {
                doBackPressedAction(true);
            }
        } else {
            super.onBackPressed();
            super.doHomeButtonAction();
        }

        return true;
    }

    private void showFTEBackingOutDialog() {
        Resources resources = getResources();
        final Volume volume = getContent();

        boolean isFree = PriceProvider.getInstance().isFree(volume.getId());
        Price price = PriceProvider.getInstance().getPriceByContentId(volume.getId());

        String buyNowText;
        // Because && binds tighter than ||, the plain label is used either for anonymous users of
        // the Japan app or whenever no price is known. The latter case also keeps
        // getDefaultDisplayString from being called on a null price.
        if (Application.IS_JAPAN_APP && UserProvider.getInstance().isAnonymousUser()
                || price == null) {
            buyNowText = getString(R.string.buy_now);
        } else {
            buyNowText = getString(R.string.buy_now_x, price.getDefaultDisplayString());
        }

        String title = resources.getString(R.string.fte_backing_out_prompt_title);
        // Free books get a different message, matching the two-button dialog chosen below.
        String message = resources.getString(isFree ? R.string.fte_backing_out_prompt_free_message_reading_list : R.string.fte_backing_out_prompt_message_reading_list);
        String saveText = resources.getString(R.string.add);
        String noThanksText = resources.getString(R.string.fte_backing_out_prompt_no_thanks);

        // A purchase starts for any user, but the analytics events are recorded only for anonymous
        // users.
        Runnable buyNow = () -> {
            PurchaseHelper.INSTANCE.startPurchase(this, volume, null);
            if (UserProvider.getInstance().isAnonymousUser()) {
                Analytics.trackFteExitPreviewBuy(volume.getId(), volume.getTitle());
                Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_Buy);
            }
        };
        Runnable save = () -> {
            // Free books are added with download level 3, paid ones with 2. isFree is checked again
            // when the button is pressed, not taken from the dialog setup.
            final int downloadLevel = PriceProvider.getInstance().isFree(volume.getId()) ? 3 : 2 ;
            final AddContentToLibraryContext context =
                    new AddContentContextBuilder(this, volume, downloadLevel).shouldDownload(true).build();
            BookAdder.INSTANCE.addBookWith3gConfirmationDialog(context);

            if (UserProvider.getInstance().isAnonymousUser()) {
                Analytics.trackFteExitPreviewSavePreview(volume.getId(), volume.getTitle());
                Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_SavePreview);
            }
        };
        // Unlike buy and save, the dismiss event is tracked for every user before leaving through
        // doBackPressedAction(true).
        Runnable noThanks = () -> {
            Analytics.trackFteExitPreviewDismiss(volume.getId(), volume.getTitle());
            doBackPressedAction(true);
        };

        // Free books get only dismiss and save buttons. Paid books add a buy button, and their
        // dialog takes the isKoboAndNotZeusLauncher value as its last argument.
        if (isFree) {
            DialogFactory.getTwoButtonDialog(title, message, noThanksText, saveText, noThanks, save, true)
                    .build()
                    .show(this);
        } else {
            boolean finish = Application.isKoboAndNotZeusLauncher();
            DialogFactory.getThreeButtonDialog(this, title, message,
                    buyNowText, saveText, noThanksText, buyNow, save, noThanks, true, null, finish)
                .show(this);
        }
        // The flag is cleared as soon as the dialog is shown, whichever button is pressed. The
        // exit-preview page view is recorded each time the dialog appears.
        shouldShowBackOutPrompt = false;
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_ExitPreview);
    }

    /**
     * Called from the load task's doTask only after toc is non-empty and has an unlocked chapter.
     */
    protected abstract void doOnCreateTasks();

    /**
     * Called from onPostExecute under the same condition as doOnCreateTasks, after
     * shouldShowBackOutPrompt is set.
     */
    protected abstract void doPostOnCreateTasks();

    /**
     * Bounds every position check in checkChapter and getUnlockedChapter, so it must match the
     * positions getCurrentTocPosition and goToChapter use.
     */
    protected abstract int getTocSize();

    public abstract int getCurrentTocPosition();

    public abstract boolean goToLink(String url);

    /**
     * The second argument is true when moving backwards past a locked chapter, so the view opens
     * at the end of the target chapter.
     */
    protected abstract void goToChapter(int position, boolean goToEndOfChapter);
}
