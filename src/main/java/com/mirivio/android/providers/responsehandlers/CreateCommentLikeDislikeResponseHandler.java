package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.Comment;

/**
 * Reads the answer to a like or dislike of a comment: the comment's Likes and Dislikes counts.
 * Once the answer is read with no error, the comment's own opinion counts as sent.
 */
public class CreateCommentLikeDislikeResponseHandler extends BaseResponseHandler implements IResponseHandler<Comment> {
    private final Comment comment;

    public CreateCommentLikeDislikeResponseHandler(Comment comment) {
        this.comment = comment;
    }

    @Override
    public Comment getResult() {
        return comment;
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        try {
            if ("Likes".equals(localName)) {
                comment.setPublicLikes(Integer.parseInt(characters.toString().trim()));
            } else if ("Dislikes".equals(localName)) {
                comment.setPublicDislikes(Integer.parseInt(characters.toString().trim()));
            }
        } catch (NumberFormatException e) {
            // counts that are not numbers leave the local ones
        }
    }

    @Override
    public void endDocument() throws org.xml.sax.SAXException {
        super.endDocument();
        if (getSuccess()) {
            comment.setCloudPrivateLikeStatus(comment.getPrivateLikeStatus());
            comment.setPrivateLikeSentToServer(true);
        }
    }
}
