package com.mirivio.android.reading.epub3.textselection;

import android.graphics.Rect;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.reading.epub3.BaseIndexer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rects, in content coordinates, of the highlights shown in the chapter. The script reports
 * a highlight as {id, rects: [{left, top, width, height}, ...]}, and all of a chapter's as a JSON
 * array of those.
 */
public class HighlightIndexer extends BaseIndexer {

    private final Map<String, List<Rect>> highlights = new LinkedHashMap<>();

    public synchronized void indexHighlightRects(String highlightsJson) {
        highlights.clear();
        if (highlightsJson == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(highlightsJson);
            for (int i = 0; i < array.length(); i++) {
                add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e(HighlightIndexer.class.getSimpleName(), "Cannot read highlight rects", e);
        }
    }

    public synchronized void addHighlight(String highlightRectsJson) {
        try {
            add(new JSONObject(highlightRectsJson));
        } catch (JSONException e) {
            Log.e(HighlightIndexer.class.getSimpleName(), "Cannot read highlight rects", e);
        }
    }

    private void add(JSONObject highlight) throws JSONException {
        JSONArray rectsJson = highlight.getJSONArray("rects");
        List<Rect> rects = new ArrayList<>();
        for (int i = 0; i < rectsJson.length(); i++) {
            rects.add(readRect(rectsJson.getJSONObject(i)));
        }
        highlights.put(highlight.getString("id"), rects);
    }

    public synchronized void removeHighlight(String highlightID) {
        highlights.remove(highlightID);
    }

    public synchronized void clear() {
        highlights.clear();
    }

    public synchronized Collection<List<Rect>> getHighlightRects() {
        return new ArrayList<>(highlights.values());
    }

    public synchronized List<Rect> getHighlightRects(String highlightID) {
        return highlights.get(highlightID);
    }

    public synchronized Rect getFirstRect(String highlightID) {
        List<Rect> rects = highlights.get(highlightID);
        return rects != null && !rects.isEmpty() ? rects.get(0) : null;
    }

    /** The highlight's spans are marked with its id, so a span id finds the highlight's first rect. */
    public Rect getLocationForSpanID(String spanId) {
        return getFirstRect(spanId);
    }

    /** @return the ids of the highlights that start on the page. */
    public synchronized List<String> getIdsForPage(int page) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, List<Rect>> entry : highlights.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Rect first = entry.getValue().get(0);
                if (getPage(first.left, first.top) == page) {
                    ids.add(entry.getKey());
                }
            }
        }
        return ids;
    }
}
