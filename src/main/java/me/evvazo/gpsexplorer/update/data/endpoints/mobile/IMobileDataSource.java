/*
 * Declares the mobile device operations: registering a device by name and phone, optionally with
 * explicit credentials, and deleting a device by its id.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.mobile;

import me.evvazo.gpsexplorer.update.data.responses.mobile.RegisterMobileDeviceResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IMobileDataSource {

    AsyncWorker.Call<RegisterMobileDeviceResponse> registerMobileDevice(String deviceName, String phone);

    AsyncWorker.Call<RegisterMobileDeviceResponse> registerMobileDevice(String deviceName, String phone, String user, String password);

    AsyncWorker.Call<Void> deleteMobileDevice(int deviceId);

}
