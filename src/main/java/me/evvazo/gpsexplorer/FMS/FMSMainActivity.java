/*
 * Hosts the FMS screen. On creation it loads the account's favourites into one shared FMSFavObj,
 * hands that object to a list controller, and builds a bottom bar whose two tabs switch between
 * the fms_main view and a favourites overlay that is inflated on first use. The update_menu codes
 * keep the action-bar title, the home button and the single right-hand item (mMenuRight) in step
 * with the active tab and the list's mStep depth. Back first leaves the favourites tab, then steps
 * back through the list's block view, and only then closes the activity. Favourites are saved on
 * every pause.
 */
package me.evvazo.gpsexplorer.FMS;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import me.evvazo.gpsexplorer.R;

public class FMSMainActivity extends BaseActionActivity {

    /**
     * The single title resource is handed to the base class through mTitles.
     */
    private static final int[] titles = { R.string.FMS };

    FMSFavViewController mFavController;
    /**
     * One favourites object is shared by the list controller and the favourites controller, so
     * edits made in either one are saved together in onPause.
     */
    FMSFavObj mFMSFavObj = null;
    // 0 = root page, 1 = favPage
    private int mPage = 0;
    /**
     * Holds the bar title captured when the favourites tab opens (code 129), so that code 128 can
     * restore it when the list is deeper than step 0.
     */
    String    mLastTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the titles are already set while the base class is
        // being created.
        mTitles = titles;
        super.onCreate(savedInstanceState);

        mFMSFavObj = new FMSFavObj();
        // Favourites are loaded before the list controller is built, because the controller
        // receives the filled object.
        mFMSFavObj.doLoadFavs(GPSAPIClient.getAccount());
        mController = new FMSListViewController(this, mFMSFavObj);
        FMSController.getFMSController(this).setHttpClient(BaseActionController.getHttpClient());
        initUI(savedInstanceState);
    }

    private void initUI(Bundle savedInstanceState) {

        mBottomBar = BottomBar.attach(this, savedInstanceState);
        mBottomBar.useDarkTheme();
        mBottomBar.setFixedInactiveIconColor(Color.LTGRAY);
        mBottomBar.setActiveTabColor(ContextCompat.getColor(this, R.color.colorAccent));
        mBottomBar.setItems(R.menu.fms_bottom_menu);

        mBottomBar.setOnMenuTabClickListener(
                new OnMenuTabClickListener() {
                    @Override
                    public void onMenuTabSelected(@IdRes int menuItemId) {
                        // The main tab hides the favourites overlay, if one was inflated, and
                        // rebinds mController to fms_main each time it is shown.
                        if (menuItemId == R.id.all) { // see fms_bottom_menu.xml

                            View v = findViewById(R.id.fms_fav);
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            v = findViewById(R.id.fms_main);
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                                mController.setView( v);
                            }

                            update_menu(128);
                            mPage = 0;
                        } else if (menuItemId == R.id.fms_menu_fav) {

                            View v = findViewById(R.id.fms_main);
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }

                            // The first visit finds no fms_fav view, so the layout is inflated
                            // full-screen over the content and gets its own controller. That
                            // controller is linked to the list controller. Later visits only
                            // toggle visibility.
                            v = findViewById(R.id.fms_fav);
                            if ( v != null) {
                                v.setVisibility(View.VISIBLE);
                            } else {
                                v = LayoutInflater.from(getBaseContext()).inflate(R.layout.fms_fav, null, false);
                                addContentView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                mFavController = new FMSFavViewController(FMSMainActivity.this, mFMSFavObj);
                                mFavController.setView(v);
                                ((FMSListViewController)mController).setFavoritesVC(mFavController);
                            }
                            update_menu(129);
                            mPage = 1;
                        }
                    }

                    @Override
                    public void onMenuTabReSelected(@IdRes int menuItemId) {
                    }
                });

        // Asks the bottom bar for R.id.all at startup. Because mMenu is still null until
        // onCreateOptionsMenu runs, the update_menu call made from that branch has no effect at
        // this point.
        mBottomBar.callMenuId(R.id.all);
    }

    /**
     *
     * @param update 128 = main list, 129 = favourites list, otherwise 0/1/2 set the favourite star item
     */
    public void update_menu(int update) {

        // Every code is ignored until the options menu exists.
        if(mMenu == null)  return;

        if (update == 129) {
            if (mMenuRight != null) {
                mMenu.removeItem(mMenuRight.getItemId());
            }
            mMenuRight = mMenu.add(0, R.id.fms_fav_edit, 0, "Edit");
            mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The current title is saved before it is replaced by the favourites title.
            mLastTitle = getBarTitle().toString();
            setTitle(R.string.FMS_Favoriten);
            setHome(android.R.drawable.ic_delete, 0);

        } else if (update == 128) {
            if (mMenuRight != null) {
                mMenu.removeItem(mMenuRight.getItemId());
            }
            mMenuRight = null;
            // At step 0 the list is at its root, so the FMS title and delete icon are shown.
            // Deeper steps restore the saved title with a back arrow.
            if (mStep == 0) {
                setTitle(R.string.FMS);
                setHome(android.R.drawable.ic_delete, 0);
            } else {
                setTitle(mLastTitle);
                setHome(R.drawable.back_arrow, R.string.FMS);
            }
        } else {
            // Codes 0, 1 and 2 all create the star item if it is missing. 1 and 2 then pick the
            // filled or grey icon, while 0 removes the item again.
            if (mMenuRight == null) {
                mMenuRight = mMenu.add(0, R.id.fms_menu_fav, 0, "fav");
                mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (update == 1) {
                mMenuRight.setIcon(R.drawable.stern);
            } else if (update == 2){
                mMenuRight.setIcon(R.drawable.stern_grau);
            } else if (update == 0) {
                mMenu.removeItem(mMenuRight.getItemId());
                mMenuRight = null;
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so update_menu can add and remove the right-hand item. Before this, mMenu is
        // null.
        mMenu = menu;
        setHome(android.R.drawable.ic_delete, 0);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The star item is forwarded to the list controller as OnNext(0). The edit item returns at
        // once, so the step-0 menu refresh below is skipped for it.
        if (item.getItemId() == R.id.fms_menu_fav) {
            mController.OnNext(0);
        } else if(item.getItemId() == R.id.fms_fav_edit) {
            if (mFavController != null) {
                mFavController.Edit();
            }
            return true;
        } else {
            // Home closes the activity unless the list shows its block view, in which case the
            // base class handles the press.
            if (!((FMSListViewController)mController).isBlockViewOn()) {
                finish();
            } else {
                super.onOptionsItemSelected(item);
            }
        }

        // After the star or home handling, a list back at its root gets the main-list title and
        // buttons again.
        if (mStep == 0) {
            update_menu(128);
        }
        return true;
    }

    public void onPause() {
        super.onPause();

        ( (FMSListViewController) mController).onPause();
        BaseActionController.getHttpClient();
        // Favourites are written back under the account current at pause time.
        GPSAccount acc = GPSAPIClient.getAccount();
        if (mFMSFavObj != null) {
            mFMSFavObj.doSaveFavs(acc);
        }

        // The favourites controller exists only once its tab has been opened, so it is paused and
        // resumed only in that case.
        if (mFavController != null) {
            mFavController.onPause();
        }
    }

    public void onResume() {
        super.onResume();
        ( (FMSListViewController) mController).onResume();
        if (mFavController != null) {
            mFavController.onResume();
        }
    }

    /**
     * If the favourites tab is selected, the bottom bar is switched back to the main list.
     */
    public void onBackPressed() {
        Log.d("FMS", "onBackPressed Called");

        // Tab 1 is the favourites tab and tab 0 the main list.
        int tabPosition = mBottomBar.getCurrentTabPosition();
        if (tabPosition == 1) {
            mBottomBar.selectTabAtPosition(0, false);
        } else if (tabPosition == 0) {
            if (( (FMSListViewController) mController).isBlockViewOn()) {
                // mStep is decremented before OnPrev, so the controller receives the step being
                // returned to. For example, a block view at step 1 goes back with OnPrev(0).
                mStep--;
                mController.OnPrev(mStep);
                update_menu(128);
            } else {
                super.onBackPressed();
            }
        }
    }
}
