/*
 * Builds the script strings the Java side runs in the chapter page: the script element block that
 * loads the reader scripts, plus one statement per page function such as chapter setup, highlight
 * create, delete, recolor and select, page lookup by element, and tag lookup by offset. It only
 * returns text and never runs it; each builder fills a format template and sends it through
 * formatJSTemplate, which encodes the arguments with JavaScriptHelper and logs the result. The
 * only state is the constant script block and the shared INSTANCE.
 */
package com.mirivio.android.reading.epub3;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.reading.common.WritingMode;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.JavaScriptHelper;

import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows Java code to call javascript functions defined in epub3.js and epub3highlight.js
 * This class is stateless
 */

public class Epub3JavaScriptWrapper {

    /**
     * Single shared instance; the private constructor blocks any other.
     */
    public static final Epub3JavaScriptWrapper INSTANCE = new Epub3JavaScriptWrapper();

    /**
     * Built once at class initialization from the content manager's asset URL prefix. Script
     * elements without async run in document order, so this sequence is the order the scripts load
     * in the page.
     */
    private static final String SCRIPT_TAG = "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"lib/jquery-2.1.0.min.js\"></script>\n" +
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"lib/json2.js\"></script>\n" +
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/kobo_libs.js\"></script>\n" +
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/epub/epub3.js\"></script>\n" +
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/epub/epub3highlight.js\"></script>\n" +
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/util.js\"></script>\n"+
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/epub/endofbook.js\"></script>\n"+
            "<script language=\"javascript\" src=\""+ContentManager.INSTANCE.getAssetURLPrefix()+"js/touch_controller.js\"></script>";

    private Epub3JavaScriptWrapper() {
    }

    public String getScriptTag() {
        return SCRIPT_TAG;
    }

    public String setupChapter(final EPub3WebViewController.ExtraLoadHandler.ChapterSetupData data, final int pageCount, int pageWidth) {
        // The cast fails with ClassCastException for any other ChapterSetupData subtype; a null
        // argument passes the cast and leads to empty arrays and WritingMode.UNDEFINED.
        EPub3Viewer.EPub3ChapterSetupData setupData = (EPub3Viewer.EPub3ChapterSetupData) data;

        JSONArray highlightJSON = new JSONArray();
        JSONArray anchorsJSON = new JSONArray();
        WritingMode writingMode = WritingMode.UNDEFINED;
        if (setupData != null) {
            if (setupData.highlights != null) {
                for (Highlight highlight : setupData.highlights) {
                    try {
                        // Highlights are serialized without their text; one that fails to convert
                        // is logged and left out, and the rest still go through.
                        highlightJSON.put(highlight.toJSONObjectWithoutText());
                    } catch (JSONException jsone) {
                        Log.e("Epub3JavaScriptWrapper", "error building json for highlight: " + ((highlight != null) ? highlight.getId() : "null"), jsone);
                    }
                }
            }
            if (setupData.anchors != null && !setupData.anchors.isEmpty()) {
                for (Anchor anchor : setupData.anchors) {
                    JSONObject anchorJsonObject = new JSONObject();
                    try {
                        anchorJsonObject.put("AnchorValue", anchor.getValue());
                    } catch (JSONException jsone) {
                        Log.e("Epub3JavaScriptWrapper", "error building json for anchor: " + ((anchor != null) ? anchor.getValue() : "null"), jsone);
                    }
                    anchorsJSON.put(anchorJsonObject);
                }
            }
            writingMode = setupData.defaultWritingMode;
        }

        // Placeholders 1 and 2 take the highlight and anchor JSON arrays, 3 the writing mode's CSS
        // value inside single quotes, and 4 and 5 the page count and page width as integers.
        final String template = "getKoboInternal().setupChapter(%1$s, %2$s, '%3$s', %4$d, %5$d);";
        return formatJSTemplate("setupChapter", template, highlightJSON.toString(), anchorsJSON.toString(), writingMode.getCssValue(), pageCount, pageWidth);
    }

    public String setMultipleColumnsProperties(final String css) {
        final String template = "getKoboInternal().setMultipleColumnsProperties(%s);";
        return formatJSTemplate("setMultipleColumnsProperties", template, css);
    }

    public String highlightSelection(int selectionStartNodeIndex, int selectionStartCharOffset, int selectionEndNodeIndex, int selectionEndCharOffset, boolean isAnnotation, String highlightID, boolean isKoboBook, Highlight.HighlightColor color) {
        // The booleans go in as the text true or false through %s, so they appear as bare JS
        // literals; the id and color class sit inside the template's own double quotes.
        final String HIGHLIGHT_TEMPLATE = "getKoboInternal().highlightSelection(%1$d, %2$d, %3$d, %4$d, %5$s, \"%6$s\", %7$s, \"%8$s\", %9$s);";
        return formatJSTemplate("highlightSelection", HIGHLIGHT_TEMPLATE, selectionStartNodeIndex, selectionStartCharOffset,
                selectionEndNodeIndex, selectionEndCharOffset, Boolean.toString(isAnnotation), highlightID, Boolean.toString(isKoboBook), color.getCssClassName(), toJS(""));
    }

    public String highlightSelection(String selectionStartNodePath, int selectionStartCharOffset,
                                     String selectionEndNodePath, int selectionEndCharOffset, boolean isAnnotation, String highlightID, boolean isKoboBook, Highlight.HighlightColor color, String type) {
        // Unlike the index overload, the two node paths are quoted with toJS and the caller's type
        // is passed as a quoted literal too.
        final String HIGHLIGHT_TEMPLATE = "getKoboInternal().highlightSelection(%1$s, %2$d, %3$s, %4$d, %5$s, \"%6$s\", %7$s, \"%8$s\", %9$s);";
        return formatJSTemplate("highlightSelection", HIGHLIGHT_TEMPLATE, toJS(selectionStartNodePath), selectionStartCharOffset,
                toJS(selectionEndNodePath), selectionEndCharOffset, Boolean.toString(isAnnotation), highlightID, Boolean.toString(isKoboBook), color.getCssClassName(), toJS(type));
    }

    /**
     * Converts a Java String to a JavaScript string literal
     */
    public String toJS(String s) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters, so the result can be dropped straight into a statement.
        return JSONObject.quote(s);
    }

    public String deleteHighlight(String highlightID) {
        // Wraps one id as a one-element JSON array text, e.g. id h1 becomes ["h1"], so the single
        // and batch delete use the same page function.
        return deleteHighlights("[\"" + highlightID + "\"]");
    }

    private String deleteHighlights(String highlightIDsString) {
        final String DELETE_HIGHLIGHTS_TEMPLATE = "getKoboInternal().deleteHighlights(%s);";
        return formatJSTemplate("deleteHighlights", DELETE_HIGHLIGHTS_TEMPLATE, highlightIDsString);
    }

    public String goToPageWithElement(String tag) {
        final String GO_TO_PAGE_WITH_ELEMENT_TEMPLATE = "getKoboInternal().goToPageWithElement(%s);";
        return formatJSTemplate("goToPageWithElement", GO_TO_PAGE_WITH_ELEMENT_TEMPLATE, toJS(tag));
    }

    /**
     * Builds the JS that deletes highlights and changes the color of others
     *
     * @param highlightsToDelete ids of the highlights to delete
     * @param highlightsToChangeColor highlights whose CSS class is set to their current color
     */
    public String changeHighlightCSS(Collection<String> highlightsToDelete, Collection<Highlight> highlightsToChangeColor) {
        final String template = "getKoboInternal().deleteHighlights(%s);";

        StringBuilder sb = new StringBuilder();
        // An empty delete collection adds no statement. For example, deleting {"a"} and recoloring
        // one highlight "b" yields a delete call on ["a"] followed by one color change for "b",
        // all in one string.
        if (!highlightsToDelete.isEmpty()) {
            JSONArray jsonHighlightIDs = new JSONArray(highlightsToDelete);
            // Formatted with formatTemplate, not formatJSTemplate, so no separate log line is
            // written for each piece; only the joined script is encoded and logged at the end.
            sb.append(formatTemplate(template, jsonHighlightIDs.toString()));
        }

        for(Highlight highlight : highlightsToChangeColor) {
            final String changeTemplate = "getKoboInternal().changeHighlightColor(\"%1$s\", \"%2$s\");";
            final String highlightID = highlight.getId();
            final String newColorClass = highlight.getHighlightColor().getCssClassName();
            String jsStatement = formatTemplate(changeTemplate, highlightID, newColorClass);
            sb.append(jsStatement);
        }
        // The joined statements are passed as the template with no values; when both collections
        // are empty the script is empty.
        return formatJSTemplate("changeHighlightCSS", sb.toString());
    }

    public String changeHighlightColor(String highlightID, Highlight.HighlightColor color) {
        final String changeTemplate = "getKoboInternal().changeHighlightColor(\"%1$s\", \"%2$s\");";
        return formatJSTemplate("changeHighlightColor", changeTemplate, highlightID, color.getCssClassName());
    }

    public String selectHighlight(String highlightID) {
        final String template = "getKoboInternal().selectHighlight(\"%1$s\");";
        return formatJSTemplate("selectHighlight", template, highlightID);
    }

    public String deselectHighlight() {
        final String template = "getKoboInternal().deselectedHighlight();";
        return formatJSTemplate("deselectHighlight", template);
    }

    public String getTagIdFromOffset(int pagePaddingLeftDp, int pagePaddingTopDp, boolean isVertical) {
        // The two padding values are in dp; isVertical is passed as a bare boolean literal.
        final String template = "getKoboInternal().getTagIdFromOffset(%1$s, %2$s, %3$s);";

        return formatJSTemplate("getTagIdFromOffset", template, pagePaddingLeftDp, pagePaddingTopDp, Boolean.toString(isVertical));
    }

    private String formatJSTemplate(final String funcName, final String template, Object... values) {
        // funcName is passed along with the template and values to the helper; the encoded string
        // is logged and returned, never run here.
        final String jsEncodedArgString = JavaScriptHelper.INSTANCE.encodeArgs(funcName, template, values);

        return logJS(jsEncodedArgString);
    }

    private String formatTemplate(final String template, Object... values) {
        // Locale.US keeps numbers in %d and similar conversions in ASCII digits whatever the
        // device locale, so the generated script parses the same everywhere.
        return String.format(Locale.US, template, values);
    }

    private String logJS(final String javascript) {
        // Every script built through formatJSTemplate is logged at debug level in full before it
        // is returned.
        Log.d("Epub3JavaScriptWrapper", javascript);
        return javascript;
    }
}
