// Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback): called
// by SupportMapFragment.getMapAsync with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
