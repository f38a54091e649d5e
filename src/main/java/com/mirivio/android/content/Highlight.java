/*
 * Models one reader highlight or note: a text range given as start and end element paths plus
 * character offsets, its chapter placement, a color and sync state. setJson loads from a JSON
 * string; it requires the range and flag keys and keeps current values for optional ones.
 * toJSONObjectWithoutText writes the range, flags, ID, timestamp and color but no text or chapter
 * data. Equality and hashing use only the highlight ID. Static helpers convert between a highlight
 * ID and the ID of its first span, which carries the '_-_0' suffix.
 */
package com.mirivio.android.content;

import android.graphics.Color;
import android.text.TextUtils;

import com.mirivio.android.tw.R;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Highlight implements IntervalItemContent, ListItem, Serializable {
    /**
     * Each color maps to a CSS class name used when serializing, an optional label and an ARGB
     * tint. SELECTION and SEARCH are fully transparent and have no label, while the four user
     * colors share alpha 77 out of 255.
     */
    public enum HighlightColor {
        SELECTION("KBSelection", null, Color.argb(0, 0, 0, 0)),
        SEARCH("KBSearch", null, Color.argb(0, 0, 0, 0)),
        GREEN("KBGreen", "Green", Color.argb(77, 96, 199, 0)),
        YELLOW("KBYellow", "Yellow", Color.argb(77, 234, 221, 0)),
        PINK("KBPink", "Pink", Color.argb(77, 255, 53, 182)),
        BLUE("KBBlue", "Blue", Color.argb(77, 0, 180, 201));
        
        private String cssClassName;
        private String label;
        private int color;
        
        private HighlightColor(String cssClassName, String label, int color) {
            this.cssClassName = cssClassName;
            this.label = label;
            this.color = color;
        }
        
        public String getCssClassName() {
            return cssClassName;
        }
        
        public String getLabel() {
            return label;
        }
        
        public int getColor() {
            return color;
        }
        
        /**
         * Matches the exact class name. An unknown, empty or null name returns BLUE through
         * getDefault rather than failing, so bad input from JSON still yields a usable color.
         */
        public static HighlightColor fromCssClassName(String cssClassName) {
            for (HighlightColor color : values()) {
                if (color.getCssClassName().equals(cssClassName)) {
                    return color;
                }
            }
            
            return getDefault();
        }
        
        public static HighlightColor getDefault() {
            return BLUE;
        }
        
        /**
         * BLUE, SELECTION and SEARCH all fall to the default branch and get the cyan drawable.
         * Each branch swaps in a night variant when nightMode is set.
         */
        public static int getDrawableForColor(HighlightColor highlightColor, boolean nightMode) {
            int drawableId = R.drawable.text_selection_button_highlight_cyan_selector;
            switch (highlightColor) {
            case GREEN:
                drawableId = R.drawable.text_selection_button_highlight_green_selector;
                if (nightMode) {
                    drawableId = R.drawable.text_selection_button_highlight_green_night_selector;
                }
                break;
            case YELLOW:
                drawableId = R.drawable.text_selection_button_highlight_yellow_selector;
                if (nightMode) {
                    drawableId = R.drawable.text_selection_button_highlight_yellow_night_selector;
                }
                break;
            case PINK:
                drawableId = R.drawable.text_selection_button_highlight_magenta_selector;
                if (nightMode) {
                    drawableId = R.drawable.text_selection_button_highlight_magenta_night_selector;
                }
                break;
            default:
                if (nightMode) {
                    drawableId = R.drawable.text_selection_button_highlight_cyan_night_selector;
                }
                break;
            }
            return drawableId;
        }
    }

    private static final long serialVersionUID = -2503082544501838027L;

    private String highlightText;
    /**
     * Starts empty rather than null, and both note getters also map null to the empty string.
     */
    private String noteText = "";
    private boolean isAnnotation;
    private boolean isKoboBook = false;
    private boolean isDeleted;

    // IntervalItemContent variables.
    private int chapterNumber;
    private double chapterProgress;

    // Individual highlight variables.
    private String contentID;
    private String highlightID;

    private int startCharOffset;
    private int endCharOffset;
    private String startElementPath;
    private String endElementPath;

    // Chapter metadata.
    private String chapterPath;
    private String chapterTitle;

    // Highlight color.
    private HighlightColor highlightColor = HighlightColor.getDefault();

    // Server specific variables.
    private String cloudID;
    private String version;
    private boolean sentToServer = false;
    private long lastModified;

    /**
     * Leaves the ID null until setId, generateId or setJson supplies one; equals and hashCode read
     * that ID.
     */
    public Highlight(){}

    public Highlight(String contentID, int chapter, String chapterPath, String chapterTitle, String selection){
        this.contentID = contentID;
        this.chapterNumber = chapter;
        this.chapterPath = chapterPath;
        this.chapterTitle = chapterTitle;

        this.highlightText = selection;
        // Gives each newly built highlight a random UUID, so two highlights over the same text are
        // still distinct.
        generateId();
    }

    public void setJson(String js) throws JSONException{
        JSONObject json = new JSONObject(js);

        // These six keys are read with get methods, so a missing one throws JSONException and
        // stops the load partway. Fields assigned before the throw keep their new values.
        this.startElementPath = json.getString("StartElementPath");
        this.startCharOffset = json.getInt("StartCharOffset");
        this.endElementPath = json.getString("EndElementPath");
        this.endCharOffset = json.getInt("EndCharOffset");
        this.isDeleted = json.getBoolean("IsDeleted");
        this.isKoboBook = json.getBoolean("IsKoboBook");

        // Optional keys fall back to the field's current value, so loading the output of
        // toJSONObjectWithoutText leaves the text, note and chapter data as they were.
        this.isAnnotation = json.optBoolean("IsAnnotation", isAnnotation);
        this.highlightID = json.optString("HighlightID", highlightID);
        this.lastModified = json.optLong("LastModified", lastModified);
        this.highlightText = json.optString("HighlightText", highlightText);
        this.noteText = json.optString("NoteText", noteText);

        this.chapterNumber = json.optInt("ChapterNumber", chapterNumber);
        this.chapterPath = json.optString("ChapterPath", chapterPath);
        this.chapterTitle = json.optString("ChapterTitle", chapterTitle);
        this.contentID = json.optString("ContentID", contentID);
        this.chapterProgress = json.optDouble("ChapterProgress", chapterProgress);
        // optString with no fallback returns the empty string when the key is absent, and
        // fromCssClassName turns that into BLUE. Unlike the other optional fields, the previous
        // color is not kept.
        String highlightColor = json.optString("HighlightColor");
        setHighlightColor(highlightColor);
    }

    /**
     * Omits the highlight text, note text, chapter fields, content ID and chapter progress.
     * setJson reads each of these only when present, so this output still loads back.
     */
    public JSONObject toJSONObjectWithoutText() throws JSONException{
        JSONObject json = new JSONObject();

        json.put("HighlightID", highlightID);
        json.put("LastModified", lastModified);
        json.put("StartElementPath", this.startElementPath);
        json.put("StartCharOffset", this.startCharOffset);
        json.put("EndElementPath", this.endElementPath);
        json.put("EndCharOffset", this.endCharOffset);
        json.put("IsDeleted", this.isDeleted);
        json.put("IsAnnotation", this.isAnnotation);
        json.put("IsKoboBook", this.isKoboBook);
        json.put("HighlightColor", highlightColor.getCssClassName());

        return json;
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String id) {
        this.contentID = id;
    }

    @Override
    public int getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    @Override
    public double getChapterProgress() {
        return chapterProgress;
    }

    public void setChapterProgress(double chapterProgress) {
        this.chapterProgress = chapterProgress;
    }

    @Override
    public String getId() {
    	return highlightID;
    }

    @Override
    public String getParentId() {
        // Derived from the content ID and chapter number, so changing either moves the highlight
        // under a different chapter.
        return Chapter.createChapterId(contentID, chapterNumber);
    }

    public void setId(String highlightID) {
    	this.highlightID = highlightID;
    }

    public void generateId() {
    	this.setId(UUID.randomUUID().toString());
    }


    public String getStartElementPath() {
    	return startElementPath;
    }

    public void setStartElementPath(String path) {
    	this.startElementPath = path;
    }

    public int getStartCharOffset() {
    	return startCharOffset;
    }

    public void setStartCharOffset(int start) {
    	this.startCharOffset = start;
    }

    public String getEndElementPath() {
    	return endElementPath;
    }

    public void setEndElementPath(String path) {
    	endElementPath = path;
    }

    public int getEndCharOffset() {
    	return endCharOffset;
    }

    public void setEndCharOffset(int end) {
    	endCharOffset = end;
    }


    public void setHighlightText(String selectionString) {
        this.highlightText = selectionString;
    }

    public String getHighlightText() {
        return this.highlightText;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isAnnotation() {
        return isAnnotation;
    }

    public void setAnnotation(boolean isAnnotation) {
        this.isAnnotation = isAnnotation;
    }

    public String getNoteTextWithNoExcessWhitespace() {
        // Collapses each run of whitespace, newlines included, into one space: 'a\n  b' becomes 'a
        // b'.
        return TextUtils.isEmpty(noteText) ? "" : noteText.replaceAll("\\s+", " ");
    }

    public String getNoteText() {
        return TextUtils.isEmpty(noteText) ? "" : noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public boolean isKoboBook() {
        return isKoboBook;
    }

    public void setIsKoboBook(boolean isKoboBook) {
        this.isKoboBook = isKoboBook;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Highlight) {
            return equals((Highlight) o);
        }
        return false;
    }

    private boolean equals(Highlight h) {
        // Compares only IDs, so highlights with different ranges or text are equal when they share
        // an ID.
        return h != null && h.getId().equals(this.highlightID);
    }

    @Override
    public int hashCode() {
        return this.highlightID.hashCode();
    }


    @Override
    public String toString() {
        return "ID: " + highlightID       + "\n"
                + "Chapter: " + chapterNumber + " | isAnnotation: " + isAnnotation + " | isDeleted: "
                + isDeleted + " | isSentToServer: " + sentToServer + "\n"
                + "Starting Text: " + highlightText  + "\n";
    }


    public void setChapterPath(String chapterPath) {
        this.chapterPath = chapterPath;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }


    public String getCloudID() {
        return cloudID;
    }

    public void setCloudID(String id) {
        this.cloudID = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public HighlightColor getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(HighlightColor color) {
        this.highlightColor = color;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = HighlightColor.fromCssClassName(highlightColor);
    }

    /**
     * Clears the cloud specific fields.
     */
    public void removeServerSpecificFields() {
        // The highlight ID, timestamp and deleted flag are kept.
        cloudID = null;
        version = null;
        sentToServer = false;
    }

    public boolean hasNoSelectionLength() {
        // True when start and end point to the same spot. TextUtils.equals also treats two null
        // paths as equal, so a range that was never set counts as empty.
        return TextUtils.equals(startElementPath, endElementPath) && startCharOffset == endCharOffset;
    }

    // ----- Static methods for getting index information from different id types. -----

    // Returns the first index spanID for the given highlight ID.
    public static String getFirstSpanIdForHighlight(String highlightId) {
        // For the ID 'abc' this returns 'abc_-_0', and getHighlightIDFromSpanID reverses it.
        return highlightId + "_-_0";
    }

    // This only returns non-empty strings if the given spanID is the first one for that highlight.
    public static String getHighlightIDFromSpanID(String spanID) {
        // 'abc_-_0' gives 'abc', while 'abc_-_1' or any other ending gives the empty string, so
        // callers test for an empty result.
        return spanID.endsWith("_-_0") ?
                spanID.substring(0, spanID.length() - "_-_0".length()) : "";
    }


}
