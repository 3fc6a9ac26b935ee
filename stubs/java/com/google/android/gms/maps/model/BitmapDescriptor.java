// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): a
// marker image, kept as the Bitmap or the drawable resource id it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The drawable id given to fromResource, or 0. */
    public int getResourceId() {
        return mResourceId;
    }
}
