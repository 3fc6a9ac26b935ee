package me.evvazo.gpsexplorer;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.TachoViewController;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSDevice;

public class CarDetailActivity extends BaseActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        if (device != null) {
            ((TextView) findViewById(R.id.car_detail_name)).setText(device.name);
            // the speedometer popup of the selected vehicle
            findViewById(R.id.car_detail_tacho).setOnClickListener(v -> new TachoViewController(this, null).setDevice(device));
        }
        VehicleMenu.show(this, (ListView) findViewById(R.id.car_detail_menu), false, null);
    }
}
