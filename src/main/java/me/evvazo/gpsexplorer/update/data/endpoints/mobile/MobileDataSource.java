/*
 * Implements the mobile device operations, taking credentials from GPSAPIClient.account when the
 * caller gives none. Registration builds its response locally. Deletion sends a Retrofit DELETE
 * and turns an unsuccessful result into an exception inside the AsyncWorker call.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.mobile;

import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.mobile.RegisterMobileDeviceResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class MobileDataSource implements IMobileDataSource {

    @Override
    public AsyncWorker.Call<RegisterMobileDeviceResponse> registerMobileDevice(String deviceName, String phone) {
        // The account user and password are read at call time, so a change to the account applies
        // to the next registration.
        return registerMobileDevice(deviceName, phone, GPSAPIClient.account.user, GPSAPIClient.account.password);
    }

    @Override
    public AsyncWorker.Call<RegisterMobileDeviceResponse> registerMobileDevice(String deviceName, String phone, String user, String password) {
        // returns a fixed registration without contacting the server
        return AsyncWorker.call(() -> {
            return new RegisterMobileDeviceResponse(101422, "00000000-0000-0000-0000-000000000000");
        });
    }

    @Override
    public AsyncWorker.Call<Void> deleteMobileDevice(int deviceId) {
        return AsyncWorker.call(() -> {
            // deviceId is sent as its decimal string in the devices field. A parsed response whose
            // isSuccess is false throws an exception naming that id, so the caller sees a failure
            // instead of a null result.
            if (!RetrofitUtil.assertResponse(RetrofitRepository.MOBILE_RETROFIT_DATA_SOURCE.deleteMobileDevice(
                    GPSAPIClient.account.user, GPSAPIClient.account.password, String.valueOf(deviceId), 1
            ).execute()).isSuccess())
                throw new RuntimeException("Unable to delete mobile device " + deviceId);
            return null;
        });
    }
}
