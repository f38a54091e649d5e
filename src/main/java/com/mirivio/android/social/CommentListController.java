package com.mirivio.android.social;

import com.mirivio.android.content.Comment;

/**
 * The screen that lists comments: says what each comment allows and is told of clicks, likes and
 * deletions (CommentDeleteListener).
 */
interface CommentListController extends CommentLikesDislikesView.CommentLikesDislikesViewController, CommentHelper.CommentDeleteListener {
    boolean allowsCommentNotes(Comment comment);

    boolean allowsListItemClick(Comment comment);

    boolean allowsListItemDeleteAction(Comment comment);

    void onItemClick(Comment comment);
}
