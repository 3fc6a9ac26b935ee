package me.evvazo.gpsexplorer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

// the map of MapActivity; keeps the last touch so that MapViewController.onInfoWindowClick
// can tell a tap on the left side of a callout from one on its right side
public class MySupportMapFragment extends SupportMapFragment {

    /**
     * Null until the first touch.
     */
    public MotionEvent mLastEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map sits inside the wrapper, so every touch passes its dispatchTouchEvent first.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(mapView);
        return wrapper;
    }

    class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // the system recycles the event after dispatch, so keep a copy
            mLastEvent = MotionEvent.obtain(event);
            // Still dispatched, so the map itself gets the touch.
            return super.dispatchTouchEvent(event);
        }
    }
}
