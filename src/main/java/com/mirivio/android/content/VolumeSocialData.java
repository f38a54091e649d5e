/*
 * A mutable record of one book's social counts, tied to the book by contentID; every count is
 * stored as a String exactly as set, so a caller must parse it before doing arithmetic and must
 * handle null or non-numeric text itself.
 */
package com.mirivio.android.content;

/**
 * What readers did with a book, as the social service counts it. Counts are kept as received.
 */
public class VolumeSocialData {

    /**
     * Nothing checks that this is set before the counts are read.
     */
    private String contentID;
    private String totalReadingUsers;
    private String timesRead;
    private String likes;
    private String dislikes;
    /**
     * As text, counts do not order by number: "10" sorts before "9", so comparisons need the
     * parsed value.
     */
    private String numComments;

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public String getTotalReadingUsers() {
        return totalReadingUsers;
    }

    public void setTotalReadingUsers(String totalReadingUsers) {
        this.totalReadingUsers = totalReadingUsers;
    }

    public String getTimesRead() {
        return timesRead;
    }

    public void setTimesRead(String timesRead) {
        this.timesRead = timesRead;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getDislikes() {
        return dislikes;
    }

    public void setDislikes(String dislikes) {
        this.dislikes = dislikes;
    }

    public String getNumComments() {
        return numComments;
    }

    public void setNumComments(String numComments) {
        this.numComments = numComments;
    }
}
