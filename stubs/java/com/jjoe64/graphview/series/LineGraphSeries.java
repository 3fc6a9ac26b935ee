// Stand-in for GraphView (com.jjoe64.graphview.series.LineGraphSeries, forked 4.2.x: built from a
// List, not an array): a line through data points sorted by x, in a colour, optionally with the
// area below it filled in a background colour.
package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its own copy of the points; the x bounds read the first and last point, so the list must
 * be sorted by x. draw maps each point linearly from the viewport to the content area, strokes one
 * path through all points and can fill the area beneath, clipped to that area.
 */
public class LineGraphSeries<E extends DataPointInterface> {

    private final List<E> mData;
    private int mColor = 0xff0077cc;
    private int mBackgroundColor = Color.argb(100, 172, 218, 255);
    private boolean mDrawBackground;

    public LineGraphSeries(List<E> data) {
        mData = new ArrayList<>(data);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setDrawBackground(boolean drawBackground) {
        mDrawBackground = drawBackground;
    }

    /** The points with from <= x <= until, in order. */
    public Iterator<E> getValues(double from, double until) {
        List<E> values = new ArrayList<>();
        for (E point : mData) {
            if (point.getX() >= from && point.getX() <= until) {
                values.add(point);
            }
        }
        return values.iterator();
    }

    public double getLowestValueX() {
        return mData.isEmpty() ? 0 : mData.get(0).getX();
    }

    public double getHighestValueX() {
        return mData.isEmpty() ? 0 : mData.get(mData.size() - 1).getX();
    }

    public double getLowestValueY() {
        double min = mData.isEmpty() ? 0 : Double.POSITIVE_INFINITY;
        for (E point : mData) {
            min = Math.min(min, point.getY());
        }
        return min;
    }

    public double getHighestValueY() {
        double max = mData.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (E point : mData) {
            max = Math.max(max, point.getY());
        }
        return max;
    }

    /** Draws the series into the graph's content area, scaled to its viewport (called by GraphView). */
    public void draw(GraphView graph, Canvas canvas) {
        if (mData.isEmpty()) {
            return;
        }
        Viewport vp = graph.getViewport();
        double minX = vp.getMinX(false);
        double maxX = vp.getMaxX(false);
        double minY = vp.getMinY(false);
        double maxY = vp.getMaxY(false);
        if (maxX <= minX || maxY <= minY) {
            return;
        }
        float left = graph.getGraphContentLeft();
        float top = graph.getGraphContentTop();
        float width = graph.getGraphContentWidth();
        float height = graph.getGraphContentHeight();
        Path line = new Path();
        Path area = new Path();
        float firstX = 0;
        float lastX = 0;
        boolean first = true;
        for (E point : mData) {
            float x = left + (float) ((point.getX() - minX) / (maxX - minX) * width);
            float y = top + height - (float) ((point.getY() - minY) / (maxY - minY) * height);
            if (first) {
                line.moveTo(x, y);
                area.moveTo(x, top + height);
                area.lineTo(x, y);
                firstX = x;
                first = false;
            } else {
                line.lineTo(x, y);
                area.lineTo(x, y);
            }
            lastX = x;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        if (mDrawBackground) {
            area.lineTo(lastX, top + height);
            area.lineTo(firstX, top + height);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mBackgroundColor);
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The stroke here is fixed at 3dp; the library takes its thickness from setThickness, in
        // pixels.
        paint.setStrokeWidth(3 * graph.getResources().getDisplayMetrics().density);
        paint.setColor(mColor);
        canvas.drawPath(line, paint);
        canvas.restore();
    }
}
