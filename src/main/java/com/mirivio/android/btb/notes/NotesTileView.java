/*
 * Draws one note tile: author, comment text, relative creation time, avatar, a colour stripe
 * picked by the tile's index, likes and dislikes, and the chapter title. setModel(FlowTile) pulls
 * the comment, reference time, index and chapter title from the NoteTile and its adapter, then
 * fills the views in the four-argument setModel. As the likes/dislikes controller,
 * addCommentToCommit sets the comment's new like status and queues it on BeyondBookActivity, going
 * through FacebookHelper.login first when not logged into Facebook.
 */
package com.mirivio.android.btb.notes;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.social.CommentLikesDislikesView;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.ReaderDateUtil;
import com.mirivio.android.util.StringUtil;

public class NotesTileView extends AbstractTileView implements CommentLikesDislikesView.CommentLikesDislikesViewController {
    private final TextView author_text;
    private final TextView quote;
    private final TextView chapter;
    private final ImageView commentAvatarView;
    private final TextView timestamp;
    private final View line;
    private NoteTile model;
    /**
     * Values of 0 or less turn off text shortening; the one-argument constructor passes -1.
     */
    private final int maxCharLimit;
    private final CommentLikesDislikesView likesDislikesView;

    public NotesTileView(Context context) {
        this(context, -1);
    }

    public NotesTileView(Context context, int maxCharLimit) {
        super(context);
        this.maxCharLimit = maxCharLimit;

        setOrientation(LinearLayout.VERTICAL);
        // Width comes from the notes column minimum-width dimension; height wraps the content.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(context.getResources().getDimensionPixelSize(R.dimen.btb_notes_flow_column_min_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        int padding = context.getResources().getDimensionPixelSize(com.garridex.readerlibrary.R.dimen.arl__tile_text_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(com.garridex.readerlibrary.R.drawable.arl__flow_tile_background);

        // The item layout is inflated into this view, so the findViewById calls below search its
        // children.
        View.inflate(context, R.layout.btb_notes_item_layout, this);
        author_text = (TextView) findViewById(R.id.author_text);
        quote = (TextView) findViewById(R.id.quote);
        chapter = (TextView) findViewById(R.id.chapter);
        timestamp = (TextView) findViewById(R.id.date_stamp);
        commentAvatarView = (ImageView) findViewById(R.id.comment_avatar);
        line = findViewById(R.id.line_sep);
        likesDislikesView = (CommentLikesDislikesView) findViewById(R.id.comment_likes_dislikes);
        // The likes/dislikes view also shows the reply count.
        likesDislikesView.setShowReplyCount(true);
    }

    @Override
    public void setModel(FlowTile flowTile) {
        model = (NoteTile)flowTile;
        Comment comment = model.getData();
        // getChapterTitle returns null when the activity is not a BeyondBookActivity, which hides
        // the chapter row below.
        setModel(model.getData(), model.getAdapter().getRefTime(), model.getIndex(),
                model.getAdapter().getChapterTitle(comment.getChapterNumber()));
    }

    public void setModel(Comment data, long refTime, int index, String chapterTitle) {
        UserProfile userProfile = data.getUserProfile();
        // A comment without a user profile shows an empty author name.
        author_text.setText(userProfile == null ? "" : userProfile.getDisplayName());

        String commentQuote;
        if(data.isDeleted()){
            quote.setText(R.string.comments_deleted_text);
        } else {
            if(maxCharLimit > 0) {
                // Long text is shortened at a word boundary so it fits maxCharLimit.
                commentQuote = StringUtil.INSTANCE.ellipsizeToLastWord(data.getText(), maxCharLimit);
            } else {
                commentQuote = data.getText();
            }
            quote.setText(commentQuote);
        }

        // Age is measured against the adapter's refTime, not the current clock, and then put into
        // the comments_list_time_caps string.
        String dateCreatedText = ReaderDateUtil.INSTANCE.getTimeDifference(getContext(), data.getDateCreated(), refTime, true);
        dateCreatedText = getResources().getString(R.string.comments_list_time_caps, dateCreatedText);
        timestamp.setText(dateCreatedText);

        boolean isAvatarSet = ImageHelper.INSTANCE.setFacebookAvatar(commentAvatarView, userProfile);
        // The default avatar is used when setFacebookAvatar reports that it set nothing.
        if(!isAvatarSet){
            commentAvatarView.setImageResource(R.drawable.rate_review_default_avatar);
        }

        // The stripe colour depends on the comment's position in the loaded list.
        int colorResId = UIHelper.INSTANCE.indexToColorResID(index);
        line.setBackgroundResource(colorResId);

        likesDislikesView.init(this, data);

        // A null or empty title hides the row with GONE and clears the text, so a title from an
        // earlier setModel on this view does not stay.
        if (!TextUtils.isEmpty(chapterTitle)) {
            chapter.setText(chapterTitle);
            chapter.setVisibility(View.VISIBLE);
        } else {
            chapter.setText("");
            chapter.setVisibility(GONE);
        }
    }

    private BeyondBookActivity getActivity() {
        // Before any model is set, the context itself is cast; in both branches the activity must
        // be a BeyondBookActivity or the cast throws.
        if (model == null) { return (BeyondBookActivity) getContext(); }
        return (BeyondBookActivity) model.getAdapter().getActivity();
    }

    @Override
    public void addCommentToCommit(Comment comment, int newStatusValue) {
        // Wrapped in a Runnable so the same steps can either run now or be handed to the Facebook
        // login.
        Runnable commitCommentRunnable = () -> {
                comment.setPrivateLikeStatus(newStatusValue);
                getActivity().addCommentToCommit(comment);
            };
        if (FacebookHelper.isLoggedIntoFacebook()) {
            commitCommentRunnable.run();
        } else {
            // When not logged in, the Runnable goes to FacebookHelper.login instead of running
            // here.
            FacebookHelper.login(getActivity(), commitCommentRunnable, null);
        }
    }
}
