/*
 * Runs the timeline screen in steps. In step 0 the two toolbar actions select a day and a track;
 * in a later step they switch the map and play the track in the replay view of the
 * ZeitleisteViewController. Menu icons and title are redrawn after each step change, and home and
 * back both go through onHome. The Google map is requested asynchronously on resume and handed to
 * the replay controller once ready.
 */
package me.evvazo.gpsexplorer.Controller;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.roughike.bottombar.BottomBar;

import me.evvazo.gpsexplorer.R;

public class TimelineActivity extends BaseActionActivity
        implements OnMapReadyCallback
{
    private static final int []titles = {R.string.Zeitstrahl};

    protected   BottomBar mPlayBar;
    GoogleMap   googleMap;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // mTitles is assigned before super.onCreate so it is in place while the base class's
        // onCreate runs.
        mTitles = titles;
        super.onCreate(savedInstanceState);
		mController = new ZeitleisteViewController(this);
        mController.setView(findViewById(R.id.timeline));

	}

    @Override
    protected void onResume()
    {

        super.onResume();

        // setup map
        setUpMap();

    }


    @Override
    public void update_menu(int modus)
    {
        // modus 1 and 2 change only the second item's icon; any other value redraws both items
        // from mStep. mMenu must already be set by onCreateOptionsMenu.
        if (modus == 1) {
            mMenu.getItem(1).setIcon(R.drawable.toolbar_spur);
        }
        else if (modus == 2) {
            Drawable drawable = getResources().getDrawable(R.drawable.play);
            if (drawable != null) {
                // SRC_ATOP tints the icon's opaque pixels white and keeps its shape.
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                mMenu.getItem(1).setIcon(drawable);
            }
        }
        else if (this.mStep == 1) {
            Drawable drawable = getResources().getDrawable(R.drawable.iconglobe);
            if (drawable != null) {
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                mMenu.getItem(0).setIcon(drawable);
            }

            drawable = getResources().getDrawable(R.drawable.play);
            if (drawable != null) {
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                mMenu.getItem(1).setIcon(drawable);
            }
            setTitle(R.string.Fahrspur);
        } else {
            mMenu.getItem(0).setIcon(R.drawable.toolbar_kalender);
            mMenu.getItem(1).setIcon(R.drawable.iconwaypointmap);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.timeline, menu);

        setHome(0, R.string.Abbrechen);

        return true;
    }

    @Override
    public void onHome()
    {
        // In step 0, home leaves the activity. In a later step it closes the track and goes back
        // one step, but only when a replay view exists; otherwise it does nothing.
        if (this.mStep == 0) {
            this.finish();
        } else {
            if (((ZeitleisteViewController)mController).getReplayView() != null)
            {
                ((ZeitleisteViewController)mController).closeTrack();
                prev();
                if (mBottomBar != null)
                    mBottomBar.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onHome();
        } else if (item.getItemId() == R.id.action_select_day) {
            // The same menu item selects a day in step 0 and switches the replay map in later
            // steps.
            if (this.mStep == 0) {
                ((ZeitleisteViewController) mController).OnSelectDate();
            } else {
                if (((ZeitleisteViewController)mController).getReplayView() != null)
                {
                    ((ZeitleisteViewController)mController).getReplayView().pressedSwitchMap();
                }
            }
        } else if (item.getItemId() == R.id.action_track) {
            if (this.mStep == 0) {
                ((ZeitleisteViewController) mController).onSelectTrack();
            } else {
                if (((ZeitleisteViewController)mController).getReplayView() != null)
                {
                    ((ZeitleisteViewController)mController).getReplayView().playTrack();
                }
            }
        }


        return true;
    }

    public void resetMap()
    {
        if (((ZeitleisteViewController)mController).getReplayView() != null)
        {
            // Removes the map fragment, and clearing googleMap keeps setUpMap from returning the
            // old map.
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mapFrag);
            ft.commit();
            googleMap = null;
        }

    }

    @Override
    public GoogleMap setUpMap()
    {
        // Returns the cached map if one is held. Otherwise the map is requested only when a replay
        // view exists, and it arrives later through onMapReady, so callers get null here.
        if (googleMap != null) return googleMap;

        if (((ZeitleisteViewController)mController).getReplayView() != null) {
            if (mBottomBar != null)
                mBottomBar.hide();
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
        return null;

    }

    @Override
    public void onMapReady(GoogleMap map)
    {
		ReplayViewController viewController;

        // The map is handed over only once; nothing happens without a replay view, or when that
        // view already has a map.
        if ((viewController = ((ZeitleisteViewController)mController).getReplayView()) == null || viewController.getMap() != null)
            return;

        viewController.setMap(map);

    }


    @Override
    public void next()
    {
        super.next();
        // update_menu(0) falls through to the mStep branch, so icons and title follow the step
        // just entered.
        update_menu(0);
    }

    @Override
    public void prev()
    {
        super.prev();
        update_menu(0);
    }

    @Override
    public void onBackPressed()
    {

        // Back goes to onHome, so the default back behaviour never runs; in a later step without a
        // replay view, back does nothing.
        onHome();
    }


}
