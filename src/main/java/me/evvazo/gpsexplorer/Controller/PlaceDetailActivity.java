package me.evvazo.gpsexplorer.Controller;

import android.os.Bundle;
import android.view.Menu;

import me.evvazo.gpsexplorer.R;

// the pinned place (extras lat, lon, desc), then "Send" sends it as the destination of the selected vehicle
public class PlaceDetailActivity extends BaseActionActivity {

    private static final int[] titles = {R.string.Gesetzte_Stecknadel, R.string.send_destination};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitles = titles;
        super.onCreate(savedInstanceState);
        setEndMenuText(R.string.Senden);
        mController = new PlaceDetailViewController(this, new SendDestinationViewController(this));
        mController.setView(findViewById(R.id.container));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setHome(0, R.string.Abbrechen);
        return true;
    }

    // a tap on the destination address: back to the map, which shows the pin
    public void onViewDestAddr() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onHome();
    }
}
