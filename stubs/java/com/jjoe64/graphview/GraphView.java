// Stand-in for GraphView (com.jjoe64.graphview.GraphView, a local fork of 4.2.x with setScale): a
// view that draws its line series as lines within its viewport, over a grid with labels. Dragging
// scrolls and pinching scales the x range when the viewport allows it.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {

    private final List<LineGraphSeries<?>> mSeries = new ArrayList<>();
    private final Viewport mViewport;
    private final GridLabelRenderer mGridLabelRenderer;
    private final ScaleGestureDetector mScaleDetector;
    private int mScale;
    private float mLastTouchX;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewport = new Viewport(this);
        mGridLabelRenderer = new GridLabelRenderer(this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double minX = mViewport.getMinX(false);
                double maxX = mViewport.getMaxX(false);
                double focus = minX + (detector.getFocusX() - getGraphContentLeft())
                        / Math.max(1, getGraphContentWidth()) * (maxX - minX);
                mViewport.doXScale(detector.getScaleFactor(), focus);
                return true;
            }
        });
    }

    public void addSeries(LineGraphSeries<?> series) {
        // The library's addSeries also attaches the series to the graph before adding it; here the
        // series gets the graph only as an argument to draw.
        mSeries.add(series);
        onDataChanged(false, false);
    }

    public void removeAllSeries() {
        mSeries.clear();
        onDataChanged(false, false);
    }

    /** The series added, in order. */
    public List<LineGraphSeries<?>> getSeries() {
        return mSeries;
    }

    public Viewport getViewport() {
        return mViewport;
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return mGridLabelRenderer;
    }

    /** Seconds per x unit: x labels then show the time of day of x * scale seconds. */
    public void setScale(int scale) {
        mScale = scale;
        invalidate();
    }

    int getScale() {
        return mScale;
    }

    /** The data or the bounds changed: redraw (the stand-in keeps no cached labels or bounds). */
    public void onDataChanged(boolean keepLabelsSize, boolean keepViewport) {
        invalidate();
    }

    public int getGraphContentLeft() {
        return getPaddingLeft() + mGridLabelRenderer.labelWidthY();
    }

    public int getGraphContentTop() {
        return getPaddingTop() + mGridLabelRenderer.labelHeightX() / 2;
    }

    public int getGraphContentWidth() {
        return Math.max(0, getWidth() - getPaddingRight() - getGraphContentLeft()
                - mGridLabelRenderer.labelHeightX() / 2);
    }

    public int getGraphContentHeight() {
        return Math.max(0, getHeight() - getPaddingBottom() - getGraphContentTop()
                - mGridLabelRenderer.labelHeightX());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getGraphContentWidth() <= 0 || getGraphContentHeight() <= 0) {
            return;
        }
        mGridLabelRenderer.draw(canvas);
        for (LineGraphSeries<?> series : mSeries) {
            series.draw(this, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mViewport.isScrollable() && !mViewport.isScalable()) {
            return super.onTouchEvent(event);
        }
        if (mViewport.isScalable()) {
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mViewport.isScrollable() && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    float dx = event.getX() - mLastTouchX;
                    double range = mViewport.getMaxX(false) - mViewport.getMinX(false);
                    if (dx != 0 && getGraphContentWidth() > 0) {
                        mViewport.doXScroll(-dx * range / getGraphContentWidth());
                    }
                }
                mLastTouchX = event.getX();
                break;
            default:
                break;
        }
        return true;
    }
}
