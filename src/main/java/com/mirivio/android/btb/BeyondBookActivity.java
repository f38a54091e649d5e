/*
 * Shows notes and comments for one page range of a volume, and lets the user add comments to that
 * range. The location (volume id, page, chapter and start and end percentages) comes from the
 * launching intent or from the saved bundle. The volume and its table of contents are kept across
 * configuration changes in ActivityState; when none is kept, they are loaded in the background
 * before NotesViewBridge is built. A slide-in animation opens the screen, and the back key or
 * close button runs a slide-out before finishing. Comment edits queued by the notes view are
 * written when the screen pauses.
 */
package com.mirivio.android.btb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.btb.notes.NotesViewBridge;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Volume;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.social.CommentHelper;
import com.mirivio.android.social.PageCommentInfoHolder;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.BaseAnimationListener;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BeyondBookActivity extends KoboActivity {

    /**
     * Used both as the launching intent extra and as the saved bundle key for the volume id; the
     * other keys below serve both roles the same way.
     */
    private static final String CONTENT_ID_EXTRA = "ContentID";

    private static final String PAGE_NUM_EXTRA = "com.mirivio.android.btb.BeyondBookActivity.pageNumber";

    private static final String CHAPTER_NUM_EXTRA = "com.mirivio.android.btb.BeyondBookActivity.chapterNumber";

    // The start and end keys are crossed; reads and writes use them the same way.
    private static final String START_PERCENTAGE_EXTRA = "com.mirivio.android.btb.BeyondBookActivity.endPercentage";

    private static final String END_PERCENTAGE_EXTRA = "com.mirivio.android.btb.BeyondBookActivity.startPercentage";


    private Volume volume;

    private TOCItemList toc;

    private int pageNum;

    private int chapterNum;

    /**
     * Bounds of the commented range, passed to PageCommentInfoHolder and to the notes controller;
     * each defaults to 0 when absent.
     */
    private double startPercentage, endPercentage;

    @Bind(R.id.btb_root)
    View root;

    @Bind(R.id.btb_window_lock)
    View lockView;

    @Bind(R.id.comment_input_field)
    EditText commentInput;

    @Bind(R.id.notes_flow_container)
    FrameLayout notesFlowContainer;

    /**
     * True while a slide animation runs; closeActivity starts only if it can flip this from false
     * to true, so a repeated close, or a close during the slide-in, is ignored.
     */
    private AtomicBoolean isAnimationInProgress = new AtomicBoolean();

    private String volumeId;

    private SocialContentProvider socialProvider;

    /**
     * Comments queued by addCommentToCommit, keyed by local id, and written in the background by
     * commitPendingComments.
     */
    private HashMap<String, Comment> pendingCommentsToCommit;

    private NotesViewBridge notesViewBridge;

    /**
     * Set in onDestroy so that a background volume load finishing late does not build the notes
     * view for a finished activity.
     */
    private boolean destroyed;



    /**
     * Registered in setupNotesView with the filter the bridge fills; it forwards broadcasts only
     * while the bridge reports content for the current volume.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!notesViewBridge.hasContentToDisplay(volume)) {
                return;
            }

            notesViewBridge.onBroadcastReceived(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.beyond_book_overview);

        ButterKnife.bind(this);

        setupCommentInput();

        socialProvider = SocialContentProvider.getInstance();
        pendingCommentsToCommit = new HashMap<>();

        TextView btbHeading = (TextView) findViewById(R.id.btb_heading_textview);
        // The size is applied in pixels because getDimensionPixelSize already converts the
        // dimension; screens at least 600dp wide get the large tile size, and others get the
        // smaller one.
        btbHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceFactory.INSTANCE.isSmallestWidth600dp(this)
                ? getResources().getDimensionPixelSize(com.garridex.readerlibrary.R.dimen.arl__tile_text_size_large) : getResources().getDimensionPixelSize(com.garridex.readerlibrary.R.dimen.spec_size_35));
        // A fresh launch reads the location from the intent; a recreated activity reads it from
        // the bundle written in onSaveInstanceState, using the same keys.
        if (savedInstanceState==null){
            volumeId = getIntent().getStringExtra(CONTENT_ID_EXTRA);
            pageNum = getIntent().getIntExtra(PAGE_NUM_EXTRA, 0);
            chapterNum = getIntent().getIntExtra(CHAPTER_NUM_EXTRA, 0);
            startPercentage = getIntent().getDoubleExtra(START_PERCENTAGE_EXTRA, 0d);
            endPercentage = getIntent().getDoubleExtra(END_PERCENTAGE_EXTRA, 0d);
        }else{
            volumeId = savedInstanceState.getString(CONTENT_ID_EXTRA);
            pageNum = savedInstanceState.getInt(PAGE_NUM_EXTRA, 0);
            chapterNum = savedInstanceState.getInt(CHAPTER_NUM_EXTRA, 0);
            startPercentage = savedInstanceState.getDouble(START_PERCENTAGE_EXTRA, 0d);
            endPercentage = savedInstanceState.getDouble(END_PERCENTAGE_EXTRA, 0d);
        }

        // On a fresh launch the returned state is empty, so volume is null and is loaded below.
        ActivityState state = getLastCustomNonConfigurationInstance();
        volume = state.volume;
        toc = state.toc;

        if (volume==null){
            // The volume and toc are loaded off the main thread, and the notes view is built only
            // after both are set.
            new StatelessAsyncTask(){
                @Override
                protected void doTask() {
                    volume = (Volume)SaxLiveContentProvider.getInstance().getContent(volumeId);
                    toc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
                }

                @Override
                protected void onPostExecute() {
                    if (!destroyed) {
                        setupNotesView();
                    }
                }
            }.submit();
        }else{
            setupNotesView();
        }

        // Only a fresh launch slides in; a recreated activity goes straight to the finished state
        // so the close button still gets wired.
        if (savedInstanceState == null) {
            runStartupAnimation();
        } else {
            handleAnimationComplete();
        }
    }

    private void setupCommentInput() {
        // Any editor action on the field sends the comment; when not logged into Facebook, login
        // runs first with sendComment as the action to run after it. Returning true consumes the
        // action.
        commentInput.setOnEditorActionListener((view, actionId, keyEvent) -> {
            Runnable addComment = this::sendComment;

            if (FacebookHelper.isLoggedIntoFacebook()) {
                addComment.run();
            } else {
                FacebookHelper.login(this, addComment, null);
            }
            return true;
        });
    }

    /**
     * PageCommentInfoHolder gets this screen's location first, so createNewComment builds the
     * comment for it. The text is trimmed, so input of only spaces becomes empty and nothing
     * happens; the field keeps its text. A null comment just clears the field.
     */
    final void sendComment() {
        PageCommentInfoHolder.INSTANCE.set(volume, chapterNum, pageNum, startPercentage, endPercentage);
        String text = commentInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            Comment newComment = PageCommentInfoHolder.INSTANCE.createNewComment(text);
            if (newComment == null) {
                resetInputField();
            } else {
                // The comment goes into the local map at once; the server request and provider
                // update run in the background, and the added event is sent after they finish.
                CommentPageMap.INSTANCE.addComment(newComment);

                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        ArrayList<Comment> newComments = new ArrayList<>(1);
                        newComments.add(newComment);

                        SocialRequestHelper.getInstance().createComment(newComments, true);
                        SocialContentProvider.getInstance().updateComment(newComment);
                    }

                    @Override
                    protected void onPostExecute() {
                        CommentHelper.INSTANCE.sendCommentAddedEvent(BeyondBookActivity.this, newComment);
                    }
                }.submit();
                // The field is cleared right after the task is submitted, without waiting for it.
                resetInputField();
            }
        }
    }

    private void resetInputField() {
        commentInput.setText("");
        UIHelper.INSTANCE.hideKeyboard(commentInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // The receiver is only registered once the notes view has been set up.
        if (notesViewBridge != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Any animation still on root is cancelled before the slide-in starts. The flag is set so that
     * closeActivity does nothing until handleAnimationComplete clears it.
     */
    protected void runStartupAnimation() {
        lockView.setVisibility(View.VISIBLE);

        Animation oldAnimation = root.getAnimation();
        if (oldAnimation!=null) {
            oldAnimation.cancel();
        }

        isAnimationInProgress.set(true);
        Animation animation = UIFactory.createSlidingAnimation(true);
        animation.setAnimationListener(new BaseAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                handleAnimationComplete();
            }
        });
        root.startAnimation(animation);
    }

    private void handleAnimationComplete() {
        root.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.GONE);
        isAnimationInProgress.set(false);
        init();
    }

    /**
     * The close button is wired once the slide-in has ended, or at once for a recreated activity.
     */
    private void init() {
        View close = root.findViewById(R.id.close);
        close.setOnClickListener(v -> closeActivity());
    }

    /**
     * The retained notes state is passed to tabInit, and the view is added to the container, only
     * when the bridge has content for the volume.
     */
    private void setupNotesView() {
        ActivityState state = getLastCustomNonConfigurationInstance();

        notesViewBridge = createNotes();

        if (notesViewBridge.hasContentToDisplay(volume)) {
            notesViewBridge.tabInit(volume, state.getNotesState());

            notesFlowContainer.addView(notesViewBridge.getView());
        }

        // The receiver is registered even when the filter stays empty, which keeps the unregister
        // in onDestroy matched whenever the bridge exists.
        IntentFilter filter = new IntentFilter();
        if (notesViewBridge.hasContentToDisplay(volume))
            notesViewBridge.registerBroadcastReceiver(filter);
        registerReceiver(receiver, filter);
    }

    /**
     * Uses toc and volume, so it works only after the volume has been loaded.
     */
    public String getChapterTitle(int num){
        return EPubUtil.getInstance().getChapterTitle(num, toc, volume.getLanguage());
    }

    /**
     * A second comment with the same local id replaces the earlier one, so each comment is written
     * once, in its latest state.
     */
    public void addCommentToCommit(Comment comment){
        pendingCommentsToCommit.put(comment.getLocalId(), comment);
    }

    public void commitPendingComments(){
        if (!pendingCommentsToCommit.isEmpty()){
            // The map is swapped before the task runs, so comments queued while it runs go into
            // the new map and wait for the next commit. The notes view reloads after the write.
            final HashMap<String, Comment> pendingComments = pendingCommentsToCommit;
            pendingCommentsToCommit = new HashMap<>();
            if (!pendingComments.isEmpty()){
                new StatelessAsyncTask(){
                    @Override
                    protected void doTask() {
                        socialProvider.updateComments(pendingComments);
                        SocialRequestHelper.getInstance().syncCommentLikes(pendingComments.values());
                    }

                    @Override
                    protected void onPostExecute() {
                        notesViewBridge.reload();
                    }
                }.submit();
            }
        }
    }

    /**
     * The controller reads the fields on each call, so the bridge sees their current values, not
     * values taken at creation.
     */
    private NotesViewBridge createNotes(){
        return new NotesViewBridge(this, new NotesViewBridge.NotesViewController(){

            @Override
            public int chapterNum() {
                return chapterNum;
            }

            @Override
            public double startPercentage() {
                return startPercentage;
            }

            @Override
            public double endPercentage() {
                return endPercentage;
            }
        });
    }




    /**
     * Stores the location under the keys onCreate reads; volume and toc are not put in the bundle
     * and travel through ActivityState instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTENT_ID_EXTRA, volumeId);
        outState.putInt(PAGE_NUM_EXTRA, pageNum);
        outState.putInt(CHAPTER_NUM_EXTRA, chapterNum);
        outState.putDouble(START_PERCENTAGE_EXTRA, startPercentage);
        outState.putDouble(END_PERCENTAGE_EXTRA, endPercentage);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, even when closeActivity ignores it because an animation is
        // running.
        boolean isDone = false;
        if (keyCode==KeyEvent.KEYCODE_BACK){
            closeActivity();
            isDone = true;
        }else{
            isDone = super.onKeyDown(keyCode, event);
        }
        return isDone;
    }

    private void closeActivity() {
        // Taking the flag here blocks a second close; it is released, and the activity finished,
        // only when the slide-out ends.
        if (isAnimationInProgress.compareAndSet(false, true)) {
            lockView.setVisibility(View.VISIBLE);
            Animation oldAnimation = root.getAnimation();
            if (oldAnimation!=null) {
                oldAnimation.cancel();
            }

            Animation animation = UIFactory.createSlidingAnimation(false);
            animation.setAnimationListener(new BaseAnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    root.setVisibility(View.GONE);
                    isAnimationInProgress.set(false);
                    finish();
                }
            });
            root.startAnimation(animation);
        }
    }

    /**
     * Each time the screen is left, pending comment changes are written and the page comment
     * indicators are told to refresh.
     */
    @Override
    protected void onPause() {
        commitPendingComments();
        updatePageCommentsIndicator();

        super.onPause();
    }

    private void updatePageCommentsIndicator() {
        Intent intent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(Application.getContext().getPackageName());
        Application.getContext().sendBroadcast(intent);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public String getTrackingPageName() {
        return "/BTB/Main";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ActivityState state = new ActivityState();
        state.volume = this.volume;
        state.toc = this.toc;
        if (notesViewBridge != null) {
            state.notesState = notesViewBridge.saveState();
        }

        return state;
    }

    @Override
    public ActivityState getLastCustomNonConfigurationInstance() {
        Object lastInstance = super.getLastCustomNonConfigurationInstance();
        return lastInstance instanceof ActivityState ? (ActivityState)lastInstance : new ActivityState();
    }

    /**
     * Carried across configuration changes; notesState starts as a plain object, not null, so
     * tabInit always receives a value.
     */
    private static class ActivityState{
        private Volume volume;
        private TOCItemList toc;
        private Object notesState = new Object();

        public Object getNotesState() {
            return notesState;
        }
    }

    /**
     * True on screens whose smallest width is under 600dp.
     */
    public static boolean isPhoneLayout(Context context){
        return !DeviceFactory.INSTANCE.isSmallestWidth600dp(context);
    }


}
