// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdateFactory): camera
// changes to a point, a point and zoom, one zoom level in or out, or bounds fitted into the view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height, float minZoom, float maxZoom) {
                return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height, float minZoom, float maxZoom) {
                return new CameraPosition(latLng, clamp(zoom, minZoom, maxZoom), c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height, float minZoom, float maxZoom) {
                return new CameraPosition(c.target, clamp(c.zoom + amount, minZoom, maxZoom), c.tilt, c.bearing);
            }
        };
    }

    /** Centres the bounds and picks the largest zoom that shows them inside the view less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The size is read only when the update is applied, so this stub never throws. The library
        // throws IllegalStateException if this update is used before the map view has been laid
        // out.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height, float minZoom, float maxZoom) {
                double east = bounds.northeast.longitude;
                if (bounds.southwest.longitude > east) {
                    east += 360;
                }
                double spanX = Projection.worldX(east) - Projection.worldX(bounds.southwest.longitude);
                double spanY = Projection.worldY(bounds.southwest.latitude)
                        - Projection.worldY(bounds.northeast.latitude);
                double w = Math.max(1, width - 2 * padding);
                double h = Math.max(1, height - 2 * padding);
                double zoom = maxZoom;
                if (spanX > 0) {
                    zoom = Math.min(zoom, Math.log(w / spanX) / Math.log(2));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, Math.log(h / spanY) / Math.log(2));
                }
                double centerY = (Projection.worldY(bounds.southwest.latitude)
                        + Projection.worldY(bounds.northeast.latitude)) / 2;
                LatLng center = new LatLng(Projection.latitude(centerY),
                        (bounds.southwest.longitude + east) / 2);
                return new CameraPosition(center, clamp((float) zoom, minZoom, maxZoom), 0, 0);
            }
        };
    }

    static float clamp(float zoom, float minZoom, float maxZoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }
}
