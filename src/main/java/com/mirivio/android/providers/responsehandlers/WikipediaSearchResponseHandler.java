package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.APISearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads a MediaWiki query answer (prop=info|revisions, inprop=url, rvparse): the first page found
 * gives the title, the parsed text of its first section and its URL. No page found gives null.
 */
public class WikipediaSearchResponseHandler implements JsonResponseReader.Handler<APISearchResult> {

    @Override
    public APISearchResult handleJson(JSONObject json) throws JSONException {
        JSONObject query = json.optJSONObject("query");
        JSONObject pages = query != null ? query.optJSONObject("pages") : null;
        if (pages == null) {
            return null;
        }
        Iterator<String> ids = pages.keys();
        while (ids.hasNext()) {
            JSONObject page = pages.getJSONObject(ids.next());
            if (page.has("missing") || page.has("invalid")) {
                continue;
            }
            String content = null;
            JSONArray revisions = page.optJSONArray("revisions");
            if (revisions != null && revisions.length() > 0) {
                content = revisions.getJSONObject(0).optString("*", null);
            }
            return new APISearchResult(page.optString("title", null), content, page.optString("fullurl", null));
        }
        return null;
    }
}
