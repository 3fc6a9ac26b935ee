// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.UrlTileProvider): a
// TileProvider whose tiles come from getTileUrl. Nothing is downloaded here: getTile gives a tile of
// the given size without image data when there is a URL, and null when there is none.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        // Null URL: null here, library gives NO_TILE.
        return url == null ? null : new Tile(mWidth, mHeight, null);
    }
}
