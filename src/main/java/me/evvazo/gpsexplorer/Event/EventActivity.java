/*
 * Hosts the event list screen: it builds an EventListViewController over the eventlist view and,
 * once that controller has opened an event detail, fetches the Google map fragment asynchronously
 * and passes the map to the detail controller. next and prev switch the home button and title
 * between the list (step 0) and a detail, and the back key is routed through onHome.
 */
package me.evvazo.gpsexplorer.Event;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.R;

public class EventActivity extends BaseActionActivity implements OnMapReadyCallback {

    private static final int[] titles = { R.string.Ereignisliste };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the titles are already in place while the base class
        // creates the screen.
        mTitles = titles;
        super.onCreate(savedInstanceState);

        mController = new EventListViewController(this);

        View rootView = findViewById(R.id.eventlist);
        mController.setView(rootView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setHome(getString(R.string.Fahrzeugliste));
        return true;
    }

    @Override
    public GoogleMap setUpMap() {
        // Only a detail controller uses the map, so nothing is requested while the list alone is
        // shown; the map always arrives later in onMapReady, hence the null return.
        EventDetailViewController detailController = ((EventListViewController)mController).getDetailVC();
        if (detailController != null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMapAsync(this);
        }
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        EventDetailViewController detailController = ((EventListViewController)mController).getDetailVC();
        if (detailController != null) {
            GoogleMap map = detailController.getMap();
            // A new detail controller is made for each opened event and starts without a map, so
            // each one receives the map once here.
            if (map == null) {
                detailController.setMap(googleMap);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMap();
    }

    public void next() {
        super.next();
        setHome(R.drawable.back_arrow, R.string.Ereignisliste);
    }

    public void prev() {
        super.prev();
        if (mStep == 0) {
            setHome(R.drawable.back_arrow, R.string.Fahrzeugliste);
            setTitle(R.string.Ereignisliste);
        }
    }

    public void onBackPressed() {
        onHome();
    }
}
