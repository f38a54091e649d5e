/*
 * A mutable place compared field by field. Its fields are public and feed both equals and
 * hashCode, so changing a reference while it is held as a hash key or set member leaves it in the
 * wrong bucket.
 */
package com.mirivio.android.reading.common;

/**
 * A place in a book: a page of a chapter, with the chapter's page count.
 */
public class PageReference {
    public int page;
    public int pageCount;
    public int chapter;

    public PageReference(int page, int pageCount, int chapter) {
        this.page = page;
        this.pageCount = pageCount;
        this.chapter = chapter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageReference)) {
            return false;
        }
        PageReference other = (PageReference) o;
        return page == other.page && pageCount == other.pageCount && chapter == other.chapter;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal references hash alike. For example,
        // chapter 1, page 2, page count 10 gives (31 + 2) * 31 + 10 = 1033.
        return (chapter * 31 + page) * 31 + pageCount;
    }

    @Override
    public String toString() {
        return "PageReference[chapter " + chapter + ", page " + page + " of " + pageCount + "]";
    }
}
