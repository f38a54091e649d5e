/*
 * Connects a host activity to a NotesFlow for one volume. tabInit builds the flow, takes the
 * chapter from a retained PulseState or from NotesViewController, takes the percentages from the
 * controller, and then either shows retained comments directly or starts a load. saveState packs
 * the comments, active chapter and stats header state into a PulseState for the next tabInit.
 * registerBroadcastReceiver adds the social-data and comment actions to a filter, and
 * onBroadcastReceived reloads the flow for them; flow is null until tabInit, so tabInit must come
 * first.
 */
package com.mirivio.android.btb.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.mirivio.android.btb.overview.BookStatsView;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.social.CommentHelper;

import java.util.List;

public class NotesViewBridge {

    private final Activity activity;
    private final NotesViewController controller;
    private NotesFlow flow;

    /**
     * Supplies the chapter and percentage range for the notes; chapterNum may be -1 for a virtual
     * chapter.
     */
    public interface NotesViewController {

        /**
         * Get the chapter number to display notes for.
         */
        int chapterNum();

        /**
         * Get the start percentage to display notes for.
         */
        double startPercentage();

        /**
         * Get the end percentage to display notes for.
         * @see #startPercentage()
         */
        double endPercentage();

    }

    public NotesViewBridge(Activity activity, NotesViewController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public View getView() {
        return flow;
    }

    public void tabInit(Volume volume, Object savedState) {
        flow = new NotesFlow(activity);
        // A saved state that is not a PulseState, including null, becomes EMPTY, whose null
        // comments lead to a fresh load.
        PulseState pulseState = getLastCustomNonConfigurationInstance(savedState);

        boolean isRestore = (pulseState.comments != null);
        TOCItemList chapterList = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        // On restore, the saved active chapter is used, so a spoiler selection (-1) is kept; the
        // percentages always come from the controller.
        int chapter = isRestore ? pulseState.chapter : controller.chapterNum();
        flow.initChapterInfo(chapter, chapterList.size(), controller.startPercentage(), controller.endPercentage());
        // A negative chapter starts in spoiler mode, which matches getFilterIndex returning 1 for
        // -1.
        flow.setSpoilerModeFlag(chapter < 0);

        // Runs before either path, because the load task reads the chapter number and range this
        // sets.
        flow.setChapterOnFeed();
        flow.setVolume(volume);
        List<Comment> currentlyDisplayedComments = pulseState.comments;
        if (currentlyDisplayedComments != null) {
            flow.setVolume(volume);
            // The restore path skips populateComments(Volume), which is where the chapter map is
            // normally set, so it is set here; loadComments then sets the page offset to the list
            // size.
            flow.setChapterNumMap(volume.getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap());
            flow.loadComments(currentlyDisplayedComments);
        } else {
            flow.populateComments(volume);
        }
        if(pulseState.statsState != null){
            // The stats state is applied after the comments; on tablets NotesFlow.restoreState
            // ignores it because there is no header.
            flow.restoreState(pulseState.statsState);
        }
    }

    public boolean hasContentToDisplay(Volume volume) {
        return volume != null && volume.isSocialReadingSupported();
    }

    public Object saveState() {
        // Returns null before the first load completes, so a recreation during loading starts a
        // new load.
        if(flow == null || !flow.commentsHaveBeenLoaded()) {
            return null;
        }

        return new PulseState(flow.getComments(), flow.getActiveChapter(), flow.saveState());
    }

    /**
     * Get instance that can restore state
     */
    private PulseState getLastCustomNonConfigurationInstance(Object lastNonConfigurationInstance) {
        if (lastNonConfigurationInstance instanceof PulseState) {
            return (PulseState) lastNonConfigurationInstance;
        }
        return PulseState.EMPTY;
    }

    public void onBroadcastReceived(Context context, Intent intent){
        String action = intent.getAction();
        if (ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION.equals(action)){
            // Events for a reading mode change do not reload the flow.
            boolean isReadingModeChangeEvent = intent.getBooleanExtra("IS_READING_MODE_CHANGE_EVENT", false);
            if(!isReadingModeChangeEvent){
                flow.reload();
            }
        } else if (CommentHelper.COMMENT_DELETED_ACTION.equals(action) ||
                   CommentHelper.REPLIES_DELETED_ACTION.equals(action) ||
                   CommentHelper.NEW_COMMENT_ADDED_ACTION.equals(action) ||
                   CommentHelper.NEW_REPLY_ADDED_ACTION.equals(action) ||
                   CommentHelper.COMMENT_LIKE_OR_DISLIKE_ACTION.equals(action)){
            // This updates the notes flow regardless of whether the tab has been viewed yet.
            flow.reload();
        }
    }

    public void registerBroadcastReceiver(IntentFilter intentFilter) {
        intentFilter.addAction(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
        intentFilter.addAction(CommentHelper.COMMENT_DELETED_ACTION);
        intentFilter.addAction(CommentHelper.REPLIES_DELETED_ACTION);
        intentFilter.addAction(CommentHelper.NEW_COMMENT_ADDED_ACTION);
        intentFilter.addAction(CommentHelper.NEW_REPLY_ADDED_ACTION);
        intentFilter.addAction(CommentHelper.COMMENT_LIKE_OR_DISLIKE_ACTION);
    }

    private static class PulseState {
        /**
         * Its null comments mark that there is nothing to restore.
         */
        private static final PulseState EMPTY = new PulseState(null, 0, null);
        protected final List<Comment> comments;
        protected final int chapter;
        /**
         * Unlike the other fields, this one is not final.
         */
        protected BookStatsView.StatsViewState statsState;

        public PulseState(List<Comment> comments, int chapter, BookStatsView.StatsViewState statsState) {
            this.comments = comments;
            this.chapter = chapter;
            this.statsState = statsState;
        }
    }

    public void reload(){
        flow.reload();
    }
}
