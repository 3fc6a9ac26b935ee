/*
 * Hosts the manual position screen. It sets its single title before base setup, attaches a
 * ManPosViewController, and adds an always-visible right menu item with id 200 and a home item
 * labelled with the Nein string.
 */
package me.evvazo.gpsexplorer.Controller;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import me.evvazo.gpsexplorer.R;

public class ManposActivity extends BaseActionActivity {
    // 表示する文字列の参照
    static private final int[] titles = {
            R.string.ManPosTitle,
    };

    @Override
    protected void onCreate( Bundle state) {
        mTitles = titles;
        super.onCreate( state);
        // 自身のコントローラを設定する
        mController = new ManPosViewController( this);

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {

        // mMenuRight is assigned before the base onCreateOptionsMenu runs.
        mMenuRight = menu.add( Menu.NONE, 200, Menu.NONE, R.string.Ja);
        mMenuRight.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu( menu);
        setHome( 0, R.string.Nein);
        return true;
    }
}
