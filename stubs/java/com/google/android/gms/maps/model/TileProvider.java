// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileProvider): gives the
// tile image for x, y and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile getTile(int x, int y, int zoom);
}
