/*
 * Activity for the three-page geofence alert setup, with its form logic in
 * GeoFencingViewController and one content layout.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.os.Bundle;

import me.evvazo.gpsexplorer.R;

public class GeoFenceActivity extends BaseAlertActivity
{
    private static  final int titles[] = {R.string.GeoFencing,R.string.GeoFencingSMS,R.string.GeoFencingRange};
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mTitles = titles;
        super.onCreate(savedInstanceState);
        mController = new GeoFencingViewController(this);
        init_sub_pages(R.layout.geo_fence_content);
    }
}
