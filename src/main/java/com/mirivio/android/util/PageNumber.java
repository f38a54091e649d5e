package com.mirivio.android.util;

/**
 * A page of a chapter whose page count may not be known yet: the first page, the last page, a
 * page index, a share of the chapter (0..1), or unknown. get resolves it against the page count.
 */
public final class PageNumber {

    private enum Kind { FIRST, LAST, PAGE, PROGRESS, UNKNOWN }

    public static final PageNumber FIRST = new PageNumber(Kind.FIRST, 0, 0);
    public static final PageNumber LAST = new PageNumber(Kind.LAST, 0, 0);
    public static final PageNumber UNKNOWN = new PageNumber(Kind.UNKNOWN, 0, 0);

    private final Kind kind;
    private final int page;
    private final double progress;

    private PageNumber(Kind kind, int page, double progress) {
        this.kind = kind;
        this.page = page;
        this.progress = progress;
    }

    public static PageNumber fromPage(int page) {
        return new PageNumber(Kind.PAGE, page, 0);
    }

    public static PageNumber fromProgress(double progress) {
        return new PageNumber(Kind.PROGRESS, 0, progress);
    }

    public boolean isValid() {
        return kind != Kind.UNKNOWN;
    }

    /**
     * @return the page index within [0, pageCount - 1]; 0 when unknown
     */
    public int get(int pageCount) {
        int last = Math.max(pageCount - 1, 0);
        int result;
        switch (kind) {
            case LAST:
                result = last;
                break;
            case PAGE:
                result = page;
                break;
            case PROGRESS:
                result = (int) Math.floor(progress * pageCount);
                break;
            default:
                result = 0;
                break;
        }
        return Math.max(0, Math.min(result, last));
    }

    @Override
    public String toString() {
        return "PageNumber [" + kind + (kind == Kind.PAGE ? " " + page : kind == Kind.PROGRESS ? " " + progress : "") + "]";
    }
}
