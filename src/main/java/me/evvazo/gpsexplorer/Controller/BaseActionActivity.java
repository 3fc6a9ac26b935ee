/*
 * Base activity for the app's screens. onCreate reads the intent extras contentid, fullscreen and
 * bottombar to choose the layout, the window mode and whether a bottom tab bar is attached, and
 * then sets up either a custom or the stock action bar. Subclasses fill mTitles before calling
 * super.onCreate. With more than one title the screen works as a stepped flow: a "Next" menu item
 * and the home button move mStep through a ViewPager with id subpags and report each new step to
 * mController through OnNext and OnPrev. Bottom-bar taps go to onMenuTab, which opens the vehicle,
 * map or settings screens with the same extras this class reads.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import me.evvazo.gpsexplorer.MainActivity;
import me.evvazo.gpsexplorer.MapActivity;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.SettingActivity;

public abstract class BaseActionActivity extends AppCompatActivity {
    /**
     * When true, setupActionBar inflates a custom layout, and the title and home helpers below
     * read and write its title, home and homeText views. When false, the stock action bar title is
     * used. It must be set before onCreate runs to affect how the bar is built.
     */
    public boolean mUseCustomActionbar = true;
    /**
     * Read only by the vehicles tab in onMenuTab. When it is null, that tab falls back to
     * MainActivity, and it is reset to null after each jump.
     */
    public Class mLastActivityClass = null; // to use when click on vehicle on mapview

    protected BaseActionController mController;

    /**
     * onCreate allocates one slot per title, or a single slot when there are no titles.
     */
    protected View []mViews;
    /**
     * String resource ids. The first one becomes the bar title. A length above one adds the Next
     * item, and reaching the last index swaps that item's label to mEndMenuText.
     */
    protected int[] mTitles=null;
    protected int mLayoutId;
    protected BottomBar mBottomBar;
    protected boolean mHasBottombar = false;
    protected boolean mFullscreen = false;
    /**
     * Zero-based index of the current page in a stepped screen. It is reset to 0 in onCreate.
     */
    protected int mStep;
    int mCurrentTab;

    protected Menu mMenu;
    protected MenuItem mMenuRight;

    ProgressBar mTitleProgress;
    private boolean showingProgressBar;
    /**
     * Label the Next item takes on the last step. It must be changed before that step is reached
     * to take effect.
     */
    private int mEndMenuText = R.string.Finish;

    public void setEndMenuText(int resId) {
        mEndMenuText = resId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses the user's chosen
        // theme.
        setTheme(GPSAppSettings.getSettings(this).themeID);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mLayoutId = extras.getInt("contentid");
            mFullscreen = extras.getBoolean("fullscreen", false);
            // requestWindowFeature must be called before setContentView, so the fullscreen setup
            // has to come first.
            if (mFullscreen) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // A missing contentid reads as 0, which leaves the content view for the subclass to
            // set.
            if (mLayoutId != 0) {
                setContentView(mLayoutId);
            }
            // Without any extras mHasBottombar keeps its false default. With extras but no
            // bottombar key, the default is true.
            mHasBottombar = extras.getBoolean("bottombar", true);
        }

        // mTitles must already be set at this point, so subclasses assign it before
        // super.onCreate.
        if (mTitles == null) {
            mViews = new View[1];
        }
        else {
            mViews = new View[mTitles.length];
        }

        if (mHasBottombar) {
            mBottomBar = BottomBar.attach(this, savedInstanceState);
            mBottomBar.useDarkTheme();
            mBottomBar.setFixedInactiveIconColor(Color.LTGRAY);
            mBottomBar.setActiveTabColor(ContextCompat.getColor(this, R.color.colorAccent));
            mBottomBar.setItems(R.menu.bottombar_menu);

            // Selecting and reselecting both call onMenuTab, so tapping the current tab runs the
            // same navigation checks.
            mBottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
                @Override
                public void onMenuTabSelected(@IdRes int menuItemId) {
                    onMenuTab(menuItemId);
                }

                @Override
                public void onMenuTabReSelected(@IdRes int menuItemId) {
                    onMenuTab(menuItemId);
                }

            });
        }

        mStep = 0;
        // Fullscreen mode removes the title bar, so no action bar is configured.
        if (!mFullscreen) {
            setupActionBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Id 200 is the value onOptionsItemSelected checks to advance a step. mMenu is kept so
        // subclasses can add or remove items later.
        if (mTitles != null && mTitles.length > 1) {
            mMenuRight = menu.add(Menu.NONE, 200, Menu.NONE, "Next");
            mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        mMenu = menu;

        return true;
    }

    /**
     * At step 0 this closes the activity. Otherwise it goes back one page and restores the "Next"
     * label when it leaves the last page. For example, with 3 titles and mStep 2, the step becomes
     * 1, which equals length-2, so the label reverts. mController must be set before a step above
     * 0 is reached.
     */
    public void onHome() {
        if (mStep == 0)
            finish();
        else {
            mStep--;
            ViewPager viewPager = (ViewPager)findViewById(R.id.subpags);
            if (viewPager != null) {
                viewPager.setCurrentItem(mStep, true);
            }
            if (mTitles != null && mStep == mTitles.length - 2) {
                mMenuRight.setTitle("Next");
            }
            mController.OnPrev(mStep);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both the stock Up button and taps on the custom bar's home views arrive here with the
        // home id.
        if (item.getItemId() == android.R.id.home) {
            onHome();
        }
        else if (item.getItemId() == 200) {
            // Example with 3 titles: mStep goes from 1 to 2, which equals length-1, so the label
            // becomes mEndMenuText. The controller then receives the new step.
            mStep++;
            ViewPager viewPager = (ViewPager)findViewById(R.id.subpags);
            if (viewPager != null) {
                viewPager.setCurrentItem(mStep, true);
            }
            if (mStep == mTitles.length - 1) {
                mMenuRight.setTitle(mEndMenuText);
            }
            mController.OnNext(mStep);
        }
        return true;
    }

    /**
     * next and prev change only the counter. They do not move the pager, touch the menu or notify
     * the controller. prev stops at 0.
     */
    public void next() {
        mStep++;
    }

    public void prev() {
        if (mStep > 0)
           mStep--;
    }

    /**
     * The extras match the keys onCreate reads. lastActivity carries this screen's class, which is
     * Serializable, so the map screen can return to it.
     */
    public void switch2Map()
    {
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.putExtra("contentid", R.layout.fragment_map);
        mapIntent.putExtra("content", R.id.nav_map);
        mapIntent.putExtra("followCar", true);
        mapIntent.putExtra("bottombar", true);
        mapIntent.putExtra("lastActivity", getClass());
        startActivity(mapIntent);
    }

    private void setupActionBar()    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbarbg));
        if (!mUseCustomActionbar) {  // use the default action bar
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                if (mTitles != null)
                    actionBar.setTitle(mTitles[0]);
            }
        }
        else { // use custom action bar
            // The barlayout extra chooses the custom layout. Its title TextView is dereferenced
            // directly, while the home and homeText views are optional here.
            int layout_id = getIntent().getIntExtra("barlayout", R.layout.actionbar);
            LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(layout_id, null);
            // With a mask, only DISPLAY_SHOW_CUSTOM is switched on and the title, home and Up
            // elements are switched off, so the custom view replaces them.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_HOME_AS_UP);

            actionBar.setCustomView(titleView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));

            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            if (mTitles != null) {
                title.setText(mTitles[0]);
            }

            //  add event to home
            View homeButton = actionBar.getCustomView().findViewById(R.id.home);
            View homeText = actionBar.getCustomView().findViewById(R.id.homeText);
            // A synthetic menu item with the home id sends custom-bar taps through
            // onOptionsItemSelected, including any subclass override, just like the stock Up
            // button.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    onOptionsItemSelected(new ActionMenuItem(BaseActionActivity.this,
                            Menu.NONE, android.R.id.home, Menu.NONE, Menu.NONE, ""));
                }
            };
            if (homeButton != null) {
                homeButton.setOnClickListener(onClickListener);
            }
            if (homeText != null) {
                homeText.setOnClickListener(onClickListener);
            }
        }
    }

    public CharSequence getBarTitle() {
        if (mUseCustomActionbar) {
            TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
            return title.getText();
        }
        else {
            return getTitle();
        }
    }

    public CharSequence getHomeText() {
        if (mUseCustomActionbar) {
            TextView hometext = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.homeText);
            return hometext.getText();
        }
        return "";
    }

    public void setHome(String text) {
        if (mUseCustomActionbar) {
            TextView homeText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.homeText);
            homeText.setText(text);
        }
    }
    /**
     * A resId of 0 hides the home icon. Any other id sets the image and shows it.
     */
    public void setHome(int resId) {
        if (mUseCustomActionbar) {
            ImageView home = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.home);
            if (resId == 0) {
                home.setVisibility(View.GONE);
            }
            else {
                home.setImageResource(resId);
                home.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets both the icon and the text. Either id may be 0, which hides the icon or clears the
     * text.
     */
    public void setHome(int resId, int textId) {
        if (mUseCustomActionbar) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            ImageView home = (ImageView) actionBar.getCustomView().findViewById(R.id.home);
            if (resId == 0) {
                home.setVisibility(View.GONE);
            }
            else {
                home.setImageResource(resId);
                home.setVisibility(View.VISIBLE);
            }
            TextView homeText = (TextView) actionBar.getCustomView().findViewById(R.id.homeText);
            if (textId == 0) {
                homeText.setText("");
            }
            else {
                homeText.setText(textId);
            }
        }
    }
    /**
     * Overrides setTitle so callers anywhere update the custom bar's title view when the custom
     * bar is in use.
     */
    @Override
    public void setTitle(CharSequence newtitle)
    {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (mUseCustomActionbar) {
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            title.setText(newtitle);
        }
        else
            actionBar.setTitle(newtitle);
    }

    @Override
    public void setTitle(int newtitle)
    {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (mUseCustomActionbar) {
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            title.setText(newtitle);
        }
        else {
            actionBar.setTitle(newtitle);
        }
    }

    /**
     * Default hooks for subclasses: no map, no menu changes and no controller. DoIPActivity
     * overrides update_menu and initController.
     */
    public GoogleMap setUpMap() {return null;}

    public void update_menu(int index) {}

    public void initController() {

    }

    /**
     * Adds a 40x40 spinner to the window's decor view at the top left, with margins of 10 left and
     * 60 top in pixels. The showingProgressBar flag turns a repeated call with the same value into
     * a no-op, so at most one spinner is added.
     */
    public void showProgressOnBar(boolean showing) {
        View content = getWindow().getDecorView();
        if (content instanceof ViewGroup) {
            if (showing == showingProgressBar) return;
            showingProgressBar = showing;
            if (showing) {
                mTitleProgress = new ProgressBar(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40, 40);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.setMargins(10, 60, 0, 0);
                mTitleProgress.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
                ((ViewGroup) content).addView(mTitleProgress, lp);
            } else if (mTitleProgress != null) {
                ((ViewGroup) content).removeView(mTitleProgress);
                mTitleProgress = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current theme id each time the activity comes back to the foreground.
        setTheme(GPSAppSettings.getSettings().themeID);
    }

    public void onMenuTab(int resId) {
        // vehicle->map->settings->
        //   1              2         3
        // 1: show last vehicle
        // 2: show map
        // 3: open settings
        if (resId == R.id.nav_vehicles) {
            // The vehicles tab acts only when the bottom bar belongs to a MapActivity. From any
            // other screen, tapping it does nothing.
            if (mBottomBar.getMyContext() instanceof MapActivity ||
                mBottomBar.getMyContext() instanceof MapActivity) {
                Intent intent2Vehicle;
                if (mLastActivityClass != null) {
                    intent2Vehicle = new Intent(this, mLastActivityClass);
                }
                else {
                    intent2Vehicle = new Intent(this, MainActivity.class);
                }
                // CLEAR_TOP brings an existing instance of the target to the front and finishes
                // the activities above it, instead of stacking a new copy.
                intent2Vehicle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2Vehicle.putExtra("bottombar", true);
                intent2Vehicle.putExtra("contentid", R.layout.fragment_vehicles);
                startActivity(intent2Vehicle);
                mLastActivityClass = null;
            }
        }
        else if (resId == R.id.nav_map) {
            // Skipped when already on the map, so reselecting the map tab does not open a second
            // map.
            if (!(mBottomBar.getMyContext() instanceof MapActivity)) {
                switch2Map();
            }
        }
        else if (resId == R.id.nav_settings) {
            // Settings opens without a bottom bar. REORDER_TO_FRONT reuses an existing settings
            // instance if one is in the task.
            Intent settingIntent = new Intent(this, SettingActivity.class);
            settingIntent.putExtra("bottombar", false);
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(settingIntent);
        }
    }
}
