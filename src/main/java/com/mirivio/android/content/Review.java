/*
 * Holds one user review of a content item with its text, rating and the like and dislike counts.
 * The full constructor stamps the current user's id and a creation date. setSentiment keeps the
 * counts in step with this user's own vote.
 */
package com.mirivio.android.content;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.UserProvider;

import java.io.Serializable;

public class Review implements ListItem, Serializable {
    /**
     * A fixed id keeps serialized reviews readable by the class as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 4440742408205457L;
    private String id;
    private String header;
    private String content;
    private String contentId;
    private String displayName;
    private int likes;
    private int dislikes;
    private ReviewSentiment sentiment;
    private int rating;
    private String userId;
    private long creationDate;

    /**
     * Trims the text fields; userId comes from the user UserProvider currently holds and
     * creationDate from DateUtil, so a user must be available when this runs. Sentiment starts as
     * NONE and both counts start at 0.
     */
    public Review(String header, String content, String contentId, String displayName, int rating) {
        this.header = header != null ? header.trim() : null;
        this.content = content != null ? content.trim() : null;
        this.contentId = contentId;
        this.displayName = displayName != null ? displayName.trim() : null;
        this.sentiment = ReviewSentiment.NONE;
        this.userId = UserProvider.getInstance().getUser().getUserID();
        this.creationDate = DateUtil.getStandardDate();
        this.rating = rating;
    }

    /**
     * Leaves every field at its default except sentiment, which must be non-null before
     * setSentiment can switch on it.
     */
    public Review() {
        this.sentiment = ReviewSentiment.NONE;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getParentId() {
        return null;
    }

    public String getHeader() {
        return this.header;
    }

    public String getContent() {
        return this.content;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getLikes() {
        return this.likes;
    }

    public int getDislikes() {
        return this.dislikes;
    }

    public ReviewSentiment getSentiment() {
        return this.sentiment;
    }

    public int getRating() {
        return this.rating;
    }

    public String getUserId() {
        return this.userId;
    }

    public long getCreationDate() {
        return this.creationDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHeader(String header) {
        this.header = header != null ? header.trim() : null;
    }

    public void setContent(String content) {
        this.content = content != null ? content.trim() : null;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName != null ? displayName.trim() : null;
    }

    /**
     * Sets the count directly, with no regard to the current sentiment.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    /**
     * Takes back the vote of the old sentiment and then counts the new one, so a change moves one
     * vote. For example, LIKE with 5 likes and 2 dislikes, changed to DISLIKE, gives 4 likes and 3
     * dislikes. Setting LIKE again while already LIKE leaves the counts as they were, and NONE
     * only takes back the old vote.
     */
    public void setSentiment(ReviewSentiment sentiment) {
        switch (this.sentiment) {
            case LIKE:
                this.likes--;
                break;
            case DISLIKE:
                this.dislikes--;
                break;
        }

        this.sentiment = sentiment;

        switch (this.sentiment) {
            case LIKE:
                this.likes++;
                break;
            case DISLIKE:
                this.dislikes++;
                break;
        }
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
