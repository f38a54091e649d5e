package com.mirivio.android.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageCommentsActivity extends SlideOutActivity implements TextView.OnEditorActionListener, CommentListController {
    private static final String LOG_TAG = PageCommentsActivity.class.getSimpleName();

    private CommentsListAdapter adapter;

    private HashMap<String, Comment> pendingCommentsToCommit;

    private ArrayList<Comment> returningComments;
    private Intent returningData;

    private EditText commentInput;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION.equals(action) //
                    || CommentHelper.COMMENT_DELETED_ACTION.equals(action) //
                    || CommentHelper.REPLIES_DELETED_ACTION.equals(action) //
                    || CommentHelper.NEW_COMMENT_ADDED_ACTION.equals(action) //
                    || CommentHelper.NEW_REPLY_ADDED_ACTION.equals(action) //
                    || CommentHelper.COMMENT_LIKE_OR_DISLIKE_ACTION.equals(action) && adapter != null) {

                // Reload the comments list.
                new LoadCommentsTask(PageCommentInfoHolder.INSTANCE.getCommentsForPage()).submit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        returningComments = new ArrayList<Comment>();
        returningData = new Intent();
        returningData.putExtra("com.mirivio.android.reading.epub3.EPub3Viewer.newComments", returningComments);

        pendingCommentsToCommit = new HashMap<String, Comment>();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
        filter.addAction(CommentHelper.COMMENT_DELETED_ACTION);
        filter.addAction(CommentHelper.REPLIES_DELETED_ACTION);
        filter.addAction(CommentHelper.NEW_COMMENT_ADDED_ACTION);
        filter.addAction(CommentHelper.NEW_REPLY_ADDED_ACTION);
        filter.addAction(CommentHelper.COMMENT_LIKE_OR_DISLIKE_ACTION);
        // This receiver is unregistered in onDestroy, so reloads can occur while the activity is
        // paused or stopped.
        registerBroadcastReciever(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers(receiver);
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        // In listing mode, show the focus capture view
        if (getIntent().getBooleanExtra("LISTING_MODE_INTENT_PARAM", false)) {
            findViewById(R.id.focus_capture).setVisibility(View.VISIBLE);
        }

        final TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.public_notes);

        // The first load reads the holder's page cache. Later loads are triggered by the
        // broadcasts registered in onCreate.
        new LoadCommentsTask(PageCommentInfoHolder.INSTANCE.getCommentsForPage()).submit();
        
        commentInput = (EditText) findViewById(R.id.comment_input_field);
        commentInput.setOnEditorActionListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.comments_list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Queued like and dislike changes are written to the DB and the server only here, when the
        // activity pauses.
        commitPendingComments();
    }

    /**
     * The comments users liked/disliked in the list are updated later, when the activity pauses.
     * The updates are first saved to DB and then sent to the server.
     */
    @Override
    public void addCommentToCommit(final Comment c, final int newStatusValue) {
        final Runnable commitCommentRunnable = new Runnable() {
            @Override
            public void run() {
                c.setPrivateLikeStatus(newStatusValue);
                // Keyed by cloud id, so a later like or dislike on the same comment replaces the
                // earlier one before commit.
                pendingCommentsToCommit.put(c.getCloudId(), c);
            }
        };

        // Without a Facebook session the status change is deferred and runs only if login invokes
        // the runnable. Otherwise nothing is queued.
        if (FacebookHelper.isLoggedIntoFacebook()) {
            // the user has already logged in
            commitCommentRunnable.run();
        } else {
            FacebookHelper.login(this, commitCommentRunnable, null);
        }
    }

    private void commitPendingComments() {
        // Swap in a fresh map before the background task starts, so likes recorded after this
        // pause go into the new map while the task alone reads the old one. A comment liked twice
        // keeps only its last status because entries are keyed by cloud id.
        final HashMap<String, Comment> pendingComments = pendingCommentsToCommit;
        pendingCommentsToCommit = new HashMap<String, Comment>();
        if (!pendingComments.isEmpty()) {
            (new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    // Update the like/dislike status DB.
                    SocialContentProvider.getInstance().updateComments(pendingComments);

                    // Sync the comments to the server.
                    SocialRequestHelper.getInstance().syncCommentLikes(pendingComments.values());

                    // Broadcast to notify and update all running activities and services.
                    CommentHelper.INSTANCE.sendLikeDislikeEvent(pendingComments);
                }
            }).submit();    
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                sendComment();
            }
        };

        // Whatever the action id is, an editor action sends the comment, possibly after login.
        if (FacebookHelper.isLoggedIntoFacebook()) {
            // the user has already logged in
            task.run();
        } else {
            FacebookHelper.login(this, task, null);
        }

        // Returning true marks the editor action as handled in every case.
        return true;
    }

    final void sendComment() {
        String commentText = commentInput.getText().toString().trim();
        // Whitespace-only text trims to empty and is only logged. The input field is left as it
        // is.
        if (TextUtils.isEmpty(commentText)) {
            Log.e(LOG_TAG, "Comment text is blank");
        } else {
            final Comment newComment = PageCommentInfoHolder.INSTANCE.createNewComment(commentText);
            if (newComment == null) {
                Log.e(LOG_TAG, "addComment: createComment failed");
            } else {
                // The comment enters the page cache and the activity result before the server
                // request runs, so the caller receives it even if sending fails later.
                addCommentToPageCache(newComment);
                // The field is emptied as the comment is taken, so a second editor action of the same
                // key press (down and up) finds no text to post again.
                commentInput.setText("");
                (new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        //-- Send new comment request
                        final ArrayList<Comment> newComments = new ArrayList<Comment>(1);
                        newComments.add(newComment);
                        SocialRequestHelper.getInstance().createComment(newComments, true);

                        // update the comment in DB
                        SocialContentProvider.getInstance().updateComment(newComment);
                    }

                    @Override
                    protected void onPostExecute() {
                        // The comment is added to the adapter only after the request and the DB
                        // update have run in the background.
                        adapter.add(newComment);
                        adapter.updateCurrentDate();
                        adapter.notifyDataSetChanged();
                        UIHelper.INSTANCE.hideKeyboard(commentInput);
                        // Broadcast the new comment just added so that all running activities can update if necessary.
                        // Only after the add: this list reloads on it from the page cache, so a reload first would list it twice.
                        CommentHelper.INSTANCE.sendCommentAddedEvent(PageCommentsActivity.this, newComment);
                    }
                }).submit();
            }
        }
    }

    /** After a new comment is added, add it to the page cache in memory. */
    public void addCommentToPageCache(Comment newComment) {
        if (!newComment.isReply()) {
            // Only page level comments are added to CommentPageMap
            CommentPageMap.INSTANCE.addComment(newComment);
        }

        // Replies are skipped by CommentPageMap but are still returned to the caller with the
        // page-level comments.
        returningComments.add(newComment);
        // The extra is set again with the whole accumulated list, and the result becomes RESULT_OK
        // only once a comment has been added. Until then the caller gets the default result.
        returningData.putExtra("com.mirivio.android.reading.epub3.EPub3Viewer.newComments", returningComments);
        setResult(RESULT_OK, returningData);
    }

    @Override
    public Comment onCommentDeleted(Comment deletedComment) {
        return null;
    }

    @Override
    public void cleanUpCommentsOnDelete(Comment deletedComment) {
        // The comment is removed from the holder's page data. Nothing is removed from the adapter
        // here.
        PageCommentInfoHolder.INSTANCE.removeComment(deletedComment);
    }

    @Override
    public boolean allowsListItemDeleteAction(Comment c) {
        // Any comment can be deleted from Comment Listing Mode
        return true;
    }

    @Override
    public boolean allowsListItemClick(Comment rootComment) {
        // Any comment can go into the comment threads listing mode
        return true;
    }

    @Override
    public void onItemClick(Comment c) {
        if (c != null) {
            final Intent intent = new Intent(AppLoading.LAUNCH_COMMENTS_ACTION);
            intent.putExtra("COMMENT_CLOUD_ID_INTENT_PARAM", c.getCloudId());
            intent.putExtra("COMMENT_LOCAL_ID_INTENT_PARAM", c.getLocalId());
            // If the incoming intent carries no reading flag, the next screen is told it came from
            // reading.
            intent.putExtra("FROM_READING_EXTRA_KEY", getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", true));
            // The next screen opens in listing mode, which makes its setupUI show the focus
            // capture view.
            intent.putExtra("LISTING_MODE_INTENT_PARAM", true);
            launchNextActivity(intent);  
        }
    }

    @Override
    public boolean allowsCommentNotes(Comment comment) {
        // This is the activity to post notes
        return true;
    }

    @Override
    public String getTrackingPageName() {
        return "/Comments";
    }
   
    private class LoadCommentsTask extends AsyncResultTask<List<Comment>> {
        private final Map<String, Comment> cachedComments;

        /**
         * If cachedComments is not null, it's cleaned and sorted in the background before being displayed.
         */
        public LoadCommentsTask(Map<String, Comment> cachedComments) {
            this.cachedComments = cachedComments;
        }

        @Override
        protected List<Comment> createResult() {
            try {
                // A null cache gives an empty list. An exception gives null. Both leave the new
                // adapter without items.
                List<Comment> pageLevelComment = null;

                if (cachedComments == null) {
                    pageLevelComment = new ArrayList<Comment>();
                } else {
                    // clean the comments directly in the cache
                    int numCleaned = PageCommentInfoHolder.INSTANCE.cleanComments(cachedComments);

                    // create a new list based on cleaned cache. It's sorted later
                    pageLevelComment = new ArrayList<Comment>(cachedComments.size());
                    for(Map.Entry<String, Comment> e : cachedComments.entrySet()) {
                        pageLevelComment.add(e.getValue());
                    }

                    PageCommentInfoHolder.INSTANCE.sortComments(pageLevelComment);

                    // This broadcast reaches this activity's own receiver, which starts another
                    // LoadCommentsTask and cleans the cache again. The reload chain stops only
                    // once a pass cleans nothing.
                    if (numCleaned > 0) {
                        final Intent intent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
                        intent.setPackage(Application.getContext().getPackageName());
                        Application.getContext().sendBroadcast(intent);
                    }
                }
                return pageLevelComment;
            } catch (Exception e) {
                Log.e(LOG_TAG, "LoadCommentsTask", e);
                // TODO check if we should return the cached comments, instead of null,
                // where the cached comments might be helpful for displaying comment icons in the reading mode.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden behind the spinner until onPostExecute runs.
            PageCommentsActivity.this.findViewById(R.id.comment_list_spinner).setVisibility(View.VISIBLE);
            PageCommentsActivity.this.findViewById(R.id.comment_list).setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            PageCommentsActivity.this.findViewById(R.id.comment_list_spinner).setVisibility(View.GONE);
            final ListView lv = (ListView) PageCommentsActivity.this.findViewById(R.id.comment_list);
            lv.setVisibility(View.VISIBLE);
            // TODO check if we should reuse the adapter if cached comments is not changed
            adapter = new CommentsListAdapter(PageCommentsActivity.this, PageCommentsActivity.this, null, System.currentTimeMillis());
            lv.setAdapter(adapter);

            if (comments != null && !comments.isEmpty()) {
                // The adapter receives a copy, so later changes to the returned list do not reach
                // it.
                adapter.setItems(new ArrayList<Comment>(comments));
            }
        }
    }
}
