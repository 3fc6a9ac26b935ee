/*
 * Base for multi-step alert wizards shown in a ViewPager of three pages: contact selection,
 * contact content and a feature page. mStep tracks the visible page and is changed both by the
 * menu's next item (id 200), after the controller has validated the step, and by back, which steps
 * down or finishes at step 0. Each page change rebinds the shared controller to that page's view,
 * sets the title from mTitles and reloads data.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.R;

public class BaseAlertActivity extends BaseActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void init_sub_pages(int sub_content) {
        // Without a second layout, the select_contact layout fills both of the first two pages.
        init_sub_pages(sub_content, R.layout.select_contact);
    }

    void init_sub_pages(int sub_content, int contact_content) {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.subpags);
        final int[] resPages = { R.layout.select_contact, contact_content, sub_content };

        viewPager.setAdapter(new PagerAdapter() {
            @Override public Object instantiateItem(final ViewGroup pager, final int position) {

                // Only page 0 is bound to the controller as soon as it is created. The other pages
                // are kept in mViews and bound when onPageSelected runs for them.
                View pageV = LayoutInflater.from(getBaseContext()).inflate(resPages[position], null, false);
                pager.addView(pageV);
                if (position == 0) {
                    mController.setView(pageV);
                    mController.reloadData(position);
                }
                mViews[position] = pageV;
                return pageV;
            }

            @Override public boolean isViewFromObject(final View view, final Object object) {
                return view.equals(object);
            }

            @Override public void destroyItem(final View pager, final int position, final Object view) {
                ViewPager vp = (ViewPager) pager;
                vp.removeView((View) view);
                vp.getChildCount();
                // The slot is cleared when the pager drops the page.
                mViews[position] = null;
            }

            @Override public int getCount() {
                return resPages.length;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(final int state) {}

            @Override public void onPageSelected(final int position)  {
                // Swipes also update mStep here, not only the next and back handlers.
                mStep = position;

                viewPager.getChildCount();

                View pageV = mViews[position];
                mController.setView(pageV);
                setTitle(mTitles[position]);
                mController.reloadData(position);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;

        setHome(0, R.string.Abbrechen);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == 200) {
            // Item 200 advances only if the controller accepts the current step's value.
            if(mController.validateValue(mStep)) {
                mStep++;
                // Step 1 shows a back arrow. Step 2 uses the current bar title as the home label.
                if (mStep==1) {
                    setHome(R.drawable.back_arrow, R.string.back);
                } else if (mStep==2){
                    setHome(getBarTitle().toString());
                }

                ViewPager viewPager = (ViewPager) findViewById(R.id.subpags);
                if(viewPager != null) {
                    viewPager.setCurrentItem(mStep, true);
                }

                // On the last page, for example step 2 with three titles, the right item reads
                // Senden.
                if (mStep == mTitles.length - 1) {
                    mMenuRight.setTitle(R.string.Senden);
                }
                mController.OnNext(mStep);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (mStep == 0) {
            // At the first page, back closes the wizard.
            finish();
        } else {
            mStep--;

            ViewPager viewPager = (ViewPager) findViewById(R.id.subpags);
            if(viewPager != null) {
                viewPager.setCurrentItem(mStep, true);
            }

            // The controller is told the step it is returning to, and the right item goes back to
            // "Next" because the user has left the last page.
            mController.OnPrev(mStep);
            if (mMenuRight != null) {
                mMenuRight.setTitle("Next");
            }
            if (mStep == 0) {
                setHome(0, R.string.Abbrechen);
            }
        }
    }
}
