/*
 * Messages screen built on HLDActivity. initController creates a MessageViewController, labels the
 * two radio buttons and binds the controller to the vp_horizontal_ntb view. Toolbar actions go to
 * the controller as OnNext codes: 0 means delete all and 1 means translate. update_menu adds or
 * removes those two toolbar items depending on a step id. When request 1 returns RESULT_OK,
 * onActivityResult shows a colored toast with an upload icon.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import me.evvazo.gpsexplorer.HLD.HLDActivity;
import me.evvazo.gpsexplorer.R;

public class DoIPActivity extends HLDActivity
{
    private static final int []titles = {R.string.Messages};

    protected MenuItem mMenuRightTranslate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate because the base class sizes mViews and sets the bar title
        // from it.
        mTitles = titles;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With a single title, the base class adds no Next item, so mMenu starts empty here.
        super.onCreateOptionsMenu(menu);

        mMenu = menu;
        // A resource id of 0 hides the home icon, leaving only the cancel text as the home
        // control.
        setHome(0, R.string.Abbrechen);
        return true;
    }

    @Override
    public void initController()
    {
        mController = new MessageViewController(this);
        View view = findViewById(R.id.vp_horizontal_ntb);
        RadioButton btn = (RadioButton)findViewById(R.id.btnIn);
        btn.setText(R.string.Empfangen);
        btn = (RadioButton)findViewById(R.id.btnOut);
        btn.setText(R.string.Gesendet);
        mController.setView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is handed to the base class, which closes the screen at step 0 or otherwise steps
        // back.
        if (item.getItemId() == android.R.id.home ) {
             return super.onOptionsItemSelected(item);
        }
        else if (item.getItemId() == R.id.deleteall) {
            // OnNext is used here as an action code, not a page step.
            mController.OnNext(0);
        }
        else if (item.getItemId() == R.id.action_translate) {
            mController.OnNext(1);
        }
         return true;
    }

    @Override
    public void update_menu(int stepid) {
        // Step id 0 removes both items. Any other value adds each one only if it is missing, so
        // repeated calls do not duplicate them. The Menu.FIRST ordering puts translate before
        // delete. mMenu must already exist, which means onCreateOptionsMenu has run.
        if (stepid == 0) {
            if (mMenuRight != null) {
                mMenu.removeItem(mMenuRight.getItemId());
            }
            mMenuRight = null;
            if (mMenuRightTranslate != null) {
                mMenu.removeItem(mMenuRightTranslate.getItemId());
            }
            mMenuRightTranslate = null;
        }
        else {
            if (mMenuRight == null) {
                mMenuRight = mMenu.add(Menu.NONE, R.id.deleteall, Menu.FIRST+1, "del");
                mMenuRight.setIcon(android.R.drawable.ic_menu_delete);
                mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (mMenuRightTranslate == null) {
                mMenuRightTranslate = mMenu.add(Menu.NONE, R.id.action_translate, Menu.FIRST, "translate");
                mMenuRightTranslate.setIcon(R.drawable.ic_baseline_translate_24);
                mMenuRightTranslate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1) {
            if (RESULT_OK == resultCode) {
                Toast toast = Toast.makeText(this, R.string.Nachricht_gesendet, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // getView can return null. In that case the toast is shown without the colored
                // text and icon.
                if (toast.getView() != null) {
                    TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                    int color = getResources().getColor(R.color.colorAccent);
                    tv.setTextColor(color);
                    // Assumes the toast's root view is a LinearLayout. Inserting at index 0 places
                    // the icon before the message.
                    LinearLayout toastLayout = (LinearLayout) toast.getView();

                    ImageView secondImageView = new ImageView(this);
                    secondImageView.setColorFilter(color);
                    secondImageView.setImageResource(android.R.drawable.stat_sys_upload_done);
                    toastLayout.addView(secondImageView, 0);
                }
                toast.show();
            }
        }
    }
}
