/*
 * Loads the next page of notes for a NotesFlow. run shows the progress state, then on a background
 * task asks the local social content provider for up to 25 comments at the adapter's page offset.
 * Only when that returns nothing does it send a per-chapter server request, with this object as
 * the success and failure handler. Both paths drop replies, merge the new comments with those
 * already in the adapter, sort them through the flow, and post the progress reset, adapter refresh
 * and flow callbacks to the activity's UI thread.
 */
package com.mirivio.android.btb.notes;

import android.app.Activity;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.readinglife.synching.ChapterSyncObject;
import com.mirivio.android.readinglife.synching.ISuccessHandler;
import com.mirivio.android.readinglife.synching.SocialReadingResponseHandler;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.ui.UITaskHelper;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreExpander implements ISuccessHandler<SocialReadingResponseHandler> {
    private final NotesFlow flow;
    private final NotesFlowAdapter adapter;
    private final Activity activity;
    
    public MoreExpander(NotesFlow noteFlow, NotesFlowAdapter notesFlowAdapter) {
        super();
        flow = noteFlow;
        adapter = notesFlowAdapter;
        activity = notesFlowAdapter.getActivity();
    }

    /**
     * Does nothing until the adapter has a more tile; otherwise it stores the flag on the adapter
     * and rebinds the tile's view so MoreTileView shows or hides its progress bar.
     */
    private void setProgressStatus(boolean progress) {
        MoreTile tile = adapter.getMoreTile();
        if(tile != null) {
            adapter.setMoreItemsInProgress(progress);
            tile.updateView();
        }
    }
    
    /**
     * Nothing in this class clears the disabled flag again; MoreTileView then shows the
     * no-more-comments text and ignores presses.
     */
    private void disableMoreComments() {
        MoreTile tile = adapter.getMoreTile();
        if(tile != null) {
            adapter.setMoreItemsDisabled(true);
            tile.updateView();
        }
    }
    
    /**
     * Changes items in place; when the adapter holds no comments yet, the list stays unsorted, in
     * the order it was built.
     */
    private void merge(List<Comment> items) {
        // add the already loaded items and sort the whole list
        List<Comment> prev = adapter.getComments();
        if(prev != null) {
            items.addAll(adapter.getComments());
            flow.sortComments(items);
        }
    }
    
    private void loadItems(List<Comment> items) {
        // Keeps the adapter's current page offset; callers advance the offset separately.
        adapter.setData(items, adapter.getPageOffset());
    }
    
    
    /**
     * Chapter, volume and end percentage are read on the calling thread before the task is
     * submitted. Any exception in the background task goes to handleFailure(Exception), which only
     * clears the progress state.
     */
    public void run() {
        final int chapterNum = flow.getChapterNumber();
        final Volume volume = flow.getVolume();
        final String volumeID = volume.getId();
        final double endPercentage = flow.getEndPercentage();

        setProgressStatus(true);
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                try {
                    runExpandTask(volumeID, chapterNum, endPercentage);
                } catch (Exception e) {
                    handleFailure(e);
                }
            }
        }.submit();
    }
    
    @Override
    public void handleSuccess(SocialReadingResponseHandler responseHandler) {
        // Called when the server request from runExpandTask succeeds.
        Map<?, Comment> items = responseHandler.getComments();
        int size = items.size();
        //if the list was empty we disable the more button, since we know they should be exhausted.
        if(size == 0) {
            UITaskHelper.runOnUI(activity, new UITaskHelper.FailSafeAdapter() {
                @Override
                public void run() {
                    disableMoreComments();
                }
            });
        } else {
            handleNewComments(responseHandler, items, true);
        }
    }
    
    /**
     * Used for server results: replies are skipped, at most 25 top-level comments are taken in the
     * map's iteration order, and with cache set only comments from the flow's current chapter go
     * into the page cache.
     */
    private void handleNewComments(SocialReadingResponseHandler responseHandler, Map<?, Comment> items, boolean cache) {
        List<Comment> readyItems = new ArrayList<Comment>();
        for (Map.Entry<?, Comment> entry : items.entrySet()) {
            Comment comment = entry.getValue();
            if (comment.isReply()) {
                continue;
            }
            readyItems.add(comment);
            if(cache && comment.getChapterNumber() == flow.getChapterNumber()) {
                flow.addCommentToPageCache(comment);
            }
            if (readyItems.size() >= 25) {
                break;
            }
        }
        
        merge(readyItems);
        
        // Track what we just loaded
        adapter.incrPageOffset(readyItems.size());
        // Adapter and view updates go through runOnUI because this method can run off the UI
        // thread.
        UITaskHelper.runOnUI(activity, new UITaskHelper.FailSafeAdapter() {
            @Override
            public void run() {
                setProgressStatus(false);
                loadItems(readyItems);
                flow.onMoreComplete();
                flow.updateCommentUIIndicator();
            }
        });   
    }
    
    
    /**
     * Used for local results. It has the same reply filter and 25-comment cap as the map version,
     * but caches every kept comment when cache is true. It leaves the page offset alone because
     * runExpandTask has already advanced it.
     */
    protected void handleNewComments(List<Comment> items, boolean cache) {
        List<Comment> readyItems = new ArrayList<Comment>();
        for (Comment comment : items) {
            if (comment.isReply()) {
                continue;
            }
            readyItems.add(comment);
            if (cache) {
                flow.addCommentToPageCache(comment);
            }
            if (readyItems.size() >= 25) {
                break;
            }
        }
        
        merge(readyItems);
        
        UITaskHelper.runOnUI(activity, new UITaskHelper.FailSafeAdapter() {
            @Override
            public void run() {
                setProgressStatus(false);
                loadItems(readyItems);
                flow.onMoreComplete();
                flow.updateCommentUIIndicator();
            }
        });
    }
    
    private void handleFailure(Exception e) {
        // Only the message is logged, not the stack trace.
        Log.e("ExpandListener", e.getMessage());

        UITaskHelper.runOnUI(activity, new UITaskHelper.FailSafeAdapter() {
            @Override
            public void run() {
                setProgressStatus(false);
            }
        });
    }

    @Override
    public void handleFailure() {
        UITaskHelper.runOnUI(activity, new UITaskHelper.FailSafeAdapter() {
            @Override
            public void run() {
                setProgressStatus(false);
                DialogFactory.getConnectionErrorDialog(activity).show(activity);
            }
        });
    }
    
    /**
     * Runs on the background task started by run.
     */
    protected void runExpandTask(final String volumeID, int chapterNum, double endPercentage) {
        boolean spoilers = flow.isSpoilerMode();
        int offset = adapter.getPageOffset();

        List<Comment> comments = SocialContentProvider.getInstance().getBookCommentsForPulse(volumeID, "", endPercentage, endPercentage,
                chapterNum, 25, offset, spoilers);
        // Taken before cleanUpComments, so the offset later grows by the number of rows the
        // provider returned: 25 fetched with 3 removed still advances it by 25.
        int originalSize = comments.size();
        
        SocialContentProvider.getInstance().cleanUpComments(comments, volumeID, "");

        
        // If we have more items, we don't need to query the server just yet which isn't always possible.
        if(comments.isEmpty()) {
            int startChapter = flow.getChapterNumber();
            Map<String, Integer> chapMap = flow.getChapterNumMap();
            
            // Assemble the chapter list
            int level = EPubUtil.getInstance().getHighestExistingEPubLevel(volumeID);
            // Chapter paths longer than the save-path prefix are cut to the relative part; others
            // are skipped.
            int savePathLength = EPubUtil.getInstance().getEPubSavePath(volumeID, level).length();
            // Index of the current chapter within onlineQueryChapters; stays -1 if that chapter is
            // missing or its path is not longer than the save path.
            int limit = -1;
            ArrayList<ChapterSyncObject> onlineQueryChapters = new ArrayList<ChapterSyncObject>();
            for (Map.Entry<String, Integer> entry : chapMap.entrySet()) {
                int num = entry.getValue();
                // Without spoiler mode only chapters up to and including the current one are
                // queried; with it, every chapter in the map is.
                if(spoilers || num <= startChapter) {
                    String path = entry.getKey();
                    if (path.length() > savePathLength) {
                        path = path.substring(savePathLength);
                        if (num == startChapter) {
                            limit = onlineQueryChapters.size();
                        }
                        onlineQueryChapters.add(new ChapterSyncObject(volumeID, path));
                    }
                }
            }

            // latest loaded comment date per chapter for the query
            HashMap<Integer, Long> sinceMap = new HashMap<Integer, Long>();
            List<Comment> origItems = adapter.getComments();
            if (origItems != null && origItems.size() > 0) {
                for (Comment comment : origItems) {
                    Integer num = comment.getChapterNumber();
                    long stamp = comment.getDateCreated();
                    Long chapStamp = sinceMap.get(num);
                    // Keeps the newest stamp: stamps 100 and 250 for chapter 4 leave 4 -> 250 in
                    // the map.
                    if(chapStamp == null || chapStamp < stamp) {
                        sinceMap.put(num, stamp);
                    }
                }
            }

            
            // Get comments 
            double percentage = chapterNum + endPercentage;
            // The position sent to the server is chapter number plus end percentage, e.g. chapter
            // 3 with 0.4 gives 3.4; the no-spoiler request also gets the range 0.0 to
            // endPercentage.
            if (spoilers) {
                SocialRequestHelper.getInstance().getChapterSocialReadingDataSpoilers(onlineQueryChapters, this, true,
                        sinceMap, chapMap, limit, percentage);
            } else {
                  SocialRequestHelper.getInstance().getChapterSocialReadingDataNoSpoilers(onlineQueryChapters, this, true,
                          sinceMap, 0.0, endPercentage, chapMap, limit,
                          percentage);
            }
        } else {
            // Advanced before handleNewComments so that the next call starts after these rows.
            adapter.setPageOffset(offset + originalSize);
            handleNewComments(comments, false);                        
        }
    }
}
