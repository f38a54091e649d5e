package com.mirivio.android.sideloading;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ListItem;

/**
 * A book or magazine file found on the device's storage: its parsed content, its path, and whether
 * it is already in the library. Id, title, author and image stay known after the content is let go.
 */
public class ImportSearchResult<T extends Content> implements ListItem {
    private T content;
    private final String path;
    private final String contentId;
    private final String title;
    private final String author;
    private String imageId;
    private boolean loaded;

    public ImportSearchResult(T content, String path) {
        this.content = content;
        this.path = path;
        this.contentId = content.getId();
        this.title = content.getTitle();
        this.author = content.getAuthor();
        this.imageId = content.getImageId();
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public String getContentId() {
        return contentId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public String getId() {
        return contentId;
    }

    @Override
    public String getParentId() {
        return null;
    }
}
