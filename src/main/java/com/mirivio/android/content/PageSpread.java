package com.mirivio.android.content;

/**
 * What a fixed-layout viewer shows at once: either one centered page, or a left and a right page
 * (either of which may be empty).
 */
public class PageSpread {

    private final EPubItem center;
    private final EPubItem left;
    private final EPubItem right;

    public PageSpread(EPubItem center) {
        this.center = center;
        this.left = null;
        this.right = null;
    }

    public PageSpread(EPubItem left, EPubItem right) {
        this.center = null;
        this.left = left;
        this.right = right;
    }

    public boolean isCenter() {
        return center != null;
    }

    public EPubItem getCenter() {
        return center;
    }

    public EPubItem getLeft() {
        return left;
    }

    public EPubItem getRight() {
        return right;
    }

    public boolean hasLeft() {
        return left != null;
    }

    public boolean hasRight() {
        return right != null;
    }

    public boolean hasTwoPages() {
        return hasLeft() && hasRight();
    }

    /**
     * The page on the asked side; a centered page counts as the left (first) one.
     */
    public EPubItem getPage(boolean rightSide) {
        if (isCenter()) {
            return rightSide ? null : center;
        }
        return rightSide ? right : left;
    }

    public boolean isRight(EPubItem item) {
        return item != null && item == right;
    }

    public boolean hasEPubItem(EPubItem item) {
        return item != null && (item == center || item == left || item == right);
    }
}
