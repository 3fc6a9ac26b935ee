// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker kept
// in memory by the stand-in GoogleMap. showInfoWindow asks the map's InfoWindowAdapter for its
// view (getInfoWindow, else getInfoContents) and keeps it; only one info window is shown at a time.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {

    private final GoogleMap mMap;
    private final List<Marker> mOwner;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;
    private boolean mVisible = true;
    private boolean mDraggable;
    private boolean mFlat;
    private boolean mInfoWindowShown;
    private View mInfoWindowView;
    private boolean mRemoved;

    /** Made by GoogleMap.addMarker, which puts it into owner, the map's live marker list. */
    public Marker(GoogleMap map, List<Marker> owner, String id, MarkerOptions options) {
        mMap = map;
        mOwner = owner;
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latlng) {
        mPosition = latlng;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isFlat() {
        return mFlat;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public void showInfoWindow() {
        if (mRemoved) {
            return;
        }
        for (Marker other : mOwner) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        mInfoWindowView = null;
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        if (adapter != null) {
            mInfoWindowView = adapter.getInfoWindow(this);
            if (mInfoWindowView == null) {
                mInfoWindowView = adapter.getInfoContents(this);
            }
        }
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mInfoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** The view the info-window adapter gave at the last showInfoWindow, or null (default window). */
    public View getInfoWindowView() {
        // The library's Marker has no such getter; it draws the adapter's view on the map itself.
        return mInfoWindowView;
    }

    public void remove() {
        hideInfoWindow();
        mRemoved = true;
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + mId + ", " + mPosition + ", title=" + mTitle + ", snippet=" + mSnippet + "}";
    }
}
