package com.mirivio.android.reading.epub3;

import com.garridex.readerlibrary.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The anchors (element ids) of the chapter shown, with the page each is on. The script reports
 * them as a JSON array of {id, left, top}.
 */
public class AnchorIndexer extends BaseIndexer {

    private final Map<String, int[]> anchors = new HashMap<>();

    public synchronized void indexAnchors(String anchorJsonArray) {
        anchors.clear();
        if (anchorJsonArray == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(anchorJsonArray);
            for (int i = 0; i < array.length(); i++) {
                JSONObject anchor = array.getJSONObject(i);
                anchors.put(anchor.getString("id"), new int[]{anchor.getInt("left"), anchor.getInt("top")});
            }
        } catch (JSONException e) {
            Log.e(AnchorIndexer.class.getSimpleName(), "Cannot read anchors", e);
        }
    }

    /** @return the page of the anchor, or -1 when it is not indexed. */
    public synchronized int getPage(String anchor) {
        int[] position = anchor != null ? anchors.get(anchor) : null;
        return position != null ? getPage(position[0], position[1]) : -1;
    }

    public synchronized boolean hasAnchors() {
        return !anchors.isEmpty();
    }

    public synchronized void clear() {
        anchors.clear();
    }
}
