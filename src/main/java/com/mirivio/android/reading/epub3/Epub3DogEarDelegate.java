/*
 * Keeps dogears for the current chapter. save builds a Dogear for the current position, persists
 * it on a background task, and records it in an in-memory map keyed by page. hasDogEar and delete
 * consult that map for the current page, and delete also removes the entries from the provider.
 * initializePageMapping reloads the chapter's dogears and places each on a page by its chapter
 * progress. Those pages come from the page count at mapping time, so they do not follow later
 * repagination until the mapping runs again.
 */
package com.mirivio.android.reading.epub3;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.DogearPageMap;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.dogear.DogEarDelegate;

import java.util.List;

public class Epub3DogEarDelegate implements DogEarDelegate {

    private CurrentChapterLocationDelegate currentChapterLocationDelegate;
    private EPub3Viewer viewer;
    private DogearPageMap dogearPageMap;

    public Epub3DogEarDelegate(EPub3Viewer viewer, CurrentChapterLocationDelegate currentChapterLocationDelegate){
        this.viewer = viewer;
        this.currentChapterLocationDelegate = currentChapterLocationDelegate;

        dogearPageMap = new DogearPageMap();
    }

    @Override
    public void save() {
        // A reference for the current position, used only to compute book progress.
        PageReference pageRef = new PageReference(0, 0, 0);
        pageRef.chapter = currentChapterLocationDelegate.getChapterNumber();
        pageRef.page = currentChapterLocationDelegate.getCurrentPageNumber();
        pageRef.pageCount = currentChapterLocationDelegate.getPageCount();

        int chapter = currentChapterLocationDelegate.getChapterNumber();
        double bookProgress = viewer.getBookProgress(pageRef);
        String chapterIdRef = viewer.getContent().getChapterRelativePath(chapter);
        double chapterProgress = currentChapterLocationDelegate.getProgress();
        long date = DateUtil.getStandardDate();

        final Dogear dogear = new Dogear(viewer.getContent().getId(),
                chapterIdRef,
                "",
                bookProgress,
                chapterProgress,
                chapter,
                date);

        // Persistence runs off the calling thread. The page map below is updated immediately,
        // without waiting for the save.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SaxLiveContentProvider.getInstance().saveDogear(dogear);
            }
        }.submit();

        dogearPageMap.addDogear(dogear, currentChapterLocationDelegate.getCurrentPageNumber());
    }

    @Override
    public void delete() {
        // A copy of the page's list goes to the provider before the map entry is cleared. This
        // deletion runs on the calling thread, unlike save.
        List<Dogear> dogears = dogearPageMap.getDogearsListCopy(currentChapterLocationDelegate.getCurrentPageNumber());
        SaxLiveContentProvider.getInstance().deleteDogears(dogears);
        dogearPageMap.clearDogears(currentChapterLocationDelegate.getCurrentPageNumber());
    }

    @Override
    public boolean hasDogEar() {
        return dogearPageMap.isDogearOnPage(currentChapterLocationDelegate.getCurrentPageNumber());
    }

    @Override
    public void initializePageMapping() {
        List<Dogear> dogears =
                SaxLiveContentProvider.getInstance()
                        .getDogears(viewer.getContent().getId(), currentChapterLocationDelegate.getChapterNumber());

        // The map is cleared before refilling, so dogears from a previous chapter do not linger.
        dogearPageMap.clear();
        viewer.getContent().supportsCloudBookmarking();

        for (Dogear dogear : dogears) {
            dogearPageMap.addDogear(dogear, getPageFromProgress(dogear.getChapterProgress()));
        }
    }

    /**
     * Floors pageCount × progress and clamps to the last page. With 10 pages, 0.37 gives 3 and 1.0
     * gives 10, clamped to 9. With zero pages the result is -1.
     */
    private int getPageFromProgress(double progress) {
        int page = (int)Math.floor(currentChapterLocationDelegate.getPageCount() * progress);
        if(page >= currentChapterLocationDelegate.getPageCount()) {
            page = currentChapterLocationDelegate.getPageCount() - 1;
        }
        return page;
    }
}
