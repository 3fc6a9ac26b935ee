/*
 * Shows a list of FMS fields and returns the one the user taps to the caller as an activity
 * result. The index and device id read from the launching intent are passed back unchanged beside
 * the chosen field's name, so the caller can tell which request the result answers. The adapter
 * supplies the rows and calls back on a tap, after which the activity finishes.
 */
package me.evvazo.gpsexplorer.update.controller.selectfmsfield;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.R;

public class SelectFmsFieldActivity extends BaseActionActivity {
    public static final String RESULT_KEY_FIELD = "field";
    public static final String EXTRA_KEY_INDEX = "index";
    public static final String EXTRA_KEY_DEVICE_ID = "device_id";


    private static final int LAYOUT = R.layout.activity_select_fms_field;
    private static final int[] TITLES = {R.string.select_fms_favorite_title};

    private RecyclerView recyclerView;
    private SelectFmsFieldAdapter adapter;
    private int index;
    private int deviceId;

    @Override
    protected void onCreate(Bundle inState) {
        // Title and controller are assigned before super.onCreate so they are already set when the
        // base class's onCreate runs.
        mTitles = TITLES;
        mController = new BaseActionController() {
        };

        // Both extras fall back to 0 when the launching intent lacks them.
        index = getIntent().getIntExtra(EXTRA_KEY_INDEX, 0);
        deviceId = getIntent().getIntExtra(EXTRA_KEY_DEVICE_ID, 0);

        super.onCreate(inState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new SelectFmsFieldAdapter(response -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY_DEVICE_ID, deviceId);
            intent.putExtra(EXTRA_KEY_INDEX, index);
            intent.putExtra(RESULT_KEY_FIELD, response.getName());
            setResult(RESULT_OK, intent);
            finish();
        });

        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                linearLayoutManager.getOrientation()));
        recyclerView.setLayoutManager(linearLayoutManager);
    }
}
