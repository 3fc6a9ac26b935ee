/*
 * Shows a screen with two list pages in a pager, switched by a segmented radio control, and an
 * HLDTableViewController that supplies the list content. onCreate reads the "alldevice" extra and
 * builds the pager adapter. It then wires the tab listener and only then creates the controller
 * and gives it the pager as its view. Picking a tab moves the pager and asks the controller to
 * reload data for that page index. An activity result that carries data is turned into a bitmap
 * and handed to the controller for upload.
 */
package me.evvazo.gpsexplorer.HLD;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.DoIPActivity;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.Widget.ImagePicker;

public class HLDActivity extends BaseActionActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * One title resource, used only as the default for the inherited mTitles.
     */
    private static final int[] titles = new int[] {
            R.string.HLD_Files
    };

    SegmentedRadioGroup mTabs;

    /**
     * Defaults to true when no extra overrides it; while true, no upload menu item is added.
     */
    boolean mAllDevice = true;

    protected void onCreate(Bundle savedInstanceState) {

        // Keeps any mTitles already set before onCreate and falls back to this class's list only
        // when none is set.
        if(mTitles == null)
            mTitles = titles;

        super.onCreate(savedInstanceState);

        // Expects the starting intent to carry an extras bundle; a missing "alldevice" key reads
        // as true.
        mAllDevice = getIntent().getExtras().getBoolean("alldevice", true);
        initUI();
        mTabs = (SegmentedRadioGroup) findViewById(R.id.tabs);
        mTabs.setOnCheckedChangeListener(this);
        initController();
    }

    /**
     * Looks up the pager by ID, so setContentView must already have run in the base onCreate.
     */
    @Override
    public void initController() {
        mController = new HLDTableViewController(this);
        View mainView = findViewById(R.id.vp_horizontal_ntb);
        mController.setView(mainView);
    }

    private void initUI() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_horizontal_ntb);
        // Pages are built on demand; each page is a themed single-choice list view that the
        // adapter adds to and removes from the pager itself.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page object returned by instantiateItem is the view itself, so identity
                // comparison is enough.
                return view.equals(object);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                ListView listView;
                listView = new ListViewCompat(container.getContext());

                TypedValue bg = new TypedValue();
                // Resolves the theme attribute through any references, so resourceId names the
                // final drawable or color resource.
                getTheme().resolveAttribute(R.attr.listbackColor, bg, true);
                listView.setBackgroundResource(bg.resourceId);
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                listView.setDivider(new ColorDrawable(getResources().getColor(R.color.listdivider)));
                listView.setDividerHeight(2);
                listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                // Page 0 gets R.id.listView and page 1 gets R.id.list, so code that finds lists by
                // ID can tell the two pages apart.
                if (position == 0)
                    listView.setId(R.id.listView);
                else
                    listView.setId(R.id.list);
                container.addView(listView);
                return listView;
            }

            @Override
            public int getCount() {
                // Fixed at two pages, matching the two tab buttons btnIn (0) and btnOut (1).
                return 2;
            }
        });
    }


    @Override
    public void onCheckedChanged(RadioGroup rg, int checkedId) {
        Log.d("GPSex", "onCheckedChanged: ");

        // Only changes on mTabs matter; checked IDs other than btnIn and btnOut are ignored.
        if (rg ==mTabs) {
            if (checkedId == R.id.btnIn ) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.vp_horizontal_ntb);
                viewPager.setCurrentItem(0);
                mController.reloadData(0);
            }
            else if (checkedId == R.id.btnOut ) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.vp_horizontal_ntb);
                viewPager.setCurrentItem(1);
                mController.reloadData(1);
            }
        }
    }


    /**
     * Any result that carries data is treated as a picked image, whatever the requestCode; the
     * cast assumes the controller made in initController.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            Bitmap photo = ImagePicker.getImageFromResult(this, resultCode, data);

            ((HLDTableViewController)mController).uploadImage(photo);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;

        setHome(android.R.drawable.ic_delete, 0);
        // The upload action (item ID 200) appears only for a single-device view and never in
        // DoIPActivity or its subclasses.
        if(!mAllDevice && !(this instanceof DoIPActivity)) {
            mMenuRight = menu.add(Menu.NONE, 200, 0, "upload");
            mMenuRight.setIcon(R.drawable.upload2cloud);
            mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes to the base class; every other item is reported as handled, and only ID 200
        // does anything (OnNext(0)).
        if(item.getItemId() == android.R.id.home)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()){

            case 200:
                mController.OnNext(0);
                break;
            default:
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the home button instead of the default finish.
        this.onHome();
    }

}
