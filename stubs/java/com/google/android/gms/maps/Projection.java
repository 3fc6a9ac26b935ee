// Stand-in for Google Play services Maps (com.google.android.gms.maps.Projection): maps between
// LatLng and screen pixels of the map view for one camera position, with a Web Mercator projection
// (256 px world at zoom 0, doubling per zoom level) centred on the camera target and turned by its
// bearing; gives the visible region as the bounds of the view's corners.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /** World x in pixels at zoom 0 (0 .. 256). */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * TILE_SIZE;
    }

    /** World y in pixels at zoom 0 (0 at the north edge .. 256). */
    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / TILE_SIZE))));
    }

    static double longitude(double worldX) {
        return worldX / TILE_SIZE * 360.0 - 180.0;
    }

    /**
     * The camera's tilt is ignored here; the real projection accounts for the perspective of a
     * tilted map.
     */
    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, mCamera.zoom);
        double dx = (worldX(location.longitude) - worldX(mCamera.target.longitude)) * scale;
        double world = TILE_SIZE * scale;
        // take the shorter way around the globe
        dx = dx - world * Math.floor(dx / world + 0.5);
        double dy = (worldY(location.latitude) - worldY(mCamera.target.latitude)) * scale;
        double b = Math.toRadians(mCamera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new Point((int) Math.round(mWidth / 2.0 + sx), (int) Math.round(mHeight / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y).latLng;
    }

    public VisibleRegion getVisibleRegion() {
        Unwrapped[] corners = {
                fromScreen(0, 0), fromScreen(mWidth, 0),
                fromScreen(0, mHeight), fromScreen(mWidth, mHeight)};
        double south = 90, north = -90, west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        for (Unwrapped c : corners) {
            south = Math.min(south, c.latLng.latitude);
            north = Math.max(north, c.latLng.latitude);
            west = Math.min(west, c.longitude);
            east = Math.max(east, c.longitude);
        }
        if (east - west >= 360) {
            west = -180;
            east = 179.999999;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static final class Unwrapped {
        final LatLng latLng;
        final double longitude;

        Unwrapped(LatLng latLng, double longitude) {
            this.latLng = latLng;
            this.longitude = longitude;
        }
    }

    private Unwrapped fromScreen(double x, double y) {
        double scale = Math.pow(2, mCamera.zoom);
        double sx = x - mWidth / 2.0;
        double sy = y - mHeight / 2.0;
        double b = Math.toRadians(mCamera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double wx = worldX(mCamera.target.longitude) + dx / scale;
        double wy = worldY(mCamera.target.latitude) + dy / scale;
        wy = Math.max(0, Math.min(TILE_SIZE, wy));
        double lng = longitude(wx);
        return new Unwrapped(new LatLng(latitude(wy), lng), lng);
    }
}
