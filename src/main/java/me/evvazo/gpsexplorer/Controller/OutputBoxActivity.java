/*
 * A screen for the outbox: it shows the outbox title for both title slots and labels the end menu
 * entry "send" and the home entry "cancel". It hands its logic to an OutputBoxViewController, and
 * the back key takes the same path as the home entry.
 */
package me.evvazo.gpsexplorer.Controller;

import android.os.Bundle;
import android.view.Menu;

import me.evvazo.gpsexplorer.R;

public class OutputBoxActivity extends BaseActionActivity {

    private static final int[] titles = new int[]{R.string.Outbox, R.string.Outbox};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The titles are assigned before super.onCreate runs.
        mTitles=titles;
        super.onCreate(savedInstanceState);
        setEndMenuText(R.string.Senden);
        mController = new OutputBoxViewController(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;

        setHome(0,R.string.Abbrechen);

        return true;
    }

    @Override
    public void onBackPressed() {
        onHome();
    }
}
