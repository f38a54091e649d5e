package com.mirivio.android.reading.data;

import com.mirivio.android.content.Comment;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The top-level comments of the chapter shown, by the page they start on. A comment's page comes
 * from its start percentage and the chapter's page count.
 */
public enum CommentPageMap {
    INSTANCE;

    private final Map<Integer, Map<String, Comment>> commentsByPage = new HashMap<>();
    private int pageCount;

    public synchronized void reset() {
        commentsByPage.clear();
        pageCount = 0;
    }

    /** Rebuilds the map for a chapter of the given page count. */
    public synchronized void buildCommentMap(Collection<Comment> comments, int pageCount) {
        commentsByPage.clear();
        this.pageCount = pageCount;
        addComments(comments);
    }

    public synchronized void addComments(Collection<Comment> comments) {
        if (comments != null) {
            for (Comment comment : comments) {
                addComment(comment);
            }
        }
    }

    /** Replies are not kept. */
    public synchronized void addComment(Comment comment) {
        if (comment == null || comment.isReply() || pageCount <= 0) {
            return;
        }
        int page = getPage(comment);
        Map<String, Comment> pageComments = commentsByPage.get(page);
        if (pageComments == null) {
            pageComments = new LinkedHashMap<>();
            commentsByPage.put(page, pageComments);
        }
        pageComments.put(comment.getLocalId(), comment);
    }

    /** Replaces a comment already in the map with the given copy of it. */
    public synchronized void update(Comment comment) {
        for (Map<String, Comment> pageComments : commentsByPage.values()) {
            if (pageComments.containsKey(comment.getLocalId())) {
                pageComments.put(comment.getLocalId(), comment);
            }
        }
    }

    /** @return the page's comments by local id, or null when it has none. */
    public synchronized Map<String, Comment> getCommentsForPage(int page) {
        return commentsByPage.get(page);
    }

    public synchronized boolean areCommentsOnPage(int page) {
        Map<String, Comment> pageComments = commentsByPage.get(page);
        return pageComments != null && !pageComments.isEmpty();
    }

    private int getPage(Comment comment) {
        int page = (int) Math.floor(comment.getStartPercentage() * pageCount);
        return Math.max(0, Math.min(pageCount - 1, page));
    }
}
