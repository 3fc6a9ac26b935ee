// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileOverlayOptions): the
// tile provider a tile overlay is made with; GoogleMap.addTileOverlay reads it.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
