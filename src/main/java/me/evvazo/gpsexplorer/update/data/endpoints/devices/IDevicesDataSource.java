/*
 * Contract for fetching devices asynchronously; DevicesDataSource implements it by wrapping the
 * server's array in a list.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.devices;

import java.util.List;

import me.evvazo.gpsexplorer.update.data.responses.devices.GetDevicesResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IDevicesDataSource {
    AsyncWorker.Call<List<GetDevicesResponse>> getDevices();
}
