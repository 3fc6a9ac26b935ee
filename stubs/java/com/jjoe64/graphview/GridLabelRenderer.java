// Stand-in for GraphView (com.jjoe64.graphview.GridLabelRenderer, a local fork of 4.2.x): draws the
// grid and the axis labels of a GraphView. The fork's getExactSteps is the exact (unrounded) x
// distance between two vertical grid lines; there are always 5 of them across the shown range.
// X labels are numbers, or, after GraphView.setScale(s), the time of day of x * s seconds (HH:mm).
package com.jjoe64.graphview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class GridLabelRenderer {

    static final int NUM_HORIZONTAL_LABELS = 5;
    static final int NUM_VERTICAL_LABELS = 5;

    private final GraphView mGraph;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();

    GridLabelRenderer(GraphView graph) {
        mGraph = graph;
        float density = graph.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setColor(Color.DKGRAY);
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(density);
    }

    public double getExactSteps() {
        Viewport vp = mGraph.getViewport();
        return (vp.getMaxX(false) - vp.getMinX(false)) / (NUM_HORIZONTAL_LABELS - 1);
    }

    /** Width of the y labels' column, left of the content. */
    int labelWidthY() {
        return (int) (mTextPaint.measureText("0000") + mTextPaint.getTextSize() / 2);
    }

    /** Height of the x labels' row, below the content. */
    int labelHeightX() {
        return (int) (mTextPaint.getTextSize() * 1.5f);
    }

    String formatX(double x) {
        int scale = mGraph.getScale();
        if (scale <= 0) {
            return formatNumber(x);
        }
        long sec = Math.round(x * scale) % (24 * 60 * 60);
        if (sec < 0) {
            sec += 24 * 60 * 60;
        }
        return String.format("%02d:%02d", sec / 3600, sec % 3600 / 60);
    }

    private static String formatNumber(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    void draw(Canvas canvas) {
        Viewport vp = mGraph.getViewport();
        double minX = vp.getMinX(false);
        double maxX = vp.getMaxX(false);
        double minY = vp.getMinY(false);
        double maxY = vp.getMaxY(false);
        float left = mGraph.getGraphContentLeft();
        float top = mGraph.getGraphContentTop();
        float width = mGraph.getGraphContentWidth();
        float height = mGraph.getGraphContentHeight();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < NUM_HORIZONTAL_LABELS; i++) {
            float x = left + width * i / (NUM_HORIZONTAL_LABELS - 1);
            canvas.drawLine(x, top, x, top + height, mGridPaint);
            canvas.drawText(formatX(minX + (maxX - minX) * i / (NUM_HORIZONTAL_LABELS - 1)),
                    x, top + height + mTextPaint.getTextSize() * 1.2f, mTextPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < NUM_VERTICAL_LABELS; i++) {
            float y = top + height - height * i / (NUM_VERTICAL_LABELS - 1);
            canvas.drawLine(left, y, left + width, y, mGridPaint);
            canvas.drawText(formatNumber(minY + (maxY - minY) * i / (NUM_VERTICAL_LABELS - 1)),
                    left - mTextPaint.getTextSize() / 4, y + mTextPaint.getTextSize() / 3, mTextPaint);
        }
    }
}
