// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileOverlay): a tile
// overlay kept in memory by the stand-in GoogleMap (never drawn); remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> mOwner;
    private final TileProvider mTileProvider;

    /** Made by GoogleMap.addTileOverlay, which puts it into owner, the map's live overlay list. */
    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        mOwner = owner;
        mTileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
