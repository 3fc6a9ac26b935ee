/*
 * Contract for Bluetooth loading. Each method returns an AsyncWorker.Call yielding the tag list,
 * the additional-data identifiers, or the latest additional data for one identifier and any number
 * of MAC addresses given as varargs.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.bluetooth;

import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalDataIdentifier;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.BluetoothTagModel;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IBluetoothDataSource {
    AsyncWorker.Call<BluetoothTagModel[]> loadBluetoothTags();

    AsyncWorker.Call<BluetoothAdditionalDataIdentifier[]> loadAdditionalIdentifier();

    AsyncWorker.Call<BluetoothAdditionalData[]> loadAdditionalData(int identifier, String... macs);
}
