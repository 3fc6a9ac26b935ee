/*
 * Contract for a Bluetooth component in the update cycle that loads tag data and reports which
 * trailer tags are paired with a device.
 */
package me.evvazo.gpsexplorer.update.manager.bluetooth;

import java.util.Collection;

import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.BluetoothTagModel;
import me.evvazo.gpsexplorer.update.utils.Updateable;

public interface IBluetoothManager extends Updateable {
    void loadInitialData();

    Collection<BluetoothTagModel> getTrailerBluetoothTagsForDeviceId(int deviceId);
}
