/*
 * Models one resource of an EPUB manifest: path, OPF id, decryption data, table of contents order
 * and level, media type, anchors, and optional linked image and fallback items. Setting the full
 * path also decodes it and classifies the resource as HTML, SVG or image from its name. The
 * isHTML, isSVG and isImage queries can instead use the declared media type when asked and when
 * one is set. Anchors keep insertion order, with a lookup map that is built on first request and
 * dropped whenever an anchor is added.
 */
package com.mirivio.android.content;

import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class EPubItem implements Serializable {
    private static final long serialVersionUID = -8016268483332310954L;
    /**
     * Matches .htm, .html, .xhtml or .xml case-insensitively, followed only by non-whitespace up
     * to the end, so "ch1.xhtml#p3" matches.
     */
    public static final Pattern htmlPattern = Pattern.compile("((\\.(?i)(htm|html|xhtml|xml))[#\\S+]*$)");
    /**
     * Not anchored to the end, so the image extension may appear anywhere in the path.
     */
    public static final Pattern imagePattern = Pattern.compile("(\\.(?i)(jpg|jpeg|png|gif))");
    private String opfID;
    private String decryptKey;
    private boolean isObfuscated;
    private String title;
    /**
     * -1 means no NCX or nav order has been set.
     */
    private int ncxOrder = -1;
    private int navOrder = -1;
    private String smilPath;
    private boolean isChapter;
    private String fullPath;
    private String decodedFullPath;
    private boolean isHtml;
    private boolean isSvg;
    private boolean isImage;
    private boolean isImageInXHTML;
    private String mediaType;
    private EPubItem imageItem;
    private String imageItemKey;
    private EPubItem fallbackItem;
    private int level = 1;
    private boolean showInTOC = true;
    private List<Anchor> anchors = new ArrayList<Anchor>();
    private Map<String, Anchor> anchorsByValue;
    private long size;

    /**
     * Lowercases with the English locale so the key does not depend on the device locale; returns
     * null when no path has been set.
     */
    public String getKey() {
        return fullPath == null ? null : fullPath.toLowerCase(Locale.ENGLISH);
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getDecodedFullPath() {
        return decodedFullPath;
    }

    /**
     * Needs a non-null path, because the pattern matcher uses it directly. The flags are exclusive
     * and tested in priority order: HTML, then SVG, then image. So "a.html" is only HTML and
     * "pic.svg" is only SVG.
     */
    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
        decodedFullPath = Uri.decode(fullPath);

        isHtml = htmlPattern.matcher(fullPath).find();
        // SVG uses a plain suffix check on the decoded, lowercased path, while the HTML and image
        // tests use the raw path.
        isSvg = isHtml ? false : decodedFullPath.toLowerCase(Locale.ENGLISH).endsWith("svg");
        isImage = isHtml || isSvg ? false : imagePattern.matcher(fullPath).find();
    }

    public String getOpfID() {
        return opfID;
    }

    public void setOpfID(String opfID) {
        this.opfID = opfID;
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    public void setDecryptKey(String decryptKey) {
        this.decryptKey = decryptKey;
    }

    public boolean isObfuscated() {
        return isObfuscated;
    }

    public void setIsObfuscated(boolean isObfuscated) {
        this.isObfuscated = isObfuscated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNcxOrder() {
        return ncxOrder;
    }

    public void setNcxOrder(int ncxOrder) {
        this.ncxOrder = ncxOrder;
    }

    public int getNavOrder() {
        return navOrder;
    }

    public void setNavOrder(int navOrder) {
        this.navOrder = navOrder;
    }

    public String getSMILPath() {
        return smilPath;
    }

    public void setSMILPath(String smilPath) {
        this.smilPath = smilPath;
    }

    public boolean isChapter() {
        return isChapter;
    }

    public void setIsChapter(boolean isChapter) {
        this.isChapter = isChapter;
    }

    /**
     * When fromMimetype is true and the media type is non-empty, the trimmed type decides, so "
     * TEXT/HTML " counts. Otherwise the extension flag from setFullPath is used. isSVG and isImage
     * follow the same rule.
     */
    public boolean isHTML(boolean fromMimetype) {
        return fromMimetype && !TextUtils.isEmpty(mediaType) ? "text/html".equalsIgnoreCase(mediaType.trim()) || "application/xhtml+xml".equalsIgnoreCase(mediaType.trim()) : isHtml;
    }

    public boolean isSVG(boolean fromMimetype) {
        return fromMimetype && !TextUtils.isEmpty(mediaType) ? "image/svg+xml".equalsIgnoreCase(mediaType.trim()) : isSvg;
    }

    public boolean isImage(boolean fromMimetype) {
        return fromMimetype && !TextUtils.isEmpty(mediaType) ? "image/gif".equalsIgnoreCase(mediaType.trim()) || "image/jpeg".equalsIgnoreCase(mediaType.trim()) || "image/png".equalsIgnoreCase(mediaType.trim()) : isImage;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getShowInTOC() {
        return showInTOC;
    }

    public void setShowInTOC(boolean showInTOC) {
        this.showInTOC = showInTOC;
    }

    public List<Anchor> getAnchorsList() {
        return anchors;
    }

    /**
     * Builds the value-to-anchor map on first use; for duplicate values HashMap.put keeps the last
     * anchor. Any exception while building leaves an empty map, so lookups return null until an
     * anchor is added.
     */
    public Anchor getAnchorByValue(String value) {
        if (anchorsByValue == null) {
            try {
                anchorsByValue = new HashMap<String, Anchor>();
                for (Anchor anchor : anchors) {
                    anchorsByValue.put(anchor.getValue(), anchor);
                }
            } catch (Exception e) {
                Log.e("EPubItem", "Chapter has multiple anchors with the same id");
                anchorsByValue = new HashMap<String, Anchor>();
            }
        }

        return anchorsByValue.get(value);
    }

    /**
     * Drops the lookup map so the next getAnchorByValue rebuilds it with the new anchor.
     */
    public void addAnchor(Anchor anchor) {
        if (anchorsByValue != null) {
            anchorsByValue.clear();
            anchorsByValue = null;
        }

        anchors.add(anchor);
    }

    public boolean isHtmlChapter() {
        // Accepts either the extension or the declared media type as evidence of HTML.
        return isChapter() && (isHTML(false) || isHTML(true));
    }

    public boolean isImageChapter() {
        // Uses only the extension flags, not the media type.
        return isChapter() && (isSVG(false) || isImage(false));
    }

    public void setIsImageInXHTML(boolean isImageInXHTML) {
        this.isImageInXHTML = isImageInXHTML;
    }

    public boolean isImageWrappedInXhtmlChapter() {
        return isChapter() && isImageInXHTML;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * A title equal to the OPF id counts as missing, for example title "ch01" with opfID "ch01".
     */
    public boolean hasValidTitle() {
        return !TextUtils.isEmpty(title) && !title.equals(opfID);
    }

    public boolean hasAnchors() {
        return !anchors.isEmpty();
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public EPubItem getImageItem() {
        return imageItem;
    }

    public void setImageItem(EPubItem imageItem) {
        this.imageItem = imageItem;
    }

    public void setImageItemKey(String epubItemKey) {
        this.imageItemKey = epubItemKey;
    }

    public String getImageItemKey() {
        return imageItemKey;
    }

    public void setFallbackItem(EPubItem fallbackItem) {
        this.fallbackItem = fallbackItem;
    }

    public EPubItem getFallbackItem() {
        return fallbackItem;
    }

    /**
     * Takes the file name from the full path, so setFullPath must have been called first.
     */
    @Override
    public String toString() {

        return "EPubItem [" +
                "filename=" + new File(getFullPath()).getName() + ", " +
                "title=" + title + ", " +
                "opfID=" + opfID + ", " +
                "mediaType=" + mediaType + ", " +
                "decryptKey=" + decryptKey + ", " +
                "obfuscationKey=" + isObfuscated + ", " +
                "smilPath=" + smilPath + ", " +
                "isChapter=" + isChapter + ", " +
                "ncxOrder=" + ncxOrder + ", " +
                "navOrder=" + navOrder + ", " +
                "fullPath=" + fullPath + ", " +
                "decodedFullPath=" + decodedFullPath + ", " +
                "isHtml=" + isHtml + ", " +
                "isSvg=" + isSvg + ", " +
                "isImage=" + isImage + ", " +
                "imageItemKey=" + imageItemKey + ", " +
                "level=" + level + ", " +
                "showInTOC=" + showInTOC + ", " +
                "anchors=" + anchors + ", " +
                "Size=" + size +
                "]";
    }
}
