package com.mirivio.android.content;

/**
 * The user's own star rating of an item, and whether the store already has it.
 */
public class Rating {

    private final String contentID;
    private final int rating;
    private boolean sentToServer;

    public Rating(String contentID, int rating, boolean sentToServer) {
        this.contentID = contentID;
        this.rating = rating;
        this.sentToServer = sentToServer;
    }

    public String getContentID() {
        return contentID;
    }

    public int getRating() {
        return rating;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }
}
