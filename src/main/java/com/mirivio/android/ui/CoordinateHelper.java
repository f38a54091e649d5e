package com.mirivio.android.ui;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * Converts points between a view and one of its ancestors using only left/top offsets. Scroll,
 * scale and other transforms are ignored.
 */
public class CoordinateHelper {
    
    public static Point convertPointToDescendant(ViewGroup ancestor, View descendant, Point src, Point outPoint) {
        return convertPoint(ancestor, descendant, src, outPoint, -1);
    }

    public static Point convertPointToAncestor(ViewGroup ancestor, View descendant, Point src, Point outPoint) {
        return convertPoint(ancestor, descendant, src, outPoint, 1);
    }
    
    /**
     * Returns the passed in outPoint populated with the coordinate <code>src</code> converted between the
     * <code>ancestor</code>'s and the <code>descendant</code>'s coordinate systems: a <code>sign</code> of -1
     * converts into the descendant's system, 1 into the ancestor's.
     * Note that this makes no effort to account for any scaling or transforms within the descendant's
     * coordinate system, so is only useful for determining the difference in position rather than
     * coordinates within the descendant for such things as touch input.
     * <code>outPoint</code> will be created if it is null.
     */
    private static Point convertPoint(ViewGroup ancestor, View descendant, Point src, Point outPoint, int sign) {
        if (outPoint == null) {
            outPoint = new Point();
        }
        outPoint.set(src.x, src.y);
        View view = descendant;
        // Precondition: descendant lies inside ancestor's subtree. The ancestor's own offset is
        // not added. For example, a view at left 10 in a parent at left 20 under the ancestor maps
        // x 0 to ancestor x 30.
        while (view != ancestor) {
            outPoint.x += sign * view.getLeft();
            outPoint.y += sign * view.getTop();
            view = (View) view.getParent();
        }
        return outPoint;
    }

    public static Point getViewCenter(View view, Point outPoint) {
        if (outPoint == null) {
            outPoint = new Point();
        }
        // Integer halves, so a width of 5 gives x 2.
        outPoint.set(view.getWidth() / 2, view.getHeight() / 2);
        return outPoint;
    }
}
