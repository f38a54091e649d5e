/*
 * A mutable holder for one feed item, filled field by field through setters and read back through
 * getters; no method checks or converts a value, so each String field stays null until it is set.
 */
package com.mirivio.android.content;

/**
 * One news item of the app's news feed.
 */
public class RSSFeedEntry {

    private String id;
    private String title;
    private String content;
    private String link;
    private String category;
    /**
     * Kept as the raw long the setter receives; nothing here converts it or checks its unit.
     */
    private long published;
    /**
     * Starts false, like any Java boolean field, so a new entry counts as unread until
     * setIsRead(true) is called.
     */
    private boolean isRead;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getPublished() {
        return published;
    }

    public void setPublished(long published) {
        this.published = published;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
