package me.evvazo.gpsexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

// the callout of the map's markers: the title and the snippet over two halves, the left one and
// the right one of the marker (MapViewController.onInfoWindowClick tells them apart by the tap)
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context mContext;
    public int mType;   // 0 = vehicle, 1 = place

    public CustomInfoWindowAdapter(Context context) {
        mContext = context;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.info_window, null);
        ((TextView) view.findViewById(R.id.info_title)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.info_snippet)).setText(marker.getSnippet());
        TextView left = (TextView) view.findViewById(R.id.info_left);
        TextView right = (TextView) view.findViewById(R.id.info_right);
        if (mType == 0) {
            // MapViewController makes the marker of the followed vehicle flat
            left.setText(marker.isFlat() ? R.string.map_unfollow : R.string.map_follow);
            right.setText(R.string.map_vehicle_menu);
        } else {
            left.setText(R.string.map_clear_pin);
            right.setText(R.string.map_place_details);
        }
        return view;
    }
}
