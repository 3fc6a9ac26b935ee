/*
 * Shows the map screen: onCreate builds a MapViewController over the layout and asks the map
 * fragment for its GoogleMap, and onMapReady hands the map over and only then lets search intents
 * through. Search intents arrive at launch or through onNewIntent, and each one is kept as the
 * activity's intent, so one that comes before the map is ready is replayed by onMapReady. Taps,
 * permission answers and teardown are passed on to the same controller.
 */
package me.evvazo.gpsexplorer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;

// the map tab: all vehicles on the map (MapViewController), the place search and the pin
public class MapActivity extends BaseActionActivity implements OnMapReadyCallback {

    private static final int[] titles = {R.string.nav_map};

    private MapViewController mMapController;
    private boolean mMapReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set while
        // BaseActionActivity.onCreate runs.
        mTitles = titles;
        super.onCreate(savedInstanceState);
        mLastActivityClass = (Class) getIntent().getSerializableExtra("lastActivity");
        if (mBottomBar != null) {
            // Selects the bottom-bar entry named by the "content" extra, or the map entry when the
            // extra is absent.
            mBottomBar.callMenuId(getIntent().getIntExtra("content", R.id.nav_map));
        }

        // The "followCar" extra goes to the controller and is false when absent.
        mMapController = new MapViewController(this, getIntent().getBooleanExtra("followCar", false));
        mController = mMapController;
        mMapController.setView(findViewById(R.id.map_root));
        ((MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapController.setMap(googleMap);
        mMapReady = true;
        handleSearchIntent(getIntent());
    }

    // a search started from the SearchView, or a chosen suggestion (singleTop, see xml/searchable)
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Before onMapReady the controller has no map, so the search waits; setIntent above lets
        // onMapReady pick it up later.
        if (mMapReady) {
            handleSearchIntent(intent);
        }
    }

    private void handleSearchIntent(Intent intent) {
        // Other actions, such as a plain launch, do nothing here.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mMapController.doSearch(intent.getStringExtra(SearchManager.QUERY));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A chosen suggestion carries PlaceProvider's description as its extra data, and that
            // text is what getPlace receives.
            mMapController.getPlace(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        }
    }

    // MapViewController: 1 = the map was tapped, so the search field closes
    public void OnChangeListener(int change) {
        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (change == 1 && searchView.getVisibility() == View.VISIBLE) {
            searchView.clearFocus();
            searchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mMapController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The controller is cleared before the base class tears down.
        mMapController.clearup();
        super.onDestroy();
    }
}
