// Stand-in for Google Play services Maps (com.google.android.gms.maps.SupportMapFragment): a
// support-library Fragment holding one GoogleMap. Its view is a plain FrameLayout that draws no
// tiles, only a flat background, the map's polylines, its markers and the shown info window.
// getMapAsync hands the map to the callback on the main thread (posted) once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mMapView;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapCanvasView(inflater.getContext(), mMap);
        mMap.mView = mMapView;
        for (OnMapReadyCallback callback : mPending) {
            post(callback);
        }
        mPending.clear();
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.mView = null;
        mMapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            post(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** The map's view: draws what the map holds, over a background coloured by the map type. */
    static final class MapCanvasView extends FrameLayout {
        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvasView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int type = mMap.getMapType();
            canvas.drawColor(type == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(233, 229, 220)
                    : type == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(222, 227, 205) : Color.rgb(60, 72, 56));
            Projection projection = mMap.getProjection();
            mPaint.setStyle(Paint.Style.STROKE);
            // Every visible polyline is drawn in black at its width. The library draws each
            // polyline in its own colour, with black only as the default.
            mPaint.setColor(Color.BLACK);
            for (Polyline line : mMap.getPolylines()) {
                if (!line.isVisible()) {
                    continue;
                }
                mPaint.setStrokeWidth(line.getWidth());
                Point last = null;
                for (LatLng point : line.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (last != null) {
                        canvas.drawLine(last.x, last.y, p.x, p.y, mPaint);
                    }
                    last = p;
                }
            }
            Marker shown = null;
            for (Marker marker : mMap.getMarkers()) {
                if (!marker.isVisible() || marker.getPosition() == null) {
                    continue;
                }
                drawMarker(canvas, marker, projection.toScreenLocation(marker.getPosition()));
                if (marker.isInfoWindowShown()) {
                    shown = marker;
                }
            }
            if (shown != null && shown.getInfoWindowView() != null) {
                View window = shown.getInfoWindowView();
                window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                Point p = projection.toScreenLocation(shown.getPosition());
                canvas.save();
                // The window is placed a fixed 40 px above the marker's point, ignoring the icon's
                // height. The library places it at the marker's info-window anchor, which by
                // default is the top centre of the icon.
                canvas.translate(p.x - window.getMeasuredWidth() / 2f, p.y - window.getMeasuredHeight() - 40);
                window.draw(canvas);
                canvas.restore();
            }
        }

        private void drawMarker(Canvas canvas, Marker marker, Point p) {
            BitmapDescriptor icon = marker.getIcon();
            Bitmap bitmap = icon != null ? icon.getBitmap() : null;
            Drawable drawable = null;
            if (icon != null && icon.getResourceId() != 0) {
                try {
                    drawable = ContextCompat.getDrawable(getContext(), icon.getResourceId());
                } catch (RuntimeException e) {
                    drawable = null;
                }
            }
            int w = bitmap != null ? bitmap.getWidth() : drawable != null ? drawable.getIntrinsicWidth() : 30;
            int h = bitmap != null ? bitmap.getHeight() : drawable != null ? drawable.getIntrinsicHeight() : 30;
            w = w > 0 ? w : 30;
            h = h > 0 ? h : 30;
            canvas.save();
            canvas.rotate(marker.getRotation(), p.x, p.y);
            canvas.translate(p.x - marker.getAnchorU() * w, p.y - marker.getAnchorV() * h);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            } else if (drawable != null) {
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            } else {
                // A marker with no usable icon is drawn as a red circle 30 px wide. The library
                // draws its default red pin instead.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.RED);
                canvas.drawCircle(w / 2f, h / 2f, w / 2f, mPaint);
            }
            canvas.restore();
        }
    }
}
