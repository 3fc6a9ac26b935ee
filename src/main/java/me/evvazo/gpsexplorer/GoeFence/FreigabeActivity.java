/*
 * Activity for granting access to the selected device over three pages titled web access, duration
 * and client, with its form logic in FreigabeViewController and two sub-page layouts. The home
 * button icon and title follow the current step.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import me.evvazo.gpsexplorer.R;

public class FreigabeActivity extends BaseAlertActivity {
    private static final int titles [] = {R.string.WebAccess,R.string.Duration,R.string.Client};
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Titles are set before super.onCreate so they are in place while the base activity
        // initializes.
        mTitles = titles;
        super.onCreate(savedInstanceState);
        mController = new FreigabeViewController(this);
        init_sub_pages(R.layout.freigabe_content2,R.layout.freigabe_content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setHome(android.R.drawable.ic_delete);
        setHome("");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Each later step shows a back arrow titled with the previous page's title, e.g. step 2
        // shows Duration; step 0 shows a delete icon and no title.
        if(mStep==1)
        {
            setHome(R.drawable.back_arrow,R.string.WebAccess);
        }
        else if(mStep==2)
        {
            setHome(R.drawable.back_arrow,R.string.Duration);
        }
        else if(mStep==0)
        {
            setHome(android.R.drawable.ic_delete);
            setHome("");
        }
        return true;
    }
}
