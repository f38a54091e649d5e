/*
 * An immutable chapter entry whose id is built from a content id and a chapter number and can be
 * parsed back. The id-only constructor recovers the number from the id, while the other
 * constructors build the id. Equality uses the id plus the anchor but hashing uses the id alone,
 * so entries that differ only by anchor share a hash but stay unequal.
 */
package com.mirivio.android.content;

/**
 * A table-of-contents entry: a chapter of a book (and optionally an anchor in it), also used as
 * the header that groups a chapter's annotations. Its id is "&lt;content id&gt;_chapter_&lt;number&gt;".
 */
public class Chapter implements ListItem {

    private static final String ID_SEPARATOR = "_chapter_";

    private final String id;
    private final int chapterNumber;
    private final String anchor;
    private final String title;
    private final int level;

    public static String createChapterId(String contentId, int chapterNumber) {
        return contentId + ID_SEPARATOR + chapterNumber;
    }

    /**
     * @throws NumberFormatException when the id is not a chapter id
     */
    public static int getChapterNumFromId(String chapterId) {
        // The number is the text after the last separator, so a content id that itself contains
        // the separator still parses: "x_chapter_1_chapter_12" gives 12.
        return Integer.parseInt(chapterId.substring(chapterId.lastIndexOf(ID_SEPARATOR) + ID_SEPARATOR.length()));
    }

    public Chapter(String chapterId, String title) {
        this.id = chapterId;
        this.title = title;
        this.anchor = null;
        // An entry built from an id alone has no anchor and sits at level 1.
        this.level = 1;
        int number;
        try {
            number = getChapterNumFromId(chapterId);
        } catch (RuntimeException e) {
            number = -1;
        }
        this.chapterNumber = number;
    }

    public Chapter(String contentId, int chapterNumber, String title, int level) {
        this(contentId, chapterNumber, null, title, level);
    }

    public Chapter(String contentId, int chapterNumber, String anchor, String title, int level) {
        this.id = createChapterId(contentId, chapterNumber);
        this.chapterNumber = chapterNumber;
        this.anchor = anchor;
        this.title = title;
        this.level = level;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getParentId() {
        return null;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Chapter)) {
            return false;
        }
        Chapter other = (Chapter) o;
        return id.equals(other.id) && (anchor == null ? other.anchor == null : anchor.equals(other.anchor));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Chapter [id=" + id + ", title=" + title + "]";
    }
}
