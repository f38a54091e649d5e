package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.Comment;

/**
 * Reads the answer to a comment deletion; once it is read with no error, the deletion counts as
 * sent and the comment is handed back for local removal.
 */
public class DeleteCommentResponseHandler extends BaseResponseHandler implements IResponseHandler<Comment> {
    private final Comment comment;

    public DeleteCommentResponseHandler(Comment comment) {
        this.comment = comment;
    }

    @Override
    public Comment getResult() {
        return comment;
    }

    @Override
    public void endDocument() throws org.xml.sax.SAXException {
        super.endDocument();
        if (getSuccess()) {
            comment.setDeleted(true);
            comment.setSentToServer(true);
        }
    }
}
