package com.mirivio.android.reading.epub3;

import android.graphics.Rect;

import com.mirivio.android.reading.contentview.PageNavigator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the indexes of a chapter's elements that the page script reports, with the navigator
 * that turns content positions into pages.
 */
public abstract class BaseIndexer {

    protected PageNavigator navigator;

    public void setNavigator(PageNavigator navigator) {
        this.navigator = navigator;
    }

    /** @return the page holding the content point, or -1 without a navigator. */
    protected int getPage(int x, int y) {
        return navigator != null ? navigator.getPageForPoint(x, y) : -1;
    }

    /** Reads a rect given by the script as left, top, width and height. */
    protected static Rect readRect(JSONObject json) throws JSONException {
        int left = json.getInt("left");
        int top = json.getInt("top");
        return new Rect(left, top, left + json.optInt("width", 0), top + json.optInt("height", 0));
    }
}
