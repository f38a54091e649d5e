package com.mirivio.android.content;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One result of a look-up search (an encyclopedia page): title, extract and page address.
 */
public class APISearchResult implements Serializable {

    private final String title;
    private final String content;
    private final String url;

    public APISearchResult(String title, String content, String url) {
        this.title = title;
        this.content = content;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True when there is nothing to show.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(content);
    }
}
