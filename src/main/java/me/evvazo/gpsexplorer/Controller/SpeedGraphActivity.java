package me.evvazo.gpsexplorer.Controller;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import me.evvazo.gpsexplorer.R;

/**
 * Two-step screen: step 0 shows the speed graph map with a calendar menu, and step 1 shows the
 * track replay with map-type and play menu items. setUpMap asks the map fragment for the current
 * step to load its map asynchronously, and onMapReady hands the map to the controller in step 0 or
 * to its replay view in step 1. next and prev rebuild the toolbar and menu for each step, and
 * update_menu lets ReplayViewController swap the play item's icon. Back from step 1 closes the
 * track and returns to step 0.
 */
public class SpeedGraphActivity extends BaseActionActivity implements OnMapReadyCallback {

  GoogleMap googleMap = null;

  private int[] titles = new int[] {
    R.string.about_address_string
  };


  @Override protected void onCreate(Bundle savedInstanceState) {
    mTitles = titles;
    super.onCreate(savedInstanceState);

    mController = new SpeedGraphViewController(this);

  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    mMenu = menu;
    mMenuRight = menu.add(Menu.NONE, R.id.action_select_day, Menu.NONE, "calendar");
    mMenuRight.setIcon(R.drawable.toolbar_kalender);
    mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    setHome(0, R.string.Abbrechen);

    return true;
  }

  @Override public void onHome() {
    // In step 1 back acts only when a replay view exists; otherwise the press does nothing.
    if (mStep == 1) {
      if (((SpeedGraphViewController)mController).getReplayView() != null) {
        ((SpeedGraphViewController)mController).closeTrack();
        prev();
      }
    }
    else
      super.onHome();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The satellite and play items exist only in the step 1 menu and act on the replay view.
    if (item.getItemId() == android.R.id.home)
      onHome();
    else
    if (item.getItemId() == R.id.action_select_day)
      ((SpeedGraphViewController) mController).OnSelectDate();
    else
    if (item.getItemId() == R.id.satellite) {
      ((SpeedGraphViewController) mController).getReplayView().pressedSwitchMap();
    }
    else
    if (item.getItemId() == R.id.play) {
      ((SpeedGraphViewController) mController).getReplayView().playTrack();
    }

    return true;
  }


  /**
   * Always returns null; the map arrives later through onMapReady. Step 0 uses fragment map1 and
   * step 1 uses map.
   */
  @Override public GoogleMap setUpMap() {
    if (mStep == 0 && mController != null) {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map1);
        mapFragment.getMapAsync(this);
    }
    else if (mStep == 1) {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    return null;
  }
  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;

    if (mStep == 0) {
      // home graph

      SpeedGraphViewController mc = (SpeedGraphViewController) mController;

      // Skips a step 0 controller that already has a map, so the setUpMap call in every onResume
      // does not set it up again.
      if (mc != null && mc.getMap() != null) {
        return;
      }

      mc.setMap(googleMap);

    }
    else {
      // replay view

      ((SpeedGraphViewController) mController).getReplayView().setMap(googleMap);

    }

  }
  @Override protected void onResume() {
    super.onResume();

    // Requests the map on each resume, including right after creation.
    setUpMap();
  }

  @Override public void next() {
    super.next();

    setHome(R.drawable.back_arrow);
    setHome(this.getBarTitle().toString());
    setTitle(R.string.Fahrspur);

    // Items 0 and 1 of the inflated menu get the globe and play icons, tinted white to suit the
    // toolbar.
    mMenu.clear();
    getMenuInflater().inflate(R.menu.speedgraph, mMenu);

    // loading globe icon from resource
    Drawable drawable = getResources().getDrawable(R.drawable.iconglobe);
    if (drawable != null) {
      // changing the color
      drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

      // setting the changed drawable as the
      // icon of the menu item
      mMenu.getItem(0).setIcon(drawable);
    }

    // loading play icon from resource
    drawable = getResources().getDrawable(R.drawable.play);
    if (drawable != null) {
      // changing the color
      drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

      // setting the changed drawable as the
      // icon of the menu item
      mMenu.getItem(1).setIcon(drawable);
    }
  }

  @Override public void prev() {
    super.prev();

    CharSequence s = getHomeText();

    setHome(0, R.string.Abbrechen);
    setTitle(s);

    mMenu.clear();
    // Rebuilds the calendar item that next cleared.
    mMenuRight = mMenu.add(Menu.NONE, R.id.action_select_day, Menu.NONE, "calendar");
    mMenuRight.setIcon(R.drawable.toolbar_kalender);
    mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    setHome(0, R.string.Abbrechen);

  }

  @Override public void update_menu(int id) {
    // 1 means replay is running, so the item shows the track icon for returning to show-all; 2
    // restores the white play icon.
    if (id == 1) {
      // show_all
      if (mMenu.getItem(1) != null)
        mMenu.getItem(1).setIcon(R.drawable.toolbar_spur);
    }
    else
    if (id == 2) {
      // replay

      Drawable drawable = getResources().getDrawable(R.drawable.play);
      if (drawable != null) {
        // changing the color
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // setting the changed drawable as the
        // icon of the menu item
        if (mMenu.getItem(1) != null)
          mMenu.getItem(1).setIcon(drawable);
      }

    }
  }

  @Override public void onBackPressed() { // System button

    // The system back button follows the same path as the toolbar home button.
    onHome();
  }

}
