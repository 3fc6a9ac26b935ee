package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Target for MaterialShowcaseView given by a centre point and a size,
 * highlighting the rectangle around that point.
 */
public class ShapeTarget implements Target {

    // The on-screen centre of the target
    Point mPoint;

    // The width and height of the target
    int mWidth;
    int mHeight;

    /**
     * Create a new shape target centred on (x, y) with the given dimensions.
     */
    public ShapeTarget(int x, int y, int width, int height) {
        mPoint = new Point(x, y);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Point getPoint() {
        // Every call returns the same Point, so changing it moves the target.
        return mPoint;
    }

    @Override
    public Rect getBounds() {
        // Integer halving loses a pixel on odd sizes. For width 5 at x 10, left is 8 and right is
        // 12, a width of 4.
        return new Rect(mPoint.x - mWidth / 2,
                mPoint.y - mHeight / 2,
                mPoint.x + mWidth / 2,
                mPoint.y + mHeight / 2);
    }

}
