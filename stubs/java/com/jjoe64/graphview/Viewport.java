// Stand-in for GraphView (com.jjoe64.graphview.Viewport, a local fork of 4.2.x): the x and y range a
// GraphView shows, manual or taken from the data, scrollable and scalable by touch. The fork adds a
// "complete" x range (setCompletMinX/MaxX) that scrolling and scaling stay inside, and doXScroll.
// Scrolls and scales are reported to the OnXAxisBoundsChangedListener with their Reason; the setters
// do not report.
package com.jjoe64.graphview;

import com.jjoe64.graphview.series.LineGraphSeries;

public class Viewport {

    public interface OnXAxisBoundsChangedListener {
        enum Reason {
            SCROLL, SCALE
        }

        void onXAxisBoundsChanged(double minX, double maxX, Reason reason);
    }

    private final GraphView mGraph;
    private boolean mXManual;
    private boolean mYManual;
    private double mMinX;
    private double mMaxX;
    private double mMinY;
    private double mMaxY;
    private double mCompletMinX = Double.NaN;
    private double mCompletMaxX = Double.NaN;
    private boolean mScrollable;
    private boolean mScalable;
    private OnXAxisBoundsChangedListener mListener;

    Viewport(GraphView graph) {
        mGraph = graph;
    }

    public void setXAxisBoundsManual(boolean manual) {
        mXManual = manual;
    }

    public void setYAxisBoundsManual(boolean manual) {
        mYManual = manual;
    }

    public void setMinX(double x) {
        mMinX = x;
        mGraph.invalidate();
    }

    public void setMaxX(double x) {
        mMaxX = x;
        mGraph.invalidate();
    }

    public void setMinY(double y) {
        mMinY = y;
        mGraph.invalidate();
    }

    public void setMaxY(double y) {
        mMaxY = y;
        mGraph.invalidate();
    }

    public void setCompletMinX(double x) {
        mCompletMinX = x;
    }

    public void setCompletMaxX(double x) {
        mCompletMaxX = x;
    }

    public double getCompletMinX() {
        return mCompletMinX;
    }

    public double getCompletMaxX() {
        return mCompletMaxX;
    }

    /** completeRange: the complete x range if set, else the data's; otherwise the shown range. */
    public double getMinX(boolean completeRange) {
        if (completeRange) {
            return hasCompleteRange() ? mCompletMinX : dataMinX();
        }
        return mXManual ? mMinX : dataMinX();
    }

    public double getMaxX(boolean completeRange) {
        if (completeRange) {
            return hasCompleteRange() ? mCompletMaxX : dataMaxX();
        }
        return mXManual ? mMaxX : dataMaxX();
    }

    public double getMinY(boolean completeRange) {
        return mYManual && !completeRange ? mMinY : dataY(false);
    }

    public double getMaxY(boolean completeRange) {
        return mYManual && !completeRange ? mMaxY : dataY(true);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    boolean isScrollable() {
        return mScrollable;
    }

    boolean isScalable() {
        return mScalable;
    }

    public void setOnXAxisBoundsChangedListener(OnXAxisBoundsChangedListener listener) {
        mListener = listener;
    }

    /** Scrolls the shown x range by units (positive: to larger x), as a user's scroll would. */
    public void doXScroll(double units) {
        double minX = getMinX(false);
        double width = getMaxX(false) - minX;
        double newMin = minX + units;
        if (hasCompleteRange() && width <= mCompletMaxX - mCompletMinX) {
            newMin = Math.max(mCompletMinX, Math.min(mCompletMaxX - width, newMin));
        }
        setBounds(newMin, newMin + width, OnXAxisBoundsChangedListener.Reason.SCROLL);
    }

    /** Scales the shown x range by factor (> 1 zooms in) around x = focusX, as a pinch would. */
    void doXScale(double factor, double focusX) {
        double minX = getMinX(false);
        double maxX = getMaxX(false);
        double newMin = focusX - (focusX - minX) / factor;
        double newMax = focusX + (maxX - focusX) / factor;
        if (hasCompleteRange()) {
            newMin = Math.max(mCompletMinX, newMin);
            newMax = Math.min(mCompletMaxX, newMax);
        }
        if (newMax > newMin) {
            setBounds(newMin, newMax, OnXAxisBoundsChangedListener.Reason.SCALE);
        }
    }

    private void setBounds(double minX, double maxX, OnXAxisBoundsChangedListener.Reason reason) {
        mXManual = true;
        mMinX = minX;
        mMaxX = maxX;
        mGraph.invalidate();
        if (mListener != null) {
            mListener.onXAxisBoundsChanged(minX, maxX, reason);
        }
    }

    private boolean hasCompleteRange() {
        return !Double.isNaN(mCompletMinX) && !Double.isNaN(mCompletMaxX) && mCompletMaxX > mCompletMinX;
    }

    private double dataMinX() {
        double min = Double.POSITIVE_INFINITY;
        for (LineGraphSeries<?> s : mGraph.getSeries()) {
            min = Math.min(min, s.getLowestValueX());
        }
        return Double.isInfinite(min) ? 0 : min;
    }

    private double dataMaxX() {
        double max = Double.NEGATIVE_INFINITY;
        for (LineGraphSeries<?> s : mGraph.getSeries()) {
            max = Math.max(max, s.getHighestValueX());
        }
        return Double.isInfinite(max) ? 0 : max;
    }

    private double dataY(boolean highest) {
        double v = highest ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        for (LineGraphSeries<?> s : mGraph.getSeries()) {
            v = highest ? Math.max(v, s.getHighestValueY()) : Math.min(v, s.getLowestValueY());
        }
        return Double.isInfinite(v) ? 0 : v;
    }
}
