/*
 * Adapts the EPub reader to fixed-layout books, which it navigates by spread rather than by
 * chapter. spreadsToc is built from the content and toc through FLEPubUtil and maps each spread
 * index to its pages, while currentSpreadNum holds the reader's position. After creation the list
 * is built and the start spread is derived from the launch intent, skipping locked chapters. An
 * orientation change may rebuild the list while keeping the current first chapter. Dog-ears,
 * bookmarks and page references are expressed in these numbers, and an intent that arrives before
 * loading is held until onLoaded.
 */
package com.mirivio.android.reading.fixedlayout;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.settings.FLEPubSettingsManager;
import com.mirivio.android.settings.SettingView;
import com.mirivio.android.settings.SettingsManager;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FLEPubUtil;

import java.util.List;

public abstract class AbstractFLEPubViewer extends AbstractEPubViewer {
    protected List<PageSpread> spreadsToc;
    protected int currentSpreadNum;
    protected Intent pendingIntent;
    private int orientation;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting orientation is recorded so that onConfigurationChanged can reset zoom only
        // on an actual rotation.
        orientation = getResources().getConfiguration().orientation;

        // The opened event fires only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            EventEngineHelper.INSTANCE.fireFlepubOpenedEvent(content);
        }
    }

    /*  (non-Javadoc)
     * @see com.mirivio.android.reading.AbstractEPubViewer#doOnCreateTasks()
     */
    @Override
    protected void doOnCreateTasks() {
        // updates the spread type if required
        EPubUtil.getInstance().updateRenditionSpreadType(content);
    }

    @Override
    protected void doPostOnCreateTasks() {
        // The spread list must exist first, because getInitialChapter and
        // convertChapterNumberToSpreadNumber both read spreadsToc.
        initializeSpreadToc();
        int chapNum = getInitialChapterNum(getIntent());
        currentSpreadNum = convertChapterNumberToSpreadNumber(chapNum);

        // Set the mode for the scrubber
        getScrubber().setFLEPubMode();
    }

    @Override
    protected Pair<Integer, Boolean> getInitialChapter(Intent intent) {
        Pair<Integer, Boolean> initialChapterRes = super.getInitialChapter(intent);

        //if the initial chapter is locked, move forward to the first spread that starts with an unlocked chapter
        int initialUnlockedChapter = initialChapterRes.first;
        // The requested chapter is aligned to its spread's first chapter, so the lock check and
        // any new position always refer to the start of a spread.
        int spreadIdx = convertChapterNumberToSpreadNumber(initialUnlockedChapter);
        initialUnlockedChapter = getFirstChapterNumber(spreadIdx);
        EPubInfo epubInfo = getContent().getEPubInfo();
        ChapterState initialChapterState = EPubUtil.getInstance().getChapterState(epubInfo,
                getDataManager().getLibraryItem().isPreview(), initialUnlockedChapter);
        // Scans forward one spread at a time. Running off the end marks the state doesNotExist,
        // which keeps the original request. For example, if chapter 4 is requested in spread 2,
        // whose first chapter is locked, and spread 3 starts with unlocked chapter 6, the result
        // becomes (6, false).
        while (initialChapterState != ChapterState.unlocked && initialChapterState != ChapterState.doesNotExist) {
            spreadIdx++;
            if (spreadIdx >= spreadsToc.size()) {
                initialChapterState = ChapterState.doesNotExist;
                break;
            }
            initialUnlockedChapter = getFirstChapterNumber(spreadIdx);
            initialChapterState = EPubUtil.getInstance().getChapterState(epubInfo, getDataManager().getLibraryItem().isPreview(),
                    initialUnlockedChapter);
        }

        if (initialChapterState == ChapterState.unlocked) {
            // A new pair, with false as its second value, is built only when the chapter changed;
            // otherwise the superclass pair is returned as is.
            if (initialUnlockedChapter != initialChapterRes.first) {
                initialChapterRes = new Pair<>(initialUnlockedChapter, false);
            }
        }

        return initialChapterRes;
    }

    protected int getInitialChapterNum(Intent intent) {
        int chapNum = getInitialChapter(intent).first;
        // A negative chapter number is clamped to 0.
        if (chapNum < 0) {
            chapNum = 0;
        }
        return chapNum;
    }

    /**
     * A linear search finds the spread holding the chapter's item; a chapter that no spread
     * contains maps to spread 0.
     */
    protected int convertChapterNumberToSpreadNumber(int chapterNumber) {
        EPubItem item = toc.getEPubItem(chapterNumber);
        for (int i = 0; i < spreadsToc.size(); i++) {
            PageSpread spread = spreadsToc.get(i);
            if (spread.hasEPubItem(item)) {
                return i;
            }
        }
        return 0;
    }

    private void initializeSpreadToc() {
        spreadsToc = FLEPubUtil.getInstance().initializeSpreadToc(content, toc);
    }

    public int getFirstChapterNumber(int spreadNumber) {
        return FLEPubUtil.getInstance().getFirstChapterNumber(spreadsToc, toc, spreadNumber, getPageProgression());
    }

    public int convertSpreadNumberToChapterNumber(int spreadNumber, boolean rightSide) {
        return FLEPubUtil.getInstance().convertSpreadNumberToChapterNumber(spreadsToc, toc, spreadNumber, rightSide);
    }

    public boolean isValidSpreadNumber(int spreadNumber) {
        return spreadNumber >= 0 && spreadNumber < spreadsToc.size();
    }

    public Dogear createDogearForCurrentPage(int chapterNumber) {
        String chapId = ContentManager.INSTANCE.getEmptyFrameURL();
        // A chapter number outside the toc keeps the empty-frame URL as its chapter id.
        if (chapterNumber >= 0 && chapterNumber < toc.size()) {
            chapId = content.getChapterRelativePath(chapterNumber);
        }

        // The whole page is recorded as the position within the chapter, and book progress is the
        // chapter's share of the toc: chapter 5 of 20 gives 0.25.
        double percentageInChapter = 1.0;
        double percentageRead = (double) chapterNumber / toc.size();
        long timestamp = DateUtil.getStandardDate();

        return new Dogear(content.getId(), chapId, "kobo.1.1", percentageRead, percentageInChapter, chapterNumber, timestamp);
    }

    public boolean isTwoPages() {
        return isTwoPages(currentSpreadNum);
    }

    public boolean isTwoPages(int spreadNumber) {
        PageSpread spread = spreadsToc.get(spreadNumber);
        return spread.hasTwoPages();
    }

    public boolean isDoublePageSkeleton() {
        return isDoublePageSkeleton(currentSpreadNum);
    }

    /**
     * @return true if the spread exists and is not centered
     */
    public boolean isDoublePageSkeleton(int spreadNumber) {
        // Indices at or beyond the spread count return false instead of reading the list.
        return spreadNumber < spreadsToc.size() ? !spreadsToc.get(spreadNumber).isCenter() : false;
    }

    public int getSpreadCount() {
        return spreadsToc.size();
    }

    public PageSpread getCurrentSpread() {
        return spreadsToc.get(currentSpreadNum);
    }

    public int getCurrentSpreadNumber() {
        return currentSpreadNum;
    }

    @Override
    public PageReference getPageReference() {
        // The position is reported as a spread index out of the spread count, not as a chapter.
        return new PageReference(currentSpreadNum, getSpreadCount(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Zoom resets only when the orientation actually changes; other configuration changes skip
        // it.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            resetZoom();
        }

        // Setting up the content if we have already finished loading
        if (hasLoaded()) {
            // A spread list only exists to rebuild once loading has finished; FLEPubUtil decides
            // from the content whether the spreads are reloaded.
            boolean needToLoadSpreads = FLEPubUtil.getInstance().needToReloadSpreadsOnOrientationChange(content);
            handleConfigurationChanged(needToLoadSpreads);
        }
        super.onConfigurationChanged(newConfig);
    }

    protected void handleConfigurationChanged(boolean needToLoadSpreads) {
        if (needToLoadSpreads) {
            // The first chapter of the current spread is captured before the rebuild and converted
            // back afterward, so the same page stays current. If two-page spreads become single
            // pages, spread 3 holding chapters 6 and 7 becomes spread 6.
            final int currentChapter = getFirstChapterNumber(currentSpreadNum);
            initializeSpreadToc();
            currentSpreadNum = convertChapterNumberToSpreadNumber(currentChapter);
            // Listeners get onChapterLoaded after the rebuild, so they run against the new spread
            // numbering.
            lifecycleDispatcher.onChapterLoaded(this);
        }
    }

    public abstract void resetZoom();

    public int getPageCount() {
        return toc.size();
    }

    @Override
    public void setPulseVisible(boolean visible) {
    }

    /* (non-Javadoc)
     * @see com.mirivio.android.reading.AbstractEPubViewer#setupSettings()
     */
    @Override
    protected SettingView setupSettings() {
        SettingView settingView = super.setupSettings();

        settingView.setNightMode(true);

        return settingView;
    }

    @Override
    protected SettingsManager createSettingsManager() {
        return new FLEPubSettingsManager(this);
    }

    @Override
    protected AbstractEPubViewerOverlayDelegate createOverlayDelegate() {
        return new FLEPubOverlayDelegate(this);
    }

    @Override
    protected CurrentChapterLocationDelegate createLocationDelegate() {
        return new FLEPubLocationDelegate(this);
    }

    @Override
    public void showOverlay(InteractionType interaction) {
        super.showOverlay(interaction);

        if (!isSettingsActive()) {
            getSettings().onShowOverlay(interaction);
        }
        // The page history view is shown through runOnUiThread. Before that, the settings panel
        // reacts to the interaction, unless settings are already open.
        runOnUiThread(() -> getPageHistoryView().show());
    }

    @Override
    public void hideOverlay() {
        super.hideOverlay();

        runOnUiThread(() -> {
            getPageHistoryView().hide();

            // Move the page history view back to the primary position
            getPageHistoryView().moveToPrimaryPosition();
        });

        // When overlay closes, update bookmark
        if (spreadsToc != null) {
            // The null check covers an overlay hidden before doPostOnCreateTasks has built the
            // spread list.
            updateBookmark();
        }
    }

    public void updateBookmark() {
        // Update the bookmark
        int chapterNumber = getFirstChapterNumber(currentSpreadNum);
        // A chapter number of -1 is skipped. needToBookmark also rules out active scrubbing and
        // locked chapters.
        if (chapterNumber != -1 && needToBookmark(chapterNumber)) {
            saveBookmark();
        }
    }

    /**
     * Overriding this method for FLEPubs.
     */
    @Override
    protected void saveBookmark() {
        int chapterNumber = getFirstChapterNumber(currentSpreadNum);
        String chapterURL = content.getChapterRelativePath(chapterNumber);
        // The first spread stores -1 as the page location, and every other spread stores 1.
        double pageLocation = (currentSpreadNum == 0) ? -1 : 1;

        double bookProgress = getCurrentChapterLocationDelegate().getBookProgress();

        // Save bookmark
        BookmarkHelper.updateLocalBookmark(bookmarkThreadPoolExecutor, getDataManager().getLibraryItem(), chapterURL,
                "kobo.1.1", bookProgress, pageLocation, chapterNumber, "");
    }

    private boolean needToBookmark(int currentChapter) {
        // No bookmark is saved while the scrubber is active.
        if (isScrubberActive()) {
            return false;
        }
        EPubItem chapter = toc.getEPubItem(currentChapter);
        if (EPubUtil.getInstance().isChapterLocked(chapter.getFullPath())) {
            return false;
        }
        return true;
    }

    /**
     * Shared code sees the spread count as the toc size and the spread index as the toc position.
     */
    protected int getTocSize() {
        return getSpreadCount();
    }

    public int getCurrentTocPosition() {
        return getCurrentSpreadNumber();
    }

    String getChapterPath(int spreadNum, boolean rightSide) {
        // An out-of-range spread and a missing page on the requested side both fall back to the
        // empty-frame URL.
        if (spreadNum >= 0 && spreadNum < spreadsToc.size()) {
            PageSpread spread = spreadsToc.get(spreadNum);
            EPubItem item = spread.getPage(rightSide);
            if (item == null) {
                return ContentManager.INSTANCE.getEmptyFrameURL();
            } else {
                return item.getFullPath();
            }
        }
        return ContentManager.INSTANCE.getEmptyFrameURL();
    }

    @Override
    protected OptionsMenuDelegate initOptionsMenuDelegate() {
        return new FLEPubViewerOptionsMenuDelegate(this);
    }

    @Override
    public void handleDisplayAnnotationsIcon() {
        // do nothing
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);

        // An intent received before loading finishes is stored for onLoaded to replay; a newer one
        // replaces any intent already waiting.
        if (hasLoaded()) {
            pendingIntent = null;
            doHandleNewIntent(intent);
        } else {
            pendingIntent = intent;
        }
    }

    protected abstract void doHandleNewIntent(Intent intent);

    @Override
    protected void onLoaded() {
        // handle an intent that arrived before loading finished
        if (pendingIntent != null) {
            // The intent is cleared after handling so that a later onLoaded does not process it
            // again.
            doHandleNewIntent(pendingIntent);
            pendingIntent = null;
        }
    }
}
