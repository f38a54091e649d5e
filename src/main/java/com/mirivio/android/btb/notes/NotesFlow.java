/*
 * Shows a book's comments as a flow of tiles and keeps the chapter, percentage range and spoiler
 * state that decide which comments are loaded. initChapterInfo stores the base chapter and range,
 * setChapterOnFeed turns them into the chapter number and percentages used for loading, and
 * populateComments submits a LoadPulseCommentsTask whose result goes to NotesFlowAdapter.setData.
 * filter and reload switch between the base chapter and spoiler mode (active chapter -1) and load
 * again. Comments added on this screen are collected in an Intent that is set as the activity
 * result.
 */
package com.mirivio.android.btb.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.btb.common.BtbFlow;
import com.mirivio.android.btb.overview.BookStatsView;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.screens.home.DefaultCachingImageLoader;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.CommentsIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Controller for showing comments (aka NOTES)
 */
public class NotesFlow extends BtbFlow<NotesFlowAdapter> {

    // models
    private int chapterNumber;
    /**
     * Chapter passed to initChapterInfo; filter index 0 resets activeChapter back to this value.
     */
    private int baseChapter;
    /**
     * -1 marks spoiler mode or a virtual chapter; setChapterOnFeed maps any negative value to the
     * last chapter index.
     */
    private int activeChapter;
    private int totalNumOfChapters;
    // we can't just have chapter number to determine showing spoilers or not
    private boolean isSpoilerMode;
    private double startPercentage;
    private double endPercentage;
    /**
     * Base range from initChapterInfo; setChapterOnFeed copies it into the working range only when
     * the activity was opened from reading.
     */
    private double baseStartPercentage;
    private double baseEndPercentage;
    private Map<String, Integer> chapterNumMap;
    private Volume volume;
    private BookStatsView bookStatsHeader;
    /**
     * Comments added on this screen; the same list object is the newComments extra of
     * returningData.
     */
    private ArrayList<Comment> returningComments;
    private Intent returningData;
    /**
     * Becomes true after the first completed load; NotesViewBridge.saveState returns null until
     * then.
     */
    private boolean commentsHaveBeenLoaded = false;

    public NotesFlow(Context context) {
        super(context);
    }

    public NotesFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotesFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The stats header exists only on phone layouts, so on tablets bookStatsHeader stays null;
        // populateComments(Volume) and saveState repeat the same layout check, and restoreState
        // checks for null.
        if (BeyondBookActivity.isPhoneLayout(context)) {
            bookStatsHeader = new BookStatsView(activity, null);
            flowView.setHeader(bookStatsHeader);
        }

        returningComments = new ArrayList<>();
        returningData = new Intent();
        // The extra is put at init so the result Intent carries it from the start;
        // addCommentToPageCache puts it again after each add.
        returningData.putExtra("com.mirivio.android.reading.epub3.EPub3Viewer.newComments", returningComments);
    }

    @Override
    protected NotesFlowAdapter createFlowAdapter() {
        return new NotesFlowAdapter(activity, this, DefaultCachingImageLoader.getDefaultInstance());
    }
    public boolean commentsHaveBeenLoaded(){
        return commentsHaveBeenLoaded;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflate the empty state view, keeping its position, visibility and id.
        int emptyIndex = indexOfChild(emptyStateView);
        // A newly inflated view has the layout's defaults, so the old visibility and id are read
        // first and applied to the replacement, and re-adding at the old index keeps the child
        // order.
        int visibility = emptyStateView.getVisibility();
        int id = emptyStateView.getId();
        removeViewAt(emptyIndex);
        emptyStateView = View.inflate(getContext(), R.layout.comments_empty_state, null);
        emptyStateView.setVisibility(visibility);
        emptyStateView.setId(id);
        addView(emptyStateView, emptyIndex);
    }

    public void populateComments(Volume volume) {
        this.volume = volume;
        // Chapter map in reading order, built from the volume's EPub items.
        chapterNumMap = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap();
        if (BeyondBookActivity.isPhoneLayout(activity)) {
            // The phone stats header is bound to the volume by its id.
            bookStatsHeader.setModel(volume.getId());
        }
        populateComments();
    }

    BookStatsView.StatsViewState saveState() {
        // Returns null on tablets, which restoreState ignores.
        return BeyondBookActivity.isPhoneLayout(activity) ? bookStatsHeader.saveState() : null;
    }

    void restoreState(BookStatsView.StatsViewState statsState) {
        if (bookStatsHeader != null && statsState != null) {
            bookStatsHeader.restoreState(statsState);
        }
    }

    private void populateComments() {
        // The spinner is shown before the asynchronous load, and the private loadComments turns it
        // off when results arrive.
        updateListSpinner(true);
        updateListVisibility(true);

        // The task reads chapterNumber, endPercentage and isSpoilerMode as they are now, so
        // setChapterOnFeed has to run before this point.
        LoadPulseCommentsTask task = new LoadPulseCommentsTask(volume, endPercentage,
            endPercentage, chapterNumber, isSpoilerMode) {
            @Override
            protected void onPostExecute(List<Comment> data) {
                NotesFlow.this.loadComments(data, pageOffset);
            }
        };
        task.submit();
    }

    public void loadComments(List<Comment> data) {
        // The page offset is the size of the given list, e.g. 12 restored comments give offset 12
        // and a null list gives 0; NotesViewBridge uses this to show retained comments without
        // loading.
        loadComments(data, (data == null) ? 0 : data.size());
    }

    private void loadComments(List<Comment> data, int pageOffset) {
        // setData rebuilds every tile, and the empty or list view is then chosen again through
        // isEmpty.
        flowAdapter.setData(data, pageOffset);

        updateListVisibility();
        updateListSpinner(false);

        commentsHaveBeenLoaded = true;
    }

    public List<Comment> getComments() {
        return flowAdapter.getComments();
    }

    public void onMoreComplete() {
        flowAdapter.notifyDataSetChanged();
    }

    public void updateCommentUIIndicator() {
        // The indicator is looked up in the activity's views; if it is not found, nothing happens.
        CommentsIndicator commentsIndicator = (CommentsIndicator)activity.findViewById(R.id.comments_indicator);
        if(commentsIndicator != null){
            commentsIndicator.setIndicatorOn(true);
        }
    }

    public void addCommentToPageCache(Comment comment){
        returningComments.add(comment);
        returningData.putExtra("com.mirivio.android.reading.epub3.EPub3Viewer.newComments", returningComments);

        // The result is set again after each add, so the activity finishes with RESULT_OK and
        // every comment added so far.
        activity.setResult(Activity.RESULT_OK, returningData);
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public void setVolume(Volume volume) {
        this.volume = volume;
    }

    public void setStartPercentage(double startPercentage) {
        this.startPercentage = startPercentage;
    }

    public double getEndPercentage() {
        return endPercentage;
    }

    public void setEndPercentage(double endPercentage) {
        this.endPercentage = endPercentage;
    }

    public Map<String, Integer> getChapterNumMap() {
        return chapterNumMap;
    }

    public void setChapterNumMap(Map<String, Integer> chapterNumMap) {
        this.chapterNumMap = chapterNumMap;
    }

    public Volume getVolume() {
        return volume;
    }

    public boolean isSpoilerMode() {
        return isSpoilerMode;
    }

    public void setSpoilerModeFlag(boolean isSpoilerMode) {
        this.isSpoilerMode = isSpoilerMode;
    }

    public void setSpoilerMode(boolean isSpoilerMode) {
        this.isSpoilerMode = isSpoilerMode;
    }

    /**
     * Set the comment flow chapter and percentages
     * @param activeChapter which can be -1 if it's a virtual chapter e.g. back matter chapter
     * @param totalNumOfChapters total number of chapters
     * @param startPercentage e.g. 0.0
     * @param endPercentage e.g. 0.8
     */
    public void initChapterInfo(int activeChapter, int totalNumOfChapters, double startPercentage, double endPercentage) {
        this.baseChapter = activeChapter;
        this.activeChapter = activeChapter;
        this.totalNumOfChapters = totalNumOfChapters;
        this.baseStartPercentage = startPercentage;
        this.baseEndPercentage = endPercentage;
    }

    // set chapter and percentage start and end for loading comment
    public void setChapterOnFeed() {
        // chapter number is set to be the index of the chapter (starting with 0)
        if (activeChapter < 0) {
            setChapterNumber(totalNumOfChapters - 1);
        } else {
            setChapterNumber(activeChapter);
        }

        // Determine the correct percentage to go with the chapter.
        // Check if the extra is set and set the percentages accordingly.
        if(activity.getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false)){
            setStartPercentage(baseStartPercentage);
            setEndPercentage(baseEndPercentage);
        } else {
            setStartPercentage(1);
            setEndPercentage(1);
        }
    }

    public int getActiveChapter() {
        return activeChapter;
    }

    public int getFilterIndex() {
        // Only -1 gives filter index 1 (spoilers); every other chapter value gives 0.
        return activeChapter == -1 ? 1 : 0;
    }

    public void reload() {
        // Applies the current filter index again, which reloads through filter.
        filter(getFilterIndex());
    }

    public void filter(int filterIndex) {
        // Index 0 turns spoilers off and restores the base chapter. Index 1 acts only when the
        // active chapter is 0 or more; at -1 it does nothing. Other indices are ignored.
        switch (filterIndex){
            case 0:
                setSpoilerMode(false);
                activeChapter = baseChapter;
                setChapterOnFeed();
                populateComments(volume);
                break;
            case 1:
                if(activeChapter >=0){ // legit chapter
                    setSpoilerMode(true);
                    activeChapter = -1;
                    setChapterOnFeed();
                    populateComments(volume);
                }
                break;
        }
    }

    public void sortComments(List<Comment> comments) {
        // Sorts the given list in place with the current chapter, end percentage and spoiler mode.
        Collections.sort(comments, new CommentsComparator(chapterNumber, endPercentage, isSpoilerMode));
    }

    // Override isEmpty() in BTBFlow since comments flow may include Filter and Stats tiles (e.g. on
    // tablet), which cause false negatives in flowAdapter.getCount()
    @Override
    protected boolean isEmpty() {
        // For example, on a phone with one comment the tiles are filter, note and More, so the
        // count is 3, above the 2 default tiles; with no comments only the filter tile is present,
        // so the count is 1 and the flow is empty.
        return flowAdapter.getCount() <= flowAdapter.getNumDefaultTiles();
    }

}
