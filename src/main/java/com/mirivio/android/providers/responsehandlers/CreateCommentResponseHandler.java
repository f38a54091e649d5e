package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Comment;

/**
 * Reads the answer to a create-comments request: one Comment element per comment sent, in the
 * order they were sent, each with the CommentId, ThreadId, Created and Version the server gave.
 * A comment that got a CommentId is marked as sent.
 */
public class CreateCommentResponseHandler extends BaseResponseHandler implements IResponseHandler<Comment[]> {
    private final Comment[] comments;
    private int index = -1;

    public CreateCommentResponseHandler(Comment[] comments) {
        this.comments = comments;
    }

    @Override
    public Comment[] getResult() {
        return comments;
    }

    private Comment current() {
        return index >= 0 && index < comments.length ? comments[index] : null;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, org.xml.sax.Attributes atts) {
        if ("Comment".equals(localName)) {
            index++;
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        Comment comment = current();
        if (comment == null) {
            return;
        }
        String text = characters.toString();
        if ("CommentId".equals(localName)) {
            comment.setCloudId(text);
        } else if ("ThreadId".equals(localName)) {
            comment.setThreadID(text);
        } else if ("Created".equals(localName)) {
            comment.setDateCreated(DateUtil.parseDateStringToLong(text));
        } else if ("Version".equals(localName)) {
            comment.setVersion(text);
        } else if ("InitialVersion".equals(localName)) {
            comment.setInitialVersion(text);
        } else if ("Comment".equals(localName) && comment.getCloudId() != null && !comment.getCloudId().isEmpty()) {
            comment.setSentToServer(true);
        }
    }
}
