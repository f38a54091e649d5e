/*
 * Keeps the comments indicator in the reading view in step with whether the current page has
 * comments, and opens the page-comments screen when the indicator is tapped. The indicator is
 * refreshed after each page load and whenever a social-data-updated broadcast arrives. Both paths
 * read the page number from the shared location delegate and look it up in the CommentPageMap
 * singleton. Destroying the viewer unregisters the broadcast receiver and clears the cached
 * page-comment info.
 */
package com.mirivio.android.reading.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.social.PageCommentInfoHolder;
import com.mirivio.android.social.PageCommentsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.CommentsIndicator;

public class CommentsIndicatorController implements View.OnKeyListener,
        ContentViewerLifecycleDispatcher.OnPageTurnListener<Volume>, ContentViewerLifecycleDispatcher.OnViewerListener<Volume> {
    private AbstractContentViewer<Volume> viewer;
    private CurrentChapterLocationDelegate chapterLocationDelegate;
    private CommentsIndicator indicator;
    /**
     * The action is checked again inside onReceive, so any other broadcast that reaches this
     * receiver is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION.equals(intent.getAction()))
                updateCommentsIndicator();
        }
    };

    public CommentsIndicatorController(AbstractContentViewer<Volume> contentViewer, CurrentChapterLocationDelegate currentChapterLocationDelegate) {
        viewer = contentViewer;
        chapterLocationDelegate = currentChapterLocationDelegate;
        // Setup runs before the receiver is registered, so the indicator field is already assigned
        // when the first broadcast triggers an update.
        setupCommentsIndicator();
        contentViewer.registerReceiver(receiver, ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_FILTER);
    }

    public void updateCommentsIndicator(){
        // If the layout has no comments_indicator view, the field stays null and every update does
        // nothing.
        if(indicator != null) {
            // When comments are not to be shown, the indicator is forced off whatever the map says
            // for the page.
            if (viewer.shouldDisplayCommentIndicator(true)) {
                indicator.setIndicatorOn(CommentPageMap.INSTANCE.areCommentsOnPage(chapterLocationDelegate.getCurrentPageNumber()));
            } else {
                indicator.setIndicatorOn(false);
            }
        }
    }

    public boolean handleBackPressed() {
        // Always returns false, so a back key reaching onKey is never consumed here.
        return false;
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<Volume> contentViewer) {
        updateCommentsIndicator();
    }

    @Override
    public void onGoForward(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onGoBackward(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onCreate(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onResume(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onPostResume(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onPause(AbstractContentViewer<Volume> contentViewer) {

    }

    @Override
    public void onDestroy(AbstractContentViewer<Volume> contentViewer) {
        viewer.unregisterReceiver(receiver);
        // Clearing the singleton here stops info cached by showCommentsSlider from outliving the
        // viewer.
        PageCommentInfoHolder.INSTANCE.reset();//Since we are exiting the viewer releasing the object
    }

    private void setupCommentsIndicator() {
        indicator = (CommentsIndicator) viewer.findViewById(R.id.comments_indicator);
        if (indicator != null) {
            // A disabled indicator gets no click listener, so tapping it never opens the comments
            // screen.
            if (viewer.shouldDisplayCommentIndicator(true)) {
                indicator.setIndicatorEnabled(true);
                indicator.setOnClickListener(v -> showCommentsSlider());
            } else {
                indicator.setIndicatorEnabled(false);
            }
        }
    }

    public void showCommentsSlider(){
        viewer.runOnUiThread(() -> {
            // Any selection overlay is removed before the comments screen opens over the page.
            viewer.removeSelectionOverlaysIfShowing();
            CurrentChapterLocationDelegate locationDelegate = chapterLocationDelegate;
            //Passing the information to cache it in the model to use it in the PageCommentsActivity class
            PageCommentInfoHolder.INSTANCE.set(viewer.getContent(), locationDelegate.getChapterNumber(), locationDelegate.getCurrentPageNumber(),
                    locationDelegate.getCurrentPageStartPercentage(), locationDelegate.getCurrentPageEndPercentage());
            Intent intent = new Intent(viewer, PageCommentsActivity.class);
            intent.putExtra("ContentID", viewer.getContent().getId());
            intent.putExtra("FROM_READING_EXTRA_KEY", true);
            intent.putExtra("LISTING_MODE_INTENT_PARAM", true);
            // The result returns to the viewer under request code 234.
            viewer.startActivityForResult(intent, 234);
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handed to handleBackPressed, and every other key passes through unhandled.
            return handleBackPressed();
        }else return false;
    }
}
