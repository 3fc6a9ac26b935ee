/*
 * Hosts SettingsFragment in the window's content area and keeps the action bar's up arrow in step
 * with the page shown. updateOptionsMenu switches the arrow, and the back-stack listener switches
 * it off when the stack empties. The arrow itself acts as the back button.
 */
package me.evvazo.gpsexplorer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import me.evvazo.gpsexplorer.Model.GPSAppSettings;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate creates any views, or it would not apply to them.
        setTheme(GPSAppSettings.getSettings(this).themeID);
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // An empty back stack means the settings page is showing again.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    updateOptionsMenu(0);
                }
            }
        });
    }

    /**
     * @param page 0 = settings, 1 = feedback (the bar shows "up" to go back to the settings)
     */
    public void updateOptionsMenu(int page) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(page != 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pops the page above the settings, or leaves the activity when none is left.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLegalInfo() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.legal_title)
                .setMessage(R.string.legal_text)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }
}
