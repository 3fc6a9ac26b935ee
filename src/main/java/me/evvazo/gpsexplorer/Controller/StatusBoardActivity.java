/*
 * Shows a full-screen status board of devices with a translucent close button. The activity builds
 * a StatusboardViewController, hands it the root layout, loads its grid, and unregisters it on
 * destroy.
 */
package me.evvazo.gpsexplorer.Controller;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import me.evvazo.gpsexplorer.R;

public class StatusBoardActivity extends AppCompatActivity {

    StatusboardViewController mController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_status_board);

        getSupportActionBar().hide();

        mController = new StatusboardViewController(this);


        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FloatingActionButton btnClose = (FloatingActionButton) findViewById(R.id.button_close);

        btnClose.setAlpha(0.3f);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setView must come before reloadData, because reloadData looks up the grid inside this
        // root view.
        mController.setView(findViewById(R.id.layout));
        mController.reloadData(0);

	}

    @Override
    protected void onDestroy() {
        // Removes the controller from the device manager before teardown, so later device changes
        // are no longer posted to this activity.
        mController.clearup();
        super.onDestroy();
    }
}
